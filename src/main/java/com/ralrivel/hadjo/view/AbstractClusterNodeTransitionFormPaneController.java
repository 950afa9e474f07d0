/*
 * Base for form controllers that start and stop cluster node containers. Both actions use the
 * injected ContainerManager and ClusterManager, which must be set first, and publish cluster
 * events. Status text and alerts are queued with Platform.runLater, so the actions can run off the
 * FX thread. A start runs a fixed chain of checks, and any failure ends it with a failed
 * ActionResult, an error alert and a message rewritten into a hint when it matches a known error
 * text.
 */
package com.ralrivel.hadjo.view;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerCreateConfig;
import com.ralrivel.hadjo.components.container.ContainerCreateConfigFactory;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.event.cluster.AfterStartClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.AfterStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.BeforeStopClusterNodeEvent;
import com.ralrivel.hadjo.event.cluster.ClusterNodeRunningStatusSyncEvent;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.LocalOs;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;

import javafx.application.Platform;

public abstract class AbstractClusterNodeTransitionFormPaneController extends AbstractFormPaneController {

    protected ContainerManager containerManager;
    protected ClusterManager clusterManager;

    protected ActionResult stopContainer(final ClusterNode cn) {
        // The before-stop event is published ahead of the call, whether or not the stop then
        // succeeds.
        publishEvent(new BeforeStopClusterNodeEvent(this, cn));

        ActionResult result = containerManager.stopContainer(cn.getName());
        if (result.isSuccess()) {
            log.debug("Container stopped : " + cn.getName());
            Platform.runLater(() -> publishStatusUpdateUiEvent("cluster.monitor.container.status.stopped.descr", cn.getName()));
            publishEvent(new AfterStopClusterNodeEvent(this, cn));
        } else if ("action.container.stop.already.stopped".equals(result.getErrorCode())) {
            log.info("Container is already stopped : " + cn.getName());
            Platform.runLater(() -> publishStatusUpdateUiEvent("cluster.monitor.container.status.stopped.descr", cn.getName()));
            publishEvent(new ClusterNodeRunningStatusSyncEvent(this, cn, ContainerInstance.Status.EXIT));
            result = ActionResult.success();
        } else {
            // Other failures are only logged and returned; no alert is shown, unlike on start.
            log.error("Unable to stop \"" + cn.getName() + "\" due to : " + result.getErrorMessage());
        }

        return result;
    }

    /**
     * Order: the image is built and not dirty, the image exists, the container is created if
     * missing, the host mount and software log dirs exist, a master is running for slave nodes,
     * and then the start. The first failing step returns its result after containerStartError.
     */
    protected ActionResult startContainer(final ClusterNode cn) {
        ActionResult result = null;

        final String imageName = WorkspaceUtils.getActiveWorkspaceImageName();

        // A dirty marker means the environment or software changed since the last build, so
        // starting the old image is refused.
        if (WorkspaceUtils.isWorkspaceBuiltImageDirty()) {
            log.warn("Looks like the Build is \"dirty\", will need to rebuild");
            result = ActionResult.fail("build.image.dirty.cannot.start", getFormattedText("build.image.dirty.cannot.start", imageName));
            containerStartError(cn, result);
            return result;
        }

        // The marker can match while the image itself is absent, so the image id is checked too.
        if (containerManager.findImageId(imageName) == null) {
            log.warn(getFormattedText("build.image.not.existing", "", imageName));
            result = ActionResult.fail("build.image.not.yet.done", getFormattedText("build.image.not.yet.done", imageName));
            containerStartError(cn, result);
            return result;

        }

        // A container is created only when none exists under the node name; an existing one is
        // reused without building a new config.
        if (containerManager.findContainerForName(cn.getName()) == null) {
            ContainerCreateConfig config = null;
            try {
                // Any exception from building the config becomes a failed result that carries no
                // error code.
                config = ContainerCreateConfigFactory.create(cn.getName(), imageName, clusterManager);
            } catch (Exception e) {
                result = ActionResult.fail("Config create error : " + e.getMessage());
                containerStartError(cn, result);
                return result;
            }

            result = containerManager.createContainer(config);
            if (!result.isSuccess()) {
                containerStartError(cn, result);
                return result;
            }
        }

        //Create mount directory (unless it exists)
        final File nodeMountDir = WorkspaceUtils.getActiveWorkspaceHostOsMountDirectory(clusterManager.getEnvironment(), cn);
        // The node mount dir is <hostMountDir>/<activeWorkspace>/<nodeName>, created with parents
        // when missing.
        if (!nodeMountDir.isDirectory()) {
            final ActionResult createDirsResult = IoUtils.createDirectories(nodeMountDir);
            if (!createDirsResult.isSuccess()) {
                result = ActionResult.fail("Before start container error : Unable to create root node mount directory \""
                        + nodeMountDir.getAbsolutePath() + "\" due to : " + createDirsResult.getErrorMessage());
                containerStartError(cn, result);
                return result;
            }

            log.info("Cluster node root mount directory created : " + nodeMountDir);
        }
        SoftwareUtils.createSoftwareLogDirectoriesIfMissingHostOS(cn, clusterManager.getEnvironment());

        //Do not start SLAVE nodes before a MASTER is RUNNING
        if (!cn.isMaster() && !isMasterRunning()) {
            // This check comes after container creation and directory setup, so a refused slave
            // still has its container and directories in place.
            result = ActionResult.fail(getFormattedText("cluster.start.slave.no.master.running"));
            containerStartError(cn, result);
            return result;
        }

        result = containerManager.startContainer(cn.getName());
        // An already started container is treated as started and gets the same status and event,
        // but the original non-success result is still returned.
        if (result.isSuccess() || "action.container.start.already.started".equals(result.getErrorCode())) {
            log.debug("Container started : " + cn.getName());
            Platform.runLater(() -> publishStatusUpdateUiEvent("cluster.monitor.container.status.started.descr", cn.getName()));
            publishEvent(new AfterStartClusterNodeEvent(this, cn));
        } else {
            containerStartError(cn, result);
        }

        return result;
    }

