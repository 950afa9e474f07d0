/*
 * Shows a dialog listing the services of one installed software on one cluster node, each with its
 * port and live TCP state. The caller must call setStage before applyClusterNodeAndSoftware, which
 * sets the title and starts the first load. The table factories are installed only in
 * postCreatePanel, and only when the container manager is running. Each load takes the node-role
 * processes the software expects and checks their ports against `netstat -natp` run inside the
 * node's container. Ports that match give known rows, and every other listening port becomes an
 * extra row at the end.
 */
package com.ralrivel.hadjo.view.cluster;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.LocalOsSafePorts;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.ui.DesktopUtils;
import com.ralrivel.hadjo.view.AbstractPaneController;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

/**
 * Describes a controller for cluster services popup window.
 */
public class ClusterInstanceSoftwareDialogController extends AbstractPaneController implements Confirmable<String>,
        ClosableAware, StageAware {

    /**
     * Used as the display name for the row whose port equals the host-OS SSH access port, and
     * matched by the name column to turn that row into an SSH link on master nodes.
     */
    private static final String SSH_SERVICE = "SSH";

    private ContainerManager containerManager;
    private ClusterManager clusterManager;

    /**
     * Set through setStage and used by applyClusterNodeAndSoftware and handleCloseAction, so it
     * must be set before either runs.
     */
    private Stage dialogStage;
    /**
     * Stays null until applyClusterNodeAndSoftware runs; the refresh, logs and cell factory code
     * all read it without a null check.
     */
    private ClusterNode clusterNode;
    private InstallableSoftware software;

    @FXML
    private Button openLogsButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button refreshButton;

    @FXML
    private Label defaultLabelText;

    @FXML
    private ImageView waitingImageView;

    @FXML
    private TableView<InfoHolder> tableView;

    @FXML
    private TableColumn<InfoHolder, Labeled> serviceNameColumn;

    @FXML
    private TableColumn<InfoHolder, String> servicePortColumn;

    @FXML
    private TableColumn<InfoHolder, String> serviceStatusColumn;

    @Override
    protected void postCreatePanel() {
        this.uiManager.getWidgetManager().setGraphicAndTooltip(this.refreshButton, WidgetManager.ImageType.RESET, getResourceBundle().getString("button.generic.refresh.descr"));
        this.uiManager.getWidgetManager().setGraphicAndTooltip(this.openLogsButton, WidgetManager.ImageType.LOGS, getResourceBundle().getString("service.button.view.logs.descr"));
        this.uiManager.getWidgetManager().setGraphicAndTooltip(this.cancelButton, WidgetManager.ImageType.CANCEL, getResourceBundle().getString("button.generic.cancel.descr"));

        this.waitingImageView.setImage(this.uiManager.getWidgetManager().getImageView(WidgetManager.ImageType.LOADING).getImage());
        this.waitingImageView.setVisible(false);

        // When the container manager is stopped, refresh stays disabled and the table factories
        // are never installed, so the early return also skips initializeTableFactories.
        if (!this.containerManager.isRunning()) {
            this.refreshButton.setDisable(true);
            this.defaultLabelText.setText(getFormattedText("cluster.monitor.container.status.stopped.noaction"));
            return;
        }

        initializeTableFactories();
    }

    @Override
    public void setStage(Stage stage) {
        this.dialogStage = stage;
    }

    @Override
    @FXML
    public void handleCloseAction(Event event) {
        this.dialogStage.close();
    }

    @FXML
    public void handleViewLogs(Event event) {
        // Builds the logs path on the host OS from the environment, node and software; the dialog
        // only opens it if that path exists as a directory.
        File logsDir = new File(SoftwareUtils.getActiveWorkspaceSoftwareLogsDirectoryHostOS(this.clusterManager.getEnvironment(), this.clusterNode, this.software));
        if (!logsDir.isDirectory()) {
            this.uiManager.getAlertManager().showInfo("service.logs.not.available", this.software.asName(), logsDir);
            return;
        }
        // The second argument is a callback that shows a generic error notice; DesktopUtils
        // decides when it runs.
        DesktopUtils.openIfDesktopSupported(logsDir,
                () -> {
                    this.uiManager.getAlertManager().showInfo("app.error.title");
                });
    }

    @FXML
    protected void handleRefreshAction() {
        initStatsInfoHolders();
    }

    /**
     * The dialog only displays data, so confirmation is always true and there is never an object
     * to return.
     */
    @Override
    public boolean isConfirmed() {
        return true;
    }

    @Override
    public String getConfirmedObject() {
        return null;
    }

    public void setContainerManager(ContainerManager containerManager) {
        this.containerManager = containerManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Sets the window title as "<software name>@<node name>", for example "HDFS@master", then
     * stores both objects before loading, because initStatsInfoHolders reads them.
     */
    public void applyClusterNodeAndSoftware(ClusterNode clusterNode, InstallableSoftware software) {
        this.dialogStage.setTitle(software.asName() + "@" + clusterNode.getName());
        this.clusterNode = clusterNode;
        this.software = software;
        initStatsInfoHolders();
    }

    /**
     * Initialize table factories.
     */
    private void initializeTableFactories() {
        // Picks the name cell's control per row: a browser link for web-accessible services, an
        // SSH link for the SSH row on a master node, and otherwise a plain label. Every variant
        // prefixes the name with two spaces.
        this.serviceNameColumn.setCellValueFactory(cellData -> {

            Labeled labeled;

            // isWebAccessible is true only for known processes that are both host-OS accessible
            // and web accessible, so extra netstat rows never get a browser link.
            if ((cellData.getValue() != null && cellData.getValue().isWebAccessible)) {

                final Hyperlink hyperlink = new Hyperlink(cellData.getValue() == null ? "  n/a" : "  " + cellData.getValue().serviceName);
                hyperlink.setOnAction((e) -> openWithDefaultBrowser(cellData.getValue().servicePort));
                labeled = hyperlink;

                this.uiManager.getWidgetManager().setGraphicAndTooltip(labeled, WidgetManager.ImageType.BROWSE, getResourceBundle().getString("app.click.browser"));
            } else if ((cellData.getValue() != null && this.clusterNode.isMaster() && SSH_SERVICE.equals(cellData.getValue().serviceName))) {

                // Reached only when the node is master and the row name equals SSH_SERVICE, which
                // getServiceNameByPortOrDefault assigns to the host-OS SSH access port.
                final Hyperlink hyperlink = new Hyperlink(cellData.getValue() == null ? "  n/a" : "  " + cellData.getValue().serviceName);
                hyperlink.setOnAction((e) -> openWithDefaultSsh(cellData.getValue().servicePort));
                labeled = hyperlink;

                this.uiManager.getWidgetManager().setGraphicAndTooltip(labeled, WidgetManager.ImageType.SSH, getResourceBundle().getString("app.click.ssh"));
            } else {
                labeled = new Label(cellData.getValue() == null ? "  n/a" : "  " + cellData.getValue().serviceName);
            }

            // A red-flag style goes on any row that is not LISTEN or ESTABLISHED, including the
            // "?" and error-text statuses. The notice style goes only on healthy known services,
            // so healthy extra ports stay unstyled.
            if (!isPortListenOrEstablished(cellData.getValue())) {
                this.uiManager.getCssStyler().addStyleClass(labeled, "label-warn-condition", true);
            } else if (cellData.getValue() != null && cellData.getValue().isKnownService) {
                this.uiManager.getCssStyler().addStyleClass(labeled, "label-notice-condition", true);
            }

            return new SimpleObjectProperty<Labeled>(labeled);
        });

        // The port and status columns show "n/a" when a row value is null; otherwise the port is
        // shown as its decimal string.
        this.servicePortColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue() == null ? "n/a" : Integer.toString(cellData.getValue().servicePort)));
        this.serviceStatusColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<String>(cellData.getValue() == null ? "n/a" : cellData.getValue().serviceStatus));
    }

    /**
     * Initialize Stats information.
     */
    private void initStatsInfoHolders() {
        // Clears the table first, so a stopped or transitioning node leaves an empty table with
        // only the explanatory label.
        this.tableView.getItems().clear();

        // isRunning can throw ContainerInstanceTransitionException while the node is changing
        // state; that case gets its own label instead of a load.
        try {
            if (!this.clusterNode.isRunning()) {
                this.defaultLabelText.setText(getFormattedText("cluster.monitor.container.status.stopped.descr", this.clusterNode.getName()));
                return;
            }
        } catch (ContainerInstanceTransitionException e) {
            this.defaultLabelText.setText(getFormattedText("cluster.monitor.container.status.transition.descr", this.clusterNode.getName()));
            return;
        }

        // While the task runs, the spinner is shown and refresh is disabled, which stops
        // overlapping loads from the refresh button. onAfterTask restores both, and onSuccess
        // replaces the table items with the task's list.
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
                // Defers the label update through Platform.runLater so it is applied on the JavaFX
                // application thread.
                Platform.runLater(() -> {
                    defaultLabelText.setText(getFormattedText("app.error.content", message));
                });
            }

            @Override
            public String getId() {
                return "instance_software_get_stats";
            }

            @Override
            protected List<InfoHolder> call() throws Exception {
                // Only processes for this node's role are kept: master processes on a master node,
                // slave processes otherwise.
                final boolean isThisNodeMaster = clusterNode.isMaster();
                // Each expected process becomes a known row with the placeholder status "...",
                // which stays until the netstat result is matched.
                List<InfoHolder> procList = SoftwareFactory.createDeployable(software, clusterManager.getEnvironment())
                        .getOsRunningProcesses().stream()
                        .filter(proc -> ((isThisNodeMaster && proc.isMasterNodeProcess()) || (!isThisNodeMaster && proc.isSlaveNodeProcess())))
                        .map(proc -> new InfoHolder(true, proc.getName(), proc.getPort(), "...", proc.isHostOsAccessible() && proc.isWebAccessible()))
                        .collect(Collectors.toList());

                // Discards netstat's stderr. With -p, netstat fills the last column with
                // "pid/program" or "-" when that information cannot be read.
                ActionResult result = containerManager.executeOnContainer(clusterNode.getName(), "netstat -natp 2>/dev/null");

                // If the command fails, every known row gets the generic error text as its status
                // and no extra rows are added.
                if (!result.isSuccess()) {
                    procList.forEach(proc -> proc.serviceStatus = getFormattedText("app.error.title"));
                } else {
                    // Each port maps to [state, pid/program], taken from the first tcp line seen
                    // for that port.
                    Map<Integer, String[]> livePortStatuses = parseLivePortsAndProcessInfo(result.getSuccessResults());

                    procList.stream().forEach((proc) -> {
                        // Each matched port is removed from the map, so what remains afterwards
                        // holds only ports that no expected process claimed.
                        String[] liveInfo = livePortStatuses.get(proc.servicePort);
                        if (liveInfo != null) {
                            proc.serviceStatus = liveInfo[0];
                            livePortStatuses.remove(proc.servicePort);
                        } else {
                            // An expected port that is absent from netstat gets "?", which
                            // isPortListenOrEstablished treats as unhealthy.
                            proc.serviceStatus = "?";
                            log.warn("Empty netstat state result for expected port " + proc.servicePort + ". Found states for " + livePortStatuses.keySet());
                        }
                    });

                    // Collections.sort is stable, so web-accessible rows move to the top and all
                    // other rows keep their process order. The sort runs before extra rows are
                    // appended, so they always stay at the end.
                    Collections.sort(procList, InfoHolder.webAccessiblesComparator());

                    // For example, known ports 8088 and 22 with netstat showing 8088, 22 and 5000
                    // yield one extra unknown row for 5000. Extra rows follow HashMap key order,
                    // which is unspecified.
                    livePortStatuses.keySet().stream().forEach((port) -> {
                        String[] liveInfo = livePortStatuses.get(port);
                        procList.add(new InfoHolder(false, getServiceNameByPortOrDefault(port, liveInfo[1]), port, liveInfo[0], false));
                    });
                }

                return procList;
            }

        }.execute();
    }

    /**
     * Information holder for the services table rows.
     */
    private static class InfoHolder {

        /**
         * Only isKnownService is public, though the whole class is private. It marks rows built
         * from expected processes rather than from leftover netstat ports.
         */
        public final boolean isKnownService;
        private final String serviceName;
        private final int servicePort;
        /**
         * This is the only mutable text field, because the status is filled in after the netstat
         * result is parsed.
         */
        private String serviceStatus;
        private boolean isWebAccessible = false;

        private InfoHolder(boolean isKnownService, String serviceName, int servicePort, String serviceStatus, boolean isWebAccessible) {
            this.isKnownService = isKnownService;
            this.serviceName = serviceName;
            this.servicePort = servicePort;
            this.serviceStatus = serviceStatus;
            this.isWebAccessible = isWebAccessible;
        }

        /**
         * Orders web-accessible rows before the others and treats two rows of the same kind as
         * equal, so it only splits rows into two groups.
         */
        private static Comparator<InfoHolder> webAccessiblesComparator() {
            return new Comparator<InfoHolder>() {

                @Override
                public int compare(InfoHolder o1, InfoHolder o2) {
                    if ((o1.isWebAccessible && o2.isWebAccessible) || (!o1.isWebAccessible && !o2.isWebAccessible)) {
                        return 0;
                    } else {
                        return (o1.isWebAccessible) ? -1 : 1;
                    }
                }
            };
        }
    }

    /**
     * Any line that does not start with "tcp" is skipped, so headers and udp lines are ignored,
     * while tcp6 lines are kept.
     */
    private static Map<Integer, String[]> parseLivePortsAndProcessInfo(List<String> outputLines) {
        Map<Integer, String[]> livePortStatuses = new HashMap<>();

        for (String line : outputLines) {
            if (line.startsWith("tcp")) {
                // Collapses runs of spaces so the fixed columns can be read as single-space
                // tokens.
                line = line.replaceAll("( )+", " ");
                StringTokenizer st = new StringTokenizer(line, " ");

                // A tcp line with fewer than 7 columns throws, which fails the whole async task
                // and sends it to onError.
                if (st.countTokens() < 7) {
                    throw new RuntimeException("Unexpected token size in line (" + line + ")");
                }

                st.nextToken(); /* proto */
                st.nextToken(); /* recv */
                st.nextToken(); /* send */
                int port = findPortFromAddress(st.nextToken()); /* localAddr */

                // When a port appears again, for example as LISTEN and then as ESTABLISHED
                // connections, only its first line is kept.
                if (!livePortStatuses.containsKey(port)) {
                    st.nextToken(); /* foreignAddr */
                    String state = st.nextToken(); /* tcpState */
                    String pidAndProgramName = st.nextToken(); /* pid and program name (if any) */
                    livePortStatuses.put(port, new String[]{state, pidAndProgramName});
                }
            }
        }

        return livePortStatuses;
    }

    private static int findPortFromAddress(String address) {
        int idx = address.lastIndexOf(':');
        // Uses the last colon, so an IPv6 address such as ":::22" still yields 22. A missing
        // colon, a leading colon or a trailing colon is rejected, and a non-numeric port throws
        // NumberFormatException.
        if (idx < 1 || idx == address.length() - 1) {
            throw new RuntimeException("Unable to find port. Unexpected char location ':' from address (" + address + ")");
        }

        return Integer.parseInt(address.substring(idx + 1));
    }

    private String getServiceNameByPortOrDefault(int port, String defaultProcName) {
        // The host-OS SSH access port is always named SSH_SERVICE, whatever process netstat
        // reports for it.
        if (ReadyClusterUtils.getSshAccessPortFromHostOs() == port) {
            return SSH_SERVICE;
        }
        // An empty value or "-" means netstat could not show the owning process, so a "denied"
        // text is shown instead.
        if (defaultProcName.isEmpty() || defaultProcName.equals("-")) {
            defaultProcName = getFormattedText("service.info.process.denied");
        } else {
            // Any program column containing "/java" is shown as a Java process. Any other value is
            // returned unchanged as "pid/program".
            if (defaultProcName.contains("/java")) {
                defaultProcName = getFormattedText("service.info.process.type", "Java");
            }
        }
        return defaultProcName;
    }

    private static boolean isPortListenOrEstablished(InfoHolder value) {
        if (value != null && value.serviceStatus != null) {
            // Only LISTEN and ESTABLISHED count as healthy; a null row or null status counts as
            // unhealthy.
            return (value.serviceStatus.equals("LISTEN") || value.serviceStatus.equals("ESTABLISHED"));
        }
        return false;
    }

    private void openWithDefaultBrowser(int servicePort) {
        // The browser URL uses the port that LocalOsSafePorts.getPort returns for the service
        // port, on localhost over http.
        String uri = "http://localhost:" + LocalOsSafePorts.getPort(servicePort);
        DesktopUtils.browseIfDesktopSupported(uri);
    }

    private void openWithDefaultSsh(int servicePort) {
        // The SSH URI uses the environment's cluster OS user and the raw service port, with no
        // mapping through LocalOsSafePorts.
        String uri = "ssh://" + this.clusterManager.getEnvironment().getOsClusterUser() + "@localhost:" + servicePort;
        DesktopUtils.browseIfDesktopSupported(uri);
    }
}
