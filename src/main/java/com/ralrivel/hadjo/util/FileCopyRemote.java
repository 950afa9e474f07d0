/*
 * Moves a local file onto the cluster master in two hops. The file is first copied into a fresh
 * directory under the workspace mount directory. A shell command run on the master container then
 * copies it from the mount path to the requested target. Subclasses supply only the command prefix
 * and labels, while copyRemote fixes the order of steps. The staging directory is deleted as soon
 * as staging fails, or once the remote command has returned.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.model.cluster.Environment;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The file copied utility from local hadjo mounted to remote OS master. Final
 * copied file to remote OS locates in the HADJO mounted directory in the
 * Cluster master with path to local (OS where JVM executes) :
 * <code>/=&#42;$ENV_CLOUD_MOUNT_DIRECTORY&#42;/</code><i>{generated directory
 * name}/{file name}</i>
 * 
 */
public abstract class FileCopyRemote {

	/** Logger */
	protected final static Logger log = Logger.getLogger(FileCopyRemote.class);

	/**
	 * Copy the given local OS file to the specified folder on the cluster
	 * master node.
	 * 
	 * @param clusterManager
	 *            manager containing cluster information
	 * @param containerManager
	 *            manager containing command executor on the cluster nodes
	 * @param localOsFile
	 *            the file to transfer
	 * @param remoteTarget
	 *            the directory path target on the cluster (path in the remote
	 *            OS!). Not including machine, user name, directory. Not local
	 *            OS directory also.
	 * @return containing information about succeeded or failed transfer
	 */
	public final ActionResult copyRemote(ClusterManager clusterManager, ContainerManager containerManager, File localOsFile, String remoteTarget) {
		// Invalid input throws instead of returning a failed result, unlike every later failure in
		// this method.
		if (localOsFile == null || !localOsFile.isFile()) {
			throw new IllegalArgumentException("No such local file :" + localOsFile);
		}

		// first copy file to mount owner folder on local
		File localOsFileToCopy = getFileForSafeCopyOnLocalMount(localOsFile.getName(), clusterManager);
		// A null file means the staging directory could not be created, and clean ignores it;
		// after a failed copy, clean removes the freshly created directory.
		if (localOsFileToCopy == null || !IoUtils.copyFile(localOsFile, localOsFileToCopy)) {
			clean(localOsFileToCopy);
			return ActionResult.fail("devops.file.copy.error", "Unable to copy local file :" + localOsFile);
		}

		// remote command: copy from "external" directory to final location
		StringBuilder copyCommand = new StringBuilder();
		// Every argument is single-quoted, and the subclass prefix receives the target already
		// quoted. For the master copier with target /data, staged file a_b.txt in directory 12345
		// and mount /mnt/hadjo, the command is cp '/mnt/hadjo/12345/a_b.txt' '/data/a_b.txt'.
		copyCommand.append(getCopyCommand(shellQuote(remoteTarget))).append(' ');
		copyCommand.append(shellQuote(calculateRemoteMountedPath(localOsFileToCopy, clusterManager.getEnvironment())));
		// The destination uses the staged name, so spaces in the original file name arrive as
		// underscores.
		copyCommand.append(' ').append(shellQuote(remoteTarget + "/" + localOsFileToCopy.getName()));

		ActionResult result = containerManager.executeOnContainer(clusterManager.getMasterNode().getName(),
				copyCommand.toString());
		// do not delay deletion, delete now
		clean(localOsFileToCopy);
		return result;
	}

	/**
	 * @return the suffix name of this copier used in the input label for the
	 *         copied file
	 */
	public abstract String getInputTargetLabelCode();

	/** @return the label name of this copier target */
	public abstract String getTargetLabel();

	/**
	 * Returns the command text that comes before the source and destination paths; remoteTarget
	 * arrives already shell-quoted.
	 */
	protected abstract String getCopyCommand(String remoteTarget);

	/**
	 * Quote the given value as a single shell argument.
	 * 
	 * @param value
	 *            the argument
	 * @return the value enclosed in single quotes
	 */
	public static String shellQuote(String value) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens the run, so
		// it's becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Remote OS path from mounted of this application. In reality is
	 * "/=&#42;$ENV_CLOUD_MOUNT_DIRECTORY&#42;" path to the directory else owned
	 * by Remote OS user of the cluster.
	 * 
	 * <code>/=&#42;$ENV_CLOUD_MOUNT_DIRECTORY&#42;/</code><i>{generated
	 * directory name}/{file name}</i>
	 * 
	 * @param fromLocalFile
	 *            the file from local OS.
	 * @param env
	 *            the cluster configuration
	 * @return remote path on the master remote OS for the mounted directory
	 */
	private String calculateRemoteMountedPath(File fromLocalFile, Environment env) {
		// Only the staging directory's name is carried over, so the path assumes that directory
		// appears under the same name directly below the environment's OS mount directory on the
		// master. A trailing slash on the mount directory is not doubled.
		StringBuilder remoteDir = new StringBuilder();
		remoteDir.append(env.getOsMountDirectory());
		if (!env.getOsMountDirectory().endsWith("/")) {
			remoteDir.append('/');
		}
		remoteDir.append(fromLocalFile.getParentFile().getName());
		remoteDir.append('/');
		remoteDir.append(fromLocalFile.getName());
		return remoteDir.toString();
	}

	/**
	 * Return the file segment in the local directory for the external copy
	 * which will be later copied to the final destination in the master remote
	 * OS.
	 * 
	 * In reality, directory should be accessible from master where hadjo runs,
	 * or this file, after the copy should be successfully transferred to the
	 * final destination of the cluster. It will be then successfully deleted
	 * after the transfer.
	 * 
	 * @param fileName
	 *            the file name where the whitespaces will be replaced by
	 *            underscore(s).
	 * @param clusterManager
	 *            cluster properties
	 * @return use in the final destination in the cluster target. The directory
	 *         already exists.
	 */
	private File getFileForSafeCopyOnLocalMount(String fileName, ClusterManager clusterManager) {
		// avoid collision - copying for many containers using env props
		File rootMountDir = WorkspaceUtils.getActiveWorkspaceHostOsMountDirectory(clusterManager
				.getEnvironment(), clusterManager.getMasterNode());
		// The directory is named after the current time in milliseconds, so two calls in the same
		// millisecond get the same directory, which is reused after a warning.
		File newDir = new File(rootMountDir, Long.toString(new Date().getTime()));
		if (newDir.isDirectory()) {
			log.warn("temporary directory already exists :" + newDir.getAbsolutePath());
		} else {
			ActionResult result = IoUtils.createDirectory(newDir);
			if (!result.isSuccess()) {
				log.warn("temporary directory \"" + newDir.getAbsolutePath() + "\" can not be created due to :" + result.getErrorMessage());
				return null;
			}
		}
		return new File(newDir, fileName.replace(" ", "_"));
	}

	/**
	 * Delete local OS copied file and the directory containing it
	 * 
	 * @param localOsCopiedFile
	 *            the copied file to delete
	 */
	private void clean(File localOsCopiedFile) {
		// The parent is the per-call timestamp directory, so deleting it also removes the staged
		// file; if that directory is missing there is nothing to clean.
		if (localOsCopiedFile == null || !localOsCopiedFile.getParentFile().isDirectory()) {
			return;
		}
		if (!IoUtils.deleteDirectory(localOsCopiedFile.getParentFile())) {
			log.error("Unable to delete copied file's directory from local OS mount directory : "
					+ localOsCopiedFile.getParentFile().getAbsolutePath());
			return;
		}
	}

}
