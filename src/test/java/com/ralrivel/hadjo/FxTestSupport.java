package com.ralrivel.hadjo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.cluster.ClusterSoftwareManagerDefaultImpl;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.ContainerInstance.Status;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.NetworkUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;
import com.ralrivel.hadjo.util.StringUtils;

/**
 * Starts the program once per test run as MainApp does, on a new user home (the one surefire
 * sets), so the Spring context of ComponentFacade is built as on a first start; tests then work
 * on its main window.
 */
public final class FxTestSupport {

	private static boolean started = false;

	private FxTestSupport() {}

	/**
	 * Each test class starts here: on the cluster monitor, with no task running, every node stopped
	 * and no alert open, whatever the class before it left.
	 */
	public static synchronized void init() throws Exception {
		if (!started) {
			started = true;
			IoUtils.deleteDirectory(new File(System.getProperty("user.home")));
			Platform.startup(() -> {});
			onFx(() -> {
				new MainApp().start(new Stage());
				return null;
			});
			waitForWindow("#tableView");
		}
		waitUntil(() -> !AsyncTask.isEntityTaskExisting());
		dismissAlerts();
		if (ComponentFacade.getClusterManager().getClusterNodes().stream().anyMatch(cn -> cn.getRunningStatus() == Status.UP)) {
			later(() -> ((Button) find(mainWindow(), "#clusterStopButton")).fire());
			answer(waitForAlert(text("cluster.stop.confirm")), ButtonBar.ButtonData.YES);
		}
		// a node's monitor ends a few seconds after the node stops
		waitUntil(() -> !AsyncTask.isEntityTaskExisting() && ComponentFacade.getClusterRuntimeManager().sizeActiveNodes() == 0);
		dismissAlerts();
		showClusterMonitor();
	}

	/**
	 * Replaces the active workspace's nodes with a master and slaves holding the given software,
	 * then shows the cluster monitor pane anew with them.
	 */
	public static void defineCluster(int slaves, String... softwareIds) throws Exception {
		ClusterManager clusterManager = ComponentFacade.getClusterManager();
		new ArrayList<>(clusterManager.getClusterNodes()).forEach(clusterManager::removeClusterNode);
		String ip = NetworkUtils.getFirstIpFromRange(clusterManager.getEnvironment().getNetwork().getNetworkRange());
		for (int i = 0; i <= slaves; i++) {
			ClusterNode node = new ClusterNode(i == 0);
			node.setName(i == 0 ? "master" : "slave" + i);
			ip = NetworkUtils.getNextIp(ip);
			node.setIp(ip);
			for (String id : softwareIds) {
				node.getSoftwareList().add(software(id));
			}
			clusterManager.addClusterNode(node);
		}
		menu("menuitem_environment");
		waitForWindow("#usernameInput");
		menu("menuitem_small_cluster");
		waitForWindow("#ui_node_master");
	}

	public static InstallableSoftware software(String id) {
		return new ClusterSoftwareManagerDefaultImpl("/resources/settings/software-catalogue.properties", false).findById(id);
	}

	/**
	 * Presses Start in the open build dialog and confirms; the question depends on whether the
	 * workspace's image is out of date.
	 */
	public static void startBuild(Parent buildDialog) throws Exception {
		String question = text(WorkspaceUtils.isWorkspaceBuiltImageDirty() ? "build.image.start.confirm" : "cluster.build.confirm.notrequired");
		later(() -> ((Button) find(buildDialog, "#saveButton")).fire());
		answer(waitForAlert(question), ButtonBar.ButtonData.YES);
	}

