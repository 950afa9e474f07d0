/*
 * Drives services and monitoring for cluster nodes in response to node lifecycle events. Before a
 * node stops, it stops the node's runnable services and deregisters a slave from the master. After
 * a node starts, it registers a slave's SSH host key on the master, checks that the mounted
 * directory is writable, starts services in deployment order and launches one monitor thread per
 * node. Each monitor polls the container every five seconds and publishes node and software status
 * events on the JavaFX thread. The monitors share a name-keyed map with the event-handling code
 * and remove their own entry when they stop. Errors are logged, shown in an alert and posted to
 * the status bar.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.ui.UiManager;
import com.ralrivel.hadjo.event.StatusUpdateUiEvent;
import com.ralrivel.hadjo.event.cluster.AbstractClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.AfterStartClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.AfterStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.BeforeStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.ClusterNodeRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.cluster.SoftwareRunningStatusSyncEvent;
import com.ralrivel.hadjo.event.cluster.UnknownStateClusterNodeEvent;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ClusterInfoSummary;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ThreadUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

/**
 * <code>ClusterRuntimeManager</code> default implementation.
 */
public class ClusterRuntimeManagerDefaultImpl implements ClusterRuntimeManager,
        ApplicationListener<AbstractClusterNodeEvent>, ApplicationEventPublisherAware {

    private static final Logger log = Logger.getLogger(ClusterRuntimeManagerDefaultImpl.class);
    /**
     * Maps a node name to its live monitor. Entries are added by startMonitoring and removed only
     * by the monitor thread itself after its loop ends. The active and inactive counts are derived
     * from this map, which is concurrent, as monitor threads and the event thread all use it.
     */
    private final Map<String, ClusterNodeMonitor> activeClusterNodeMonitorMap = new ConcurrentHashMap<>();
    /**
     * Injected through setApplicationEventPublisher and only used inside Platform.runLater
     * callbacks, so every event is published on the JavaFX thread.
     */
    private ApplicationEventPublisher eventPublisher;
    private final ContainerManager containerManager;
    private final ClusterManager clusterManager;
    private final UiManager uiManager;

    public ClusterRuntimeManagerDefaultImpl(
            ContainerManager containerManager, ClusterManager clusterManager, UiManager uiManager) {
        // All three collaborators are required; a null argument fails construction with a
        // NullPointerException that carries the given message.
        this.containerManager = Objects.requireNonNull(containerManager, "containerManager is mandatory");
        this.clusterManager = Objects.requireNonNull(clusterManager, "clusterManager is mandatory");
        this.uiManager = Objects.requireNonNull(uiManager, "uiManager is mandatory");
    }

    /**
     * Listens for: <br/>
     * - <code>BeforeStopClusterNodeEvent</code> in order to stop services<br/>
     * - <code>AfterStartClusterNodeEvent</code> in order to start services and monitoring<br/>
     * - <code>AfterStopClusterNodeEvent</code> in order to stop monitoring<br/>
     * - <code>UnknownStateClusterNodeEvent</code> in order to apply running status <br/>
     */
    @Override
    public void onApplicationEvent(AbstractClusterNodeEvent event) {
        // Each event type is handled by exactly one branch; other subclasses of
        // AbstractClusterNodeEvent are ignored.
        if (event instanceof BeforeStopClusterNodeEvent) {
            log.debug("before stop node event");
            ClusterNode cn = event.getClusterNode();
            stopServicesOnNode(cn);
        } else if (event instanceof AfterStartClusterNodeEvent) {
            log.debug("after start node event");
            ClusterNode cn = event.getClusterNode();
            // The boolean result of starting services is not used, so monitoring begins even when
            // a service fails to start.
            startServicesOnNode(cn);
            startMonitoring(cn);
        } else
            if (event instanceof AfterStopClusterNodeEvent)
            stopMonitoring(event.getClusterNode());
        else
            if (event instanceof UnknownStateClusterNodeEvent)
            applyRunningStatus(event.getClusterNode());
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public Set<String> getActiveMonitoredClusterNodes() {
        // A read-only live view: names added or removed later by monitors show up through it
        // without a new call.
        return Collections.unmodifiableSet(activeClusterNodeMonitorMap.keySet());
    }

    /**
     *
     * @param cn
     * @return true if operation successfully completed, otherwise false
     */
    private boolean stopServicesOnNode(ClusterNode cn) {
        // Built from all cluster nodes only to find the master's container name for slave
        // deregistration.
        ClusterInfoSummary clusterSummary = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
        // False is passed to the deployment-order comparator for stopping, while starting passes
        // true.
        List<DeployableSoftware> deployableSoftList = getDeployableSoftwareListForNode(cn, false);
        // A failure does not end the loop: every running service gets a stop attempt, and the
        // result is false if any attempt failed.
        boolean isSuccess = true;
        for (DeployableSoftware ds : deployableSoftList) {
            if (!ds.isRunnable()) {
                continue;
            }
            // A service that is already stopped is logged and counted as a success.
            if (!isServiceRunningOnNode(ds, cn)) {
                log.warn("Service \"" + ds.getSoftwareReference().getSoftwareName() + "\" on \"" + cn.getName()
                        + "\" already stopped!!!");
                continue;
            }
            // The stop script depends on whether this node is the master.
            ActionResult result = containerManager.executeOnContainer(cn.getName(),
                    ds.getOsStopScript(cn.isMaster()));
            // When the stop fails, master deregistration for this service is skipped.
            if (!result.isSuccess()) {
                doError("Error stopping service \"" + ds.getSoftwareReference().getSoftwareName()
                        + "\" due to :" + result.getErrorMessage());
                isSuccess = false;
                continue;
            }
            log.debug("Stopped \"" + cn.getName() + "\" service \""
                    + ds.getSoftwareReference().getSoftwareName() + "\"");
            // Remove slave node from master
            if (!cn.isMaster() && ds.isMasterAwareOnSlaveStop()) {
                // This runs on the master's container, with the slave's IP passed to the script.
                result = containerManager.executeOnContainer(
                        clusterSummary.getMasterName(), ds.getOsMasterAwareOnSlaveStopScript(cn.getIp()));
                if (!result.isSuccess()) {
                    doError("Error deregister slave service \"" + ds.getSoftwareReference().getSoftwareName()
                            + "\" from master due to :" + result.getErrorMessage());
                    isSuccess = false;
                } else {
                    log.debug("Unregistered \"" + cn.getName()
                            + "\" slave service \"" + ds.getSoftwareReference().getSoftwareName()
                            + "\" from master");
                }
            }
            log.debug("Stopped service \"" + ds.getSoftwareReference().getSoftwareName()
                    + "\" on \"" + cn.getName() + "\"");
        }
        // The host key is removed on the master after all services have been handled, even if some
        // stops failed.
        unregisterIfSlaveOnMaster(cn);
        return isSuccess;
    }

    /**
     *
     * @param cn
     * @return true if operation successfully completed, otherwise false
     */
    private boolean startServicesOnNode(ClusterNode cn) {
        // Both preconditions are checked before any service starts, so a failure here leaves every
        // service untouched.
        if (!registerIfSlaveOnMaster(cn)) {
            return false;
        }
        if (!isMountedDirAccessibleAndWritable(cn)) {
            return false;
        }
        ClusterInfoSummary clusterSummary = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
        List<DeployableSoftware> deployableSoftList = getDeployableSoftwareListForNode(cn, true);
        // Unlike stopping, the first failure returns false at once, leaving later services
        // unstarted and earlier ones still running.
        for (DeployableSoftware ds : deployableSoftList) {
            if (!ds.isRunnable()) {
                continue;
            }
            // A service that is already running is skipped and not treated as an error.
            if (isServiceRunningOnNode(ds, cn)) {
                log.warn("Service \"" + ds.getSoftwareReference().getSoftwareName() + "\" on \""
                        + cn.getName() + "\" already started!!!");
                continue;
            }
            ActionResult result = null;
            // Add slave node to master
            if (!cn.isMaster() && ds.isMasterAwareOnSlaveStart()) {
                // The master learns about the slave before the slave service is started; if this
                // fails, the start is aborted.
                result = containerManager.executeOnContainer(
                        clusterSummary.getMasterName(), ds.getOsMasterAwareOnSlaveStartScript(cn.getIp()));
                if (!result.isSuccess()) {
                    doError("Error register slave service \"" + ds.getSoftwareReference().getSoftwareName()
                            + "\" to master due to :" + result.getErrorMessage());
                    return false;
                }
                log.debug("Registered slave \"" + cn.getName()
                        + "\" service \"" + ds.getSoftwareReference().getSoftwareName()
                        + "\" to master");
            }
            result = containerManager.executeOnContainer(
                    cn.getName(), ds.getOsStartScript(cn.isMaster()));
            // A successful result still fails when a success string is configured and no output
            // line contains it. For example, expected "started" with output ["ok"] gives false.
            if (!result.isSuccess()) {
                doError(getStartServiceErrorMessage(result, ds, cn));
                return false;
            } else if (ds.getOsStartScriptSuccessString() != null && !result.getSuccessResults().stream()
                    .filter(l -> l.contains(ds.getOsStartScriptSuccessString())).findFirst().isPresent()) {
                doError("Error starting service \"" + ds.getSoftwareReference().getSoftwareName()
                    + "\" due to : expected start string output \""
                    + ds.getOsStartScriptSuccessString() + "\" not found in - "
                    + result.getSuccessResults());
                return false;
            }
            log.debug("Started service \"" + ds.getSoftwareReference().asName()
                    + "\" on \"" + cn.getName() + "\"");
            // The success notice shows a localized "software@node" text.
            Platform.runLater(() ->
                eventPublisher.publishEvent(new StatusUpdateUiEvent(this,
                        StringUtils.getFormattedText(ComponentFacade.getResourceBundleFacade().get(),
                        "cluster.start.service.success", ds.getSoftwareReference().getSoftwareName()
                                + "@" + cn.getName())))
            );
        }
        return true;
    }

    private String getStartServiceErrorMessage(ActionResult result, DeployableSoftware ds, ClusterNode cn) {
        // For example, software "soft" on node "n1" gives "soft@n1".
        String serviceOnNode = ds.getSoftwareReference().getSoftwareName() + "@" + cn.getName();
        String errMsg;
        // A connection refusal is detected by substring and gets a message without the raw error;
        // any other failure includes the error text.
        if (result.getErrorMessage().contains("java.net.ConnectException")) {
            errMsg = StringUtils.getFormattedText(ComponentFacade.getResourceBundleFacade().get(),
                    "cluster.start.service.error.conn", serviceOnNode);
        } else {
            errMsg = StringUtils.getFormattedText(ComponentFacade.getResourceBundleFacade().get(),
                    "cluster.start.service.error.generic", serviceOnNode, result.getErrorMessage());
        }
        return errMsg;
    }

    private boolean isMountedDirAccessibleAndWritable(ClusterNode clusterNode) {
        // Checked on the host side before any command runs in the container.
        if (!containerManager.isMountAccessibleFromContainer(clusterManager.getEnvironment().getHostOsMountDirectory())) {
            log.error("The host OS mount directory \""
                    + clusterManager.getEnvironment().getHostOsMountDirectory().getAbsolutePath()
                    + "\" will not be accessible from container.");
            return false;
        }
        // The epoch-millisecond name gives each check a new file; for example, at 1234 ms it
        // writes "<mountDir>/1234.txt".
        String deployedMountDirFile = clusterManager.getEnvironment().getOsMountDirectory() + "/"
                + Instant.now().toEpochMilli() + ".txt";
        // The success of this append is the whole writability test; the file is left in place.
        ActionResult result = containerManager.executeOnContainer(
                clusterNode.getName(), "echo 'Deployed' >> " + deployedMountDirFile);
        if (result.isSuccess()) {
            log.debug("Mounted directory is writable. Created file \"" + deployedMountDirFile + "\"...");
            return true;
        } else {
            log.error("Mounted directory seams not writable. Unable to create \"" + deployedMountDirFile
                    + "\". Please try with Docker Reset Credentials. Full error :" + result.getErrorMessage());
            return false;
        }
    }

    /**
     * UI work is posted via runLater, so this can be called from worker threads, such as monitors.
     */
    protected void doError(String errorMessage) {
        log.error(errorMessage);
        Platform.runLater(() -> uiManager.getAlertManager().showError("app.error.content", errorMessage));
        Platform.runLater(() -> eventPublisher.publishEvent(new StatusUpdateUiEvent(this, errorMessage)));
    }

    private boolean isServiceRunningOnNode(DeployableSoftware ds, ClusterNode cn) {
        // Produces a command such as netstat -na | egrep '8080|9000' | egrep 'LISTEN|ESTABLISHED'.
        ActionResult result = containerManager.executeOnContainer(
                cn.getName(), "netstat -na | egrep "
                + getPortsForGrep(ds, cn.isMaster()) + " | egrep 'LISTEN|ESTABLISHED'");
        // Failures meaning the container is stopped or missing count as not running. Any other
        // failure throws, which the monitor catches, but the start and stop paths do not.
        if (!result.isSuccess()) {
            if (!"cluster.monitor.container.status.stopped".equals(result.getErrorCode())
                    && !"action.container.instance.not.found".equals(result.getErrorCode())
                    && !result.getErrorMessage().contains("is not running")
                    && !result.getErrorMessage().contains("No such container")
                    && !result.getErrorMessage().contains("No such exec instance")) {
                throw new RuntimeException(
                        "Unable to determine if service is running due to an error :" + result.getErrorMessage());
            } else {
                return false;
            }
        }
        List<String> successResList = result.getSuccessResults();
        Optional<String> opt = successResList.stream().filter((l) -> l.contains("LISTEN")).findFirst();
        // Only a LISTEN line counts as running; ESTABLISHED lines pass the grep but are ignored
        // here.
        return opt.isPresent();
    }

    private List<DeployableSoftware> getDeployableSoftwareListForNode(ClusterNode cn, boolean isHighDeployOrderLast) {
        // Builds a new list of deployables for the current environment and sorts it in place; the
        // node's own list is not reordered.
        List<DeployableSoftware> softList = cn.getSoftwareList().stream()
                .map((is) -> SoftwareFactory.createDeployable(
                        is, clusterManager.getEnvironment()))
                .collect(Collectors.toList());
        Collections.sort(softList, SoftwareUtils.comparatorForDeploymentOrder(isHighDeployOrderLast));
        return softList;
    }

    /**
     * Returns a single-quoted egrep alternation of the ports for the node's role.
     */
    private String getPortsForGrep(DeployableSoftware ds, boolean isMasterNodeRunning) {
        List<DeployableSoftware.RunningProcess> processes = ds.getOsRunningProcesses();
        if (processes.isEmpty()) {
            // With no processes, the pattern contains no port number, so the grep finds nothing
            // and the service reads as not running.
            return "no_ports_to_select_error";
        }
        if (processes.size() == 1) {
            // With a single process, its port is used whether or not it belongs to the node's
            // role. For example, port 8080 gives '8080'.
            return "'" + Integer.toString(processes.get(0).getPort()) + "'";
        }
        String separat = "|";
        StringBuilder bld = new StringBuilder();
        for (int i = 0; i < processes.size(); i++) {
            DeployableSoftware.RunningProcess proc = processes.get(i);
            // Only processes matching the node's role are included. For example, on a master with
            // 100 (master), 200 (slave) and 300 (master), the builder holds "100|300|".
            if ((isMasterNodeRunning && proc.isMasterNodeProcess())
                    || (!isMasterNodeRunning && proc.isSlaveNodeProcess())) {
                bld.append(proc.getPort());
                bld.append(separat);
            }
        }
        // No process of the node's role gives the same pattern as no processes at all.
        if (bld.length() == 0) {
            return "no_ports_to_select_error";
        }
        // The trailing separator is cut off, turning "100|300|" into '100|300'.
        return "'" + bld.toString()
                .substring(0, bld.length() - separat.length()) + "'";
    }

    private boolean registerIfSlaveOnMaster(ClusterNode cn) {
        // The master needs no registration, so this reports success.
        if (cn.isMaster()) {
            return true;
        }
        // Appends the slave's host key to the master's known_hosts, so the master can SSH into the
        // slave without a prompt.
        String script = "ssh-keyscan -H " + cn.getIp() + "  >> ~/.ssh/known_hosts";
        ClusterInfoSummary clusterSummary = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
        ActionResult result = containerManager.executeOnContainer(
                clusterSummary.getMasterName(), script);
        if (!result.isSuccess()) {
            doError("Unable to register slave \"" + cn.getName() + "\" on master due to : "
                    + result.getErrorMessage());
            return false;
        }
        log.debug("Registered slave \"" + cn.getName() + "\" on master");
        return true;
    }

    private void unregisterIfSlaveOnMaster(ClusterNode cn) {
        if (cn.isMaster()) {
            return;
        }
        // Removes the slave's entries from the master's known_hosts.
        String script = "ssh-keygen -R " + cn.getIp();
        ClusterInfoSummary clusterSummary = ReadyClusterUtils.createClusterInfoSummary(clusterManager.getClusterNodes());
        ActionResult result = containerManager.executeOnContainer(
                clusterSummary.getMasterName(), script);
        // A failure is reported but does not change the stop result, since this method returns
        // nothing.
        if (!result.isSuccess()) {
            doError("Unable to unregister slave \"" + cn.getName() + "\" on master due to : "
                    + result.getErrorMessage());
        }
        log.debug("Unegistered slave \"" + cn.getName() + "\" on master");
    }

    private void applyRunningStatus(ClusterNode cn) {
        // Runs on a new thread so that container queries do not block event delivery.
        new Thread(() -> {
            if (!containerManager.isRunning()) {
                log.warn("Container manager is not running");
                return;
            }
            // Check if a container instance exists in docker for cluster node 
            ContainerInstance realInstance = containerManager.findContainerForName(cn.getName());
            // When no container exists, the node keeps its current running status.
            if (realInstance != null) {
                cn.setRunningStatus(realInstance.getRunningStatus());
            }
            try {
                // A node in transition throws on isRunning; it is monitored anyway, and the
                // monitor then reports the transition.
                if (cn.isRunning()) {
                    startMonitoring(cn);
                }
            } catch (ContainerInstanceTransitionException e) {
                startMonitoring(cn);
            }
        }).start();
    }

    /**
     * Starts a monitoring thread for a cluster node
     *
     * @param cn cluster node
     */
    private synchronized void startMonitoring(ClusterNode cn) {
        // Synchronized so the event thread and the thread started by applyRunningStatus cannot
        // both create a monitor for the same name. A repeat call only logs a warning.
        if (activeClusterNodeMonitorMap.containsKey(cn.getName())) {
            log.warn("Already monitoring \"" + cn.getName() + "\"");
            return;
        }
        ClusterNodeMonitor monitor = new ClusterNodeMonitor(cn);
        Thread t = new Thread(monitor);
        t.setName("monitoring-cluster-node-" + StringUtils.toFileName(cn.getName(), "-"));
        // The put comes before the thread starts, so the monitor's removal when its loop ends
        // always finds the entry.
        activeClusterNodeMonitorMap.put(cn.getName(), monitor);
        t.start();
    }

    private void stopMonitoring(ClusterNode cn) {
        // If no monitor is registered for the name, this only logs and returns. The monitor is
        // read once, as its thread may remove it at any time.
        ClusterNodeMonitor monitor = activeClusterNodeMonitorMap.get(cn.getName());
        if (monitor == null) {
            log.info("Not monitoring any more \"" + cn.getName() + "\"");
            return;
        }
        // Only flags the monitor; its thread removes the map entry after its current cycle, which
        // can take up to the five-second sleep.
        monitor.setInactive(ContainerInstance.Status.EXIT);
    }

    /**
     * A runnable cluster node monitor
     */
    private class ClusterNodeMonitor implements Runnable {

        /**
         * The loop condition, set by setInactive from the monitor thread or from the thread
         * calling stopMonitoring.
         */
        private volatile boolean isInactive = false;
        private final ClusterNode clusterNode;

        private ClusterNodeMonitor(ClusterNode clusterNode) {
            this.clusterNode = clusterNode;
        }

        @Override
        public void run() {
            log.debug("Started monitoring \"" + clusterNode.getName() + "\"");
            // Each cycle checks the manager, finds the container, publishes its status, checks
            // that it runs, probes its services and then sleeps.
            while (!isInactive) {
                if (!containerManager.isRunning()) {
                    log.warn("Container manager is not running. Setting monitor to inactive.");
                    // Continue goes back to the loop condition, which now ends the loop.
                    setInactive(ContainerInstance.Status.EXIT);
                    continue;
                }
                ContainerInstance ci = null;
                try {
                    // A lookup error keeps the monitor active and retries after five seconds.
                    ci = containerManager.findContainerForName(clusterNode.getName());
                } catch (Exception e) {
                    log.error("Unable to find container by name \""
                            + clusterNode.getName() + "\"  due to : " + e.getMessage());
                    ThreadUtils.sleepSeconds(5L);
                    continue;
                }

                if (ci == null) {
                    log.info("Container instance for name \"" + clusterNode.getName()
                            + "\" does not exist. Setting monitor to inactive.");
                    // A vanished container is reported as UNMANAGED.
                    setInactive(ContainerInstance.Status.UNMANAGED);
                    continue;
                }
                final ContainerInstance.Status cnStatus = ci.getRunningStatus();
                // The node status is published every cycle, even when it has not changed.
                Platform.runLater(() ->
                    eventPublisher.publishEvent(
                        new ClusterNodeRunningStatusSyncEvent(this, clusterNode, cnStatus))
                );

                boolean isRunning = false;
                try {
                    isRunning = ci.isRunning();
                    if (!isRunning) {
                        log.info("Container instance for name \"" + clusterNode.getName()
                                + "\" is not running. Setting monitor to inactive.");
                        // Null means no extra forced status; the EXIT event after the loop is
                        // still published.
                        setInactive(null);
                        continue;
                    }
                } catch (ContainerInstanceTransitionException e) {
                    // isRunning stays false, so service probes are skipped this cycle but
                    // monitoring continues.
                    log.info("Container instance for name \"" + clusterNode.getName() + "\" is transitioning...");
                    Platform.runLater(() ->
                        eventPublisher.publishEvent(
                            new ClusterNodeRunningStatusSyncEvent(this, clusterNode, ContainerInstance.Status.TRANSITION))
                    );
                }

                if (isRunning) {
                    log.debug("Monitoring running services for \"" + clusterNode.getName() + "\"");
                    // Iterates over a copy, so changes to the node's software list during probing
                    // cannot break the loop.
                    for (InstallableSoftware is : new ArrayList<>(clusterNode.getSoftwareList())) {
                        DeployableSoftware ds = SoftwareFactory.createDeployable(is, clusterManager.getEnvironment());
                        if (!ds.isRunnable()) {
                            continue;
                        }

                        boolean isServiceRunningOnNode = false;
                        try {
                            // A probe error skips only this service.
                            isServiceRunningOnNode = isServiceRunningOnNode(ds, clusterNode);
                        } catch (Exception e) {
                            log.error("Unable to determine if service \"" + is.asName()
                                    + "\" is running on node \"" + ci.asName() + "\" due to :" + e.getMessage());
                            continue;
                        }
                        if (isServiceRunningOnNode) {
                            Platform.runLater(() ->
                                eventPublisher.publishEvent(
                                    new SoftwareRunningStatusSyncEvent(this, is, ContainerInstance.Status.UP, clusterNode))
                            );
                        } else {
                            Platform.runLater(() ->
                                eventPublisher.publishEvent(
                                    new SoftwareRunningStatusSyncEvent(this, is, ContainerInstance.Status.EXIT, clusterNode))
                            );
                        }
                    }
                }
                // Sets the five-second polling interval; it also runs after a transitioning cycle.
                ThreadUtils.sleepSeconds(5L);
            }
            // Removing the entry lets a later startMonitoring create a new monitor; the final EXIT
            // status is always published.
            activeClusterNodeMonitorMap.remove(clusterNode.getName());
            log.debug("Stopped monitoring \"" + clusterNode.getName() + "\"");
            Platform.runLater(() ->
                eventPublisher.publishEvent(
                    new ClusterNodeRunningStatusSyncEvent(this, clusterNode, ContainerInstance.Status.EXIT))
            );
        }

        private void setInactive(ContainerInstance.Status forcedStatus) {
            // Every runnable service is marked EXIT at once, because no further probes follow.
            isInactive = true;
            clusterNode.getSoftwareList().forEach((is) -> {
                DeployableSoftware ds = SoftwareFactory.createDeployable(is, clusterManager.getEnvironment());
                if (ds.isRunnable()) {
                    Platform.runLater(() ->
                        eventPublisher.publishEvent(
                            new SoftwareRunningStatusSyncEvent(this, is, ContainerInstance.Status.EXIT, clusterNode))
                    );
                }
            });
            if (forcedStatus != null) {
                Platform.runLater(() ->
                    eventPublisher.publishEvent(
                        new ClusterNodeRunningStatusSyncEvent(this, clusterNode, forcedStatus))
                );
            }
        }
    }

    @Override
    public int sizeActiveNodes() {
        // Also counts monitors that are flagged inactive but have not yet left their loop.
        return activeClusterNodeMonitorMap.size();
    }

    @Override
    public int sizeInactiveNodes() {
        // For example, 5 cluster nodes with 2 monitored gives 3.
        return clusterManager.getClusterNodes().size() - sizeActiveNodes();
    }
}
