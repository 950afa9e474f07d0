/*
 * Requests a reload of the given Entity type. It adds nothing beyond the PersistEvent source and
 * entity.
 */
package com.ralrivel.hadjo.event.persist;

/**
 * Describes a {@link PersistEvent} to reload a specific {@link Entity}
 */
public class ReloadEntityPersistEvent extends PersistEvent {

	private static final long serialVersionUID = 3765159905685309781L;

	public ReloadEntityPersistEvent(Object source, Entity entity) {
		super(source, entity);
	}


}
