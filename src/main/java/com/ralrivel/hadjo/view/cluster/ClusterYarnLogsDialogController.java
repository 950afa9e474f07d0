/*
 * Lists the YARN application IDs from a ClusterApplicationLogData source in a two-column table.
 * When a row's hyperlink or button is pressed, it asks for an output file, writes that
 * application's log text there and hands the file to DesktopUtils. postCreatePanel drives setup:
 * it styles the buttons, and only if the ClusterManager has nodes it installs the cell factories
 * and starts an asynchronous load of the IDs, which the refresh button repeats. setClusterManager
 * must be called before postCreatePanel, and setClusterApplicationLogData before any load or save,
 * since both fields are read without null checks. The dialog yields no value: it always confirms
 * with a null object, and cancel closes the stage given to setStage.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.cluster.log.ClusterApplicationLogData;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.ui.DesktopUtils;
import com.ralrivel.hadjo.view.AbstractPaneController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The Yarn logs panel allows user to get cluster's logs of the distributed applications
 * executed within the YARN node.
 *
 */
public class ClusterYarnLogsDialogController extends AbstractPaneController
		implements Confirmable<String>, ClosableAware, StageAware
{
	/**
	 * Used here only to check whether any cluster nodes exist.
	 */
	private ClusterManager clusterManager;
	/**
	 * Assigned by setStage; handleCloseAction dereferences it, so setStage must run before the
	 * dialog can be closed.
	 */
	private Stage dialogStage;
	
	@FXML
	private TableView<String> tableView;
	
	@FXML
	private TableColumn<String, Hyperlink> yarnAppsColumn;
	@FXML
	private TableColumn<String, Button> yarnAppsActionsColumn;
	
	/**
	 * Supplies both the list of IDs, read inside the async task, and the log text of one
	 * application, read when a row action fires.
	 */
	private ClusterApplicationLogData applicationLogData;
	
	@FXML
	private Label defaultLabelText;
	@FXML
	private ImageView waitingImageView;
	@FXML
	private Button refreshButton;
	@FXML
	private Button cancelButton;
	
	
	@Override
	protected void postCreatePanel()
	{
		uiManager.getWidgetManager().setGraphicAndTooltip(refreshButton, WidgetManager.ImageType.OK, getResourceBundle().getString("button.generic.refresh.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(cancelButton, WidgetManager.ImageType.CANCEL, getResourceBundle().getString("button.generic.cancel.descr"));
		
		// Copies only the Image from a fresh loading ImageView into the injected node, which stays
		// hidden until a load runs.
		waitingImageView.setImage(uiManager.getWidgetManager().getImageView(WidgetManager.ImageType.LOADING).getImage());
		waitingImageView.setVisible(false);
		
		// With no nodes, refresh stays disabled and no cell factories or load are set up, so the
		// table stays empty and the label shows the no-instances text.
		if (clusterManager.getClusterNodes().isEmpty())
		{
			refreshButton.setDisable(true);
			defaultLabelText.setText(getFormattedText("cluster.monitor.instances.empty"));
			
			return;
		}
		initializeTableFactories();
		
		initApplicationIds();
	}

	@Override
	public boolean isConfirmed()
	{
		return true;
	}

	@Override
	public String getConfirmedObject()
	{
		return null;
	}

	@Override
	public void setStage(Stage dialogStage)
	{
		this.dialogStage = dialogStage;
	}

	@Override
	@FXML
	public void handleCloseAction(Event event)
	{
		dialogStage.close();
	}
	
	/**
	 * It reloads the ID's of the submitted applications
	 */
	@FXML
	protected void handleRefreshAction()
	{
		initApplicationIds();
	}
	
	/**
	 * The table view has two columns: a hyperlink and an action button for each application ID
	 */
	private void initializeTableFactories()
	{
		// Each row item is the application ID itself, so the handlers built here capture that ID
		// for the save action.
		yarnAppsColumn.setCellValueFactory(cellData -> 
		{
			final Hyperlink hyperlink = new Hyperlink("YARN application \"" + cellData.getValue() + "\"");
			uiManager.getCssStyler().addStyleClass(hyperlink, "label-notice-condition", true);
			hyperlink.setOnAction((e) -> 
			{
				prepareApplicationLogs(cellData.getValue());
			});
			uiManager.getWidgetManager().setGraphicAndTooltip(hyperlink, WidgetManager.ImageType.YES,
					getFormattedText("cluster.yarn.logs.actions.desc"));
			
			return new SimpleObjectProperty<>(hyperlink);
		});

		// Icon-only button with empty text that triggers the same save flow as the hyperlink.
		yarnAppsActionsColumn.setCellValueFactory(cellData -> 
		{
			final Button btn = new Button("");
			btn.setOnAction((e) -> 
			{
				prepareApplicationLogs(cellData.getValue());
			});
			uiManager.getWidgetManager().setGraphicAndTooltip(btn, WidgetManager.ImageType.LOGS_YARN,
					getFormattedText("cluster.yarn.logs.actions.desc"));
			
			return new SimpleObjectProperty<>(btn);
		});
	}
	
	/*
	 * Utils
	 */
	
	/**
	 * It prepares a dialog window to choose the output file for the logs of the selected application
	 * 
	 * @param appId the application ID to get logs from
	 */
	private void prepareApplicationLogs(final String appId)
	{
		final FileChooser fileChooser = new FileChooser();
		// The suggested name is the ID plus ".html", for example "app42" becomes "app42.html".
		fileChooser.setInitialFileName(appId + ".html");
		fileChooser.setTitle(getFormattedText("cluster.yarn.logs.save.prompt", appId));
		
		// The save dialog is owned by MainApp's current stage rather than dialogStage; a null
		// result means the user cancelled, and nothing is fetched or written.
		final File selectedFile = fileChooser.showSaveDialog(MainApp.currentStage());
		if (selectedFile == null)
			return; // canceled
		
		// Log text is fetched at save time and encoded with the platform default charset; if the
		// write fails an error naming the path is shown and the file is not opened.
		if (!IoUtils.saveToFile(applicationLogData.getApplicationLogData(appId).getBytes(), selectedFile))
		{
			uiManager.getAlertManager().showError("file.replace.save.error", selectedFile.getAbsolutePath());
			
			return;
		}
		DesktopUtils.browseIfDesktopSupported(selectedFile.toURI());
	}

	/**
	 * It is used for getting and updating the list of Yarn application ID's
	 */
	private void initApplicationIds()
	{
		// update
		new AsyncTask<List<String>>()
		{
			// Shows the spinner and disables refresh so the button cannot start a second load
			// while this one runs.
			@Override
			protected void onBeforeTask()
			{
				waitingImageView.setVisible(true);
				refreshButton.setDisable(true);
			}
			// Restores the spinner and refresh button once the task has ended.
			@Override
			protected void onAfterTask()
			{
				waitingImageView.setVisible(false);
				refreshButton.setDisable(false);
			}
			@Override
			protected void onSuccess(List<String> result)
			{
				// A null list is treated as empty; the table items are replaced on every load, so
				// a refresh drops IDs that are no longer returned.
				result = result == null ? new ArrayList<>(0) : result;
				if (result.isEmpty())
					defaultLabelText.setText(getFormattedText("cluster.yarn.logs.empty"));
				tableView.setItems(FXCollections.observableArrayList(result));
			}
			@Override
			protected void onError(String message)
			{
				// The task's error message is passed as the argument of the generic error text.
				uiManager.getAlertManager().showError("app.error.content", message);
			}
			@Override
			public String getId()
			{
				return "cluster_get_yarn_application_ids";
			}
			@Override
			protected List<String> call() throws Exception
			{
				return applicationLogData.getApplicationIDs();
			}
		}.execute();
	}
	
	/*
	 * Set
	 */
	
	/**
	 * It is used for providing access to each cluster node
	 * 
	 * @param clusterManager the cluster manager
	 */
	public void setClusterManager(ClusterManager clusterManager)
	{
		this.clusterManager = clusterManager;
	}
	
	/**
	 * It is used for providing access to the APIs of the data logs
	 * 
	 * @param applicationLogData  the data logs to use
	 */
	public void setClusterApplicationLogData(ClusterApplicationLogData applicationLogData)
	{
		this.applicationLogData = applicationLogData;
	}
}
