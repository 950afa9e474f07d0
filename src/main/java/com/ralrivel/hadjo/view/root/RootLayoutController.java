/*
 * Drives the main application window: toolbar buttons and menu items start, stop, build, clean and
 * inspect the cluster, manage workspaces, upload files and switch language, while a centre area
 * shows one swappable pane at a time. Start and stop run off the FX thread through runAsTask,
 * which publishes per-node start or stop request events rather than acting on containers directly.
 * The outcomes come back as Spring application events to onApplicationEvent, which routes them to
 * the node handlers that enable or disable buttons and keep the crash menu in step with running
 * nodes. The three manager fields are set through setters and must be set before any handler runs.
 */
package com.ralrivel.hadjo.view.root;

import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.WorkspaceManager;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.event.LoadPaneUiEvent;
import com.ralrivel.hadjo.event.StatusUpdateUiEvent;
import com.ralrivel.hadjo.event.UiMessageEvent;
import com.ralrivel.hadjo.event.cluster.AbstractClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.AfterStartClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.AfterStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.ClusterNodeRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.cluster.CreatedClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.RequestStartClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.RequestStopClusterNodeEvent;
import com.ralrivel.hadjo.event.persist.ReloadEntityPersistEvent;
import com.ralrivel.hadjo.event.persist.success.ClusterEnvironmentSuccessSaveDataEvent;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ClusterInfoSummary;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.ContainerInstance.Status;
import com.ralrivel.hadjo.task.AbstractWaitAsyncTask;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.task.CleanContainerStuffWaitAsyncTask;
import com.ralrivel.hadjo.task.ClusterAwareAsyncTask;
import com.ralrivel.hadjo.task.CrashInstanceWaitAsyncTask;
import com.ralrivel.hadjo.task.ExecuteMasterCommandWaitAsyncTask;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.FileCopyHdfs;
import com.ralrivel.hadjo.util.FileCopyMasterLocalOs;
import com.ralrivel.hadjo.util.FileCopyRemote;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.PlatformUtils;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ThreadUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;
import com.ralrivel.hadjo.util.ui.DesktopUtils;
import com.ralrivel.hadjo.util.ui.UiUtils;
import com.ralrivel.hadjo.view.AbstractWindowController;
import com.ralrivel.hadjo.view.UiLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Receives every Spring ApplicationEvent and picks out the types it handles, so one listener keeps
 * the status bar, window title, centre pane and button states in step with background work.
 */
public class RootLayoutController extends AbstractWindowController implements ApplicationListener<ApplicationEvent> {

	@FXML
	private AnchorPane mainArea;

	@FXML
	private Label statusLabel;

	@FXML
	private MenuBar menuBar;

	@FXML
	private Button clusterStartButton;
	@FXML
	private Button clusterStopButton;
	@FXML
	private Button clusterBuildButton;
	@FXML
	private Button clusterNodesButton;
	@FXML
	private Button clusterStatsButton;
	@FXML
	private MenuButton clusterInstanceCrashButton;

	/**
	 * Filled only through setWorkspaceManager; handlers, getTitle and newWorkspaceCreate read it
	 * directly, so it must be set before the stage is shown.
	 */
	private WorkspaceManager workspaceManager;
	private ClusterManager clusterManager;
	private ContainerManager containerManager;
	/**
	 * The pane last loaded in the main area, kept for the navigation state after a save.
	 */
	private UiLayout shownUiLayout = UiLayout.ClusterMonitor;

