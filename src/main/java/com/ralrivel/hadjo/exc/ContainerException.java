/*
 * Checked exception for container failures, built from a message alone or from a message plus its
 * cause.
 */
package com.ralrivel.hadjo.exc;

public class ContainerException extends Exception
{

	private static final long serialVersionUID = -7722279402121994965L;
	
	public ContainerException(String message)
	{
		super(message);	
	}
	
	public ContainerException(String message, Exception exc)
	{
		super(message, exc);	
	}
	
}
