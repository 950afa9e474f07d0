/*
 * Base for successful-save events; it mirrors the error events but provides no UI message. create
 * maps UserSettings and ClusterEnvironment to their subclasses. Other entity values throw
 * IllegalArgumentException, and a null entity fails inside the switch.
 */
package com.ralrivel.hadjo.event.persist.success;

import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a data saving operation is complete successfully.
 */
public abstract class AbstractSuccessSaveDataEvent extends PersistEvent {

	private static final long serialVersionUID = 781620502591217969L;

	public AbstractSuccessSaveDataEvent(Object source, Entity entity) {
		super(source, entity);
	}
	
	public static AbstractSuccessSaveDataEvent create(Object source, Entity entity) {
		AbstractSuccessSaveDataEvent event = null;
		switch (entity) {
		case UserSettings: 
			event = new UserSettingsSuccessSaveDataEvent(source, entity);
			break;
		case ClusterEnvironment:
			event = new ClusterEnvironmentSuccessSaveDataEvent(source, entity);
			break;			
		default:
			throw new IllegalArgumentException("No implementation exists for entity type " + entity);			
		}
		return event;
	}

}
