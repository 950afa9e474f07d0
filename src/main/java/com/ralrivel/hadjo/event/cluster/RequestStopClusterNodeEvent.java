/*
 * Signals a request to stop a ClusterNode. It carries only the source and the node, and it is not
 * a state-changed event.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is about to be "stopped"
 */
public class RequestStopClusterNodeEvent extends AbstractClusterNodeEvent {

	private static final long serialVersionUID = 9169270005505041578L;

	public RequestStopClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
