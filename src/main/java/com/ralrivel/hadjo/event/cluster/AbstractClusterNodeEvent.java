/*
 * Base for Spring application events about a single ClusterNode. Subclasses pass the originator
 * and the node through this constructor. The node is held immutably and exposed through the
 * ClusterNodeAware accessor. toString prints the runtime class name followed by the node.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ClusterNodeAware;

import org.springframework.context.ApplicationEvent;

/**
 * Abstracted implementation regarding events relating to a {@link ClusterNode}
 */
public abstract class AbstractClusterNodeEvent extends ApplicationEvent implements ClusterNodeAware {

	private static final long serialVersionUID = 7308960038276015927L;

	/** The {@link ClusterNode} the event relates to */
	private final ClusterNode clusterNode;

	/**
	 * Constructor
	 * @param source The originator of the event
	 * @param clusterNode The {@link ClusterNode} aspect of the event
	 */
	public AbstractClusterNodeEvent(Object source, ClusterNode clusterNode) {
		super(source);
		this.clusterNode = clusterNode;	
	}
	
	public ClusterNode getClusterNode() {
		return this.clusterNode;
	}
	
	/**
	 * getClass() is resolved at runtime, so each subclass gets a distinct label in logs.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName()).append(" for ");
		sb.append("clusterNode=");
		sb.append(this.clusterNode);
		return sb.toString();
	}

}