    public void setContainerManager(final ContainerManager containerManager) {
        this.containerManager = containerManager;
    }

    public void setClusterManager(final ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Logs the failure, posts it to the status bar and shows an alert; both UI updates are queued
     * on the FX thread.
     */
    private void containerStartError(final ClusterNode cn, final ActionResult result) {
        log.error("Unable to start \"" + cn.getName() + "\" due to : " + result.getErrorMessage());
        Platform.runLater(() -> publishStatusUpdateUiEvent(result));
        Platform.runLater(() -> uiManager.getAlertManager()
                .showError("cluster.start.error",
                        findKnownProbableCauseIfDaemonError(result)));
    }

    /**
     * A missing master and a transition exception while reading its state both count as not
     * running.
     */
    private boolean isMasterRunning() {
        if (clusterManager.getMasterNode() == null) {
            return false;
        }

        try {
            return clusterManager.getMasterNode().isRunning();
        } catch (ContainerInstanceTransitionException e) {
            return false;
        }
    }

    /**
     * Checks known patterns in order and returns the first hint, else the raw message; null or
     * empty messages are returned unchanged. Port errors are checked only for
     * container_start_error. The mount and proxy texts map to reset or restart advice, and a
     * missing network names the network and the settings menu.
     */
    private String findKnownProbableCauseIfDaemonError(final ActionResult result) {
        String errorMessage = result.getErrorMessage();
        if (errorMessage == null || errorMessage.isEmpty()) {
            return errorMessage;
        }

        if ("container_start_error".equals(result.getErrorCode())) {
            String err = getIfPortBindingError(errorMessage);
            if (err != null) {
                return err;
            }

            err = getIfPortLocalOsReservedError(errorMessage);
            if (err != null) {
                return err;
            }

        }

        if (errorMessage.contains("mkdir /host_mnt")
                || errorMessage.contains("file exists")) {
            return getFormattedText("action.container.bug.resetorrestart");
        }

        if (errorMessage.contains("starting userland proxy")) {
            return getFormattedText("action.container.bug.restart");
        }

        if (errorMessage.contains("network " + clusterManager.getEnvironment().getNetwork().getNetworkName() + " not found")) {
            errorMessage = getFormattedText("environment.settings.network.not.installed",
                    clusterManager.getEnvironment().getNetwork().getNetworkName())
                    + " (" + getFormattedText("menu.settings.environment") + ")";
            return errorMessage;
        }

        return errorMessage;
    }

    private static String getIfPortBindingError(final String errorMessage) {
        final String prefixSearch = "Bind for";
        final String suffixSearch = "port is already allocated";
        if (errorMessage.contains(prefixSearch) && errorMessage.contains(suffixSearch)) {
            final int idx1 = errorMessage.indexOf(prefixSearch);
            final int idx2 = errorMessage.indexOf(suffixSearch);

            if (idx1 >= 0 && idx2 > idx1) {
                return errorMessage.substring(idx1, idx2 + suffixSearch.length());
            }
        }

        return null;
    }

    /**
     * Same extraction, up to 'Permission denied', plus a note that the OS reserves ports. On
     * Windows, when the netsh excluded TCP port range listing succeeds, its output lines are
     * appended; that external command runs synchronously on the caller's thread.
     */
    private static String getIfPortLocalOsReservedError(final String errorMessage) {
        final String prefixSearch = "Bind for";
        final String suffixSearch = "Permission denied";
        if (errorMessage.contains(prefixSearch) && errorMessage.contains(suffixSearch)) {
            final int idx1 = errorMessage.indexOf(prefixSearch);
            final int idx2 = errorMessage.indexOf(suffixSearch);

            if (idx1 >= 0 && idx2 > idx1) {
                final StringBuilder msg = new StringBuilder();

                msg.append(errorMessage.substring(idx1, idx2 + suffixSearch.length()));
                msg.append("\nYour OS \"").append(System.getProperty("os.name")).append("\" has some ports reserved!!!");

                if (LocalOs.isWindows()) {
                    final LocalOs.ExecCommandResult result = LocalOs.execCommand("netsh interface ipv4 show excludedportrange protocol=tcp");
                    if (result.isSuccess()) {
                        for (final String out : result.getOutput()) {
                            msg.append(out).append("\n");
                        }
                    }
                }

                msg.append("The reserved port(s) should be released");

                return msg.toString();
            }
        }

        return null;
    }

}
