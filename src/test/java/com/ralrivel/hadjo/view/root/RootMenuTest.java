/*
 * Exercises the workspace menu through dialogs: create, duplicate names, open, save as, remove,
 * clean and a language switch. The tests share the application started by init and run in no fixed
 * order, so the workspace test reopens demo and the language test switches back to English before
 * they end. Each dialog is found by its bundle text and answered with a button type.
 */
package com.ralrivel.hadjo.view.root;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.mainWindow;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.menuItem;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.openWorkspace;
import static com.ralrivel.hadjo.FxTestSupport.select;
import static com.ralrivel.hadjo.FxTestSupport.setText;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.settings.WorkspaceManager;
import com.ralrivel.hadjo.util.WorkspaceUtils;

class RootMenuTest {

	private static WorkspaceManager workspaceManager;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
		workspaceManager = ComponentFacade.getWorkspaceManager();
	}

	@Test
	void workspacesAreCreatedOpenedCopiedAndRemoved() throws Exception {
		// newWorkspace answers the name prompt and the created message.
		newWorkspace("menuitem_small_new", "dev");
		assertTrue(workspaceManager.getAvailableWorkspaces().contains("dev"));

		// Creating "dev" again: after the exists message the prompt returns with "devNew"
		// proposed, and is cancelled.
		menu("menuitem_small_new");
		DialogPane input = waitForAlert(text("workspace.name.prompt"));
		setText(input, ".text-field", "dev");
		answer(input, ButtonData.OK_DONE);
		answer(waitForAlert(text("workspace.name.exists", "dev")), ButtonData.OK_DONE);
		DialogPane again = waitForAlert(text("workspace.name.prompt"));
		assertEquals("devNew", onFx(() -> ((javafx.scene.control.TextField) find(again, ".text-field")).getText()));
		answer(again, ButtonData.CANCEL_CLOSE);

		// Opening switches the title to end in the name; a new workspace has no nodes, so the
		// table is empty.
		openWorkspace("dev");
		waitUntil(() -> MainApp.currentStage().getTitle().endsWith("dev"));
		waitUntil(() -> ((TableView<?>) find(mainWindow(), "#tableView")).getItems().isEmpty());

		// Save as copies the open workspace; its new config file proves it.
		newWorkspace("menuitem_small_saveas", "devcopy");
		assertTrue(WorkspaceUtils.getWorkspaceConfigFile(ComponentFacade.getSettingsManager(), "devcopy").isFile());

		// demo is reopened so the workspace removed next is not the open one.
		openWorkspace("demo");
		waitUntil(() -> MainApp.currentStage().getTitle().endsWith("demo"));

		// Removal runs choose, confirm, acknowledge; the directory must then be gone.
		menu("menuitem_small_remove");
		DialogPane choice = waitForAlert(text("workspace.choose.prompt"));
		select(choice, "devcopy");
		answer(choice, ButtonData.OK_DONE);
		answer(waitForAlert(text("workspace.remove.confirm", "devcopy")), ButtonData.YES);
		answer(waitForAlert(text("workspace.remove.ok", "devcopy")), ButtonData.OK_DONE);
		assertFalse(WorkspaceUtils.getWorkspaceDir(ComponentFacade.getSettingsManager(), "devcopy").exists());

		// Choosing demo, the open workspace, brings an alert naming it, which is cancelled so demo
		// stays.
		menu("menuitem_small_remove");
		choice = waitForAlert(text("workspace.choose.prompt"));
		select(choice, "demo");
		answer(choice, ButtonData.OK_DONE);
		answer(waitForAlert("demo"), ButtonData.CANCEL_CLOSE);
	}

	@Test
	void cleanEmptiesTheWorkspaceMountFolder() throws Exception {
		// The file sits two folders deep under the mount root, so the clean must remove nested
		// content.
		File mountRoot = WorkspaceUtils.getWorkspaceHostOsMountRootDirectory(ComponentFacade.getClusterManager().getEnvironment(),
				workspaceManager.getActiveWorkspace());
		assertTrue(new File(mountRoot, "node/logs").mkdirs());
		Files.writeString(new File(mountRoot, "node/logs/x.log").toPath(), "x");

		menu("menuitem_small_clean");
		answer(waitForAlert(text("menu.cluster.clean.descr")), ButtonData.YES);
		answer(waitForAlert(text("app.success")), ButtonData.OK_DONE);
		// list() is null if the root itself were removed, so this throws then instead of passing.
		assertEquals(0, mountRoot.list().length);
	}

	@Test
	void languageChangeReloadsTheWindowInFrenchAndIsKept() throws Exception {
		changeLanguage("fr");
		// The first menu's title in French shows the window reloaded in the new language.
		waitUntil(() -> "Espace de travail".equals(((MenuBar) find(mainWindow(), "#menuBar")).getMenus().get(0).getText()));
		// The choice is written to the user settings file in the home directory, so it outlasts
		// the session.
		assertTrue(Files.readString(new File(System.getProperty("user.home"), ".hadjo/user-settings/user-settings.properties")
				.toPath()).contains("user.locale=fr"));
		waitForWindow("#tableView");
		waitUntil(() -> menuItem("menuitem_small_cluster").isDisable());

		// Switches back and waits for the English title and the reloaded table.
		changeLanguage("en");
		waitUntil(() -> "Workspace".equals(((MenuBar) find(mainWindow(), "#menuBar")).getMenus().get(0).getText()));
		waitForWindow("#tableView");
	}

	private static void changeLanguage(String language) {
		// Runs on the FX thread; each language item carries its code as user data, and get()
		// throws if none matches.
		later(() -> {
			Menu languages = (Menu) menuItem("menuitem_language");
			languages.getItems().stream().filter(item -> language.equals(item.getUserData())).findFirst().get().fire();
		});
	}

	/**
	 * Shared by create and save as, which use the same name prompt and created message.
	 */
	private static void newWorkspace(String menuItemId, String name) throws Exception {
		menu(menuItemId);
		DialogPane input = waitForAlert(text("workspace.name.prompt"));
		setText(input, ".text-field", name);
		answer(input, ButtonData.OK_DONE);
		answer(waitForAlert(text("workspace.created.ok", name)), ButtonData.OK_DONE);
	}
}
