/*
 * Reports the running status of a Software target on a given ClusterNode. Unlike the node status
 * event, this one captures the status in its own field at construction and leaves the Software
 * untouched. Later changes elsewhere therefore never alter what this event reports.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.Software;

/**
 * To be fired by {@link Software} implementation to trigger processing of events when their
 * deployed running status value changes.
 */
public class SoftwareRunningStatusSyncEvent extends AbstractRunningStatusSyncEvent<Software> {

	private static final long serialVersionUID = 2092810043194868152L;
	
	private final ClusterNode clusterNode;
	private final ContainerInstance.Status runningStatus;

	public SoftwareRunningStatusSyncEvent(Object eventSource, Software software, ContainerInstance.Status runningStatus, ClusterNode clusterNode) {
		super(eventSource, software);
		this.clusterNode = clusterNode;
		this.runningStatus = runningStatus;
	}
	
	public ClusterNode getClusterNode() {
		return this.clusterNode;
	}
	
	public ContainerInstance.Status getRunningStatus() {
		return this.runningStatus;
	}

}
