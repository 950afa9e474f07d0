/*
 * Lists the configurable software of the catalogue, each with whether the active workspace holds
 * the user's configuration for it. Open extracts the configuration template on first use and opens
 * the folder on the desktop; Reset empties the folder, so the template is extracted again on the
 * next use. The list is redrawn on each ReloadEntityPersistEvent, as a workspace switch sends one.
 */
package com.ralrivel.hadjo.view.settings;

import com.ralrivel.hadjo.components.cluster.ClusterSoftwareManager;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.event.persist.ReloadEntityPersistEvent;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.ui.DesktopUtils;
import com.ralrivel.hadjo.view.AbstractPaneController;

import java.io.File;
import java.io.IOException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

import org.springframework.context.ApplicationListener;

/**
 * Receives each ReloadEntityPersistEvent once registered as an ApplicationListener. The three
 * managers come in through the setters and must be set before postCreatePanel runs, because it
 * calls clusterSoftwareManager directly and the cells call the other two.
 */
public class SoftwareSettingsLayoutPaneController extends AbstractPaneController
		implements ApplicationListener<ReloadEntityPersistEvent> {

	@FXML
	private ListView<InstallableSoftware> softwareListView;
	@FXML
	private Button openButton;
	@FXML
	private Button resetButton;

	private ClusterSoftwareManager clusterSoftwareManager;
	private UserSettingsManager userSettingsManager;
	private SettingsManager settingsManager;

	@Override
	protected void postCreatePanel() {
		// A cell recomputes its text on each updateItem call, so every refresh() runs the
		// configuration check again for each shown row; this is how the label follows Open, Reset
		// and workspace switches.
		softwareListView.setCellFactory(listView -> new ListCell<InstallableSoftware>() {
			@Override
			protected void updateItem(InstallableSoftware is, boolean isEmpty) {
				super.updateItem(is, isEmpty);
				// Cells are reused, so an empty or null item must clear the text. Otherwise the
				// message key depends on whether the configuration exists, and the software's name
				// is passed as the argument.
				setText(is == null || isEmpty ? null : getFormattedText(isExistingUserConfig(is)
						? "software.settings.config.existing" : "software.settings.config.missing", is.asName()));
			}
		});
		// The list keeps only the configurable entries of the user-selectable software. It is
		// filled here once; later refresh calls redraw the cells but do not rebuild this list.
		softwareListView.setItems(FXCollections.observableArrayList(clusterSoftwareManager.getUserSelectableSoftware()
				.stream().filter(is -> is.isConfigurable()).collect(Collectors.toList())));
		// Both buttons stay disabled while nothing is selected, so both handlers read the selected
		// item without a null check.
		openButton.disableProperty().bind(softwareListView.getSelectionModel().selectedItemProperty().isNull());
		resetButton.disableProperty().bind(softwareListView.getSelectionModel().selectedItemProperty().isNull());
	}

	@FXML
	private void handleOpenConfig() {
		InstallableSoftware is = softwareListView.getSelectionModel().getSelectedItem();
		File configDir;
		try {
			// On an IOException, the error is logged with its stack trace and shown in an alert.
			// The method then returns before refreshing or opening anything.
			configDir = SoftwareUtils.getUserConfigDirectoryForSoftwareWithExtractedContent(is, userSettingsManager, settingsManager);
		} catch (IOException e) {
			log.error("Unable to get the configuration of " + is.asName() + " due to : " + e.getMessage(), e);
			uiManager.getAlertManager().showError("software.settings.config.open.error", is.asName(), e.getMessage());
			return;
		}
		// After the extraction, the row of this software now shows the existing-configuration
		// label.
		softwareListView.refresh();
		publishStatusUpdateUiEvent("software.settings.config.folder", configDir.getAbsolutePath());
		// If the desktop cannot open the folder, the fallback shows the path in an info alert
		// instead. The alert goes through Platform.runLater, so it is shown on the FX thread
		// whichever thread runs the fallback.
		DesktopUtils.openIfDesktopSupported(configDir, () -> Platform.runLater(
				() -> uiManager.getAlertManager().showInfo("software.settings.config.folder", configDir.getAbsolutePath())));
	}

	@FXML
	private void handleResetConfig() {
		InstallableSoftware is = softwareListView.getSelectionModel().getSelectedItem();
		// If the confirmation is declined, the folder is left untouched and nothing is refreshed.
		if (!uiManager.getAlertManager().showConfirmSimple("software.settings.config.reset.confirm", is.asName())) {
			return;
		}
		// The clean reports only a boolean, so a failure shows an alert with the software's name
		// but logs nothing here.
		if (SoftwareUtils.cleanUserConfigDirectoryForSoftware(is, userSettingsManager, settingsManager)) {
			publishStatusUpdateUiEvent("software.settings.config.reset.done", is.asName());
		} else {
			uiManager.getAlertManager().showError("software.settings.config.reset.error", is.asName());
		}
		// The list is refreshed after either outcome, so each row's label matches the folder's
		// state after the attempt.
		softwareListView.refresh();
	}

	@Override
	public void onApplicationEvent(ReloadEntityPersistEvent event) {
		// Events can arrive before the FXML fields are injected; they are ignored until then.
		if (softwareListView != null) {
			// The event may be published from any thread, so the redraw is queued onto the FX
			// thread.
			Platform.runLater(softwareListView::refresh);
		}
	}

	/**
	 * If the check throws an IOException, the configuration counts as missing: the error is logged
	 * without its stack trace and the row shows the missing label.
	 */
	private boolean isExistingUserConfig(InstallableSoftware is) {
		try {
			return SoftwareUtils.isExistingUserConfigForSoftware(is, userSettingsManager, settingsManager);
		} catch (IOException e) {
			log.error("Unable to check the configuration of " + is.asName() + " due to : " + e.getMessage());
			return false;
		}
	}

	public void setClusterSoftwareManager(ClusterSoftwareManager clusterSoftwareManager) {
		this.clusterSoftwareManager = clusterSoftwareManager;
	}

	public void setUserSettingsManager(UserSettingsManager userSettingsManager) {
		this.userSettingsManager = userSettingsManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}
}