	/**
	 * The saved cluster configuration of the demo workspace.
	 */
	public static String demoWorkspaceConfig() {
		try {
			return Files.readString(WorkspaceUtils.getWorkspaceConfigFile(ComponentFacade.getSettingsManager(), "demo").toPath());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The main window's content.
	 */
	public static Parent mainWindow() {
		return MainApp.currentStage().getScene().getRoot();
	}

	public static <T> T onFx(Callable<T> callable) throws Exception {
		CompletableFuture<T> future = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				future.complete(callable.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future.get(30, TimeUnit.SECONDS);
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !onFx(() -> condition.getAsBoolean()); i++) {
			Thread.sleep(100);
		}
		if (!onFx(() -> condition.getAsBoolean())) {
			throw new AssertionError("Condition not met in time");
		}
	}

	/**
	 * Runs the action on the FX thread without waiting, for actions that open a modal window.
	 */
	public static void later(Runnable action) {
		Platform.runLater(action);
	}

	public static <T extends Node> T find(Parent root, String selector) {
		@SuppressWarnings("unchecked")
		T node = (T) root.lookup(selector);
		if (node == null) {
			throw new AssertionError("No node " + selector);
		}
		return node;
	}

	/**
	 * Waits for a shown window whose content holds a node matching the selector.
	 */
	public static Parent waitForWindow(String selector) throws Exception {
		return waitFor(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
				.map(w -> w.getScene().getRoot()).filter(root -> root.lookup(selector) != null).findFirst());
	}

	/**
	 * Waits for a shown alert whose header or content holds the text.
	 */
	public static DialogPane waitForAlert(String text) throws Exception {
		return waitFor(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
				.map(w -> w.getScene().getRoot()).filter(root -> root instanceof DialogPane).map(root -> (DialogPane) root)
				.filter(pane -> String.valueOf(pane.getHeaderText()).contains(text)
						|| String.valueOf(pane.getContentText()).contains(text))
				.findFirst());
	}

	/**
	 * Closes every alert left open, pressing its first button.
	 */
	public static void dismissAlerts() throws Exception {
		onFx(() -> {
			Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).filter(pane -> !pane.getButtonTypes().isEmpty())
					.collect(java.util.stream.Collectors.toList())
					.forEach(pane -> later(() -> ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire()));
			return null;
		});
		Thread.sleep(300);
	}

	/**
	 * Presses the alert's button of the given kind (YES, NO, OK_DONE, CANCEL_CLOSE...).
	 */
	public static void answer(DialogPane alert, ButtonBar.ButtonData data) throws Exception {
		onFx(() -> {
			ButtonType type = alert.getButtonTypes().stream().filter(t -> t.getButtonData() == data).findFirst().get();
			((Button) alert.lookupButton(type)).fire();
			return null;
		});
	}

	/**
	 * Brings the main window back to the cluster monitor pane, for tests that leave it.
	 */
	public static void showClusterMonitor() throws Exception {
		menu("menuitem_small_cluster");
		waitForWindow("#tableView");
	}

	/**
	 * Fires the main window's menu item of the given id, without waiting.
	 */
	public static void menu(String menuItemId) {
		later(() -> menuItem(menuItemId).fire());
	}

	/**
	 * The main window's menu item (or menu) of the given id, searched in its current menu bar.
	 */
	public static MenuItem menuItem(String menuItemId) {
		return ((MenuBar) find(mainWindow(), "#menuBar")).getMenus().stream().flatMap(menu -> menu.getItems().stream())
				.flatMap(item -> item instanceof Menu ? Stream.concat(Stream.of(item), ((Menu) item).getItems().stream()) : Stream.of(item))
				.filter(item -> menuItemId.equals(item.getId())).findFirst().orElseThrow(() -> new AssertionError("No menu item " + menuItemId));
	}

	/**
	 * A message of the current bundle, formatted as the program shows it.
	 */
	public static String text(String key, Object... arguments) {
		return StringUtils.getFormattedText(ComponentFacade.getResourceBundleFacade().get(), key, arguments);
	}

	public static void setText(Parent root, String selector, String text) throws Exception {
		onFx(() -> {
			((TextInputControl) find(root, selector)).setText(text);
			return null;
		});
	}

	/**
	 * Switches to the workspace through Workspace > Open, confirming each step.
	 */
	public static void openWorkspace(String name) throws Exception {
		menu("menuitem_small_open");
		DialogPane choice = waitForAlert(text("workspace.choose.prompt"));
		select(choice, name);
		answer(choice, ButtonBar.ButtonData.OK_DONE);
		answer(waitForAlert(text("workspace.changed.confirm", name)), ButtonBar.ButtonData.YES);
		answer(waitForAlert(text("workspace.changed.ok", name)), ButtonBar.ButtonData.OK_DONE);
	}

	@SuppressWarnings("unchecked")
	public static void select(DialogPane choice, String value) throws Exception {
		onFx(() -> {
			((ComboBox<String>) find(choice, ".combo-box")).getSelectionModel().select(value);
			return null;
		});
	}

	public static Button buttonWithText(Parent root, String text) {
		return root.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> text.equals(b.getText()))
				.findFirst().orElseThrow(() -> new AssertionError("No button " + text));
	}

	private static <T> T waitFor(Callable<Optional<T>> search) throws Exception {
		for (int i = 0; i < 300; i++) {
			Optional<T> found = onFx(search);
			if (found.isPresent()) {
				return found.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Not shown in time; shown: " + shownAlerts());
	}

	/**
	 * The header and content of each alert shown.
	 */
	public static java.util.List<String> shownAlerts() throws Exception {
		return onFx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> ((DialogPane) w.getScene().getRoot()).getHeaderText() + " / "
						+ ((DialogPane) w.getScene().getRoot()).getContentText())
				.collect(java.util.stream.Collectors.toList()));
	}
}
