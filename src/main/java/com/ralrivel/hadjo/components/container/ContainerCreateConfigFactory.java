/*
 * Turns a container name and an image name into a ContainerCreateConfig by building one string of
 * command-line style parameters. The simple overloads append only the name and the lower-cased
 * image. The ClusterManager overload looks up the cluster node with that name and adds port
 * publishing, network, fixed IP, hostname, a host entry for the master, a read-write mount of the
 * node's workspace directory, a tmpfs at /tmp and the node's runnable software names. Every
 * overload ends in getContainerCreateConfig, which wraps the three values.
 */
package com.ralrivel.hadjo.components.container;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.LocalOsSafePorts;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

public final class ContainerCreateConfigFactory {

    /**
     * Creates basic setup for container to be created with supplied parameter
     * without nodes criterias
     *
     * @param containerName New container name.
     * @param imageName Name of image from which it is created.
     * @return
     */
    public static ContainerCreateConfig create(String containerName, String imageName) {
        // The cast selects the String overload, because a bare null would match both the String
        // and the ClusterManager overloads.
        return create(containerName, imageName, (String) null);
    }

    public static ContainerCreateConfig create(String containerName, String imageName, String moreParams) {

        // Extra parameters come first, then the name and the image. For example, moreParams "-d",
        // name "n1" and image "Web" give "-d --name n1 web". Without moreParams the string starts
        // with a space, and a null image is written as the text null.
        StringBuilder params = new StringBuilder();
        if (moreParams != null) {
            params.append(moreParams);
        }
        params.append(" --name ").append(containerName).append(" ")
                .append(imageName == null ? "null" : imageName.toLowerCase());

        return getContainerCreateConfig(containerName, imageName, params.toString());

    }

    /**
     * Creates custom setup for container to be created with supplied parameter
     * based on local instances information
     *
     * @param containerName New container name.
     * @param imageName Name of image from which it is created.
     * @return
     */
    public static ContainerCreateConfig create(String containerName, String imageName,
            ClusterManager clusterManager) {

        {
            Objects.requireNonNull(containerName, "containerName is missing");
            Objects.requireNonNull(imageName, "imageName is missing");
            Objects.requireNonNull(clusterManager, "clusterManager is missing");
        }
        StringBuilder params = new StringBuilder();
        Collection<ClusterNode> clusterNodes = clusterManager.getClusterNodes();

        // The node must have a name exactly equal to containerName, otherwise getClusterNode
        // throws. Because the match is exact, the node name written after --name later is
        // containerName itself.
        final ClusterNode thisClusterNode = getClusterNode(containerName, clusterNodes);
        final StringBuilder softNames = new StringBuilder();
        if (thisClusterNode.isMaster()) {
            // Only the master publishes SSH, mapping the host port from ReadyClusterUtils to
            // container port 22.
            params.append(" -p ").append(ReadyClusterUtils.getSshAccessPortFromHostOs()).append(':').append("22");
        }
        thisClusterNode.getSoftwareList().stream().forEach(is -> {
            DeployableSoftware ds = SoftwareFactory.createDeployable(is, clusterManager.getEnvironment());
            if (ds.isRunnable()) {
                // A process port is published only when the process is reachable from the host, is
                // a master-node process and this node is the master, so worker nodes publish no
                // process ports. The host side comes from LocalOsSafePorts and the container side
                // is the process port unchanged.
                ds.getOsRunningProcesses().stream().filter(p -> p.isHostOsAccessible()
                        && thisClusterNode.isMaster() && p.isMasterNodeProcess()).forEach(
                                (p) -> params.append(" -p ").append(LocalOsSafePorts.getPort(p.getPort()))
                                .append(':').append(p.getPort()));

                // Each runnable software name is added with a leading comma, for example ",a,b",
                // and the first comma is dropped when the list is appended at the end.
                softNames.append(',').append(SoftwareUtils.softwareNameForContainerUsage(ds, thisClusterNode));
            }
        });
        params.append(" --net ").append(clusterManager.getEnvironment().getNetwork().getNetworkName());
        params.append(" --ip ").append(thisClusterNode.getIp());
        params.append(" --hostname=").append(thisClusterNode.getName());
        ClusterNode master = clusterManager.getMasterNode();
        // A master is required even when this node is the master. The check runs before the mount
        // directory is created, so a missing master stops creation before anything is written to
        // disk.
        if (master == null) {
            throw new IllegalStateException("Master is not yet set!");
        }
        if (!thisClusterNode.isMaster()) {
            // Worker nodes get a host entry that maps the master's name to its IP.
            params.append(" --add-host ").append(master.getName())
                    .append(':').append(master.getIp());
        }

        // Creates the node's host mount directory in the active workspace if it is missing; if
        // creation fails, a RuntimeException carrying the ActionResult error message is thrown.
        File nodeMountDir = getCreatedNodeMountDir(clusterManager, thisClusterNode);

        params.append(" -v \"").append(getFullPathForMountHostOS(nodeMountDir)).
                append(':').append(clusterManager.getEnvironment().getOsMountDirectory()).append(":rw\"");

        params.append(" --tmpfs /tmp");

        // All options must come before this point, because only the quoted software list follows
        // the image name. For example the string ends in --name master img "a,b", or in "" when no
        // software is runnable.
        params.append(" --name ").append(thisClusterNode.getName())
                .append(' ').append(imageName.toLowerCase());

        params.append(" \"");
        params.append(softNames.length() > 0 ? softNames.substring(1) : "");
        params.append('"');

        return getContainerCreateConfig(containerName, imageName, params.toString());

    }

