/*
 * Spring application event that carries a workspace name; the publisher passes itself as the
 * source, and listeners read the name through getWorkspace.
 */
package com.ralrivel.hadjo.event.workspace;

import org.springframework.context.ApplicationEvent;

public class WorkspaceChangedEvent extends ApplicationEvent
{

	private static final long serialVersionUID = 1244808158248837774L;
	private final String workspace;

	public WorkspaceChangedEvent(Object source, String workspace)
	{
		super(source);
		this.workspace = workspace;
	}

	public String getWorkspace()
	{
		return workspace;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Uses the runtime simple class name, so a subclass prints its own name instead of this
		// one.
		builder.append(getClass().getSimpleName()).append(" [workspace=");
		builder.append(workspace);
		builder.append("]");
		return builder.toString();
	}


}
