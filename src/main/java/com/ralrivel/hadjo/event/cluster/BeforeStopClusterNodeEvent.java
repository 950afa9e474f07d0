/*
 * Signals that a ClusterNode is about to stop. It extends AbstractClusterNodeEvent directly, so
 * state-change listeners never receive it.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is about to be "stopped"
 */
public class BeforeStopClusterNodeEvent extends AbstractClusterNodeEvent {

	private static final long serialVersionUID = -392261380670532442L;

	public BeforeStopClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
