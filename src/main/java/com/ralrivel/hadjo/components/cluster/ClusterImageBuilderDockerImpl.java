/*
 * Builds a container image for the active workspace's cluster through a fixed chain of steps in
 * build. The chain marks the built image dirty, removes the old image and its stopped containers,
 * wipes old staging files, stages OS files and one configuration archive per configurable
 * software, writes the build file, and asks the ContainerManager to build it. Each step returns a
 * boolean, and the first false stops the chain. Subclasses supply the image name and the build
 * file text, and can read the staging directories and archive paths. Messages go to the class
 * logger and, when one is given, to a ProgressLogger.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.generic.ProgressLogger;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.exc.ConfigurationException;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ClusterInfoSummary;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.FileContentReplacer;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.MapUtils;
import com.ralrivel.hadjo.util.ReadyClusterUtils;
import com.ralrivel.hadjo.util.RuntimeConfigurator;
import com.ralrivel.hadjo.util.SoftwareConfigurator;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

/**
 * Docker implementation of cluster image build, creates a docker image based on
 * defined Workspace
 * 
 */
public abstract class ClusterImageBuilderDockerImpl implements ClusterImageBuilder {

    /**
     * Shared by all instances; the static log helpers at the end always write here before
     * forwarding to a ProgressLogger.
     */
    protected static final Logger log = Logger.getLogger(ClusterImageBuilderDockerImpl.class);

    /**
     * Rewritten on every build. Its parent directory is the build root, which the build expects to
     * exist already; generateDockerfile checks for it but never creates it.
     */
    private final File dockerBuildFile;
    /**
     * Holds one "-config" directory and one matching ".tar" per configurable software. It is
     * emptied and recreated at the start of staging.
     */
    protected final File dockerInstallSoftwareDir;
    /**
     * Receives the unzipped OS archive. Its user subdirectory must contain the .profile and
     * start-all.sh templates that staging fills in.
     */
    private final File dockerOsDir;
    /**
     * A resource path built by putting "/resources/" before a setting value; it is handed to
     * IoUtils.unzipAll as the OS archive source.
     */
    private final String dockerOsSource;
    private final ContainerManager containerManager;
    protected final ClusterManager clusterManager;
    protected final UserSettingsManager userSettingsManager;
    protected final SettingsManager settingsManager;

    /**
     * Resolves every staging path once from the settings. Later changes to those settings are not
     * seen by this instance.
     */
    protected ClusterImageBuilderDockerImpl(ContainerManager containerManager, UserSettingsManager userSettingsManager,
            SettingsManager settingsManager, ClusterManager clusterManager) {
        this.containerManager = containerManager;
        this.clusterManager = clusterManager;
        this.userSettingsManager = userSettingsManager;
        this.settingsManager = settingsManager;
        // The build root is resolved against the application storage home, so every staging path
        // below lives under that home.
        File buildImageRootDir = new File(RuntimeConfigurator.getApplicationStorageHomeDirectory(),
                settingsManager.get("app.build.dir"));
        dockerBuildFile = new File(buildImageRootDir, settingsManager.get("app.cluster.image.build.file"));
        dockerInstallSoftwareDir = new File(buildImageRootDir,
                settingsManager.get("app.cluster.image.build.install.dir"));
        dockerOsDir = new File(buildImageRootDir, settingsManager.get("app.cluster.image.build.os.dir"));
        dockerOsSource = "/resources/" + settingsManager.get("app.cluster.image.build.os.source");
    }

