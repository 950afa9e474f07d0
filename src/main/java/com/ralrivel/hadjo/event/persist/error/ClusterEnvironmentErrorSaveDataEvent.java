/*
 * Error-save event for the ClusterEnvironment entity, returned by
 * AbstractErrorSaveDataEvent.create. The message key and arguments come from the base class, so
 * this class adds no behaviour.
 */
package com.ralrivel.hadjo.event.persist.error;

import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a {@link ClusterEnvironment} saving operation is considered an error (either due
 * to exception, or incorrect detection processing).
 */
public class ClusterEnvironmentErrorSaveDataEvent extends AbstractErrorSaveDataEvent {
	
	private static final long serialVersionUID = -2583778531422636088L;

	public ClusterEnvironmentErrorSaveDataEvent(Object source, PersistEvent.Entity entity) {
		super(source, entity);
	}


}
