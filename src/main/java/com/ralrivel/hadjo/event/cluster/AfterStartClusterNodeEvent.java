/*
 * Signals that a ClusterNode has been recognised as started. Because it is a state-changed event,
 * it also reaches listeners registered for AbstractStateChangedClusterNodeEvent.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is recognised as being "started"
 */
public class AfterStartClusterNodeEvent extends AbstractStateChangedClusterNodeEvent {

	private static final long serialVersionUID = -3030944304637528524L;

	public AfterStartClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
