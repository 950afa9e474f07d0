/*
 * Signals a request to start a ClusterNode. It carries only the source and the node, and it is not
 * a state-changed event.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * {@link ApplicationEvent} for when a {@link ClusterNode} is about to be "started"
 */
public class RequestStartClusterNodeEvent extends AbstractClusterNodeEvent {

	private static final long serialVersionUID = -5482414446067882863L;

	public RequestStartClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}

}
