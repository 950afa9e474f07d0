/*
 * Signals that a ClusterNode has been recognised as stopped. Because it is a state-changed event,
 * it also reaches listeners registered for AbstractStateChangedClusterNodeEvent.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is recognised as being "stopped"
 */
public class AfterStopClusterNodeEvent extends AbstractStateChangedClusterNodeEvent {

	private static final long serialVersionUID = -2165533739050653972L;

	public AfterStopClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
