/*
 * Asks the persistence manager to write the given bytes to the target file path for an Entity.
 */
package com.ralrivel.hadjo.event.persist;

public class SaveRequestDataEvent extends PersistEvent {

	private static final long serialVersionUID = 2609236931744786302L;

	private final byte[] data;
	private final String dataTarget;

	public SaveRequestDataEvent(Object source, byte[] data, String dataTarget, Entity entity) {
		super(source, entity);
		this.data = data;
		this.dataTarget = dataTarget;
	}

	public byte[] getData() {
		return data;
	}

	public String getDataTarget() {
		return dataTarget;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [entity=" + getEntity() + ", dataTarget=" + dataTarget + "]";
	}
}
