/*
 * Reports a ClusterNode's running status by writing that status onto the node itself when the
 * event is built. The status is read back from the node rather than stored here, so the event
 * reflects whatever value the node holds now.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ClusterNodeAware;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;

/**
 * To be fired by {@link ClusterNode} implementation to trigger processing of events when their
 * running status value changes.
 */
public class ClusterNodeRunningStatusSyncEvent extends AbstractRunningStatusSyncEvent<ClusterNode> implements ClusterNodeAware {

	private static final long serialVersionUID = -8033583814543283463L;

	public ClusterNodeRunningStatusSyncEvent(Object eventSource, ClusterNode clusterNode, ContainerInstance.Status runningStatus) {
		super(eventSource, clusterNode);
		// Building this event changes the node's state, and a null node fails at this call.
		clusterNode.setRunningStatus(runningStatus);
	}
	
	public ContainerInstance.Status getRunningStatus() {
		return getTarget().getRunningStatus();
	}

	@Override
	public ClusterNode getClusterNode() {
		return getTarget();
	}

}
