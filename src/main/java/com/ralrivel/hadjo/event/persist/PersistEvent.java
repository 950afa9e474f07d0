/*
 * Base of the events about persisted data; each names the Entity it is about.
 */
package com.ralrivel.hadjo.event.persist;

import org.springframework.context.ApplicationEvent;

public abstract class PersistEvent extends ApplicationEvent {

	private static final long serialVersionUID = -6335563307925224307L;

	/**
	 * The kinds of data that are persisted.
	 */
	public static enum Entity {
		UserSettings, ClusterEnvironment
	}

	private final Entity entity;

	public PersistEvent(Object source, Entity entity) {
		super(source);
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [entity=" + entity + "]";
	}
}
