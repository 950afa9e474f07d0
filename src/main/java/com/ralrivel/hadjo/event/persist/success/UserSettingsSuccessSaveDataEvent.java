/*
 * Success-save event for the UserSettings entity, returned by AbstractSuccessSaveDataEvent.create.
 * It carries only the source and entity it is given.
 */
package com.ralrivel.hadjo.event.persist.success;

import com.ralrivel.hadjo.event.persist.PersistEvent;

/**
 * To be fired when a {@link UserSettings} saving operation is complete successfully.
 */
public class UserSettingsSuccessSaveDataEvent extends AbstractSuccessSaveDataEvent {

	private static final long serialVersionUID = -5889001838424469006L;

	public UserSettingsSuccessSaveDataEvent(Object source, PersistEvent.Entity entity) {
		super(source, entity);
	}

}
