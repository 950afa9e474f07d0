/*
 * Gathers cluster helpers: building a ClusterInfoSummary from nodes, reading two JVM system
 * properties that set the SSH port and mount path handling, and asking the runtime manager for the
 * active node count.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.model.cluster.ClusterInfoSummary;
import com.ralrivel.hadjo.model.cluster.ClusterNode;

import java.util.Collection;

/**
 * Utility for handling  basic cluster properties.
 * 
 */
public final class ReadyClusterUtils {

	private ReadyClusterUtils() {
	}

	/**
	 * Create a summary of the cluster nodes given as parameter.
	 * 
	 * @param clusterNodes
	 *            node list where one should be the master.
	 * @return the built summary
	 */
	public static ClusterInfoSummary createClusterInfoSummary(Collection<ClusterNode> clusterNodes) {
		ClusterInfoSummary clusterSummary = new ClusterInfoSummary();
		// Each node goes to the master or slave side by its isMaster flag. Once all nodes are
		// added, the summary must hold a master name, so a collection without any master throws
		// IllegalStateException.
		clusterNodes.forEach(cn -> {
			if (cn.isMaster()) {
				clusterSummary.addMaster(cn);
			} else {
				clusterSummary.addSlave(cn);
			}
		});
		if (clusterSummary.getMasterName() == null) {
			throw new IllegalStateException("Master node not yet set");
		}
		return clusterSummary;

	}

	/**
	 * Get the port used to be exposed remotely to access ssh
	 * 
	 * @return port for ssh access, 22 by default.
	 */
	public static int getSshAccessPortFromHostOs() {
		// A non-numeric property value makes parseInt throw NumberFormatException.
		return Integer.parseInt(System.getProperty("sshAccessPortFromHostOs", "22"));
	}

	/**
	 * Application is executed in Windows Local OS but the software will execute
	 * on the cluster Linux separated from the Local Windows. The cluster is may
	 * be local with connection from Windows to VMs, present in Windows but
	 * operating system executes on Linux VMs. The VM path will be from /mnt/..
	 * originating on Linux. Not expected to *always* take place. Turned by
	 * default to false, which means that application is executed the same OS as
	 * the Cluster! Even with different local OS used for control.
	 * 
	 * @return if this Windows Local OS should be converted from the cluster
	 *         output, default false
	 */
	public static boolean isConvertWindowsLocalMountPath() {
		if (!LocalOs.isWindows()) {
			return false;
		}
		// Only the exact lowercase value "true" enables this, and only on a Windows local OS; any
		// other value, including "TRUE", gives false.
		return System.getProperty("convertWindowsLocalMountPath", "false").equals("true");
	}

	/**
	 * 
	 * @return size of active nodes in the cluster
	 */
	public static int sizeActiveNodes() {
		return ComponentFacade.getClusterRuntimeManager().sizeActiveNodes();
	}
}
