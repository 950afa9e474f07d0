/*
 * Configuration error raised when a software refers to a dependency id that has no configuration;
 * it keeps the missing id and the requiring software for callers.
 */
package com.ralrivel.hadjo.exc;

import com.ralrivel.hadjo.model.cluster.Software;

public class DependentSoftwareConfigurationException
	extends ConfigurationException
{
	private static final long serialVersionUID = -1842401505301959563L;
	private final String missingId;
	private final Software software;

	public DependentSoftwareConfigurationException(String missingId,
		Software software)
	{
		// The message is built from software.asName(), so passing a null software throws
		// NullPointerException before the exception exists.
		super("No such software configuration \"" + missingId + "\" for \""
			+ software.asName() + "\"");

		this.missingId = missingId;
		this.software = software;
	}

	public String getMissingId()
	{
		return missingId;
	}

	public Software getSoftware()
	{
		return software;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Prints the class name with the message rather than the default Throwable form.
		builder.append(getClass().getSimpleName()).append(" [");
		builder.append(getMessage());
		builder.append("]");
		return builder.toString();
	}

}