    /**
     * Marking the image dirty first means any abort leaves the workspace flagged as not built.
     * Only the last step, after the container manager reports success, marks it built again.
     */
    @Override
    public final boolean build(ResourceBundle resourceBundle, ProgressLogger logger) {
        if (!WorkspaceUtils.setWorkspaceBuiltImageDirty()) {
            logError("Unable set to last image built to dirty!", logger);
            return false;
        }
        // Containers using the image are removed before the image itself. A container that is
        // running or changing state stops the whole build here.
        if (!removeCurrentDockerImageAndContainersIfExist(resourceBundle, logger)) {
            return false;
        }
        // Old staging directories and the old build file are deleted before new ones are staged.
        // This keeps configuration for software no longer selected out of the new image.
        if (!cleanLastImageSetupFiles(resourceBundle, logger)) {
            return false;
        }
        if (!prepareImageSetupFiles(resourceBundle, logger)) {
            return false;
        }
        // The build file is written only after staging succeeds, and executeDockerfile then builds
        // from that file.
        if (!generateDockerfile(resourceBundle, logger)) {
            return false;
        }
        if (!executeDockerfile(resourceBundle, logger)) {
            return false;
        }
        // A null logger sends cleanup messages to the class log only. The result is ignored, so a
        // failed cleanup does not fail a build that has already succeeded.
        if (isCleanOnSuccessImageSetupFiles()) {
            cleanLastImageSetupFiles(resourceBundle, null);
        }
        if (!WorkspaceUtils.setWorkspaceImageBuilt()) {
            logError("Unable to set image as built!", logger);
            return false;
        }
        return true;
    }

    // whether the setup files are removed after a successful build
    protected boolean isCleanOnSuccessImageSetupFiles() {
        // The default keeps staged files after a successful build; subclasses return true to
        // delete them.
        return false;
    }

    /**
     * 
     * @return Docker file to build image from
     */
    public File getDockerBuildFile() {
        return dockerBuildFile;
    }

    /**
     * 
     * @return directory where install sources are stored for docker build process
     */
    public File getDockerInstallSoftwareDir() {
        return dockerInstallSoftwareDir;
    }

    /**
     * 
     * @return directory where operating system files are stored for docker build
     *         process
     */
    public File getDockerOsDir() {
        return dockerOsDir;
    }

