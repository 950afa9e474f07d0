/*
 * Base for failed-save events that also supply a UI message. Every subclass shares one message key
 * and passes the entity as the only message argument. The create factory chooses the subclass from
 * the entity type.
 */
package com.ralrivel.hadjo.event.persist.error;

import com.ralrivel.hadjo.event.UiMessageEvent;
import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a data saving operation is considered an error (either due to exception, or
 * incorrect detection processing).
 */
public abstract class AbstractErrorSaveDataEvent extends PersistEvent implements UiMessageEvent {

	private static final long serialVersionUID = 781620502591217969L;

	public AbstractErrorSaveDataEvent(Object source, Entity entity) {
		super(source, entity);
	}

	@Override
	public String getMessageKey() {
		return "app.error.unable.persist";
	}

	@Override
	public Object[] getMessageArguments() {
		return new Object[] {getEntity()};
	}
	
	/**
	 * UserSettings and ClusterEnvironment map to their own subclasses. Any other entity throws
	 * IllegalArgumentException, and a null entity fails in the switch with a NullPointerException.
	 */
	public static AbstractErrorSaveDataEvent create(Object source, Entity entity) {
		AbstractErrorSaveDataEvent event = null;
		switch (entity) {
		case UserSettings: 
			event = new UserSettingsErrorSaveDataEvent(source, entity);
			break;
		case ClusterEnvironment:
			event = new ClusterEnvironmentErrorSaveDataEvent(source, entity);
			break;			
		default:
			throw new IllegalArgumentException("No implementation exists for entity type " + entity);			
		}
		return event;
	}

}
