/*
 * Runs the cluster monitor screen: a JavaFX table of cluster nodes showing each node's name,
 * status icon, IP, software and action buttons, kept in step with the container engine through
 * Spring application events. postCreatePanel shows the engine state, wires the cell factories and
 * fills the table from clusterManager. Adding or editing a node opens a modal dialog, runs a chain
 * of validation checks, then either adds the node or removes its old container on a background
 * task before updating clusterManager. Start, stop and delete run as async tasks guarded by entity
 * keys. Status events find widgets through ids built from node names, so those ids must match
 * between the cell factories and the event handlers.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.components.ui.WidgetManager.ImageType;
import com.ralrivel.hadjo.event.cluster.ClusterNodeRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.cluster.CreatedClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.RequestStartClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.RequestStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.SoftwareRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.container.ContainerRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.persist.ReloadEntityPersistEvent;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.exc.DependentSoftwareConfigurationException;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance.Status;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.task.AbstractWaitAsyncTask;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.task.ClusterNodeAwareAsyncTask;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.NetworkUtils;
import com.ralrivel.hadjo.util.PlatformUtils;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;
import com.ralrivel.hadjo.view.AbstractClusterNodeTransitionFormPaneController;
import com.ralrivel.hadjo.view.UiLayout;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Listens to every ApplicationEvent and picks out the types it handles with instanceof checks; all
 * table state is rebuilt from clusterManager rather than kept here.
 */
public class ClusterMonitorLayoutPaneController extends AbstractClusterNodeTransitionFormPaneController implements ApplicationListener<ApplicationEvent> {

	/**
	 * Appended after a space to the name of a master node in the name column.
	 */
	private static final String MASTER_SUFFIX = "( master )";
		
	@FXML private Label containerStatus;
	@FXML private Label containerVersion;
	
	@FXML private Button addClusterNodeButton;
	
	@FXML private TableView<ClusterNode> tableView;
	
	@FXML private TableColumn<ClusterNode, Label> instanceNameColumn;
	@FXML private TableColumn<ClusterNode, Label> instanceStatusColumn;
	@FXML private TableColumn<ClusterNode, String> instanceIpColumn;
	@FXML private TableColumn<ClusterNode, GridPane> instanceSoftwareColumn;
	@FXML private TableColumn<ClusterNode, GridPane> instanceActionsColumn;

