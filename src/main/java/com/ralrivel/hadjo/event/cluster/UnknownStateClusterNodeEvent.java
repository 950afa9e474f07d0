/*
 * Signals that a ClusterNode's state has been recognised as unknown. Because it is a state-changed
 * event, it reaches AbstractStateChangedClusterNodeEvent listeners.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is recognised as being "unknown"
 */
public class UnknownStateClusterNodeEvent extends AbstractStateChangedClusterNodeEvent {

	private static final long serialVersionUID = 1455336562135898284L;

	public UnknownStateClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
