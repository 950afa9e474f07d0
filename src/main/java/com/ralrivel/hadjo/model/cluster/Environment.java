/*
 * Mutable holder of the operating-system settings for a cluster. It holds root and cluster-user
 * credentials, the cluster group, a mount directory both as a path string and as a host File, and
 * the network. valuesFrom overwrites every field from another instance. equals and hashCode cover
 * all seven fields, so two instances with the same settings compare equal and hash alike.
 */
package com.ralrivel.hadjo.model.cluster;

import java.io.File;

public class Environment
{
	private String osRootUserPassword;
	private String osClusterGroup;
	private String osClusterUser;
	private String osClusterUserPassword;

	private String osMountDirectory;
	/**
	 * Kept as a File, unlike osMountDirectory, which is a plain string; the two are set
	 * independently and never kept in step.
	 */
	private File hostOsMountDirectory;

	/**
	 * Stored by reference; neither setNetwork nor valuesFrom copies the Network object.
	 */
	private Network	network;

	/**
	 * Every field starts null until it is set through a setter or through valuesFrom.
	 */
	public Environment()
	{
	}

	public String getOsRootUserPassword()
	{
		return osRootUserPassword;
	}

	public void setOsRootUserPassword(String osRootUserPassword)
	{
		this.osRootUserPassword = osRootUserPassword;
	}

	public String getOsClusterGroup()
	{
		return osClusterGroup;
	}

	public void setOsClusterGroup(String osClusterGroup)
	{
		this.osClusterGroup = osClusterGroup;
	}

	public String getOsClusterUser()
	{
		return osClusterUser;
	}

	public void setOsClusterUser(String osClusterUser)
	{
		this.osClusterUser = osClusterUser;
	}

	public String getOsClusterUserPassword()
	{
		return osClusterUserPassword;
	}

	public void setOsClusterUserPassword(String osClusterUserPassword)
	{
		this.osClusterUserPassword = osClusterUserPassword;
	}

	public File getHostOsMountDirectory()
	{
		return hostOsMountDirectory;
	}

	public void setHostOsMountDirectory(File mountDirectory)
	{
		this.hostOsMountDirectory = mountDirectory;
	}

	public String getOsMountDirectory()
	{
		return osMountDirectory;
	}

	public void setOsMountDirectory(String osMountDirectory)
	{
		this.osMountDirectory = osMountDirectory;
	}

	public Network getNetwork()
	{
		return network;
	}

	public void setNetwork(Network network)
	{
		this.network = network;
	}

	/**
	 * Copies every field, nulls included, so a field the source lacks is cleared here rather than
	 * kept. The File and Network objects end up shared with the source, not duplicated.
	 */
	public void valuesFrom(Environment transientEnvironment)
	{
		osRootUserPassword = transientEnvironment.getOsRootUserPassword();
		osClusterGroup = transientEnvironment.getOsClusterGroup();
		osClusterUser = transientEnvironment.getOsClusterUser();
		osClusterUserPassword = transientEnvironment.getOsClusterUserPassword();
		hostOsMountDirectory = transientEnvironment.getHostOsMountDirectory();
		osMountDirectory = transientEnvironment.getOsMountDirectory();
		network = transientEnvironment.getNetwork();
	}

	/* built-in */

	@Override
	public int hashCode()
	{
		// Each step multiplies the running result by 31 before adding the next field's hash, with
		// null counting as 0. Field order therefore matters, and equal environments always get
		// equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime
			* result
			+ ((hostOsMountDirectory == null) ? 0 : hostOsMountDirectory.hashCode());
		result = prime * result + ((network == null) ? 0 : network.hashCode());
		result = prime * result
			+ ((osClusterGroup == null) ? 0 : osClusterGroup.hashCode());
		result = prime * result
			+ ((osClusterUser == null) ? 0 : osClusterUser.hashCode());
		result = prime
			* result
			+ ((osClusterUserPassword == null) ? 0 : osClusterUserPassword.hashCode());
		result = prime * result
			+ ((osMountDirectory == null) ? 0 : osMountDirectory.hashCode());
		result = prime
			* result
			+ ((osRootUserPassword == null) ? 0 : osRootUserPassword.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain Environment.
		if (getClass() != obj.getClass())
			return false;
		Environment other = (Environment) obj;
		if (hostOsMountDirectory == null)
		{
			if (other.hostOsMountDirectory != null)
				return false;
		}
		else if (!hostOsMountDirectory.equals(other.hostOsMountDirectory))
			return false;
		if (network == null)
		{
			if (other.network != null)
				return false;
		}
		else if (!network.equals(other.network))
			return false;
		if (osClusterGroup == null)
		{
			if (other.osClusterGroup != null)
				return false;
		}
		else if (!osClusterGroup.equals(other.osClusterGroup))
			return false;
		if (osClusterUser == null)
		{
			if (other.osClusterUser != null)
				return false;
		}
		else if (!osClusterUser.equals(other.osClusterUser))
			return false;
		if (osClusterUserPassword == null)
		{
			if (other.osClusterUserPassword != null)
				return false;
		}
		else if (!osClusterUserPassword.equals(other.osClusterUserPassword))
			return false;
		if (osMountDirectory == null)
		{
			if (other.osMountDirectory != null)
				return false;
		}
		else if (!osMountDirectory.equals(other.osMountDirectory))
			return false;
		if (osRootUserPassword == null)
		{
			if (other.osRootUserPassword != null)
				return false;
		}
		else if (!osRootUserPassword.equals(other.osRootUserPassword))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Uses the fully qualified class name, unlike the simple name used by the other model
		// classes.
		builder.append(getClass().getName()).append(" [osRootUserPassword=");
		builder.append(osRootUserPassword);
		builder.append(", osClusterGroup=");
		builder.append(osClusterGroup);
		builder.append(", osClusterUser=");
		builder.append(osClusterUser);
		builder.append(", osClusterUserPassword=");
		builder.append(osClusterUserPassword);
		builder.append(", hostOsMountDirectory=");
		// For a relative File, getAbsolutePath resolves it against the current working directory;
		// an unset directory prints "n/a".
		builder.append(hostOsMountDirectory == null ? "n/a" : hostOsMountDirectory.getAbsolutePath());
		builder.append(", osMountDirectory=");
		builder.append(osMountDirectory);
		builder.append(", network=");
		builder.append(network);
		builder.append(']');
		return builder.toString();
	}

	

}
