/*
 * Success-save event for the ClusterEnvironment entity, returned by
 * AbstractSuccessSaveDataEvent.create. It carries only the source and entity it is given.
 */
package com.ralrivel.hadjo.event.persist.success;

import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a {@link ClusterEnvironment} saving operation is complete successfully.
 */
public class ClusterEnvironmentSuccessSaveDataEvent extends AbstractSuccessSaveDataEvent {
	
	private static final long serialVersionUID = 9059104029627697199L;

	public ClusterEnvironmentSuccessSaveDataEvent(Object source, PersistEvent.Entity entity) {
		super(source, entity);
	}

}
