/*
 * Resolves workspace paths and image-build state from settings. The directories nest: the root is
 * the workspaces dir setting under the user settings directory, and each workspace sits under the
 * root by name. The config file and the built-image marker sit inside a workspace dir, and host
 * mount dirs follow the same shape under the environment's host OS mount directory. Build state is
 * a marker file in the active workspace that holds a hash of the environment and the selected
 * software. Several methods reach the active workspace and the managers through ComponentFacade,
 * so those must be ready before any call.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.model.HasName;
import com.ralrivel.hadjo.model.cluster.Environment;

import java.io.File;

public final class WorkspaceUtils {

    /**
     * Marker file name; it holds the string from calculateBuiltImageHash, written by
     * setWorkspaceImageBuilt.
     */
    private static final String BUILT_IMAGE_FILE = "built-image.log";

    private WorkspaceUtils() {
    }

    /**
     * The workspaces dir setting is resolved relative to the dynamically resolved user settings
     * directory, giving <settingsDir>/<workspacesDir>.
     */
    public static File getWorkspaceRootDir(final SettingsManager settingsManager) {
        return new File(settingsManager.getDynamic("app.user.settings.dir.path"),
                settingsManager.get("app.workspaces.dir"));
    }

    public static File getWorkspaceDir(final SettingsManager settingsManager, final String workSpace) {
        return new File(getWorkspaceRootDir(settingsManager), workSpace);
    }

    public static File getWorkspaceConfigFile(final SettingsManager settingsManager, final String workSpace) {
        return new File(getWorkspaceDir(settingsManager, workSpace), settingsManager.get("app.user.cluster.config"));
    }

    /**
     * The active workspace name comes from user settings here, while getActiveWorkspaceImageName
     * asks the workspace manager instead.
     */
    public static File getActiveWorkspaceConfigFile(final SettingsManager settingsManager, final UserSettingsManager userSettingsManager) {
        return getWorkspaceConfigFile(settingsManager, userSettingsManager.get("user.active.workspace"));
    }


    public static String getActiveWorkspaceImageName() {
        return getWorkspaceImageName(ComponentFacade.getWorkspaceManager().getActiveWorkspace());
    }

    public static String getWorkspaceImageName(final String workspaceName) {
        // The setting is looked up with the workspace name as an argument, so each workspace can
        // resolve its own image name.
        return ComponentFacade.getSettingsManager().get("app.cluster.image.name", workspaceName);
    }

    public static File getWorkspaceHostOsMountRootDirectory(final Environment environment, final String workspaceName) {
        return new File(environment.getHostOsMountDirectory(), workspaceName);
    }

    /**
     * Yields <hostMountDir>/<workspaceName>/<name>, one directory per named item such as a cluster
     * node.
     */
    public static File getWorkspaceHostOsMountDirectory(final Environment environment, final HasName withName, final String workspaceName) {
        final File workSpaceDir = getWorkspaceHostOsMountRootDirectory(environment, workspaceName);
        return new File(workSpaceDir, withName.getName());
    }

    public static File getActiveWorkspaceHostOsMountDirectory(final Environment environment, final HasName withName) {
        return getWorkspaceHostOsMountDirectory(environment, withName, ComponentFacade.getWorkspaceManager().getActiveWorkspace());
    }

    /**
     * Dirty means a rebuild is needed: true when no marker exists, or when the stored text differs
     * from a hash computed now. Any change to the environment or to the selected software
     * therefore marks the image dirty.
     */
    public static boolean isWorkspaceBuiltImageDirty() {
        final File file = getWorkspaceImageBuiltInfoFile();
        if (!file.isFile()) {
            return true;
        }

        // Decoded with the platform default charset, the same charset getBytes() uses when the
        // marker is written.
        final String data = new String(IoUtils.readAllBytes(file));
        return !data.equals(calculateBuiltImageHash());
    }

    /**
     * Returns true when the marker was already absent or was deleted, and false only when deletion
     * fails.
     */
    public static boolean setWorkspaceBuiltImageDirty() {
        final File file = getWorkspaceImageBuiltInfoFile();
        if (!file.isFile()) {
            return true;
        }

        return file.delete();
    }

    /**
     * The old marker is removed first. If that fails, nothing is written and false is returned;
     * otherwise the result of saving the fresh hash is returned.
     */
    public static boolean setWorkspaceImageBuilt() {
        if (!setWorkspaceBuiltImageDirty()) {
            return false;
        }

        return IoUtils.saveToFile(calculateBuiltImageHash().getBytes(), getWorkspaceImageBuiltInfoFile());
    }

    /**
     * Always inside the active workspace, so dirty checks and marks follow the current workspace.
     */
    public static File getWorkspaceImageBuiltInfoFile() {
        return new File(getWorkspaceDir(ComponentFacade.getSettingsManager(), ComponentFacade.getWorkspaceManager().getActiveWorkspace()),
                BUILT_IMAGE_FILE);
    }

    /**
     * Default workspace properties, one key=value per line joined with the platform line
     * separator. The names list is left empty, and the local mount dir keeps an unresolved
     * {$app.user.home} placeholder.
     */
    public static String getDefaultWorkspaceConfigFileContent() {
        final StringBuilder props = new StringBuilder();
        props.append("cluster.group=hadoop").append(System.getProperty("line.separator"));
        props.append("cluster.instance.namesList=").append(System.getProperty("line.separator"));
        props.append("cluster.local.mount.dir={$app.user.home}docker_run_mount").append(System.getProperty("line.separator"));
        props.append("cluster.network.name=my-hadjo-network").append(System.getProperty("line.separator"));
        props.append("cluster.network.range=192.168.0.0/16").append(System.getProperty("line.separator"));
        props.append("cluster.remote.mount.dir=/mnt/hadoop_data").append(System.getProperty("line.separator"));
        props.append("cluster.root.pass=root").append(System.getProperty("line.separator"));
        props.append("cluster.user=hadjo").append(System.getProperty("line.separator"));
        props.append("cluster.user.pass=hadjo").append(System.getProperty("line.separator"));
        return props.toString();
    }

    /**
     * Form is '<envHash>:<softHash>'. Each unique user-selected installable software adds name,
     * version and '_', so two items give e.g. 'a1.0_b2.0_' before hashing, and the result depends
     * on list order and Environment.hashCode.
     */
    private static String calculateBuiltImageHash() {
        final ClusterManager clusterManager = ComponentFacade.getClusterManager();
        final StringBuilder bld = new StringBuilder();
        SoftwareUtils.getUniqueUserSelectedInstallableSoftware(clusterManager.getClusterNodes()).stream().forEach(
                soft -> bld.append(soft.getSoftwareName()).append(soft.getVersion()).append('_'));

        return Integer.toString(clusterManager.getEnvironment().hashCode()) + ":"
                + Integer.toString(bld.toString().hashCode());
    }
}
