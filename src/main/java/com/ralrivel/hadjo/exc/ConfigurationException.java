/*
 * Checked exception for configuration failures, built from a message alone or from a message plus
 * the exception that caused it.
 */
package com.ralrivel.hadjo.exc;

public class ConfigurationException extends Exception
{
	private static final long serialVersionUID = 9110212063668752022L;
	
	public ConfigurationException(String message)
	{
		super(message);	
	}
	
	public ConfigurationException(String message, Exception exc)
	{
		super(message, exc);	
	}
}
