/*
 * Container exception subtype that takes only a message, so it never carries a cause.
 */
package com.ralrivel.hadjo.exc;

public class ContainerInstanceTransitionException
	extends ContainerException
{
	private static final long serialVersionUID = -276885718368714345L;

	public ContainerInstanceTransitionException(String message)
	{
		super(message);
	}

}