    /**
     * Returns true at once when no image of that name exists, after emptying the workspace mount
     * directory. Otherwise each container on the image is checked and removed in turn. A running
     * or transitioning container returns false, but containers earlier in the loop may already be
     * gone by then. The method's result is the result of removing the image.
     */
    private boolean removeCurrentDockerImageAndContainersIfExist(ResourceBundle resourceBundle,
            ProgressLogger logger) {
        String imageName = getImageName();
        if (containerManager.findImageId(imageName) == null) {
            emptyWorkspaceDirectoryContentIfExists(resourceBundle, logger);
            logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.not.existing", "Docker", imageName),
                    logger);
            return true;
        }
        logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.existing", "Docker", imageName), logger);
        // first delete the containers that runs on the image
        ActionResult result = null;
        // The result variable is reused for each container removal and then for the image removal.
        for (ContainerInstance ci : containerManager.findContainersByImageName(imageName)) {
            try {
                // isRunning can throw when a container is between states; both cases abort. These
                // warnings reach the class log only, not the progress logger.
                if (ci.isRunning()) {
                    log.warn("A container is not yet stopped : " + ci.getName());
                    return false;
                }
            } catch (ContainerInstanceTransitionException e) {
                // there is a container in transition
                log.warn("A container is yet transitioning, needs to be stopped : " + ci.getName());
                return false;
            }
            result = containerManager.removeContainer(ci.getName());
            if (result.isSuccess()) {
                logInfo(StringUtils.getFormattedText(resourceBundle, "cluster.monitor.container.remove.success",
                        ci.getName()), logger);
            } else {
                logError(StringUtils.getFormattedText(resourceBundle, "cluster.monitor.container.remove.error",
                        ci.getName(), result.getErrorMessage()), logger);
                return false;
            }
        }
        // A failure here is only logged and does not stop the image removal.
        emptyWorkspaceDirectoryContentIfExists(resourceBundle, logger);
        // no containers exists on the image
        result = containerManager.removeImageByName(imageName);
        if (result.isSuccess()) {
            logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.remove.ok", "Docker", imageName), logger);
        } else {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.remove.err", "Docker", imageName,
                    result.getErrorMessage()), logger);
        }
        return result.isSuccess();
    }

    /**
     * Resolves the host mount root of the active workspace for the current environment. Only the
     * directory's content is deleted, never the directory itself. A missing directory is skipped
     * silently, and a failed delete is logged without being reported to the caller.
     */
    private void emptyWorkspaceDirectoryContentIfExists(ResourceBundle resourceBundle, ProgressLogger logger) {
        File workspaceRootDir = WorkspaceUtils.getWorkspaceHostOsMountRootDirectory(clusterManager.getEnvironment(),
                ComponentFacade.getWorkspaceManager().getActiveWorkspace());
        if (workspaceRootDir.isDirectory()) {
            if (IoUtils.deleteDirectoryContent(workspaceRootDir)) {
                logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.remove.dir.content.ok",
                        workspaceRootDir.getAbsolutePath()), logger);
            } else {
                logError(StringUtils.getFormattedText(resourceBundle, "build.image.remove.dir.content.err",
                        workspaceRootDir.getAbsolutePath()), logger);
            }
        }
    }

    /**
     * Deletes any old file, requires the parent directory to exist, then saves the subclass
     * content. String.getBytes() with no argument encodes with the platform default charset. The
     * return value is whether the save worked.
     */
    private boolean generateDockerfile(ResourceBundle resourceBundle, ProgressLogger logger) {
        if (!removeDockerfileIfExists(resourceBundle, logger)) {
            return false;
        }
        if (!dockerBuildFile.getParentFile().isDirectory()) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.dir.not.found", "Docker",
                    dockerBuildFile.getParentFile().getAbsolutePath()), logger);
            return false;
        }
        String dockerFileContent = generateDockerfileContent();
        boolean isNewDockerFileSaved = IoUtils.saveToFile(dockerFileContent.getBytes(), dockerBuildFile);
        if (isNewDockerFileSaved) {
            logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.buildfile.created.ok", "Docker",
                    dockerBuildFile.getAbsolutePath()), logger);
        } else {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.buildfile.created.err", "Docker",
                    dockerBuildFile.getAbsolutePath()), logger);
        }
        return isNewDockerFileSaved;
    }

    /**
     * A missing file counts as success. False is returned only when an existing file cannot be
     * deleted.
     */
    private boolean removeDockerfileIfExists(ResourceBundle resourceBundle, ProgressLogger logger) {
        if (dockerBuildFile.isFile()) {
            if (!dockerBuildFile.delete()) {
                logError(StringUtils.getFormattedText(resourceBundle, "build.image.remove.old.file.err", "Docker",
                        dockerBuildFile.getAbsolutePath()), logger);
                return false;
            } else {
                logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.remove.old.file.ok", "Docker",
                        dockerBuildFile.getAbsolutePath()), logger);
            }
        }
        return true;
    }

    /**
     * Get image name
     * 
     * @return the name of the image to build
     */
    protected abstract String getImageName();

    /**
     * The dockerfile content with build commands
     * 
     * @return the dockerfile content
     */
    protected abstract String generateDockerfileContent();

    /**
     * Joins two JVM system properties. For example, user.name "dev" and os.name "Linux" give "dev,
     * Linux".
     */
    protected String getImageMaintainer() {
        return System.getProperty("user.name") + ", " + System.getProperty("os.name");
    }

    /**
     * Order matters. Directories are recreated empty, then the OS archive is unzipped, which
     * provides the templates used at the end. Next, each configurable software gets its template,
     * any user overlay, the calculated values and a tar. Last, the profile and start script are
     * generated from the full software list.
     */
    private boolean prepareImageSetupFiles(ResourceBundle resourceBundle, ProgressLogger logger) {
        // create necessary setup directories
        if (!createDirectoryAndLog(resourceBundle, dockerInstallSoftwareDir, logger)) {
            return false;
        }
        if (!createDirectoryAndLog(resourceBundle, dockerOsDir, logger)) {
            return false;
        }
        // copy OS files
        try {
            // Any exception from the unzip, not only I/O errors, aborts staging with a localized
            // message.
            IoUtils.unzipAll(dockerOsSource, false, dockerOsDir);
        } catch (Exception e) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.extract.os.files.err", "Docker",
                    e.getMessage()), logger);
            return false;
        }
        List<ClusterNode> clusterNodes = clusterManager.getClusterNodes();
        // The build refuses to go on when the nodes select the same software in different
        // versions. It stops before any software configuration is staged.
        if (SoftwareUtils.containsUserSelectedSoftwareDifferentVersions(clusterNodes)) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.software.different.versions"), logger);
            return false;
        }
        // for each selected user Software (of type InstallableSoftware)
        List<InstallableSoftware> uniqueSoftware = SoftwareUtils.getUniqueUserSelectedInstallableSoftware(clusterNodes);
        for (InstallableSoftware is : uniqueSoftware) {
            // prepare/update the configuration files of the software, does this only if
            // is Configurable software
            if (is.isConfigurable()) {
                if (!extractTemplateConfigurationForSoftware(is, resourceBundle, logger)) {
                    return false;
                }
                // test If existing user config
                boolean isExistingUserConfig = false;
                // A failure while checking for user configuration aborts the build instead of
                // falling back to template-only configuration.
                try {
                    isExistingUserConfig = SoftwareUtils.isExistingUserConfigForSoftware(is, userSettingsManager,
                            settingsManager);
                } catch (Exception e) {
                    /// no such dir or cannot create
                    logError(StringUtils.getFormattedText(resourceBundle, "build.image.user.config.dir.check.err",
                            is.asName(), e.getMessage()), logger);
                    // not proceed to update etc
                    return false;
                }
                // first phase - copy user existing configuration over the template folders
                if (isExistingUserConfig) {
                    // User files are copied into the same directory the templates were just
                    // extracted into. Details of a failure are logged inside the copy method; only
                    // the localized summary is logged here.
                    if (!copyUserConfigurationForSoftware(is)) {
                        // details are logged inside
                        logError(StringUtils.getFormattedText(resourceBundle, "build.image.user.config.copy.err",
                                is.asName()), logger);
                        return false;
                    }
                    logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.user.config.copy.ok",
                            is.asName()), logger);
                }
                // second phase - update the configuration files with values calculated by
                // SoftwareConfigurator for the current cluster
                if (!changeConfigurationForSoftwareWithContext(is, uniqueSoftware, resourceBundle, logger)) {
                    return false;
                }

                // The tar is made from the finished configuration directory, so it must come after
                // both configuration phases.
                if (!createArchiveForSoftwareConfig(is)) {
                    logError(StringUtils.getFormattedText(resourceBundle, "build.image.user.config.arch.err",
                            is.asName()), logger);
                    return false;
                }
            } else {
                // Non-configurable software gets no config directory or tar, but it still appears
                // in the generated profile and start script.
                log.debug("The supplied software \"" + is.asName() + "\" is NOT configurable, will ignore...");
            }
        }
        if (!prepareOsUserProfileFile(uniqueSoftware, resourceBundle, logger)) {
            return false;
        }
        if (!prepareOsUserStartAllSoftwareScript(uniqueSoftware, resourceBundle, logger)) {
            return false;
        }
        logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.prepared.for.build", "Docker"), logger);
        return true;
    }

    /**
     * Unlike createDirectoryAndLog, this deletes the directories themselves. Directories that are
     * already missing count as success, so the first build works on an empty build root.
     */
    private boolean cleanLastImageSetupFiles(ResourceBundle resourceBundle, ProgressLogger logger) {
        if (!removeDirectoryAndLog(resourceBundle, dockerInstallSoftwareDir, logger)) {
            return false;
        }
        if (!removeDirectoryAndLog(resourceBundle, dockerOsDir, logger)) {
            return false;
        }
        if (!removeDockerfileIfExists(resourceBundle, logger)) {
            return false;
        }
        logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.remove.old.setup.ok", "Docker"), logger);
        return true;
    }

    /**
     * Makes sure the config directory exists, then unzips the software's template archive into it.
     * Both failures reuse the OS-extraction message key; the first passes a prefixed text as its
     * only argument.
     */
    private boolean extractTemplateConfigurationForSoftware(InstallableSoftware is, ResourceBundle resourceBundle,
            ProgressLogger logger) {
        File installSoftwareDir = null;
        try {
            installSoftwareDir = getOrCreateInstallSoftwareConfigDir(is);
        } catch (IOException e) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.extract.os.files.err",
                    "Create Software dir error : " + e.getMessage()), logger);
            return false;
        }
        try {
            IoUtils.unzipAll(SoftwareUtils.getConfigTemplatePathForSoftware(is, settingsManager), false,
                    installSoftwareDir);
        } catch (Exception e) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.extract.os.files.err", e.getMessage()),
                    logger);
            return false;
        }
        return true;
    }

    /**
     * The source is the user's configuration directory for this software, and the target is its
     * staging config directory, created if missing. Errors are logged to the class log only, and
     * the boolean from IoUtils.copyFile is returned unchanged.
     */
    private boolean copyUserConfigurationForSoftware(Software soft) {
        File fromConfigDir = null;
        File toConfigDir = null;
        try {
            fromConfigDir = SoftwareUtils.getUserConfigDirectoryForSoftware(soft, userSettingsManager, settingsManager);
        } catch (IOException e) {
            log.error("Unable to get \"from\" user configurable Software directory for " + soft + " due to : "
                    + e.getMessage(), e);
            return false;
        }
        try {
            toConfigDir = getOrCreateInstallSoftwareConfigDir(soft);
        } catch (IOException e) {
            log.error("Unable to get \"to\" user configurable Software directory for " + soft + " due to : "
                    + e.getMessage(), e);
            return false;
        }
        return IoUtils.copyFile(fromConfigDir, toConfigDir, true);
    }

    /**
     * Gets a list of (file name relative to the config dir, map of placeholder to expression)
     * pairs. Dependencies are looked up by name in uniqueSoftware. An empty list returns true
     * without touching the disk. Otherwise every expression in a file's map is resolved, and the
     * resolved map drives text replacement in that file.
     */
    private boolean changeConfigurationForSoftwareWithContext(InstallableSoftware soft,
            List<InstallableSoftware> uniqueSoftware, ResourceBundle resourceBundle, ProgressLogger logger) {
        DeployableSoftware deployableSoft = SoftwareFactory.createDeployable(soft, clusterManager.getEnvironment());
        List<ImmutablePair<String, Map<String, String>>> configUpdatesList = deployableSoft
                .getConfigurationUpdates(findDependencies(uniqueSoftware, soft));
        if (configUpdatesList.isEmpty()) {
            return true;
        }
        File configDir = null;
        try {
            configDir = getOrCreateInstallSoftwareConfigDir(soft);
        } catch (IOException e) {
            logError("Unable to get Software directory for " + soft + " due to : " + e.getMessage(), logger);
            return false;
        }
        // first generate
        ClusterInfoSummary clusterSummary = ReadyClusterUtils
                .createClusterInfoSummary(clusterManager.getClusterNodes());
        Environment environment = clusterManager.getEnvironment();
        // The list holds every user-selected software, not only this one's dependencies, so an
        // expression may depend on any of them.
        List<DeployableSoftware> userSelectedSoftDeployList = SoftwareUtils
                .getUniqueUserSelectedInstallableSoftware(clusterManager.getClusterNodes()).stream()
                .map(s -> SoftwareFactory.createDeployable(s, environment)).collect(Collectors.toList());
        for (ImmutablePair<String, Map<String, String>> configForFile : configUpdatesList) {
            File configFile = new File(configDir, configForFile.getKey());
            // A configuration file named by the software but missing from its template is skipped
            // with an info message; it does not fail the build.
            if (!configFile.isFile()) {
                // print something in logs as info
                logInfo("No such config file " + configFile.getAbsolutePath() + " for soft " + soft.asName(), logger);
                continue;
            }
            Map<String, String> contentReplaceMap = configForFile.getValue();
            // calculate the replacement value for every entry
            String value;
            // Calling put on a key that already exists replaces only its value, so iterating
            // keySet is not disturbed. The map returned for this file therefore ends up holding
            // resolved values instead of expressions.
            for (String key : contentReplaceMap.keySet()) {
                value = null;
                try {
                    // The first expression that cannot be resolved aborts the whole build, even if
                    // other files of this software were already rewritten.
                    value = SoftwareConfigurator.getCalculated(soft, contentReplaceMap.get(key),
                            userSelectedSoftDeployList, clusterSummary);
                } catch (ConfigurationException e) {
                    logError(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.err",
                            configFile.getName(), e.getMessage()), logger);
                    return false;
                }
                // update the value resulting from getCalculated
                contentReplaceMap.put(key, value);
            }
            // Replacement is done once per file, using every resolved key of that file.
            if (!isUpdateAndSaveFile(configFile, contentReplaceMap, resourceBundle, logger)) {
                return false;
            }
        }
        return true;
    }

    // creates a TAR from configuration directory
    private boolean createArchiveForSoftwareConfig(InstallableSoftware is) {
        File tarTarget = null;
        File installSoftwareConfigDir = null;
        try {
            installSoftwareConfigDir = getOrCreateInstallSoftwareConfigDir(is);
            tarTarget = getArchiveForSoftwareConfig(is);
        } catch (IOException e) {
            log.error("Unable to get or create \"install config\" user configurable Software directory for " + is
                    + " due to : " + e.getMessage(), e);
            return false;
        }
        return IoUtils.createTarFromDirectory(installSoftwareConfigDir, tarTarget, true);
    }

    /**
     * Creates the config directory as a side effect if it is missing. The archive is a sibling of
     * that directory, directly under dockerInstallSoftwareDir.
     */
    protected File getArchiveForSoftwareConfig(InstallableSoftware is) throws IOException {
        File installSoftwareConfigDir = getOrCreateInstallSoftwareConfigDir(is);
        return new File(installSoftwareConfigDir.getParentFile(), installSoftwareConfigDir.getName() + ".tar");
    }

    /**
     * Fills the "#REPLACE_CONTENT" marker in the start-all.sh template with a shell if/elif chain.
     * The chain has one branch for every software and run mode that has an init script, keyed on
     * $i. For example, names A and B give "if [ $i == 'A' ]; then", A's script, "elif [ $i == 'B'
     * ]; then", B's script, then an else that echoes an error, and fi.
     */
    private boolean prepareOsUserStartAllSoftwareScript(List<? extends Software> softwareListOnImage,
            ResourceBundle resourceBundle, ProgressLogger logger) {
        // The template comes from the unzipped OS files, so this must run after the OS archive is
        // extracted.
        File templateFile = new File(
                new File(dockerOsDir, settingsManager.get("app.cluster.image.build.os.user.dir")), "start-all.sh");
        if (!templateFile.isFile()) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.err", templateFile.getName(),
                    StringUtils.getFormattedText(resourceBundle, "app.no.such.local.file",
                            templateFile.getAbsolutePath())),
                    logger);
            return false;
        }
        Environment environment = clusterManager.getEnvironment();
        // eg.
        /*
         * if [ $i == 'mysql' ]; then
         * service mysql start
         * elif [ $i == 'hadoop-master' ]; then
         * ${HADOOP_HOME}/sbin/start-all.sh
         * elif [ $i == 'hive-master' ]; then
         * nohup ${HIVE_HOME}/bin/hive --service metastore > /dev/null 2>&1 &
         * else
         * ...
         * fi
         */
        StringBuilder genContent = new StringBuilder();
        for (Software softwareOnImage : softwareListOnImage) {
            DeployableSoftware deployableSoft = SoftwareFactory.createDeployable(softwareOnImage, environment);
            for (String mode : deployableSoft.getRunModes()) {
                String startScript = deployableSoft.getOsInitScript(mode);
                // if empty script, no need to start software
                if (startScript != null) {
                    String softName = SoftwareUtils.softwareNameForContainerUsage(softwareOnImage, mode);
                    // there are commands to be written for startup command
                    if (genContent.length() == 0) {
                        genContent.append("if [ $i == '").append(softName).append("' ]; then\n");
                    } else {
                        genContent.append("elif [ $i == '").append(softName).append("' ]; then\n");
                    }
                    genContent.append(startScript).append("\n");
                }
            }
        }
        // there are software to be started
        if (genContent.length() > 0) {
            // The else and fi are added only after at least one branch. With no startable
            // software, the marker is replaced by an empty string rather than a dangling else.
            genContent.append("else \n echo 'ERROR!!! Unknown service '$i\n fi");
        }
        // The map has one entry, so only the marker text is replaced.
        return isUpdateAndSaveFile(templateFile,
                MapUtils.asMap(new String[] { "#REPLACE_CONTENT", genContent.toString() }), resourceBundle, logger);
    }

    /**
     * Fills the "#REPLACE_CONTENT" marker in the .profile template. It writes an export of
     * SOFTWARE_HOME, then for each software an export of its home variable and of each of its OS
     * variables. The PATH line comes last. For example, binary paths p1 and p2 give
     * PATH="$PATH:p1:p2", which is written without a trailing newline.
     */
    private boolean prepareOsUserProfileFile(List<InstallableSoftware> softwareListOnImage,
            ResourceBundle resourceBundle, ProgressLogger logger) {
        File templateFile = new File(
                new File(dockerOsDir, settingsManager.get("app.cluster.image.build.os.user.dir")), ".profile");
        if (!templateFile.isFile()) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.err", templateFile.getName(),
                    StringUtils.getFormattedText(resourceBundle, "app.no.such.local.file",
                            templateFile.getAbsolutePath())),
                    logger);
            return false;
        }
        // first generate the variables
        StringBuilder genContent = new StringBuilder();
        // SOFTWARE_HOME is always /home/<cluster OS user>/software, whatever software is selected.
        genContent.append("export SOFTWARE_HOME=/home/").append(clusterManager.getEnvironment().getOsClusterUser())
                .append("/software").append("\n");
        String osUser = clusterManager.getEnvironment().getOsClusterUser();
        StringBuilder pathVariable = new StringBuilder("PATH=\"$PATH");
        for (InstallableSoftware softwareOnImage : softwareListOnImage) {
            DeployableSoftware deployableSoft = SoftwareFactory.createDeployable(softwareOnImage,
                    clusterManager.getEnvironment());
            genContent.append("export ").append(deployableSoft.getOsHomeVariableName()).append("=")
                    .append(SoftwareConfigurator.getSoftwareDeployDirectoryWithVariable(osUser, softwareOnImage))
                    .append("\n");
            // Binary paths are appended in the order of the software list, each with a colon
            // before it.
            pathVariable.append(':').append(deployableSoft.getOsPathBinaries());
            List<Software> dependencies = findDependencies(softwareListOnImage, softwareOnImage);
            // The summary and deployable list are rebuilt for every software in the loop, although
            // their inputs do not change between iterations.
            ClusterInfoSummary clusterSummary = ReadyClusterUtils
                    .createClusterInfoSummary(clusterManager.getClusterNodes());
            Environment environment = clusterManager.getEnvironment();
            List<DeployableSoftware> userSelectedSoftDeployList = SoftwareUtils
                    .getUniqueUserSelectedInstallableSoftware(clusterManager.getClusterNodes()).stream()
                    .map(s -> SoftwareFactory.createDeployable(s, environment)).collect(Collectors.toList());
            String value;
            // Each OS variable's value is resolved like configuration entries. The first failure
            // aborts the whole profile and, with it, the build.
            for (ImmutablePair<String, String> pair : deployableSoft.getOsVariables(dependencies)) {
                value = pair.getValue();
                try {
                    value = SoftwareConfigurator.getCalculated(softwareOnImage, value, userSelectedSoftDeployList,
                            clusterSummary);
                } catch (ConfigurationException e) {
                    logError(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.err", ".profile",
                            e.getMessage()), logger);
                    return false;
                }
                genContent.append("export ").append(pair.getKey()).append("=").append(value).append("\n");
            }
        }
        // The closing quote pairs with the one opened in the initial "PATH=\"$PATH" text.
        pathVariable.append('"');
        genContent.append(pathVariable);
        return isUpdateAndSaveFile(templateFile,
                MapUtils.asMap(new String[] { "#REPLACE_CONTENT", genContent.toString() }), resourceBundle, logger);
    }

    // update and save to file according to contentReplace
    private static boolean isUpdateAndSaveFile(File localFile, Map<String, String> contentReplace,
            ResourceBundle resourceBundle, ProgressLogger logger) {
        // On failure, the result's error code is itself used as a resource key, with the error
        // message as its argument, to build the detail text. The method returns false there and
        // true on success.
        ActionResult result = new FileContentReplacer().replaceStringContent(localFile, contentReplace, true);
        if (result.isSuccess()) {
            logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.ok", localFile.getName()),
                    logger);
        } else {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.file.gen.err", localFile.getName(),
                    StringUtils.getFormattedText(resourceBundle, result.getErrorCode(), result.getErrorMessage())),
                    logger);
            return false;
        }
        return result.isSuccess();
    }

    /**
     * The progress logger is passed on to createImage, so the build step can report through the
     * same channel. The image name is asked for again from the subclass here.
     */
    private boolean executeDockerfile(ResourceBundle resourceBundle, ProgressLogger logger) {
        String imageName = getImageName();
        logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.creation.wait", "Docker"), logger);
        ActionResult result = containerManager.createImage(imageName, dockerBuildFile, logger);
        if (result.isSuccess()) {
            logInfo(StringUtils.getFormattedText(resourceBundle, "build.image.created.ok", "Docker", imageName), logger);
        } else {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.created.err", "Docker", imageName,
                    result.getErrorMessage()), logger);
        }
        return result.isSuccess();
    }

    // static utils for directories
    private static boolean createDirectoryAndLog(ResourceBundle resourceBundle, File dir, ProgressLogger logger) {
        // An existing directory is emptied, not deleted, before createDirectories runs. A failed
        // emptying aborts, so stale content never stays in a staging directory.
        if (dir.isDirectory()) {
            if (!IoUtils.deleteDirectoryContent(dir)) {
                logError(StringUtils.getFormattedText(resourceBundle, "build.image.remove.dir.content.err",
                        dir.getAbsolutePath()), logger);
                return false;
            }
        }
        ActionResult result = IoUtils.createDirectories(dir);
        if (!result.isSuccess()) {
            logError(StringUtils.getFormattedText(resourceBundle, "build.image.create.dir.err", dir.getAbsolutePath(),
                    result.getErrorMessage()), logger);
            return false;
        }
        return true;
    }

    /**
     * A missing directory counts as success; only a failed delete returns false.
     */
    private static boolean removeDirectoryAndLog(ResourceBundle resourceBundle, File dir, ProgressLogger logger) {
        if (dir.isDirectory()) {
            if (!IoUtils.deleteDirectory(dir)) {
                logError(StringUtils.getFormattedText(resourceBundle, "build.image.remove.dir.err",
                        dir.getAbsolutePath()), logger);
                return false;
            }
        }
        return true;
    }

    // returns the configuration directory of the software, creating it if missing
    private File getOrCreateInstallSoftwareConfigDir(Software soft) throws IOException {
        // The directory is <version directory name>-config under dockerInstallSoftwareDir. An
        // existing directory is returned as it is, so repeated calls during one build share the
        // same directory. A failed creation becomes an IOException carrying the result's error
        // message.
        String dirName = getInstallSoftwareConfigDirName(soft);
        File softwareConfigDir = new File(dockerInstallSoftwareDir, dirName);
        if (softwareConfigDir.isDirectory()) {
            return softwareConfigDir;
        }
        ActionResult result = IoUtils.createDirectory(softwareConfigDir);
        if (!result.isSuccess()) {
            throw new IOException("Unable to create software directory \"" + softwareConfigDir.getAbsolutePath()
                    + "\" due to : " + result.getErrorMessage());
        }
        return softwareConfigDir;
    }

    // a unique name for software designed to store into
    private static String getInstallSoftwareConfigDirName(Software soft) {
        // reuse version naming convention
        return SoftwareUtils.toSoftwareVersionDirectoryName(soft) + "-config";
    }

    /**
     * For each dependency name, adds every entry of the search list whose software name equals it.
     * Names with no match are ignored, and two entries with the same name are both added. The
     * result follows the order of the dependency names; the capacity of 2 only sizes the list.
     */
    private static List<Software> findDependencies(List<? extends Software> softwareSearchList,
            InstallableSoftware software) {
        List<Software> dependencies = new ArrayList<>(2);
        software.getSoftwareDependencies().stream()
                .forEach(softName -> softwareSearchList.forEach(soft -> {
                    if (soft.getSoftwareName().equals(softName)) {
                        dependencies.add(soft);
                    }
                }));
        return dependencies;
    }

    /**
     * Errors go to the class log at error level and are forwarded with a marker.
     */
    private static void logError(String text, ProgressLogger logger) {
        log(text, true, logger);
    }

    /**
     * Info messages go to the class log at info level and are forwarded unchanged.
     */
    private static void logInfo(String text, ProgressLogger logger) {
        log(text, false, logger);
    }

    /**
     * The class log always gets the plain text. Only the progress logger sees the "[ ! ] " prefix
     * on errors, and a null progress logger means the message goes to the class log only.
     */
    private static void log(String text, boolean isError, ProgressLogger logger) {
        if (isError) {
            log.error(text);
        } else {
            log.info(text);
        }
        if (isError) {
            text = "[ ! ] " + text;
        }
        if (logger != null) {
            logger.log(text);
        }
    }
}