	/**
	 * Runs once after FXML injection; each toolbar button gets an icon and a tooltip read from the
	 * resource bundle, and the menu bar gets its graphics from the widget manager.
	 */
	@Override
	public void postCreate() {
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterNodesButton, WidgetManager.ImageType.NODES,
				getResourceBundle().getString("menu.cluster.monitor.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterStartButton, WidgetManager.ImageType.START,
				getResourceBundle().getString("menu.cluster.start.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterStopButton, WidgetManager.ImageType.STOP,
				getResourceBundle().getString("menu.cluster.stop.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterStatsButton, WidgetManager.ImageType.STATS,
				getResourceBundle().getString("menu.cluster.stats.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterBuildButton, WidgetManager.ImageType.BUILD,
				getResourceBundle().getString("menu.cluster.build.descr"));
		uiManager.getWidgetManager().setGraphicAndTooltip(clusterInstanceCrashButton, WidgetManager.ImageType.CRASH,
				getResourceBundle().getString("menu.cluster.instance.crash.descr"));
		uiManager.getWidgetManager().setGraphic(menuBar);

	}

	/**
	 * Loading the cluster monitor pane inside a wait task keeps the stage responsive while the
	 * pane is built; the default centre view is therefore always the cluster monitor.
	 */
	@Override
	public void onStageShow() {
		super.onStageShow();
		AsyncTask<Void> preparePaneTask = new AbstractWaitAsyncTask<Void>(uiManager) {

			@Override
			public String getId() {
				return "loading-cluster-monitor-pane";
			}

			@Override
			protected Void call() throws Exception {
				handleClusterMonitor();
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				log.info("Successfully prepared root layout, now showing pane with ID " + getId());
			}

		};
		preparePaneTask.execute();
	}

	/**
	 * Every successful pane load re-applies navigation and cluster button states, so the item for
	 * the pane now shown is disabled.
	 */
	@Override
	protected void onSuccessLoadPane(UiLayout uiLayout) {
		shownUiLayout = uiLayout;
		enableDisableButtons(uiLayout);
	}

	/**
	 * Asks for confirmation first; declining does nothing, and accepting starts the work in a
	 * background task that locks the menu bar.
	 */
	@FXML
	private void handleClusterStart() {
		if (uiManager.getAlertManager().showConfirmSimple("cluster.start.confirm")) {
			runAsTask(this::startClusterInTaskContext);
		}
	}

	@FXML
	private void handleClusterStop() {
		if (uiManager.getAlertManager().showConfirmSimple("cluster.stop.confirm")) {
			runAsTask(this::stopClusterInTaskContext);
		}
	}

	/**
	 * Opens the build dialog and blocks until it closes.
	 */
	@FXML
	private void handleClusterBuild() {
		uiManager.showAndWait(UiLayout.ClusterBuild, null);
	}

	/**
	 * Deletes everything inside the active workspace's host mount directory, but only once no node
	 * is active, because running nodes use that directory.
	 */
	@FXML
	private void handleClusterClean() {
		if (areActiveNodesWithWarnMessage()) {
			return;
		}
		if (uiManager.getAlertManager().showConfirmSimple("menu.cluster.clean.descr")) {
			File dirActiveWorkSpace = WorkspaceUtils.getWorkspaceHostOsMountRootDirectory(clusterManager.getEnvironment(),
					workspaceManager.getActiveWorkspace());
			// A missing or non-directory path counts as nothing to clean and only updates the
			// status bar, with no dialog.
			if (!dirActiveWorkSpace.isDirectory()) {
				publishEvent(new StatusUpdateUiEvent(this, getFormattedText("app.warn.no.changes")));
				return;
			}
			// Both outcomes are reported twice, once in the status bar via an event and once in an
			// info dialog.
			if (IoUtils.deleteDirectoryContent(dirActiveWorkSpace)) {
				publishEvent(new StatusUpdateUiEvent(this, getFormattedText("app.success")));
				uiManager.getAlertManager().showInfo("app.success");
			} else {
				publishEvent(new StatusUpdateUiEvent(this, getFormattedText("app.error.title")));
				uiManager.getAlertManager().showInfo("app.error.title");
			}
		}
	}

	/**
	 * Needs a running master; a master in transition counts as not running.
	 */
	@FXML
	private void handleExecuteCommandMaster(ActionEvent event) {
		if (!isMasterRunningWithAlertIfNotRunning("Local OS")) {
			return;
		}
		String command = null;
		// Re-prompts while the input is blank or only whitespace, so an empty command is never
		// sent; a null reply means the dialog was cancelled.
		do {
			command = uiManager.getAlertManager().showInputText("menu.cluster.interaction.master.os.exec.prompt",
					"ls -l /home/" + clusterManager.getEnvironment().getOsClusterUser());
		} while (command != null && "".equals(command.trim()));
		if (command == null) {
			return;
		}
		new ExecuteMasterCommandWaitAsyncTask(uiManager, containerManager, clusterManager, command.trim()).execute();
	}

	/**
	 * The default remote target is the cluster OS user's home directory; the master check happens
	 * inside handleLocalFileUploadRemote.
	 */
	@FXML
	private void handleFileUploadMaster(ActionEvent event) {
		handleLocalFileUploadRemote("/home/" + clusterManager.getEnvironment().getOsClusterUser(), new FileCopyMasterLocalOs(),
				"Local OS");
	}

	/**
	 * An HDFS upload needs at least one running non-master node before the master check in
	 * handleLocalFileUploadRemote is even reached, so the user can see two different errors.
	 */
	@FXML
	private void handleFileUploadHdfs(ActionEvent event) {
		if (!isAtLeastOneSlaveRunningWithAlertIfNotRunning("DataNode")) {
			return;
		}
		handleLocalFileUploadRemote("input", new FileCopyHdfs(), "NameNode");
	}

	@FXML
	private void handleYarnApplicationLogs() {
		uiManager.showAndWait(UiLayout.ClusterYarnLogs, null);
	}

	@FXML
	private void handleClusterStats() {
		uiManager.showAndWait(UiLayout.ClusterStats, null);
	}

	/**
	 * Also called from onStageShow to set the first pane.
	 */
	@FXML
	private void handleClusterMonitor() {
		loadPane(UiLayout.ClusterMonitor, mainArea);
	}

	@FXML
	private void handleSettingsEnvironment() {
		loadPane(UiLayout.EnvironmentSettings, mainArea);
	}

	@FXML
	private void handleSettingsSoftware() {
		loadPane(UiLayout.SoftwareSettings, mainArea);
	}

	/**
	 * The lambda supplies only the creation step; naming, validation and reporting are shared with
	 * Save As in newWorkspaceCreate.
	 */
	@FXML
	private void handleWorkspaceNew() {
		newWorkspaceCreate("", workspaceName -> workspaceManager.newWorkspace(workspaceName));
	}

	/**
	 * Checks run cheapest first: selection, same-name, confirmation, active nodes, then container
	 * engine state; only when all pass are container leftovers cleaned and the workspace switched.
	 */
	@FXML
	private void handleWorkspaceOpen() {
		List<String> workspaces = workspaceManager.getAvailableWorkspaces();
		String workspaceName = uiManager.getAlertManager().showChoiceSelect("workspace.choose.prompt",
				workspaces.toArray(new String[workspaces.size()]));
		// Picking the already active workspace is treated the same as cancelling.
		if (workspaceName == null || workspaceName.equals(workspaceManager.getActiveWorkspace())) {
			log.debug("Workspace change canceled from input or it is the same");
			return;
		}
		log.debug("Opening to workspace - " + workspaceName);
		if (!uiManager.getAlertManager().showConfirmSimple("workspace.changed.confirm", workspaceName)) {
			log.debug("Workspace change not confirmed, canceled.");
			return;
		}
		if (areActiveNodesWithWarnMessage()) {
			return;
		}
		if (!containerManager.isRunning()) {
			uiManager.getAlertManager().showError("cluster.monitor.container.status.stopped");
			return;
		}
		// Empty optionals ask the clean task for its general clean-up only, with no image or
		// directory to remove; the task is started before the switch is attempted.
		cleanContainerStuffAsync(Optional.empty(), Optional.empty());
		if (workspaceManager.changeActiveWorkspace(workspaceName)) {
			log.info("Workspace changed - " + workspaceName);
			uiManager.getAlertManager().showInfo("workspace.changed.ok", workspaceName);
		} else {
			log.error("Workspace NOT changed - " + workspaceName);
			uiManager.getAlertManager().showError("workspace.changed.error", workspaceName);
		}
	}

	@FXML
	private void handleWorkspaceSaveAs() {
		// Copies the active workspace under the new name, using the same prompt and validation as
		// a new workspace.
		newWorkspaceCreate("", workspaceName -> workspaceManager.copyWorkspace(workspaceManager.getActiveWorkspace(), workspaceName));
	}

	@FXML
	private void handleWorkspaceRemove() {
		List<String> workspaces = workspaceManager.getAvailableWorkspaces();
		String workspaceName = uiManager.getAlertManager().showChoiceSelect("workspace.choose.prompt",
				workspaces.toArray(new String[workspaces.size()]));
		if (workspaceName == null) {
			log.debug("Workspace remove canceled from input");
			return;
		}
		// The active workspace can never be removed; the user must open another one first.
		if (workspaceName.equals(workspaceManager.getActiveWorkspace())) {
			log.debug("Workspace remove canceled as it is the active one");
			uiManager.getAlertManager().showError("workspace.remove.error.active", workspaceName);
			return;
		}
		if (!uiManager.getAlertManager().showConfirmSimple("workspace.remove.confirm", workspaceName)) {
			log.debug("Workspace remove not confirmed, cancel.");
			return;
		}
		if (areActiveNodesWithWarnMessage()) {
			return;
		}
		if (!containerManager.isRunning()) {
			uiManager.getAlertManager().showError("workspace.remove.error.container.stopped", workspaceName);
			return;
		}
		// The workspace's image name and host mount directory are passed to the clean task so both
		// are removed along with the workspace entry.
		String workspaceImageName = WorkspaceUtils.getWorkspaceImageName(workspaceName);
		cleanContainerStuffAsync(Optional.of(workspaceImageName),
				Optional.of(WorkspaceUtils.getWorkspaceHostOsMountRootDirectory(clusterManager.getEnvironment(), workspaceName)));
		if (workspaceManager.removeWorkspace(workspaceName)) {
			log.debug("Workspace \"" + workspaceName + "\" removed");
			uiManager.getAlertManager().showInfo("workspace.remove.ok", workspaceName);
		} else {
			log.error("Workspace \"" + workspaceName + "\" NOT removed");
			uiManager.getAlertManager().showError("workspace.remove.error", workspaceName);
		}
	}

	/**
	 * The clicked menu item's user data is the language tag for the new Locale; an item without
	 * user data yields an empty tag. The stage is restarted so every view reloads in the new
	 * language.
	 */
	@FXML
	private void handleChangeLang(ActionEvent event) {
		Locale locale = new Locale(getUserMenuItemData(event));
		log.debug("Changed language \"" + locale + "\"");
		ComponentFacade.getUserSettingsManager().setLocale(locale);
		MainApp.restartStage();
	}

	/**
	 * The menu item's user data is a path appended to the configured root URL; items without user
	 * data open nothing.
	 */
	@FXML
	private void handleBrowseOnline(ActionEvent event) {
		String param = getUserMenuItemData(event);
		if (!param.isEmpty()) {
			DesktopUtils.browseIfDesktopSupported(ComponentFacade.getSettingsManager().get("app.root.url") + param);
		}
	}

	@FXML
	private void handleCheckUpdates() {
		uiManager.showAndWait(UiLayout.ApplicationUpdate, null);
	}

	@FXML
	private void handleAbout() {
		SettingsManager settingsManager = ComponentFacade.getSettingsManager();
		// Joins the version and build counter with a dot, so settings "1.2" and "45" show as
		// "1.2.45".
		String fullVers = settingsManager.get("app.version") + "." + settingsManager.get("app.version.build.counter");
		uiManager.getAlertManager().showInfoText("app.title", "app.about.header", "app.about.content", fullVers);
	}

	/**
	 * The first matching type wins and returns at once. UI changes from events that may arrive on
	 * worker threads are wrapped in Platform.runLater.
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event instanceof StatusUpdateUiEvent) {
			Platform.runLater(() -> setStatusLabelText(((StatusUpdateUiEvent) event).getText()));
			return;
		}
		if (event instanceof LoadPaneUiEvent) {
			loadPane(((LoadPaneUiEvent) event).getUiLayout(), mainArea);
			return;
		}
		if (event instanceof UiMessageEvent) {
			UiMessageEvent mEvent = (UiMessageEvent) event;
			uiManager.getAlertManager().showError(mEvent.getMessageKey(), mEvent.getMessageArguments());
			return;
		}
		if (event instanceof ReloadEntityPersistEvent) {
			Platform.runLater(() -> MainApp.currentStage().setTitle(getTitle()));
			return;
		}
		// Only UP and EXIT or UNMANAGED change button state; any other reported status is ignored.
		if (event instanceof ClusterNodeRunningStatusSyncEvent) {
			ClusterNodeRunningStatusSyncEvent sEvent = ((ClusterNodeRunningStatusSyncEvent) event);
			Status status = sEvent.getRunningStatus();
			if (status == Status.UP) {
				nodeIsRunningEventHandler(sEvent.getClusterNode());
			} else if (status == Status.EXIT || status == Status.UNMANAGED) {
				nodeIsNotRunningEventHandler(sEvent.getClusterNode());
			}
			return;
		}
		// Start and stop tasks publish these on their worker threads; the buttons and menu items
		// are changed on the FX thread.
		if (event instanceof AfterStartClusterNodeEvent) {
			PlatformUtils.runLaterIfNotFxThread(() -> nodeIsRunningEventHandler(((AbstractClusterNodeEvent) event).getClusterNode()));
			return;
		}
		if (event instanceof AfterStopClusterNodeEvent) {
			PlatformUtils.runLaterIfNotFxThread(() -> nodeIsNotRunningEventHandler(((AbstractClusterNodeEvent) event).getClusterNode()));
			return;
		}
		// A newly created node starts out stopped, so it takes the same path as a stop: Start is
		// enabled and Build may become available.
		if (event instanceof CreatedClusterNodeEvent) {
			nodeIsNotRunningEventHandler(((AbstractClusterNodeEvent) event).getClusterNode());
			return;
		}
		// A save arrives on the flushing thread; the pane shown keeps its navigation state.
		if (event instanceof ClusterEnvironmentSuccessSaveDataEvent) {
			PlatformUtils.runLaterIfNotFxThread(() -> enableDisableButtons(shownUiLayout));// enables cluster build if all nodes are down
			return;
		}
	}

	/**
	 * Appends the active workspace to the base title; it is re-applied whenever a persisted entity
	 * is reloaded, so a workspace switch shows in the window title.
	 */
	@Override
	public String getTitle() {
		return super.getTitle() + " - "
				+ getFormattedText("app.workspace.active", workspaceManager.getActiveWorkspace());
	}

	/**
	 * Injected by the owner after construction; handlers reading this field need it set first.
	 */
	public void setWorkspaceManager(WorkspaceManager workspaceManager) {
		this.workspaceManager = workspaceManager;
	}

	public void setClusterManager(ClusterManager clusterManager) {
		this.clusterManager = clusterManager;
	}

	public void setContainerManager(ContainerManager containerManager) {
		this.containerManager = containerManager;
	}

	/**
	 * The null check allows status updates before FXML injection; text is flattened to one line of
	 * fixed size 80 so long messages cannot stretch the status bar.
	 */
	private void setStatusLabelText(String text) {
		if (statusLabel != null) {
			statusLabel.setText(StringUtils.asOneLineFixedSize(text, 80));
		}
	}

	/**
	 * Re-prompts by calling itself until the user cancels or gives a name that is valid and
	 * unused, then runs the supplied create or copy function once and reports the result.
	 */
	private void newWorkspaceCreate(String initialValue, Function<String, Boolean> newWorkspaceCreateFunc) {
		String workspaceName = uiManager.getAlertManager().showInputText("workspace.name.prompt", initialValue);
		if (workspaceName == null) {
			log.debug("Cancel saving to a new workspace...");
			return;
		}
		// Trimmed before validation, so " dev " is checked and created as "dev".
		workspaceName = workspaceName.trim();
		// An invalid name is offered again as the prompt's starting text so the user can edit it.
		if (!StringUtils.isWorkspaceNameCompliant(workspaceName)) {
			newWorkspaceCreate(workspaceName, newWorkspaceCreateFunc);
			return;// refresh the input prompt
		}
		if (workspaceManager.getAvailableWorkspaces().contains(workspaceName)) {
			log.debug("Workspace already exists - " + workspaceName);
			uiManager.getAlertManager().showInfo("workspace.name.exists", workspaceName);
			// Suggests a fresh name by appending "New"; an existing "dev" is offered back as
			// "devNew".
			newWorkspaceCreate(workspaceName + "New", newWorkspaceCreateFunc);
			return;// refresh the input prompt
		}
		log.debug("Will try to create a new workspace - " + workspaceName);
		if (newWorkspaceCreateFunc.apply(workspaceName)) {
			log.info("New workspace created - " + workspaceName);
			uiManager.getAlertManager().showInfo("workspace.created.ok", workspaceName);
		} else {
			log.error("New workspace NOT created - " + workspaceName);
			uiManager.getAlertManager().showError("workspace.created.error", workspaceName);
		}
	}

	/**
	 * Runs on a background thread, so every UI change goes through Platform.runLater. The order
	 * is: settled slaves, then slaves in transition (giving them more time to finish), and the
	 * master last, each waiting up to 30 seconds in 1-second steps.
	 */
	private boolean stopClusterInTaskContext() {
		log.debug("Initiating cluster stop");
		Platform.runLater(() -> setStatusLabelText(getFormattedText("cluster.stop.process.start") + "..."));
		// With the container engine down nothing can be stopped, so the status bar and an error
		// dialog say so and the task reports failure.
		if (!containerManager.isRunning()) {
			Platform.runLater(
					() -> setStatusLabelText(getFormattedText("cluster.monitor.container.status.stopped.noaction") + "..."));
			Platform.runLater(() -> uiManager.getAlertManager().showError("cluster.monitor.container.status.stopped.noaction"));
			return Boolean.FALSE;
		}
		// The summary splits the nodes into the master and the slaves sorted by IP; the list is
		// copied so the transitioning ones can be removed from it.
		ClusterInfoSummary cluster = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
		List<ClusterNode> slaveNodes = new ArrayList<>(cluster.getSlaveNodesIpsSorted());
		List<ClusterNode> slaveNodesTransitioning = slaveNodes.stream().filter(slave -> slave.isTransitioning())
				.collect(Collectors.toList());
		slaveNodes.removeAll(slaveNodesTransitioning);
		slaveNodes.stream().forEach(slave -> stopIfRunningWaitIfTransitioning(slave, 1, 30));
		slaveNodesTransitioning.stream().forEach(slave -> stopIfRunningWaitIfTransitioning(slave, 1, 30));
		// A stopping slave unregisters itself on the master, so the master stops once the slaves
		// are down.
		cluster.getSlaveNodesIpsSorted().forEach(slave -> waitForStatus(slave, 1, 30, Status.EXIT, Status.UNMANAGED));
		stopIfRunningWaitIfTransitioning(cluster.getMasterNode(), 1, 30);
		// Stop requests have only been published at this point; the end message does not confirm
		// that every node is down.
		Platform.runLater(() -> setStatusLabelText(getFormattedText("cluster.stop.process.end")));
		return Boolean.TRUE;
	}

	/**
	 * Checks the preconditions in order (container engine running, workspace image built and not
	 * dirty, cluster network present or creatable), then starts the master and waits for it to be
	 * UP before any slave is started, using 2-second steps up to 60 seconds.
	 */
	private Boolean startClusterInTaskContext() {
		log.debug("Initiating cluster start");
		Platform.runLater(() -> setStatusLabelText(getFormattedText("cluster.start.process.start") + "..."));
		if (!containerManager.isRunning()) {
			Platform.runLater(
					() -> setStatusLabelText(getFormattedText("cluster.monitor.container.status.stopped.noaction") + "..."));
			Platform.runLater(() -> uiManager.getAlertManager().showError("cluster.monitor.container.status.stopped.noaction"));
			return Boolean.FALSE;
		}
		// A dirty image means settings changed since the last build, so starting is refused until
		// the user rebuilds.
		if (WorkspaceUtils.isWorkspaceBuiltImageDirty()) {
			String imageName = WorkspaceUtils.getActiveWorkspaceImageName();
			log.info("Looks like the Build \"" + imageName + "\" is \"dirty\", will need to rebuild");
			Platform.runLater(() -> setStatusLabelText(getFormattedText("build.image.dirty.cannot.start", imageName)));
			Platform.runLater(() -> uiManager.getAlertManager().showError("build.image.dirty.cannot.start", imageName));
			return Boolean.FALSE;
		}
		// A missing network is created on demand; if creation fails, the network name and the
		// engine's error message are shown and the start is aborted.
		if (!containerManager.isExistingName(clusterManager.getEnvironment().getNetwork())) {
			log.info("Looks like the network \"" + clusterManager.getEnvironment().getNetwork()
					+ "\" is not yet installed. Will try to install it!");
			ActionResult result = containerManager.createNetwork(clusterManager.getEnvironment().getNetwork());
			if (!result.isSuccess()) {
				Platform.runLater(() -> setStatusLabelText(getFormattedText("environment.settings.network.not.installed",
						clusterManager.getEnvironment().getNetwork().getNetworkName())));
				Platform.runLater(() -> uiManager.getAlertManager().showError("environment.settings.network.create.fail",
						clusterManager.getEnvironment().getNetwork().getNetworkName(), result.getErrorMessage()));
				return Boolean.FALSE;
			} else {
				Platform.runLater(() -> setStatusLabelText(getFormattedText("environment.settings.network.installed",
						clusterManager.getEnvironment().getNetwork().getNetworkName())));
			}
		}
		ClusterInfoSummary cluster = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
		startIfNotRunningWaitIfTransitioning(cluster.getMasterNode(), 2, 60);
		// Sending the start request is not enough; this blocks until the master reports UP or
		// throws on timeout, so slaves never start before the master.
		waitForStatus(cluster.getMasterNode(), 2, 60, Status.UP);// until Master is UP, and this is guaranteed
		// As in stop, slaves that are settled are handled first and slaves in transition last, in
		// sorted IP order.
		List<ClusterNode> slaveNodes = new ArrayList<>(cluster.getSlaveNodesIpsSorted());
		List<ClusterNode> slaveNodesTransitioning = slaveNodes.stream().filter(slave -> slave.isTransitioning())
				.collect(Collectors.toList());
		slaveNodes.removeAll(slaveNodesTransitioning);
		slaveNodes.stream().forEach(slave -> startIfNotRunningWaitIfTransitioning(slave, 2, 60));
		slaveNodesTransitioning.stream().forEach(slave -> startIfNotRunningWaitIfTransitioning(slave, 2, 60));
		Platform.runLater(() -> setStatusLabelText(getFormattedText("cluster.start.process.end")));
		return Boolean.TRUE;
	}

	/**
	 * Publishes a start request only if the node is not running, after first waiting out any
	 * transition; an already running node is left alone.
	 */
	private void startIfNotRunningWaitIfTransitioning(ClusterNode cn, int waitCycle, int maxWait) {
		if (!isRunningWaitIfTransitioning(cn, waitCycle, maxWait)) {
			log.debug("Node \"" + cn.getName() + "\" is being signalled to start...");
			publishEvent(new RequestStartClusterNodeEvent(this, cn));
		} else {
			log.debug("Node \"" + cn.getName() + "\" is already running, will not signal to start...");
		}
	}

	/**
	 * Publishes a stop request only when the node is found running after any transition settles.
	 */
	private void stopIfRunningWaitIfTransitioning(ClusterNode cn, int waitCycle, int maxWait) {
		if (isRunningWaitIfTransitioning(cn, waitCycle, maxWait)) {
			log.debug("Node \"" + cn.getName() + "\" signalling to stop...");
			publishEvent(new RequestStopClusterNodeEvent(this, cn));
		} else {
			log.debug("Node \"" + cn.getName() + "\" is already stopped, will not signal to stop...");
		}
	}

	/**
	 * Polls the node's status every waitCycle seconds until it matches one of the expected
	 * statuses, returning it, or throws a RuntimeException on timeout or interruption. Because the
	 * check runs before the sleep and the loop continues while waitedSoFar <= maxWait, waitCycle 2
	 * and maxWait 60 checks at 0, 2, ..., 60 seconds (31 checks) and gives up at 62. With no
	 * expected statuses it always times out.
	 */
	private Status waitForStatus(ClusterNode cn, int waitCycle, int maxWait, Status... expectedStatuses) {
		int waitedSoFar = 0;
		do {
			for (Status test : expectedStatuses) {
				if (cn.getRunningStatus() == test) {
					log.debug("Cluster node \"" + cn.getName() + "\" is in expected status \"" + test + "\", waited for "
							+ waitedSoFar + " seconds");
					log.debug("Cluster node \"" + cn.getName() + "\" has status \"" + cn.getRunningStatus()
							+ "\", waited for " + waitedSoFar + " seconds");
					return cn.getRunningStatus();
				}
			}
			log.debug("Cluster node \"" + cn.getName() + "\" is waiting for status \"" + Arrays.toString(expectedStatuses)
					+ "\", current status is \"" + cn.getRunningStatus() + "\"");
			waitedSoFar += waitCycle;
			// An interrupted sleep aborts the wait with an exception instead of timing out.
			if (!ThreadUtils.sleepSeconds(waitCycle)) {
				throw new RuntimeException("waitForStatus thread was interrupted after " + waitedSoFar + " seconds");
			}
		} while (waitedSoFar <= maxWait);
		log.error("Cluster node \"" + cn.getName() + "\" waited for status \"" + Arrays.toString(expectedStatuses) + "\" for "
				+ waitedSoFar + " seconds, current status is \"" + cn.getRunningStatus() + "\"");
		// The timeout message is localized with maxWait, so it is shown to the user when the
		// exception reaches the task's error handling.
		throw new RuntimeException(
				getFormattedText("cluster.monitor.container.transition.timeout", Integer.toString(maxWait)));
	}

	/**
	 * isRunning throws while the node is in transition; in that case the status bar shows the
	 * transition and the call waits until the node settles at EXIT or UP, treating UP as running.
	 * A timeout from waitForStatus passes through to the caller.
	 */
	private boolean isRunningWaitIfTransitioning(ClusterNode cn, int waitCycle, int maxWait) {
		boolean isNodeRunning = false;
		try {
			isNodeRunning = cn.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.info("Node \"" + cn.getName() + "\" is transitioning");
			Platform.runLater(() -> setStatusLabelText(
					getFormattedText("cluster.monitor.container.status.transition.descr", cn.getName())));
			log.debug("shall wait for status change");
			Status waitedStatus = waitForStatus(cn, waitCycle, maxWait, Status.EXIT, Status.UP);
			isNodeRunning = (waitedStatus == Status.UP);
		}
		return isNodeRunning;
	}

	/**
	 * Wraps the supplier in a cluster-aware task and disables the menu bar from before the task
	 * until after it. If a task with the same id is already registered, the user is told an
	 * operation is in progress and nothing new starts.
	 */
	private void runAsTask(Supplier<Boolean> supplier) {
		AsyncTask<Boolean> task = new ClusterAwareAsyncTask() {

			@Override
			protected Boolean call() throws Exception {
				return supplier.get();

			}

			@Override
			protected void onAfterTask() {
				menuBar.setDisable(false);
			}

			@Override
			protected void onBeforeTask() {
				menuBar.setDisable(true);
			}
		};
		if (AsyncTask.isEntityTaskExisting(task.getId())) {
			uiManager.getAlertManager().showInfo("app.operation.previous.progress");
			return;
		}
		task.execute();
	}

	/**
	 * Two independent steps. First, the navigation entry for the pane now shown is disabled and
	 * the others enabled; the cluster instance edit pane leaves navigation as it is. Second,
	 * cluster controls follow node activity: with no active node, Stop and Crash are off and Build
	 * on; with all nodes running, Start is off; with a mix, Build is off.
	 */
	private void enableDisableButtons(UiLayout uiLayout) {
		if (uiLayout == UiLayout.ClusterMonitor) {
			UiUtils.disable(clusterNodesButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_cluster"));
			UiUtils.enable(UiUtils.getMenuItemById(menuBar, "menuitem_environment"),
					UiUtils.getMenuItemById(menuBar, "menuitem_software"));
		} else if (uiLayout != UiLayout.ClusterInstanceEdit) {
			if (uiLayout == UiLayout.EnvironmentSettings) {
				UiUtils.disable(UiUtils.getMenuItemById(menuBar, "menuitem_environment"));
				UiUtils.enable(clusterNodesButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_cluster"),
						UiUtils.getMenuItemById(menuBar, "menuitem_software"));
			} else if (uiLayout == UiLayout.SoftwareSettings) {
				UiUtils.disable(UiUtils.getMenuItemById(menuBar, "menuitem_software"));
				UiUtils.enable(clusterNodesButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_cluster"),
						UiUtils.getMenuItemById(menuBar, "menuitem_environment"));
			} else {
				UiUtils.enable(clusterNodesButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_cluster"),
						UiUtils.getMenuItemById(menuBar, "menuitem_environment"),
						UiUtils.getMenuItemById(menuBar, "menuitem_software"));
			}
		}
		if (ReadyClusterUtils.sizeActiveNodes() == 0) {
			UiUtils.disable(clusterStopButton, clusterInstanceCrashButton,
					UiUtils.getMenuItemById(menuBar, "menuitem_small_stop"));
			UiUtils.enable(clusterBuildButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_build"));
		} else if (areAllNodesRunning()) {
			UiUtils.disable(clusterStartButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_start"));
		} else {// would be at mixed - some nodes are Up and some down
			UiUtils.disable(clusterBuildButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_build"));
		}
	}

	/**
	 * Once any node runs, a rebuild is blocked, and Stop and Crash become usable; Start is
	 * disabled only when no inactive node remains.
	 */
	private void nodeIsRunningEventHandler(ClusterNode clusterNode) {
		UiUtils.disable(clusterBuildButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_build"));
		UiUtils.enable(clusterStopButton, clusterInstanceCrashButton,
				UiUtils.getMenuItemById(menuBar, "menuitem_small_stop"));
		// Each running node gets one crash menu entry, keyed by its name.
		addCrashButtonMenuItemIfNotExisting(clusterNode);
		if (areAllNodesRunning()) {
			UiUtils.disable(clusterStartButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_start"));
		}
	}

	/**
	 * A stopped node makes Start available again; Build comes back only when the last active node
	 * is gone.
	 */
	private void nodeIsNotRunningEventHandler(ClusterNode clusterNode) {
		UiUtils.enable(clusterStartButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_start"));
		removeCrashButtonMenuItemIfExists(clusterNode);
		if (ReadyClusterUtils.sizeActiveNodes() == 0) {
			UiUtils.disable(clusterStopButton, clusterInstanceCrashButton,
					UiUtils.getMenuItemById(menuBar, "menuitem_small_stop"));
			UiUtils.enable(clusterBuildButton, UiUtils.getMenuItemById(menuBar, "menuitem_small_build"));
		}
	}

	/**
	 * Returns true, after showing an error with the active node count, when any node is active;
	 * callers use it to refuse operations that need the whole cluster down.
	 */
	private boolean areActiveNodesWithWarnMessage() {
		int numActive = ReadyClusterUtils.sizeActiveNodes();
		if (numActive > 0) {
			uiManager.getAlertManager().showError("cluster.build.stop.instances.warn", Integer.toString(numActive));
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Counts inactive nodes through the cluster runtime manager; zero means every node runs,
	 * including when the cluster has no nodes at all.
	 */
	private static boolean areAllNodesRunning() {
		return ComponentFacade.getClusterRuntimeManager().sizeInactiveNodes() == 0;
	}

	/**
	 * Starts a clean task; an empty image name or directory skips that part of the clean-up.
	 */
	private void cleanContainerStuffAsync(Optional<String> imageName, Optional<File> dirToRemove) {
		new CleanContainerStuffWaitAsyncTask(containerManager, clusterManager, imageName, dirToRemove).execute();
	}

	/**
	 * Asks for confirmation naming the instance; only then is the crash task started.
	 */
	private void crashClusterInstance(ContainerInstance ci) {
		if (!uiManager.getAlertManager().showConfirmSimple("cluster.manual.crash.warn", ci.getName())) {
			return;
		}
		new CrashInstanceWaitAsyncTask(uiManager, containerManager, getResourceBundle(), ci).execute();
	}

	/**
	 * Runs on the FX thread, directly if already there, because event handlers may be called from
	 * worker threads; the lookup by name inside the block prevents duplicate entries when a node
	 * is reported running more than once.
	 */
	private void addCrashButtonMenuItemIfNotExisting(ContainerInstance ci) {
		PlatformUtils.runLaterIfNotFxThread(() -> {
			Optional<?> opt = lookupClusterInstanceCrashButtonMenuItem(ci);
			if (!opt.isPresent()) {
				clusterInstanceCrashButton.getItems().add(createMenuItem(ci));

			}
		});
	}

	/**
	 * Runs on the FX thread like the add above. Matches the entry by instance name, so removing it
	 * for a node that never had one does nothing.
	 */
	private void removeCrashButtonMenuItemIfExists(ContainerInstance ci) {
		PlatformUtils.runLaterIfNotFxThread(() -> {
			Optional<MenuItem> opt = lookupClusterInstanceCrashButtonMenuItem(ci);
			if (opt.isPresent()) {
				clusterInstanceCrashButton.getItems().remove(opt.get());
			}
		});
	}

	private MenuItem createMenuItem(ContainerInstance ci) {
		MenuItem mItem = new MenuItem(ci.getName());
		mItem.setOnAction(e -> crashClusterInstance(ci));
		return mItem;
	}

	/**
	 * Menu items are matched on their text, which is the instance name set in createMenuItem; the
	 * first match is returned.
	 */
	private Optional<MenuItem> lookupClusterInstanceCrashButtonMenuItem(ContainerInstance ci) {
		return clusterInstanceCrashButton.getItems().stream().filter(m -> m.getText().equals(ci.getName())).findFirst();
	}

	/**
	 * The reason text names the feature that needs the master and is inserted into the error shown
	 * when the master is not running.
	 */
	private boolean isMasterRunningWithAlertIfNotRunning(String reasonForMaster) {
		boolean isMasterRunning = false;
		try {
			isMasterRunning = clusterManager.getMasterNode().isRunning();
		} catch (ContainerInstanceTransitionException e) {
			isMasterRunning = false;
		}
		if (!isMasterRunning) {
			uiManager.getAlertManager().showError("cluster.no.master.running", reasonForMaster);
		}
		return isMasterRunning;
	}

	/**
	 * Skips the master and any node in transition; the loop breaks at the first running slave and
	 * alerts only if none was found.
	 */
	private boolean isAtLeastOneSlaveRunningWithAlertIfNotRunning(String reasonFor) {
		boolean isSlaveRunning = false;
		for (ClusterNode cn : clusterManager.getClusterNodes()) {
			if (cn.isMaster()) {
				continue;
			}
			try {
				if (!cn.isRunning()) {
					continue;
				}
				isSlaveRunning = true;
			} catch (ContainerInstanceTransitionException e) {
				continue;
			}
			break;// at least one slave is running
		}
		if (!isSlaveRunning) {
			uiManager.getAlertManager().showError("cluster.no.slave.running", reasonFor);
		}
		return isSlaveRunning;
	}

	/**
	 * Returns an empty string, never null, when the source is not a MenuItem or has no user data,
	 * so callers can test with isEmpty.
	 */
	private String getUserMenuItemData(ActionEvent event) {
		if (!(event.getSource() instanceof MenuItem)) {
			log.warn("Trying to get userData from a NOT MenuItem source");
			return "";
		}
		Object userparam = ((MenuItem) event.getSource()).getUserData();
		return userparam == null ? "" : userparam.toString();
	}

	/**
	 * Checks the master, lets the user pick a local regular file, then asks for a remote target
	 * and copies. On failure the error is shown and the prompt comes back pre-filled with the last
	 * target, repeating until a copy succeeds or the input is cancelled or left blank.
	 */
	private void handleLocalFileUploadRemote(String defaultRemoteTarget, FileCopyRemote fileCopyRemote,
			final String reasonForMaster) {
		if (!isMasterRunningWithAlertIfNotRunning(reasonForMaster)) {
			return;
		}
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(getFormattedText("devops.upload.select.file", fileCopyRemote.getTargetLabel()));
		File selectedFile = fileChooser.showOpenDialog(MainApp.currentStage());
		if (selectedFile == null || !selectedFile.isFile()) {
			return;
		}
		String remoteTarget;
		do {
			remoteTarget = uiManager.getAlertManager()
					.showInputText(fileCopyRemote.getInputTargetLabelCode(), defaultRemoteTarget);
			remoteTarget = (remoteTarget == null ? "" : remoteTarget.trim());
			if (remoteTarget.isEmpty()) {
				return;// canceled input/ empty value
			}
			defaultRemoteTarget = remoteTarget;
			ActionResult result = fileCopyRemote.copyRemote(clusterManager, containerManager, selectedFile, remoteTarget);
			if (result.isSuccess()) {
				uiManager.getAlertManager().showInfo("app.success");
				return;
			}
			// A known error code is shown as localized text; otherwise the wrapped error text from
			// the result is shown instead.
			String reason = (result.getErrorCode() != null ? getFormattedText(result.getErrorCode())
					: result.extractWrappedErrorAndSize());
			uiManager.getAlertManager().showError("devops.upload.file.error", reason);
		} while (true);
	}
}
