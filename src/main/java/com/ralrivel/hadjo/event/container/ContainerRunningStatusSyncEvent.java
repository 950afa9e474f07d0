/*
 * Tells listeners whether the container engine itself is running.
 */
package com.ralrivel.hadjo.event.container;

import org.springframework.context.ApplicationEvent;

/**
 * The flag is final and set only by the constructor, so each listener of one published event reads
 * the same value.
 */
public class ContainerRunningStatusSyncEvent extends ApplicationEvent {

	private static final long serialVersionUID = -1482871538227914312L;

	private final boolean containerRunning;

	public ContainerRunningStatusSyncEvent(Object source, boolean containerRunning) {
		super(source);
		this.containerRunning = containerRunning;
	}

	public boolean isContainerRunning() {
		return containerRunning;
	}

	@Override
	public String toString() {
		// getSimpleName is taken from the runtime class, so a subclass prints its own name.
		return getClass().getSimpleName() + " [containerRunning=" + containerRunning + "]";
	}
}
