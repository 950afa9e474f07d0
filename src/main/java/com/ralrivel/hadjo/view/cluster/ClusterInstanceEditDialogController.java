/*
 * Backs the dialog that creates or edits a cluster node: name, IP address, master flag and a pick
 * list moving software between an available and a selected list. postCreatePanel fills the
 * available list. setClusterNode then loads the node, removes its software from the available list
 * and snapshots the form, so it must run after panel creation and before Cancel compares changes.
 * OK validates the input and writes it into the same ClusterNode object, while Cancel warns if the
 * form differs from the snapshot. setStage must be called first, since both actions close the
 * stage.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.components.cluster.ClusterSoftwareManager;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ui.UiFormState;
import com.ralrivel.hadjo.view.AbstractPaneController;

import java.util.Collections;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for cluster Instance definition dialog
 * which is in charge of creating or editing an instance.
 */
public class ClusterInstanceEditDialogController extends AbstractPaneController implements Confirmable<ClusterNode>,
        StageAware, ClosableAware {

    @FXML
    private CheckBox masterNodeCheckBox;
    @FXML
    private TextField instanceName;
    @FXML
    private TextField instanceIpAddress;
    @FXML
    private ListView<InstallableSoftware> availableSoftwareListView;
    @FXML
    private ListView<InstallableSoftware> selectedSoftwareListView;
    @FXML
    private Button buttonPickListMoveRight;
    @FXML
    private Button buttonPickListMoveLeft;

    /**
     * Snapshot taken in setClusterNode and compared with the current values by isFormModified.
     */
    private UiFormState uiFormState;
    /**
     * Dependency injection
     */
    private ClusterSoftwareManager clusterSoftwareManager;

    // Dialog stage state
    private Stage dialogStage;
    private ClusterNode clusterNode;
    private boolean isOkClicked = false;

    /*
     * (non-Javadoc)
     * 
     * @see com.ralrivel.hadjo.view.AbstractPaneController#postCreatePanel()
     */
    @Override
    protected void postCreatePanel() {
        availableSoftwareListView.setItems(
                FXCollections.observableArrayList(clusterSoftwareManager.getUserSelectableSoftware()));
        uiManager.getWidgetManager().setTextCellFactory(availableSoftwareListView);
        // With nothing selectable, the available list and both move buttons are disabled.
        if (availableSoftwareListView.getItems().isEmpty()) {
            availableSoftwareListView.setDisable(true);
            buttonPickListMoveRight.setDisable(true);
            buttonPickListMoveLeft.setDisable(true);
        }
    }

    /**
     * Dependency injection
     *
     * @param cn
     */
    public void setClusterNode(ClusterNode cn) {
        // A null node is rejected at once with a NullPointerException carrying the message below.
        this.clusterNode = Objects.requireNonNull(cn, "clusterNode should not be null");
        // Fill the fields with info from the object
        masterNodeCheckBox.setSelected(clusterNode.isMaster());
        // A null name or IP is shown as an empty field.
        instanceName.setText(clusterNode.getName() == null ? "" : clusterNode.getName());
        instanceIpAddress.setText(clusterNode.getIp() == null ? "" : clusterNode.getIp());
        selectedSoftwareListView.setItems(FXCollections.observableArrayList(clusterNode.getSoftwareList()));
        uiManager.getWidgetManager().setTextCellFactory(selectedSoftwareListView);
        // Relies on postCreatePanel having filled the available list; software already on the node
        // is removed from it so no item appears in both lists.
        availableSoftwareListView.getItems().removeAll(clusterNode.getSoftwareList());
        
        // Taken after the fields are filled, so a form the user has not touched counts as
        // unmodified.
        uiFormState = new UiFormState(getUiFormStateObjects());            
    }
    
    /**
     * Dependency injection
     * @param clusterSoftwareManager
     */
    public void setClusterSoftwareManager(ClusterSoftwareManager clusterSoftwareManager) {
        this.clusterSoftwareManager = clusterSoftwareManager;
    }
    
    @FXML
    private void handleOkAction() {
        // Saving is refused while an asynchronous task exists for the whole cluster or for this
        // node, keyed by the node's name before editing.
        if (AsyncTask.isEntityTaskExisting("cluster")
                || AsyncTask.isEntityTaskExisting("node_" + clusterNode.getName())) {
            uiManager.getAlertManager().showInfo("app.operation.previous.progress");
            return;
        }
        // On success the node is changed in place: the software list is cleared and refilled
        // rather than replaced, and the name is trimmed. On failure an error is shown and the
        // dialog stays open.
        if (isInputValidated()) {
            clusterNode.setMaster(masterNodeCheckBox.isSelected());
            clusterNode.setIp(instanceIpAddress.getText());
            clusterNode.setName(instanceName.getText().trim());
            clusterNode.getSoftwareList().clear();
            clusterNode.getSoftwareList().addAll(selectedSoftwareListView.getItems());
            isOkClicked = true;
            dialogStage.close();
        }
    }

    @Override
    @FXML
    public void handleCloseAction(Event event) {
        // Warns only when the current values differ from the snapshot; declining keeps the dialog
        // open.
        if (isFormModified()) {
            if (!uiManager.getAlertManager().showConfirmSimple("app.warn.changes.lost")) {
                return;
            }
        }
        dialogStage.close();
    }
    
    @FXML
    private void handlePickListMoveRight() {
        swapSelectedItem(availableSoftwareListView, selectedSoftwareListView);
    }
    
    @FXML
    private void handlePickListMoveLeft() {
        swapSelectedItem(selectedSoftwareListView, availableSoftwareListView);
    }
    
    private boolean isFormModified() {
        return uiFormState.isModified(getUiFormStateObjects());
    }

    /**
     * Checks run in order and stop at the first failure with one error: name, then IP, then a
     * non-empty selected software list.
     */
    private boolean isInputValidated() {
        if (!StringUtils.isHostnameCompliant(instanceName.getText())) {
            uiManager.getAlertManager().showError("cluster.node.name.invalid", 
                    instanceName.getText());
            return false;
        }
        if (!StringUtils.isIpAddressCompliant(instanceIpAddress.getText())) {
            uiManager.getAlertManager().showError("cluster.node.ip.invalid",
                    instanceIpAddress.getText());
            return false;
        }
        if (selectedSoftwareListView.getItems().isEmpty()) {
            uiManager.getAlertManager().showError("cluster.node.software.none.selected");
            return false;
        }
        return true;
    }

    @Override
    public void setStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @Override
    public boolean isConfirmed() {
        return isOkClicked;
    }

    @Override
    public ClusterNode getConfirmedObject() {
        return clusterNode;
    }
    
    private static void swapSelectedItem(ListView<InstallableSoftware> fromListView, 
                                               ListView<InstallableSoftware> toListView) {
        // Does nothing without a selection. The moved item is appended, then the target list is
        // re-sorted by name and version, while the source keeps its order.
        InstallableSoftware is = fromListView.getSelectionModel().getSelectedItem();
        if (is != null) {
            fromListView.getItems().remove(is);
            toListView.getItems().add(is);
            Collections.sort(toListView.getItems(), InstallableSoftware.softwareNameVersionComparator());
        }
    }
    
    /**
     * The same array layout is used for the snapshot and for every later comparison, so fields
     * must be added to both at once by editing only this method.
     */
    private Object[] getUiFormStateObjects() {
        return new Object[] {
            masterNodeCheckBox.isSelected(),
            instanceName.getText(),
            instanceIpAddress.getText(),
            selectedSoftwareListView.getItems()
        };
    }
}
