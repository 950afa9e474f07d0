/*
 * Shows a dialog with one row per cluster node, giving CPU, RAM and RAM usage limit as reported by
 * the container manager's stats call. postCreatePanel loads data only when the container manager
 * is running and at least one node exists; otherwise it shows a reason and disables refresh. Each
 * load sorts the nodes by IP address and allocates one array slot per node. A ProgressLogger then
 * fills each node's slot from the text rows that stats emits. The array is returned in that IP
 * order as the table's items, so nodes with no matching row stay as null entries.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.ProgressLogger;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.view.AbstractPaneController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Describes a controller for cluster stats popup window.
 */
public class ClusterStatsDialogController extends AbstractPaneController implements Confirmable<String>, ClosableAware, StageAware {

    private ClusterManager clusterManager;
    private ContainerManager containerManager;

    private Stage dialogStage;

    @FXML
    private TableView<InfoHolder> tableView;

    @FXML
    private TableColumn<InfoHolder, Label> instanceNameColumn;

    @FXML
    private TableColumn<InfoHolder, String> cpuColumn;

    @FXML
    private TableColumn<InfoHolder, String> ramColumn;

    @FXML
    private TableColumn<InfoHolder, String> ramUsageLimitColumn;

    @FXML
    private Label defaultLabelText;

    @FXML
    private ImageView waitingImageView;

    @FXML
    private Button refreshButton;

    @FXML
    private Button cancelButton;

    @Override
    protected void postCreatePanel() {
        this.uiManager.getWidgetManager().setGraphicAndTooltip(this.refreshButton, WidgetManager.ImageType.OK, getResourceBundle().getString("button.generic.refresh.descr"));
        this.uiManager.getWidgetManager().setGraphicAndTooltip(this.cancelButton, WidgetManager.ImageType.CANCEL, getResourceBundle().getString("button.generic.cancel.descr"));
        this.waitingImageView.setImage(this.uiManager.getWidgetManager().getImageView(WidgetManager.ImageType.LOADING).getImage());
        this.waitingImageView.setVisible(false);

        // The stopped-container case is checked first, so its message takes priority over the
        // empty-cluster message.
        if (!this.containerManager.isRunning()) {
            this.refreshButton.setDisable(true);
            this.defaultLabelText.setText(getFormattedText("cluster.monitor.container.status.stopped.noaction"));
            return;
        }

        if (this.clusterManager.getClusterNodes().isEmpty()) {
            this.refreshButton.setDisable(true);
            this.defaultLabelText.setText(getFormattedText("cluster.monitor.instances.empty"));
            return;
        }

        // Factories must be installed before the first load so the rows it returns render through
        // them.
        initializeTableFactories();
        initStatsInfoHolders();
    }

    @Override
    public boolean isConfirmed() {
        return true;
    }

    @Override
    public String getConfirmedObject() {
        return null;
    }

    @Override
    public void setStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    @Override
    @FXML
    public void handleCloseAction(Event event) {
        this.dialogStage.close();
    }

    @FXML
    protected void handleRefreshAction() {
        initStatsInfoHolders();
    }

    /**
     * Initialize table factories.
     */
    private void initializeTableFactories() {
        // Every instance name gets the notice style; a null row shows "n/a" in all four columns.
        this.instanceNameColumn.setCellValueFactory(cellData -> {
            final Label label = new Label(cellData.getValue() == null ? "n/a" : cellData.getValue().instanceName);
            this.uiManager.getCssStyler().addStyleClass(label, "label-notice-condition", true);
            return new SimpleObjectProperty<Label>(label);
        });

        this.cpuColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue() == null ? "n/a" : cellData.getValue().cpu));
        this.ramColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue() == null ? "n/a" : cellData.getValue().ram));
        this.ramUsageLimitColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue() == null ? "n/a" : cellData.getValue().ramUsageLimit));
    }

    /**
     * Initialize Stats information.
     */
    private void initStatsInfoHolders() {
        new AsyncTask<List<InfoHolder>>() {

            @Override
            protected void onBeforeTask() {
                waitingImageView.setVisible(true);
                refreshButton.setDisable(true);
            }

            @Override
            protected void onAfterTask() {
                waitingImageView.setVisible(false);
                refreshButton.setDisable(false);
            }

            @Override
            protected void onSuccess(List<InfoHolder> result) {
                tableView.setItems(FXCollections.observableArrayList(result));
            }

            @Override
            protected void onError(String message) {
                // Failures here raise an error alert rather than writing into defaultLabelText.
                uiManager.getAlertManager().showError("app.error.content", message);
            }

            @Override
            public String getId() {
                return "cluster_get_stats";
            }

            @Override
            protected List<InfoHolder> call() throws Exception {
                // Copies the node collection before sorting so the manager's own collection is
                // never reordered.
                List<ClusterNode> clusterNodes = new ArrayList<>(clusterManager.getClusterNodes());
                // The IP order set here fixes both the row order and the array index each node's
                // stats row is written to.
                Collections.sort(clusterNodes, ClusterNode.ipAddressComparator());
                List<String> orderedNodeNamesList = clusterNodes.stream().map(cn -> cn.getName()).collect(Collectors.toList());
                // One slot per node, all null until the logger sees a row for that node.
                InfoHolder[] statsArr = new InfoHolder[orderedNodeNamesList.size()];
                // The stats call reports through the logger, which writes into statsArr. Returning
                // afterwards assumes every row has been delivered by then.
                containerManager.stats(createLogger(statsArr, orderedNodeNamesList));
                // Arrays.asList keeps the IP order and any null slots; onSuccess copies it into an
                // observable list.
                return Arrays.asList(statsArr);
            }

        }.execute();
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void setContainerManager(ContainerManager containerManager) {
        this.containerManager = containerManager;
    }

    /**
     * Information holder for the stats table rows.
     */
    private static class InfoHolder {

        /**
         * Each field stays null when the stats row has too few comma-separated values to reach it.
         */
        private String instanceName;
        private String cpu;
        private String ram;
        private String ramUsageLimit;
    }

    /**
     * Matches each log row to a node by the prefix "<name>,", which includes the comma. This keeps
     * a row for "node-10" from matching "node-1". The first match in IP order wins, and rows
     * matching no node are ignored.
     */
    private ProgressLogger createLogger(InfoHolder[] statsArr, List<String> nodesNamesList) {
        return new ProgressLogger() {
            @Override
            public void log(String logRow) {
                for (int i = 0; i < nodesNamesList.size(); i++) {
                    String nodeName = nodesNamesList.get(i);
                    if (logRow.startsWith(nodeName + ",")) {
                        InfoHolder info = new InfoHolder();
                        StringTokenizer st = new StringTokenizer(logRow, ",");

                        // Fills fields left to right from the comma-separated tokens, each
                        // trimmed. For example, "node-2, 1.5%, 300MiB, 10%" sets all four fields,
                        // while "node-2,1.5%" leaves ram and ramUsageLimit null.
                        final int numTokens = st.countTokens();
                        if (numTokens > 0) {
                            info.instanceName = st.nextToken().trim();
                        }
                        if (numTokens > 1) {
                            info.cpu = st.nextToken().trim();
                        }
                        if (numTokens > 2) {
                            info.ram = st.nextToken().trim();
                        }
                        if (numTokens > 3) {
                            info.ramUsageLimit = st.nextToken().trim();
                        }

                        // Writes into the node's IP-order slot; a later row for the same node
                        // replaces the earlier one.
                        statsArr[i] = info;
                        break;
                    }
                }
            }
        };
    }
}
