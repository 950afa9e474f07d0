/*
 * Drives the cluster image build dialog. It lists the software chosen across all cluster nodes,
 * and on Start it runs the build on a worker thread, streaming progress into a log text area.
 * Button wiring comes from the form base class, while this class supplies the confirmation
 * message, the threaded mode and the build steps. The outcome is exposed through isConfirmed and
 * getConfirmedObject, and the stage given to setStage is closed on Cancel.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterImageBuilder;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.ProgressLogger;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.exc.DependentSoftwareConfigurationException;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;
import com.ralrivel.hadjo.view.AbstractClusterNodeTransitionFormPaneController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Controller for the build cluster action dialog.
 */
public class ClusterBuildDialogController extends AbstractClusterNodeTransitionFormPaneController 
            implements Confirmable<Boolean>, ClosableAware, StageAware {
    
    @FXML
    private TextArea buildLogTextArea;
    @FXML
    private ListView<InstallableSoftware> selectedSoftwareListView;
    @FXML
    private ImageView waitingImageView;
    
    private ClusterImageBuilder clusterImageBuilder;
    private boolean isImageBuilt = false;
    /**
     * Static, so the flag is shared by every instance of this dialog: a build started in one
     * blocks Start and closing in any other until it ends.
     */
    private static boolean isBuildingInProgress = false;
    private Stage dialogStage;
    
    @Override
    protected void postCreatePanel() {
        super.postCreatePanel();
        // The list is copied once at panel creation and does not follow later changes to the
        // nodes.
        selectedSoftwareListView.setItems(FXCollections.observableArrayList(getSelectedSoftware()));
        uiManager.getWidgetManager().setTextCellFactory(selectedSoftwareListView);
        waitingImageView.setImage(
            uiManager.getWidgetManager().getImageView(WidgetManager.ImageType.LOADING).getImage());
        // The loading image stays hidden until a build starts.
        waitingImageView.setVisible(false);
    }

    @Override
    protected void handleOkAction() {
        log.debug("handleOkAction started...");
        // Runs on a worker thread, so UI alerts go through Platform.runLater; a running build or
        // any existing entity task rejects the request.
        if (isBuildingInProgress || AsyncTask.isEntityTaskExisting()) {
            Platform.runLater(() ->  uiManager.getAlertManager().showInfo("app.operation.previous.progress"));
            return;
        }
        // The log and the loading image are changed on the JavaFX thread, the clear queued ahead
        // of the appends.
        Platform.runLater(() -> buildLogTextArea.clear());
        isBuildingInProgress = true;        
        try {            
            Platform.runLater(() -> waitingImageView.setVisible(true));            
            if (!containerManager.isRunning()) {
                appendBuildLogTextArea(getFormattedText("cluster.monitor.container.status.stopped.noaction"));
                // Each early exit below leaves through finally, which hides the spinner and clears
                // the in-progress flag.
                return; // finally will take care of cleanup
            }            
            int numActive = ComponentFacade.getClusterRuntimeManager().sizeActiveNodes();            
            // A build needs zero active nodes; with three running, the warning is logged with the
            // count 3 and nothing is built.
            if (numActive > 0) {
                appendBuildLogTextArea(getFormattedText("cluster.build.stop.instances.warn", Integer.toString(numActive)));
                return; // finally will take care of cleanup
            }            
            if (!validateBeforeBuild()) {
                return; // finally will take care of cleanup
            }           
            // isImageBuilt is set only on success; a failed build leaves it as it was.
            if (clusterImageBuilder.build(
                        ComponentFacade.getResourceBundleFacade().get(), createLogger())) {
                appendBuildLogTextArea(getFormattedText("cluster.build.success"));
                isImageBuilt = true;
            } else {
                appendBuildLogTextArea(getFormattedText("cluster.build.error"));
            }                    
        } catch (Throwable t) {
            // Any throwable, errors included, becomes one log line, for example the error text
            // followed by ":IOException:" and the exception message.
            appendBuildLogTextArea(getFormattedText("cluster.build.error") + ":" +
                                        t.getClass().getSimpleName() + ":" + t.getMessage());
        } finally {
            Platform.runLater(() -> waitingImageView.setVisible(false));
            isBuildingInProgress = false;
        }       
    }
    
    @Override
    protected String getOkActionConfirmMessageCode() {
        // Never returns null, so Start always asks for confirmation; only the wording depends on
        // whether the workspace reports the built image as dirty.
        return WorkspaceUtils.isWorkspaceBuiltImageDirty() ? 
                   "build.image.start.confirm" : "cluster.build.confirm.notrequired" ;
    }
    
    @Override
    public void setStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @Override
    public void handleCloseAction(Event event) {
        // Closing is refused with an info alert while the shared build flag is set.
        if (isBuildingInProgress) {            
            Platform.runLater(() -> uiManager.getAlertManager().showInfo("app.operation.progress"));           
        } else {
            dialogStage.close();
        }
    }
    
    @Override
    public boolean isConfirmed() {
        // Both confirmation methods report whether a build succeeded in this dialog.
        return isImageBuilt;
    }

    @Override
    public Boolean getConfirmedObject() {
        return isImageBuilt;
    }
    
    @Override
    protected boolean isThreadedOkActionHandler() {
        return true;
    }
    
    @Override
    protected String saveButtonDescriptionKey() {
        return "button.generic.start.descr";
    }

    /**
     * Dependency injection
     * @param clusterImageBuilder
     */
    public void setClusterImageBuilder(ClusterImageBuilder clusterImageBuilder) {
        this.clusterImageBuilder = clusterImageBuilder;
    }
    
    private List<InstallableSoftware> getSelectedSoftware() {
        // A HashSet drops software shared by several nodes before the list is sorted by name and
        // version.
        Set<InstallableSoftware> availSoftware = new HashSet<>();
        for (ClusterNode cn : clusterManager.getClusterNodes()) {
            availSoftware.addAll(cn.getSoftwareList());
        }
        List<InstallableSoftware> list = new ArrayList<>(availSoftware);
        Collections.sort(list, InstallableSoftware.softwareNameVersionComparator());
        return list;
    }
    
    private boolean validateBeforeBuild() {
        if (!validateSoftwareDependenciesOnNodes()) {
            return false;
        }
        return true;
    }
    
    private boolean validateSoftwareDependenciesOnNodes() {
        // Stops at the first node whose software list lacks a dependency, logging the node name,
        // the software name and the missing id.
        for (ClusterNode cn : clusterManager.getClusterNodes()) {
            try {
                SoftwareUtils.checkDependentSoftwareSelected(cn.getSoftwareList());
            } catch (DependentSoftwareConfigurationException dsce) {
                appendBuildLogTextArea(getFormattedText("cluster.node.software.dependency.missing",
                        cn.getName(),
                        dsce.getSoftware().asName(),
                        dsce.getMissingId()));
                return false;
            }
        }
        return true;
    }
    
    private ProgressLogger createLogger() {
        return log -> appendBuildLogTextArea(log);
    }
    
    /**
     * Appends on the JavaFX thread because the build logger calls it from the worker thread. Each
     * entry is preceded by a line separator, so after a clear the text starts with an empty line.
     * The caret is then moved after the newest text and the selection cleared.
     */
    private void appendBuildLogTextArea(String text) {
        Platform.runLater(() -> {
            buildLogTextArea.setText(buildLogTextArea.getText() + System.getProperty("line.separator") + text);
            buildLogTextArea.selectPositionCaret(buildLogTextArea.getLength());
            buildLogTextArea.deselect();
        });
    }
}