	@Override
	protected void postCreatePanel() {
		// Fails fast if the injected managers are missing, because every cell factory and handler
		// below dereferences them.
		Objects.requireNonNull(containerManager, "ContainerManager is not available in component");
		Objects.requireNonNull(clusterManager, "ClusterManager is not available in component");
		Objects.requireNonNull(uiManager, "UIMAnager is not available in component");
		
		// Runs before the table is filled: when no container engine is installed it disables the
		// table, although rows are still synced below.
		applyContainerInstalledInfo();
		
		// init columns
		instanceNameColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>((getLabel(cellData.getValue()))));
		// Each call builds a fresh Label, so a refresh() recreates the status widget; the id lets
		// clusterNodeRunningStatusSyncEvent find it later with lookup.
		instanceStatusColumn.setCellValueFactory(cellData -> {
			Label label = getLabelImageView(cellData.getValue());
			label.setId(getUiClusterNodeId(cellData.getValue()));
			return new SimpleObjectProperty<>(label);
		});
		instanceIpColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getIp()));
		instanceSoftwareColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(createSoftwareGridPane(cellData.getValue())));
		instanceActionsColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(createActionsGridPane(cellData.getValue())));
		
		syncTableView();
		
		uiManager.getWidgetManager().setGraphicAndTooltip(addClusterNodeButton, ImageType.NEW, getResourceBundle().getString("cluster.monitor.container.add.new.instance.descr"));
	}


	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		// Events can arrive before FXML injection has set tableView; they are ignored until then.
		if(tableView == null) {
			return;
		}
		
		if(event instanceof ReloadEntityPersistEvent) {
			// Reload events may come from any thread, so the rebuild and refresh are posted to the
			// FX thread.
			Platform.runLater(() -> {
				syncTableView();
				tableView.refresh();
			});
			return;
		}

		// Start and stop requests coming as events go straight to the task launchers, skipping the
		// engine-running check that startStopContainer applies to button clicks.
		if(event instanceof RequestStartClusterNodeEvent) {
			requestStartClusterNode(((RequestStartClusterNodeEvent) event).getClusterNode());
			return;
		}
		if(event instanceof RequestStopClusterNodeEvent) {
			requestStopClusterNode(((RequestStopClusterNodeEvent) event).getClusterNode());
			return;
		}
		
		// Only the first matching event type is handled; each branch returns.
		if(event instanceof ClusterNodeRunningStatusSyncEvent) {
			clusterNodeRunningStatusSyncEvent((ClusterNodeRunningStatusSyncEvent) event);
			return;
		}
		
		if(event instanceof SoftwareRunningStatusSyncEvent) {
			softwareRunningStatusSyncEvent((SoftwareRunningStatusSyncEvent) event);
			return;
		}
		
		
		if(event instanceof ContainerRunningStatusSyncEvent) {
			applyContainerStatusLabel(((ContainerRunningStatusSyncEvent) event).isContainerRunning());
			return;
		}
	}

	
	@FXML
	private void addClusterNodeButtonHandle() {
		// The new node becomes master only when the cluster has no master yet.
		final ClusterNode newEntity = new ClusterNode(clusterManager.getMasterNode() == null);
		// The node with the highest IP is the template: the new node takes the address after it, a
		// name made unique against all existing names, and a copy of its software list.
		final Optional<ClusterNode> lastNodeByIp = clusterManager.getClusterNodes().stream().max(ClusterNode.ipAddressComparator());
		newEntity.setIp(getNextIp(lastNodeByIp, clusterManager.getEnvironment().getNetwork()));
		if(lastNodeByIp.isPresent()) {
			newEntity.setName(StringUtils.getWithSuffixIncremental(lastNodeByIp.get().getName(), clusterManager.getClusterNodes().stream().map(cn -> cn.getName()).collect(Collectors.toList())));
			newEntity.getSoftwareList().addAll(lastNodeByIp.get().getSoftwareList());
		}
		
		// The original passed for comparison is a blank node, so an unchanged dialog result counts
		// as "no changes"; isNewNode makes the confirmed node be added rather than replacing an
		// existing one.
		manageEditableClusterNode(newEntity, new ClusterNode(clusterManager.getMasterNode() == null), true);
	}


	private void applyContainerInstalledInfo() {
		// Without an installed engine the status shows an error style, the table is disabled, and
		// the version label is never set.
		if(!containerManager.isInstalled()) {
			uiManager.getCssStyler().addStyleClass(containerStatus, "label-error-condition");
			containerStatus.setText(getResourceBundle().getString("cluster.monitor.container.status.na"));
			tableView.setDisable(true);
			
			publishStatusUpdateUiEvent("app.txt.plain", containerStatus.getText());
			return;
		}
		
		containerVersion.setText(containerManager.getVersion());
		applyContainerStatusLabel(containerManager.isRunning());
	}
	
	
	private void syncTableView() {
		tableView.setItems(FXCollections.observableArrayList(clusterManager.getClusterNodes()));
	}

	
	private GridPane createSoftwareGridPane(ClusterNode cn) {
		GridPane gpane = new GridPane();
		gpane.setHgap(10);
		// Lays out one column per installed software, in list order, all in row 0.
		for(int i=0 ; i<cn.getSoftwareList().size() ; i++) {
			InstallableSoftware is = cn.getSoftwareList().get(i);
			Labeled labeledComponent; 
			// Deployable software becomes a hyperlink that opens its detail dialog; it starts with
			// the stopped icon until a SoftwareRunningStatusSyncEvent updates it.
			if(SoftwareUtils.isDeployable(is)) {
				Hyperlink hyperlink = new Hyperlink(is.asName());
				hyperlink.setOnAction(e -> manageDeployableSoftware(cn, is));
				uiManager.getWidgetManager().setGraphicAndTooltip(hyperlink, ImageType.STOPPED, getFormattedText("app.click.more.info"));
				applyImageViewForSoftwareWidthAndRatio((ImageView) hyperlink.getGraphic());
				labeledComponent = hyperlink;
			}
			else {
				labeledComponent = new Label(is.asName());
			}
			
			// The id must match the one softwareRunningStatusSyncEvent builds, or later status
			// updates cannot find this widget.
			labeledComponent.setId(getUiSoftwareNodeId(cn, is));
			gpane.add(labeledComponent, i, 0);
		}
		return gpane;
	}

	
	private GridPane createActionsGridPane(ClusterNode cn) {
		final Button startStopButton = new Button("");
		startStopButton.setId(getUiButtonStartStopNodeId(cn));
		
		final Button manageButton = new Button("");
		manageButton.setId(getUiButtonManageNodeId(cn));
		uiManager.getWidgetManager().setGraphicAndTooltip(manageButton, ImageType.MANAGE, getResourceBundle().getString("cluster.monitor.instance.manage"));
		// The dialog edits a copy made with newFrom, so cancelling or failed validation leaves the
		// row's node untouched; cn stays the original for comparisons.
		manageButton.setOnAction(event -> manageEditableClusterNode(ClusterNode.newFrom(cn), cn, false));
		
		final GridPane gpane = new GridPane();
		gpane.setHgap(10);
		gpane.add(startStopButton, 0, 0);
		gpane.add(manageButton, 1, 0);
		
		final Button deleteButton = new Button("");
		deleteButton.setId(getUiButtonDeleteNodeId(cn));
		uiManager.getWidgetManager().setGraphicAndTooltip(deleteButton, ImageType.DELETE, getResourceBundle().getString("cluster.monitor.instance.delete"));
		deleteButton.setOnAction(event -> removeClusterNode(cn));
		gpane.add(deleteButton, 2, 0);
		
		// Start/stop is configured last, from the node's current status; manage and delete are
		// disabled while the node runs or is transitioning.
		applyStartStopButtonUiAndAction(startStopButton, cn);
		enableDisableClusterNodeActionButtons(isClusterNodeRunning(cn), manageButton, deleteButton);
		
		return gpane;
	}

	
	private void applyContainerStatusLabel(boolean containerManagerIsRunning) {
		// Engine status events may arrive off the FX thread, so label updates are posted to it
		// when needed.
		PlatformUtils.runLaterIfNotFxThread(() -> {
			containerStatus.setText(getResourceBundle().getString("cluster.monitor.container.status." + (containerManagerIsRunning ? "started" : "stopped")));
			uiManager.getCssStyler().addStyleClass(containerStatus, "label-" + (containerManagerIsRunning ? "notice-condition" : "warn-condition"));
			publishStatusUpdateUiEvent("app.txt.plain", containerStatus.getText() + ", " + containerVersion.getText());
		});
	}
	

	private void enableDisableClusterNodeActionButtons(Boolean isRunning, Button... buttons) {
		// A null status (transitioning) is treated like running, so the buttons stay disabled
		// until the state is known.
		Stream.of(buttons).forEach(b -> b.setDisable(isRunning == null || Boolean.TRUE.equals(isRunning)));
	}
	
	
	private void applyStartStopButtonUiAndAction(ButtonBase startStopButton, ClusterNode cn) {
		// The start-or-stop choice is fixed into the handler when this runs, so the button must be
		// reconfigured whenever status changes, as clusterNodeRunningStatusSyncEvent does.
		Boolean isRunning = isClusterNodeRunning(cn);
		if(isRunning != null) {
			boolean isStartAction = !isRunning;
			uiManager.getWidgetManager().setGraphicAndTooltip(startStopButton, (isStartAction ? ImageType.START : ImageType.STOP), 
					(getResourceBundle().getString(isStartAction ? "cluster.monitor.instance.start" : "cluster.monitor.instance.stop")));
			startStopButton.setOnAction(event -> startStopContainer(cn, isStartAction));
			startStopButton.setDisable(false);
		}
		else {
			// While transitioning the button shows the stop icon but is disabled and its handler
			// is left as it was.
			uiManager.getWidgetManager().setGraphicAndTooltip(startStopButton, ImageType.STOP, (getResourceBundle().getString("cluster.monitor.instance.stop")));
			startStopButton.setDisable(true);
		}
	}
	
	
	private void manageEditableClusterNode(ClusterNode editableClusterNode, ClusterNode originalClusterNode, boolean isNewNode) {
		// Blocks until the edit dialog closes; a null controller or an unconfirmed dialog ends the
		// flow with no change.
		Confirmable<ClusterNode> confirmableController = uiManager.showAndWait(UiLayout.ClusterInstanceEdit, 
				controller -> ((ClusterInstanceEditDialogController)controller).setClusterNode(editableClusterNode));
		
		if(confirmableController != null && confirmableController.isConfirmed()) {
			final ClusterNode editedClusterNode = confirmableController.getConfirmedObject();
			// Equality against the original detects a dialog closed without edits; for a new node
			// the original is a blank node.
			if(editedClusterNode.equals(originalClusterNode)) {
				publishStatusUpdateUiEvent("app.warn.no.changes");
				return;
			}

			// On a failed check the dialog reopens with the user's edited node so their input is
			// kept, while the original stays fixed for later comparisons; this recurses until the
			// user confirms valid data or cancels.
			if(!isClusterNodeValidatedAndConfirmed(editedClusterNode, originalClusterNode)) {
				manageEditableClusterNode(editedClusterNode, originalClusterNode, isNewNode);
				return;
			}
			
			// May rewrite software versions on other nodes; a refusal reopens the dialog like a
			// validation failure.
			if(!enforceSameSoftwareVersionOnEachInstance(editedClusterNode.getSoftwareList())) { 
				manageEditableClusterNode(editedClusterNode, originalClusterNode, isNewNode);
				return;
			}

			log.info((isNewNode ? "New node created" : "Node modified") + " : " + editedClusterNode);
			if(isNewNode) {
				// A new node has no container yet, so it is added at once and announced with
				// CreatedClusterNodeEvent.
				clusterManager.addClusterNode(editedClusterNode);
				syncTableViewAndRefresh();
				eventPublisher.publishEvent(new CreatedClusterNodeEvent(this, editedClusterNode));
			}
			else {
				// An edited node's old container is removed on a background task first;
				// clusterManager is updated only when removal and the mount-directory step both
				// succeed.
				new AbstractWaitAsyncTask<Boolean>(uiManager) {
					@Override
					protected void onSuccess(Boolean isSuccess) {
						if(isSuccess) {
							clusterManager.updateClusterNode(originalClusterNode, editedClusterNode);
							syncTableViewAndRefresh();
						}
					}
					@Override
					public String getId() { return "updating-instance-" + editedClusterNode.getName(); }
					@Override
					protected Boolean call() throws Exception {
						// When only the name changed, the host mount directory is renamed to the
						// new name so its contents survive; any other change passes null, which
						// deletes the directory.
						final String renameMountDirectory = isOnlyNameChanged(originalClusterNode, editedClusterNode) ? editedClusterNode.getName() : null;
						if (removeContainerAndAlertOnError(originalClusterNode, renameMountDirectory)) {
							return Boolean.TRUE;
						} else {
							return Boolean.FALSE;
						}
					}
				}.execute();
			}
		}
	}


	private void syncTableViewAndRefresh() {
		// Reports whether the workspace image needs a rebuild before refreshing, since node
		// changes can make it dirty.
		publishStatusUpdateUiEvent(WorkspaceUtils.isWorkspaceBuiltImageDirty() ? "cluster.build.required" : "cluster.build.notrequired");
		syncTableView();
		tableView.refresh();
	}
	
	
	/**
	 * True only when the names differ and everything else is equal. Copies of both nodes are made
	 * so the originals are not touched, the second copy takes the first's name, and equals
	 * decides. Example: "a" at .5 against "b" at .5 gives true; "b" at .6 gives false.
	 */
	private boolean isOnlyNameChanged(ClusterNode clusterNode, ClusterNode clusterNodeCompare) {
		if(clusterNode == null || clusterNodeCompare == null) {
			return false;
		}
		
		if(clusterNode.getName().equals(clusterNodeCompare.getName())) {
			return false;
		}
		
		ClusterNode clusterNodeNew = new ClusterNode(clusterNode.isMaster());
		clusterNodeNew.valuesFrom(clusterNode);
		
		ClusterNode clusterNodeCompareNew = new ClusterNode(clusterNodeCompare.isMaster());
		clusterNodeCompareNew.valuesFrom(clusterNodeCompare);
		clusterNodeCompareNew.setName(clusterNodeNew.getName());
		return clusterNodeNew.equals(clusterNodeCompareNew);
	}
	
	
	/**
	 * Checks run in this order and stop at the first failure, each showing its own alert. The
	 * master reassignment check comes last because, once confirmed, it demotes other masters in
	 * clusterManager, and that should only happen after all other checks pass.
	 */
	private boolean isClusterNodeValidatedAndConfirmed(ClusterNode modifiedNode, ClusterNode originalNode) {
		if(isHavingNoMasterAlert(modifiedNode, originalNode)) {
			return false;
		}
		
		if(isHavingOfTheSameSoftwareDifferentVersionAlert(modifiedNode.getSoftwareList())) {
			return false;
		}
		
		if(isHavingSoftwareDependencyNotSelected(modifiedNode)) {
			return false;
		}
		
		if(isHavingIpNotInRangeAlert(modifiedNode)) {
			return false;
		}
		
		if(isHavingIpAlreadyUsedAlert(modifiedNode, originalNode)) {
			return false;
		}

		if(isHavingNameAlreadyUsedAlert(modifiedNode, originalNode)) {
			return false;
		}
		
		if(isHavingMoreMastersReassignAlert(modifiedNode, originalNode)) {
			return false;
		}
		
		return true;
	}
	
	
	private void removeClusterNode(ClusterNode cn) {
		// A cluster-wide task or a task keyed "node_" plus the name blocks deletion.
		if(AsyncTask.isEntityTaskExisting("cluster") ||
			AsyncTask.isEntityTaskExisting("node_" + cn.getName())) {
			uiManager.getAlertManager().showInfo("app.operation.previous.progress");
			return;
		}
		
		if(!uiManager.getAlertManager().showConfirmSimple("cluster.monitor.container.remove.confirm", cn.getName())) {
			return;
		}
		
		new AbstractWaitAsyncTask<Boolean>(uiManager) {
			@Override
			protected void onSuccess(Boolean isSuccess) {
				// The node leaves clusterManager and the table only after the container and
				// directory are gone.
				if(isSuccess) {
					clusterManager.removeClusterNode(cn);
					publishStatusUpdateUiEvent("cluster.monitor.container.remove.success", cn.getName());
					syncTableView();
					tableView.refresh();
				}
			}
			@Override
			public String getId() { return "deleting-instance-" + cn.getName(); }
			@Override
			protected Boolean call() throws Exception {
				// Deletion is refused while the node is running or transitioning; otherwise its
				// container and then its mount directory are removed (null rename means delete).
				boolean isRunning = false;
				try {
					isRunning = cn.isRunning();
				}
				catch(ContainerInstanceTransitionException e) {
					uiManager.getAlertManager().showError("cluster.monitor.container.remove.error", cn.getName(), getFormattedText("cluster.monitor.container.status.transition.descr", cn.getName()));
					return Boolean.FALSE;
				}
				if(isRunning) {
					uiManager.getAlertManager().showError("cluster.monitor.container.remove.error", cn.getName(), getFormattedText("cluster.monitor.container.status.started.descr", cn.getName()));
					return Boolean.FALSE;
				}
				if(removeContainerAndAlertOnError(cn, null)) {
					return Boolean.TRUE;
				} else {
					return Boolean.FALSE;
				}
			}
		}.execute();
	}


	@SuppressWarnings("deprecation")
	private boolean removeContainerAndAlertOnError(ClusterNode cn, String renameMountDirectory) {
		// Removes the container by node name; an error coded as "instance not found" is treated as
		// already removed, so the mount-directory step still runs.
		ActionResult result = containerManager.removeContainer(cn.getName());
		if(result.isSuccess()) {
			log.info("Contaner instance \"" + cn.getName() + "\" removed ");
		}
		else {
			if(!"action.container.instance.not.found".equals(result.getErrorCode())) {
				log.error("Contaner instance \"" + cn.getName() + "\" can not be removed due to :" + result.getErrorMessage());
				uiManager.getAlertManager().showInfo("cluster.monitor.container.remove.error", cn.getName(), result.getErrorMessage());
				return false;
			}
			log.debug("Contaner instance \"" + cn.getName() + "\" does not exist, skip removal ...");
		}
		// A non-null name selects renaming the mount directory over deleting it.
		if(renameMountDirectory != null) {
			if(!renameMountDirectoryIfExists(cn, renameMountDirectory)) {
				uiManager.getAlertManager().showInfo("cluster.monitor.container.rename.error", cn.getName(), "Rename mount dir to \"" + renameMountDirectory + "\"");
				return false;
			}
		}
		else if(!removeMountDirectoryIfExists(cn)) {
			uiManager.getAlertManager().showInfo("build.image.remove.dir.err", cn.getName());
			return false;
		}

		return true;
	}
	

	private boolean removeMountDirectoryIfExists(ClusterNode cn) {
		File nodeMountDir = WorkspaceUtils.getActiveWorkspaceHostOsMountDirectory(clusterManager.getEnvironment(), cn);
		// A missing mount directory counts as success, so nodes that never started can be removed.
		if(!nodeMountDir.isDirectory()) {
			return true;
		}
		
		boolean isDeleted = IoUtils.deleteDirectory(nodeMountDir);
		if(isDeleted) {
			log.info("Removed node's host OS mount directory : " + nodeMountDir.getAbsolutePath());
		}
		else {
			log.error("Unable to remove node's host OS mount directory : " + nodeMountDir.getAbsolutePath());
		}
		
		return isDeleted;
	}

	
	private boolean renameMountDirectoryIfExists(ClusterNode clusterNode, String newDirName) {
		File nodeMountDir = WorkspaceUtils.getActiveWorkspaceHostOsMountDirectory(clusterManager.getEnvironment(), clusterNode);
		if(!nodeMountDir.isDirectory()) {
			return true;
		}
		
		// The new directory sits beside the old one under the same parent; an existing target
		// makes the rename fail rather than merge or overwrite.
		File dest = new File(nodeMountDir.getParentFile(), newDirName);
		if(dest.isDirectory()) {
			log.error("Unable to rename directory " + nodeMountDir.getAbsolutePath() + " to \"" + newDirName + "\" as the latter already exists - " + dest.getAbsolutePath());
			return false;
		}
		
		boolean isRenamed = nodeMountDir.renameTo(dest); 
		if(isRenamed) {
			log.info("Renamed node's host OS mount directory : " +nodeMountDir.getAbsolutePath()  + " to \"" + newDirName + "\"");
		}
		else {
			log.error("Unable to rename node's host OS mount directory : " + nodeMountDir.getAbsolutePath() + " to \"" + newDirName + "\"");
		}
		
		return isRenamed;
	}
	

	private void startStopContainer(ClusterNode cn, boolean isStart) {
		// Same guard as deletion: any cluster-wide or per-node task blocks a new start or stop.
		if(AsyncTask.isEntityTaskExisting("cluster") ||
			AsyncTask.isEntityTaskExisting("node_" + cn.getName())) {
			uiManager.getAlertManager().showInfo("app.operation.previous.progress");
			return;
		}
		
		log.debug((isStart ? "Start" : "Stop") + " - " + cn.getName());
		// With the engine stopped no task is launched; the node is marked EXIT locally and the
		// user is informed.
		if(!containerManager.isRunning()) {
			// manual set
			cn.setRunningStatus(Status.EXIT);
			uiManager.getAlertManager().showInfo("cluster.monitor.container.status.stopped.noaction");
			return;
		}
		
		if(isStart) {
			requestStartClusterNode(cn);
		}
		else {
			requestStopClusterNode(cn);
		}
	}
	
	
	/**
	 * A transition exception becomes null, which createLabelImageView shows as the transitioning
	 * icon.
	 */
	private Label getLabelImageView(ClusterNode clusterNode) {
		Boolean isRunning = null;
		try {
			isRunning = clusterNode.isRunning();
		}
		catch(ContainerInstanceTransitionException e) {
			isRunning = null;
		}
		
		return createLabelImageView(isRunning, clusterNode.getName());
	}
	
	
	private Label createLabelImageView(Boolean isRunning, String clusterNodeName) {
		Label wrapper = new Label();
		wrapper.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		applyClusterNodeStatusLabelTooltipAndImage(wrapper, isRunning, clusterNodeName);
		return wrapper;
	}
	
	
	private void applyClusterNodeStatusLabelTooltipAndImage(Labeled labeled, Boolean isRunning, String clusterNodeName) {
		// Three states map to tooltip and icon: null is transitioning, true is running, false is
		// stopped.
		String tooltipKey = isRunning == null ? "cluster.monitor.container.status.transition.descr" : (isRunning.booleanValue() ? "cluster.monitor.container.status.started.descr" : "cluster.monitor.container.status.stopped.descr");
		WidgetManager.ImageType imageType = isRunning == null ? ImageType.TRANSITIONING : (isRunning.booleanValue() ? ImageType.RUNNING : ImageType.STOPPED);
		uiManager.getWidgetManager().setGraphicAndTooltip(labeled, imageType, getFormattedText(tooltipKey, clusterNodeName));
	}
	
	
	private Label getLabel(ClusterNode cn) {
		// Masters get the suffix and a notice style so they stand out in the name column.
		Label label = new Label(cn.getName() + (cn.isMaster() ? (" " + MASTER_SUFFIX) : ""));
		if(cn.isMaster()) {
			uiManager.getCssStyler().addStyleClass(label, "label-notice-condition", true);
		}
		return label;
	}

	
	/**
	 * A non-master edit fails only when no other node is master. The original is skipped because
	 * it is the one being changed. Example: the only master "m" edited to non-master finds no
	 * other master, so an error is shown and true is returned.
	 */
	private boolean isHavingNoMasterAlert(ClusterNode modifiedNode, ClusterNode originalNode) {
		if(modifiedNode.isMaster()) {
			return false;
		}
		
		for(ClusterNode cn : clusterManager.getClusterNodes()) {
			if(cn.equals(originalNode) || !cn.isMaster()) {
				continue;
			}
			return false;
		}
		
		uiManager.getAlertManager().showError("cluster.node.no.master");
		return true;
	}
	
	
	/**
	 * Flags any software name that appears twice in the list, whatever the versions; an empty list
	 * always passes.
	 */
	private boolean isHavingOfTheSameSoftwareDifferentVersionAlert(List<InstallableSoftware> softwareList) {
		if(softwareList.isEmpty()) {
			return false;
		}
		
		Set<String> usedNameSet = new HashSet<>();
		for(InstallableSoftware is : softwareList) {
			if(usedNameSet.contains(is.getSoftwareName())) {
				uiManager.getAlertManager().showError("cluster.node.duplicated.software", is.getSoftwareName());
				return true;
			}
			usedNameSet.add(is.getSoftwareName());
		}
		return false;
	}
	

	private boolean isHavingSoftwareDependencyNotSelected(ClusterNode cn) {
		if(cn.getSoftwareList().isEmpty()) {
			return false;
		}
		
		boolean isHavingDependencyNotSelected = false;
		try {
			// The thrown exception names the software and the missing dependency id shown in the
			// alert.
			SoftwareUtils.checkDependentSoftwareSelected(cn.getSoftwareList());
		} catch (DependentSoftwareConfigurationException e) {
			uiManager.getAlertManager().showError("cluster.node.software.dependency.missing", cn.getName(), e.getSoftware().asName(), e.getMissingId());
			isHavingDependencyNotSelected = true;
		}
		return isHavingDependencyNotSelected;
	}
	
	
	/**
	 * Checks only nodes being set as master. If other masters exist the user must confirm:
	 * declining fails validation; accepting demotes each of them both in clusterManager, through a
	 * copy, and on the node object itself. It returns false in every path that continues.
	 */
	private boolean isHavingMoreMastersReassignAlert(ClusterNode modifiedTransientNode, ClusterNode originalNode) {
		if(!modifiedTransientNode.isMaster()) {
			return false;
		}
		
		List<ClusterNode> foundOtherMasters = getClusterNodeMastersExcept(originalNode);
		
		if(!foundOtherMasters.isEmpty()) {
			if(!uiManager.getAlertManager().showConfirm("cluster.node.more.masters.found", "cluster.node.more.masters.found.descr")) {
				return true;
			}

			for(Iterator<ClusterNode> iter = foundOtherMasters.iterator() ; iter.hasNext() ;) { 
				ClusterNode aMasterNode = iter.next();
				ClusterNode noMoreMasterNode = ClusterNode.newFrom(aMasterNode);
				noMoreMasterNode.setMaster(false);
				clusterManager.updateClusterNode(aMasterNode, noMoreMasterNode);
				aMasterNode.setMaster(false);
			}
		}
		
		return false;
	}

	
	private boolean isHavingIpNotInRangeAlert(ClusterNode cn) {
		if(!NetworkUtils.isIpInRange(cn.getIp(), clusterManager.getEnvironment().getNetwork().getNetworkRange())) {
			uiManager.getAlertManager().showError("cluster.node.ip.not.range", cn.getIp(), clusterManager.getEnvironment().getNetwork().getNetworkRange());
			return true;

		}
		// An address ending in .1 is rejected, being reserved for the network gateway.
		if(NetworkUtils.getIpLastOctet(cn.getIp()) == 1) {
			uiManager.getAlertManager().showError("cluster.node.ip.gateway", cn.getIp());
			return true;
		}
		
		return false;
	}
	
	
	private boolean isHavingIpAlreadyUsedAlert(ClusterNode modifiedNode, ClusterNode originalNode) {
		// Nodes named like the original are skipped, so a node keeping its own IP is not reported
		// as a clash.
		Optional<ClusterNode> opt = clusterManager.getClusterNodes().stream().filter(cn -> !cn.getName().equals(originalNode.getName()) && cn.getIp().equals(modifiedNode.getIp())).findFirst();
		if(opt.isPresent()) {
			ClusterNode cn = opt.get();
			uiManager.getAlertManager().showError("cluster.node.ip.in.use", cn.getIp(), cn.getName());
			return true;
		}
		return false;
	}

	
	private boolean isHavingNameAlreadyUsedAlert(ClusterNode modifiedNode, ClusterNode originalNode) {
		for(ClusterNode cn : clusterManager.getClusterNodes()) {
			// A node with the same name is not a clash when it has the original's IP, which
			// identifies it as the node being edited.
			if(cn.getName().equals(modifiedNode.getName()) && !cn.getIp().equals(originalNode.getIp())) {
				uiManager.getAlertManager().showError("cluster.node.name.in.use", cn.getName());
				return true;
			}
		}
		return false;
	}

	
	static private String getNextIp(Optional<ClusterNode> optionalClusterNode, Network network) {
		if(optionalClusterNode.isPresent()) {
			return NetworkUtils.getNextIp(optionalClusterNode.get().getIp());
		}

		// With no nodes yet, the first node takes the address after the range's first address.
		return NetworkUtils.getNextIp(NetworkUtils.getFirstIpFromRange(network.getNetworkRange()));
	}

	
	private List<ClusterNode> getClusterNodeMastersExcept(ClusterNode skipThisNode) {
		return clusterManager.getClusterNodes().stream().filter(cn -> !cn.equals(skipThisNode) && cn.isMaster()).collect(Collectors.toList());
	}

	
	/**
	 * For each software on the edited node, every existing node holding the same software name at
	 * a different version gets a copy with that entry swapped for the new version. Example: the
	 * edited node carries version 3.1 and node "b" has 3.0, so b's copy replaces 3.0 with 3.1. Any
	 * active node blocks this.
	 */
	private boolean enforceSameSoftwareVersionOnEachInstance(List<InstallableSoftware> testSoftwareList) {
		// Keyed by node name; each value holds the original and its updated copy, so several swaps
		// on one node build up on the same copy.
		Map<String, ClusterNode[]> updateNodesMap = new HashMap<>();
		final int numActiveNodes = ReadyClusterUtils.sizeActiveNodes();
		
		for(InstallableSoftware testSoftware : testSoftwareList) {
			for(ClusterNode cn : clusterManager.getClusterNodes()) {
				for(InstallableSoftware existingSoftware : cn.getSoftwareList()) {
					if(existingSoftware.getSoftwareName().equals(testSoftware.getSoftwareName()) && !existingSoftware.getVersion().equals(testSoftware.getVersion())) {
						// Versions are only rewritten when no nodes are active; otherwise the user
						// is told how many are active and nothing changes.
						if(numActiveNodes > 0) {
							uiManager.getAlertManager().showError("cluster.monitor.diff.soft.vers.active.nodes", existingSoftware.getSoftwareName(), Integer.toString(numActiveNodes));
							return false;
						}
						ClusterNode updatedClusterNode;
						if(!updateNodesMap.containsKey(cn.getName())) {
							updatedClusterNode = ClusterNode.newFrom(cn);
							updateNodesMap.put(cn.getName(), new ClusterNode[] {cn, updatedClusterNode});
						}
						else {
							updatedClusterNode = updateNodesMap.get(cn.getName())[1];
						}
						// Any failed swap aborts before updateClusterNodes, so no partial update
						// is applied.
						if(!updatedClusterNode.getSoftwareList().remove(existingSoftware)) {
							log.error("Unable to remove existingSoftware from list during enforce same software iteration");
							return false;
						}
						if(!updatedClusterNode.getSoftwareList().add(testSoftware)) {
							log.error("Unable to add new software during enforce same software iteration");
							return false;
						}
					}
				}
			}
		}
		
		// Applies all collected updates at once; an empty map applies nothing.
		clusterManager.updateClusterNodes(updateNodesMap.values());
		return true;
	}
	

	private void softwareRunningStatusSyncEvent(SoftwareRunningStatusSyncEvent event) {
		// Finds the software widget by the id set in createSoftwareGridPane.
		Labeled labeled = (Labeled) tableView.lookup("#" + getUiSoftwareNodeId(event.getClusterNode(), event.getTarget()));
		
		// UP shows running, TRANSITION shows transitioning, any other status shows stopped; the
		// graphic is then resized to match the other software icons.
		if(event.getRunningStatus() == Status.UP) {
			uiManager.getWidgetManager().setGraphicAndTooltip(labeled, ImageType.RUNNING, getFormattedText("app.click.more.info"));
		}
		else if(event.getRunningStatus() == Status.TRANSITION) {
			uiManager.getWidgetManager().setGraphicAndTooltip(labeled, ImageType.TRANSITIONING, getFormattedText("app.click.more.info"));
		}
		else {
			uiManager.getWidgetManager().setGraphicAndTooltip(labeled, ImageType.STOPPED, getFormattedText("app.click.more.info"));
		}
		
		applyImageViewForSoftwareWidthAndRatio((ImageView) labeled.getGraphic());
	}
	
	
	private void clusterNodeRunningStatusSyncEvent(ClusterNodeRunningStatusSyncEvent event) {
		// While a task keyed by this node's name runs, incoming status events are dropped and the
		// row is left as the task sets it.
		if(AsyncTask.isEntityTaskExisting(event.getTarget().getName())) {
			log.debug("Drop event \"" + event.getClass().getSimpleName() + "\". There exists a task for node with name \"" + event.getTarget().getName() + "\"");
			return;
		}
		
		Labeled labeled = (Labeled) tableView.lookup("#" + getUiClusterNodeId(event.getTarget()));
		// One status read drives the icon, the start/stop button and the enabling of manage and
		// delete.
		Boolean isRunning = isClusterNodeRunning(event.getTarget());
		
		applyClusterNodeStatusLabelTooltipAndImage(labeled, isRunning, event.getTarget().getName());
		applyStartStopButtonUiAndAction((Button) tableView.lookup("#" + getUiButtonStartStopNodeId(event.getTarget())), event.getTarget());
		enableDisableClusterNodeActionButtons(isRunning, (Button) tableView.lookup("#" + getUiButtonManageNodeId(event.getTarget())), (Button) tableView.lookup("#" + getUiButtonDeleteNodeId(event.getTarget())));
	}

	
	@SuppressWarnings("deprecation")
	private void manageDeployableSoftware(ClusterNode node, InstallableSoftware is) {
		log.debug("Link is clicked for " + is.asName() + " on node " + node.asName());
		uiManager.showAndWait(UiLayout.ClusterInstanceSoftware, controller -> ((ClusterInstanceSoftwareDialogController)controller).applyClusterNodeAndSoftware(node, is));
	}
	
	
	private void requestStartClusterNode(ClusterNode cn) {
		// Tasks are keyed by node name, so a second start or stop for a node already busy is only
		// logged.
		if(AsyncTask.isEntityTaskExisting(cn.getName())) {
			log.warn("There already exists a task for node with name \"" + cn.getName() + "\"");
			return;
			
		}
		// The task runs startContainer from the superclass with the node and is given the event
		// publisher.
		new ClusterNodeAwareAsyncTask(cn, eventPublisher) {
			
			@SuppressWarnings("deprecation")
			@Override
			protected ActionResult call(ClusterNode clusterNode) throws Exception {
				return startContainer(clusterNode);
			}
			
			@Override
			protected String getTaskName() {
				return "requestStartClusterNode_" + getId();
			}
		}.execute();
	}
	
	
	private void requestStopClusterNode(ClusterNode cn) {
		if(AsyncTask.isEntityTaskExisting(cn.getName())) {
			log.warn("There already exists a task for node with name \"" + cn.getName() + "\"");
			return;
			
		}
		new ClusterNodeAwareAsyncTask(cn, eventPublisher) {
			
			@SuppressWarnings("deprecation")
			@Override
			protected ActionResult call(ClusterNode clusterNode) throws Exception {
				return stopContainer(clusterNode);
			}
			
			@Override
			protected String getTaskName() {
				return "requestStopClusterNode_" + getId();
			}
		}.execute();
	}
	
	
	/**
	 * Ids are built from names through toSafeUiId, so two node names that map to the same safe id
	 * would share widgets in lookups.
	 */
	private static String getUiClusterNodeId(ClusterNode cn) {
		return "ui_node_" + StringUtils.toSafeUiId(cn.getName());
	}

	
	private static String getUiSoftwareNodeId(ClusterNode cn, Software soft) {
		// Shares the "ui_node_" prefix with the node id and adds the software name after an
		// underscore.
		return "ui_node_" + StringUtils.toSafeUiId(cn.getName()) + "_" + StringUtils.toSafeUiId(soft.asName());
	}
	
	
	private static String getUiButtonStartStopNodeId(ClusterNode cn) {
		return "ui_node_button_startstop_" + StringUtils.toSafeUiId(cn.getName());
	}
	
	
	private static String getUiButtonManageNodeId(ClusterNode cn) {
		return "ui_node_button_manage_" + StringUtils.toSafeUiId(cn.getName());
	}
	
	
	private static String getUiButtonDeleteNodeId(ClusterNode cn) {
		return "ui_node_button_delete_" + StringUtils.toSafeUiId(cn.getName());
	}
	
	
	
	
	/**
	 * Widgets without a graphic are left alone; others are scaled to 20 pixels wide keeping aspect
	 * ratio.
	 */
	private static void applyImageViewForSoftwareWidthAndRatio(ImageView image) {
		if(image == null) {
			return;
		}
		
		image.setFitWidth(20.0);
		image.setPreserveRatio(true);
		
	}

	
	/**
	 * Returns null when the node is transitioning; callers treat null as "unknown" and disable
	 * actions.
	 */
	private Boolean isClusterNodeRunning(ClusterNode cn) {
		Boolean isRunning = null;
		try {
			isRunning = cn.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.info("Container instance \"" + cn + "\" is transitioning");
		}
		
		return isRunning;
	}
}