    private static File getCreatedNodeMountDir(ClusterManager clusterManager, ClusterNode thisClusterNode) {
        File nodeMountDir = WorkspaceUtils.getActiveWorkspaceHostOsMountDirectory(
                clusterManager.getEnvironment(), thisClusterNode);
        if (!nodeMountDir.isDirectory()) {
            ActionResult result = IoUtils.createDirectories(nodeMountDir);
            if (!result.isSuccess()) {
                throw new RuntimeException("Instance config failed. "
                        + "Unable to create the directory structure of \"" + nodeMountDir
                        + "\" due to : " + result.getErrorMessage());
            }
        }
        return nodeMountDir;
    }

    /**
     * Converts backslashes to forward slashes. When Windows path conversion is on, C:\Users\me\ws
     * becomes C:/Users/me/ws, then C/Users/me/ws, then /C/Users/me/ws and finally /c/Users/me/ws.
     * Only the C drive under Users is lower-cased.
     */
    private static String getFullPathForMountHostOS(File nodeMountDir) {
        String path = nodeMountDir.getAbsolutePath().replace("\\", "/");

        if (ReadyClusterUtils.isConvertWindowsLocalMountPath()) {
            path = path.replaceFirst(":/", "/");
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            path = path.replaceFirst("/C/Users/", "/c/Users/");
        }

        return path;
    }

    /**
     * Returns the first node whose name equals containerName exactly; if none matches, it throws
     * IllegalArgumentException.
     */
    private static ClusterNode getClusterNode(
            String containerName, Collection<ClusterNode> clusterNodes) {

        Optional<ClusterNode> optCn = clusterNodes.stream()
                .filter(c -> c.getName().equals(containerName)).findFirst();

        if (!optCn.isPresent()) {
            throw new IllegalArgumentException(
                    "No container for name \"" + containerName + "\" in persisted list");
        }
        return optCn.get();
    }

    /**
     * Null names are read back as the text null, and params is returned unchanged.
     */
    private static ContainerCreateConfig getContainerCreateConfig(
            final String containerName,
            final String imageName,
            final String params) {
        return new ContainerCreateConfig() {
            @Override
            public String getContainerName() {
                return containerName == null ? "null" : containerName;
            }

            @Override
            public String getContainerCreateParams() {
                return params;
            }

            @Override
            public String getImageName() {
                return imageName == null ? "null" : imageName;
            }
        };
    }

}
