/*
 * Error-save event for the UserSettings entity, returned by AbstractErrorSaveDataEvent.create. The
 * message key and arguments come from the base class, so this class adds no behaviour.
 */
package com.ralrivel.hadjo.event.persist.error;

import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a {@link UserSettings} saving operation is considered an error (either due to
 * exception, or incorrect detection processing).
 */
public class UserSettingsErrorSaveDataEvent extends AbstractErrorSaveDataEvent {

	private static final long serialVersionUID = 8564287358835326861L;

	public UserSettingsErrorSaveDataEvent(Object source, PersistEvent.Entity entity) {
		super(source, entity);
	}


}
