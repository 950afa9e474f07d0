/*
 * Drives the software settings window end to end. It selects the Hadoop 3.3.6 entry and opens its
 * config folder, which extracts the template into the workspace. It then checks that the list
 * label follows workspace switches and that reset empties the folder. Clicks that raise alerts go
 * through later so the test thread can answer them, and waitUntil polls state that the UI updates
 * asynchronously.
 */
package com.ralrivel.hadjo.view.settings;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.openWorkspace;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.util.WorkspaceUtils;

class SoftwareSettingsTest {

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
	}

	@Test
	void openExtractsTheTemplateAndResetEmptiesIt() throws Exception {
		menu("menuitem_software");
		Parent pane = waitForWindow("#softwareListView");
		// Resolved once from the workspace active at the start, so later workspace switches do not
		// move it; the reset checks look at this same folder.
		File configDir = new File(WorkspaceUtils.getWorkspaceDir(ComponentFacade.getSettingsManager(),
				ComponentFacade.getWorkspaceManager().getActiveWorkspace()), "software-config/apache-hadoop/3.3.6");
		onFx(() -> {
			ListView<InstallableSoftware> list = find(pane, "#softwareListView");
			// Selection runs on the FX thread; get() throws, failing the test, when no item has
			// this id.
			list.getSelectionModel().select(list.getItems().stream().filter(is -> is.getId().equals("hadoop-3.3.6")).findFirst().get());
			return null;
		});

		later(() -> ((Button) find(pane, "#openButton")).fire());
		answer(waitForAlert(text("software.settings.config.folder", configDir.getAbsolutePath())), ButtonData.OK_DONE);
		waitUntil(() -> new File(configDir, "core-site.xml").isFile());
		// The unreplaced placeholder shows the file is a raw template copy.
		assertTrue(Files.readString(new File(configDir, "core-site.xml").toPath()).contains("${master_replace}"));
		waitUntil(() -> selectedCellText(pane).equals(text("software.settings.config.existing", "Apache Hadoop 3.3.6")));

		ComponentFacade.getWorkspaceManager().newWorkspace("blank");
		openWorkspace("blank");
		// The new workspace has no extracted config, so the label switches to the missing text.
		waitUntil(() -> selectedCellText(pane).equals(text("software.settings.config.missing", "Apache Hadoop 3.3.6")));
		openWorkspace("demo");
		waitUntil(() -> selectedCellText(pane).equals(text("software.settings.config.existing", "Apache Hadoop 3.3.6")));

		later(() -> ((Button) find(pane, "#resetButton")).fire());
		answer(waitForAlert(text("software.settings.config.reset.confirm", "Apache Hadoop 3.3.6")), ButtonData.YES);
		// The assertEquals below repeats this check once the label has settled.
		waitUntil(() -> configDir.list().length == 0);
		waitUntil(() -> selectedCellText(pane).equals(text("software.settings.config.missing", "Apache Hadoop 3.3.6")));
		assertEquals(0, configDir.list().length);
	}

	private static String selectedCellText(Parent pane) {
		// Returns an empty string when no selected cell is laid out, so waitUntil keeps polling
		// instead of failing on null.
		return pane.lookupAll(".list-cell").stream().map(node -> (ListCell<?>) node).filter(cell -> cell.isSelected())
				.map(cell -> cell.getText()).findFirst().orElse("");
	}
}
