/*
 * Groups the node events that report an observed state change. A listener typed on this class
 * receives the started, stopped and unknown events.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} changes state
 */
public abstract class AbstractStateChangedClusterNodeEvent extends AbstractClusterNodeEvent {

	private static final long serialVersionUID = 992120659989009668L;

	public AbstractStateChangedClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
