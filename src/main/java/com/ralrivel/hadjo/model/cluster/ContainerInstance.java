/*
 * A container known to the container engine: its id, its name and its running status. isRunning
 * refuses to answer while the container is starting or stopping. Equality and hash use the name
 * alone, the only one of these fields that is kept in the workspace, so a status or id change does
 * not count as a change of the node.
 */
package com.ralrivel.hadjo.model.cluster;

import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.HasName;
import com.ralrivel.hadjo.model.Nameable;

import java.io.Serializable;
import java.util.Objects;

public class ContainerInstance implements HasName, Nameable, Serializable {

	private static final long serialVersionUID = -3177350431806316457L;

	/**
	 * UP is running, EXIT is stopped, TRANSITION is starting or stopping, UNMANAGED is created or
	 * not known to the container engine.
	 */
	public static enum Status {
		UP, EXIT, TRANSITION, UNMANAGED
	}

	private String id;
	private String name;
	private Status runningStatus = Status.UNMANAGED;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Status getRunningStatus() {
		return runningStatus;
	}

	public void setRunningStatus(Status runningStatus) {
		this.runningStatus = runningStatus;
	}

	public boolean isRunning() throws ContainerInstanceTransitionException {
		if (isTransitioning()) {
			throw new ContainerInstanceTransitionException("Container \"" + name + "\" is starting or stopping");
		}
		return runningStatus == Status.UP;
	}

	public boolean isTransitioning() {
		return runningStatus == Status.TRANSITION;
	}

	@Override
	public String asName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(name, ((ContainerInstance) obj).name);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", runningStatus=" + runningStatus + "]";
	}
}
