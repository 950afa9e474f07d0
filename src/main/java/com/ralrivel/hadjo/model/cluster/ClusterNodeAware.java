/*
 * Contract for objects that expose an associated cluster node.
 */
package com.ralrivel.hadjo.model.cluster;

public interface ClusterNodeAware
{
	public ClusterNode getClusterNode();
	
}
