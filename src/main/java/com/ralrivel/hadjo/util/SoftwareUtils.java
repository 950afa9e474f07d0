/*
 * Static helpers that turn a software entry's name and version into file-system locations and
 * container names, and that check the software chosen across cluster nodes. Per-user config
 * directories are built under the active workspace and filled once from a zipped template when
 * they are empty. Emptying one with cleanUserConfigDirectoryForSoftware makes the next
 * getUserConfigDirectoryForSoftwareWithExtractedContent call extract the template again. Log paths
 * are built in Unix or Windows form, depending on whether they are used inside the node or on the
 * host. Deployability results are kept in a static map, shared by all callers.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.components.settings.UserSettingsManager;
import com.ralrivel.hadjo.exc.DependentSoftwareConfigurationException;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public final class SoftwareUtils {

	private static final Logger log = Logger.getLogger(SoftwareUtils.class);
	
	private SoftwareUtils() {
		// NOP
	}
	
	/**
	 * Returns the per-user config directory for the software, first unzipping its template into it
	 * if the directory holds no entries. Because extraction only happens when the directory is
	 * empty, later edits the user makes to the files are kept across calls.
	 */
	public static File getUserConfigDirectoryForSoftwareWithExtractedContent(Software is, UserSettingsManager userSettingsManager, SettingsManager settingsManager) throws IOException {
		
		File softwareConfigDir = getUserConfigDirectoryForSoftware(is, userSettingsManager, settingsManager);
		// The lookup above normally creates the directory already; this guard creates it if it is
		// still missing, and fails with an IOException that carries the reason.
		if (!softwareConfigDir.exists()) {
			
			ActionResult result = IoUtils.createDirectory(softwareConfigDir);
			if (!result.isSuccess()) {
				throw new IOException("Unable to create cluster config software directory \"" + softwareConfigDir.getAbsolutePath() + "\" due to : " + result.getErrorMessage());
			}
		}
			
		// An empty listing is the only signal that the configuration has never been used. A
		// directory holding even one file is returned unchanged.
		if (softwareConfigDir.list().length == 0) {
			log.info("Configuration for \"" + is.getSoftwareName() + " " + is.getVersion() + "\" not yet used, will extract from template");
			IoUtils.unzipAll(getConfigTemplatePathForSoftware(is, settingsManager), false, softwareConfigDir);
			log.info("Extraction for \"" + is.getSoftwareName() + " " + is.getVersion() + "\" completed...");
		}
			
		return softwareConfigDir;
	}
	
	/**
	 * True only when the directory exists and holds at least one entry, which matches the state
	 * the extraction method leaves behind. Calling this still creates the directory as a side
	 * effect of the lookup.
	 */
	public static boolean isExistingUserConfigForSoftware(Software is, UserSettingsManager userSettingsManager, SettingsManager settingsManager) throws IOException {
		
		File userConfigDir = getUserConfigDirectoryForSoftware(is, userSettingsManager, settingsManager);
		return (userConfigDir.isDirectory() && userConfigDir.list().length > 0);
	}
	
	
	/**
	 * Failures are reported as false and logged rather than thrown, so callers only need to check
	 * the boolean.
	 */
	public static boolean cleanUserConfigDirectoryForSoftware(Software is, UserSettingsManager userSettingsManager, SettingsManager settingsManager) {
		
		File configDirForUser = null;
		try {
			configDirForUser = getUserConfigDirectoryForSoftware(is, userSettingsManager, settingsManager);
		} catch (IOException e) {
			log.error("Unable to get software config directory due to : " + e.getMessage());
			return false;
		}
		
		return IoUtils.deleteDirectoryContent(configDirForUser);
	}
	
	/**
	 * The template name comes from the setting looked up with the file-name forms of name and
	 * version as arguments, then prefixed with "/resources/".
	 */
	public static String getConfigTemplatePathForSoftware(Software is, SettingsManager settingsManager) {
		
		return "/resources/" + settingsManager.get("app.cluster.config.software.template",
				StringUtils.toFileName(is.getSoftwareName(), "-"), StringUtils.toFileName(is.getVersion(), "_"));
		
	}
	
	/**
	 * Builds <workspace dir>/<software dir setting>/<name with spaces as "-">/<version with spaces
	 * as "_">, where the workspace dir is the parent of the active workspace config file. For
	 * example, "My Soft" version "1.0 beta" ends in my-soft/1.0_beta.
	 */
	public static File getUserConfigDirectoryForSoftware(Software is, UserSettingsManager userSettingsManager, SettingsManager settingsManager) throws IOException {
		
		Objects.requireNonNull(is, "InstallableSoftware parameter is null");
		Objects.requireNonNull(userSettingsManager, "userSettingsManager parameter is null");
		Objects.requireNonNull(settingsManager, "settingsManager parameter is null");
		
		File rootWorkspaceDir = WorkspaceUtils.getActiveWorkspaceConfigFile(settingsManager, userSettingsManager).getParentFile();
		File workspaceSoftwareDir = new File(rootWorkspaceDir, settingsManager.get("app.user.cluster.config.dir.software"));
		File softwareConfigDir = new File(new File(workspaceSoftwareDir, 
				StringUtils.toFileName(is.getSoftwareName(), "-")), StringUtils.toFileName(is.getVersion(), "_"));
		// Missing levels are created together here, so callers always receive an existing
		// directory or an IOException.
		if (!softwareConfigDir.isDirectory()) {
			
			ActionResult result = IoUtils.createDirectories(softwareConfigDir);
			if (!result.isSuccess()) {
				throw new IOException("The Software config directory \"" + softwareConfigDir.getAbsolutePath() + 
						"\" does not exist and can not be created due to : " + result.getErrorMessage());
			}
			log.debug("The Software config directory \"" + softwareConfigDir.getAbsolutePath() + "\" created");
		}
		
		return softwareConfigDir;
	}
	
	public static String toSoftwareDirectoryName(Software is) {
		
		return StringUtils.toFileName(Objects.requireNonNull(is, "InstallableSoftware is mandatory").getSoftwareName(), "-");
	}
	
	/**
	 * For example, "My Soft" with version "1.0 beta" gives "my-soft-1.0_beta".
	 */
	public static String toSoftwareVersionDirectoryName(Software is) {
		
		return toSoftwareDirectoryName(is) + "-" + StringUtils.toFileName(is.getVersion(), "_");
	}
	
	/**
	 * Duplicates across nodes collapse through the set, so this depends on the equals and hashCode
	 * of InstallableSoftware. The result is sorted by name and then version, and it cannot be
	 * modified.
	 */
	public static List<InstallableSoftware> getUniqueUserSelectedInstallableSoftware(Collection<ClusterNode> clusterNodes) {
		
		Set<InstallableSoftware> softwareSet = new HashSet<>();
		for (ClusterNode clusterNode : clusterNodes) {
			softwareSet.addAll(clusterNode.getSoftwareList());
		}
		
		List<InstallableSoftware> userSelectedSoftwareList = new ArrayList<>(softwareSet);
		Collections.sort(userSelectedSoftwareList, Software.softwareNameVersionComparator());
		
		return Collections.unmodifiableList(userSelectedSoftwareList);
	}
	
	/**
	 * Records the first version seen for each software name. It returns true as soon as the same
	 * name shows up with another version, for example X 1.0 on one node and X 2.0 on another. The
	 * same version on many nodes gives false.
	 */
	public static boolean containsUserSelectedSoftwareDifferentVersions(List<ClusterNode> clusterNodes) {
		if (clusterNodes == null || clusterNodes.isEmpty()) {
			return false;
		}
		
		Map<String, String> iteratedSoftware = new HashMap<>();
		
		for (ClusterNode cn : clusterNodes) {
			for (Software is : cn.getSoftwareList()) {
				
				if (!iteratedSoftware.containsKey(is.getSoftwareName())) {
					iteratedSoftware.put(is.getSoftwareName(), is.getVersion());
				}
				else if (!iteratedSoftware.get(is.getSoftwareName()).equals(is.getVersion())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Dependency ids are matched against the software names in the list. The first dependency that
	 * is not present raises the exception, naming both the missing id and the software that needs
	 * it. A null or empty list passes.
	 */
	public static void checkDependentSoftwareSelected(List<InstallableSoftware> softList) throws DependentSoftwareConfigurationException {
		
		if (softList == null || softList.isEmpty()) {
			return;
		}
		
		Set<String> softSet = softList.stream().map(is -> is.getSoftwareName()).collect(Collectors.toSet());
		for (InstallableSoftware is : softList) {
			
			if (!is.hasSoftwareDependencies()) {
				continue;
			}
			for (String dependencyId : is.getSoftwareDependencies()) {
				if (!softSet.contains(dependencyId)) {
					throw new DependentSoftwareConfigurationException(dependencyId, is);
				}
			}
		}
	}
	
	/**
	 * With isHighOrderLast true this sorts by ascending deployment order, and with false by
	 * descending order. For orders 1 and 3 with true, compare(3, 1) gives 1, so 3 is placed after
	 * 1.
	 */
	public static Comparator<DeployableSoftware> comparatorForDeploymentOrder(boolean isHighOrderLast) {
		return new Comparator<DeployableSoftware>() {

			@Override
			public int compare(DeployableSoftware o1, DeployableSoftware o2) {
				
				if (o1.getDeploymentOrder() == o2.getDeploymentOrder()) {
					return 0;
				}
				else if (o1.getDeploymentOrder() > o2.getDeploymentOrder()) {
					return isHighOrderLast ? 1 : -1; 
				}
				else {
					// Only o1 < o2 reaches this branch, so the result depends on the flag alone: 1
					// when high orders go first, otherwise -1.
					return ((o1.getDeploymentOrder() < o2.getDeploymentOrder()) && (!isHighOrderLast)) ? 1 : -1;
				}
			}
		};
	}
	
	/**
	 * Paths inside the node's OS are always built in Unix form, rooted at the environment's OS
	 * mount directory.
	 */
	public static String getSoftwareLogsDirectoryRemoteOS(Environment environment, Software soft) {
		
		return getSoftwareLogsDirectory(environment.getOsMountDirectory(), soft, true);
	}
	
	/**
	 * Host paths follow the local OS separator and are rooted at the node's mount directory for
	 * the given workspace.
	 */
	public static String getSoftwareLogsDirectoryHostOS(Environment environment, String workspaceName, ClusterNode clusterNode, Software soft) {
		
		File logsNodeRoot = WorkspaceUtils.getWorkspaceHostOsMountDirectory(environment, clusterNode, workspaceName);
		return getSoftwareLogsDirectory(logsNodeRoot.getAbsolutePath(), soft, !LocalOs.isWindows());
	}
	
	public static String getActiveWorkspaceSoftwareLogsDirectoryHostOS(Environment environment, ClusterNode clusterNode, Software soft) {
		
		return getSoftwareLogsDirectoryHostOS(environment, 
				ComponentFacade.getWorkspaceManager().getActiveWorkspace(), 
				clusterNode, 
				soft);
	}
	
	
	/**
	 * Only configurable software gets a log directory. A failure to create one is logged and does
	 * not stop the remaining entries or raise an error.
	 */
	public static void createSoftwareLogDirectoriesIfMissingHostOS(ClusterNode cn, Environment environment) {
		
		cn.getSoftwareList().stream()
			.filter(soft -> soft.isConfigurable())
			.forEach(soft -> {
				
				File logsDir = new File(getActiveWorkspaceSoftwareLogsDirectoryHostOS(environment, cn, soft));
				if (logsDir.isDirectory()) {
					log.debug("Logs directory for \"" + soft.asName() + "\" exists.");
				}
				else {
					log.info("Logs directory for \"" + soft.asName() + "\" does NOT exist. Will try to create it.");
					ActionResult result = IoUtils.createDirectories(logsDir);
					if (!result.isSuccess()) {
						log.error("Logs directory structure(" + logsDir.getAbsolutePath() + ") for \"" + soft.asName() + "\" can not be created due to : " + result.getErrorMessage());
					}
					else {
						log.info("Logs directory \"" + logsDir.getAbsolutePath() + "\" created");
					}
				}
		});
	}
	
	public static String softwareNameForContainerUsage(DeployableSoftware deploySoftware, ClusterNode deployNode) {
		
		String mode = null;
		// A software with exactly one run mode gets no suffix. Any other count adds "master" or
		// "slave" depending on the node, for example "my-soft-master".
		if (deploySoftware.getRunModes().length != 1) {
			mode = deployNode.isMaster() ? "master" : "slave";
		}
		
		return softwareNameForContainerUsage(deploySoftware.getSoftwareReference(), mode);
	}
	
	public static String softwareNameForContainerUsage(Software software, String mode) {
		
		// A null or empty mode adds nothing, so the result equals the software directory name.
		String modeSuffix = (mode != null && !mode.isEmpty()) ? ("-" + mode) : ""; 
		return toSoftwareDirectoryName(software) + modeSuffix;
	}
	
	/**
	 * Appends app-logs/<name>/<version> to the root, using the file-name forms with "_" for
	 * spaces. For example, root "/mnt" on Unix gives "/mnt/app-logs/my_soft/1.0", and root "C:\ws"
	 * on Windows gives "C:\ws\app-logs\my_soft\1.0".
	 */
	private static String getSoftwareLogsDirectory(String rootPath, Software soft, boolean isUnix) {
		
		// A trailing separator is added only when it is missing, so that roots given with or
		// without one produce the same joined path.
		if (isUnix && !rootPath.endsWith("/")) {
			rootPath = rootPath + "/";
		}
		else if (!isUnix && !rootPath.endsWith("\\")) {
			rootPath = rootPath + "\\";
		}
		
		String dirPath = rootPath + "app-logs/" +  
				 StringUtils.toFileName(soft.getSoftwareName()) + "/" +
				 StringUtils.toFileName(soft.getVersion());
		
		// Separators are turned to the target style, and then one doubled separator is collapsed
		// into a single one.
		if (isUnix) {
			dirPath = dirPath.replace("\\", "/");
			dirPath = dirPath.replace("//", "/");
		}
		else {
			dirPath = dirPath.replace("/", "\\");
			dirPath = dirPath.replace("\\\\", "\\");
		}
		
		return dirPath;
	}
	
	/**
	 * Keyed by Software, so entries that are equal share one cached answer. Entries are never
	 * removed.
	 */
	private final static Map<Software, Boolean> deployableCacheMap = new HashMap<>();
	
	public static boolean isDeployable(Software software) {
		
		if (!deployableCacheMap.containsKey(software)) {
			// A deployable is built once per software with a fresh Environment, only to read
			// whether it is runnable. Later calls return the stored value.
			deployableCacheMap.put(software, SoftwareFactory.createDeployable(software, new Environment()).isRunnable());
		}
		
		return deployableCacheMap.get(software).booleanValue();
	}
}
