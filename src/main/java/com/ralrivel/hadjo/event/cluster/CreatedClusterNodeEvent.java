/*
 * Signals that a ClusterNode has been created. The node travels through AbstractClusterNodeEvent,
 * and this class adds no state of its own.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;

/**
 * To be fired following the creation of a {@link ClusterNode}.
 */
public class CreatedClusterNodeEvent extends AbstractClusterNodeEvent {

	private static final long serialVersionUID = -5355867056628212876L;

	public CreatedClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source, clusterNode);
	}


	
}
