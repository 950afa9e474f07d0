/*
 * Generic base for events that report the running status of a Nameable target. The target is fixed
 * at construction. Each subclass decides where getRunningStatus reads its value from, and toString
 * combines the two.
 */
package com.ralrivel.hadjo.event.cluster;

import com.ralrivel.hadjo.model.Nameable;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractRunningStatusSyncEvent<T extends Nameable> extends ApplicationEvent {

	private static final long serialVersionUID = -2207352136092284309L;

	private final T target;

	public AbstractRunningStatusSyncEvent(Object eventSource, T target) {
		super(eventSource);
		this.target = target;
	}

	public T getTarget() {
		return this.target;
	}
	
	public abstract ContainerInstance.Status getRunningStatus();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [target=");
		// The target is dereferenced here, so toString needs a non-null target.
		sb.append(this.target.asName());
		sb.append(" with runningStatus=");
		sb.append(getRunningStatus());
		sb.append("]");
		return sb.toString();
	}

	
	
}
