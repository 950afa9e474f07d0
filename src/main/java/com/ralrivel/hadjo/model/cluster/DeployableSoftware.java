/*
 * Base for software deployable on cluster nodes, tying a software definition to an environment.
 * Subclasses must supply the home variable name, the start, stop and init scripts, and the running
 * processes. The other hooks default to no variables, no configuration updates, a single empty run
 * mode and no master-side scripts. The deployment order is worked out lazily from the software's
 * dependency count, and RunningProcess describes a port-bound process and which node role runs it.
 */
package com.ralrivel.hadjo.model.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class DeployableSoftware
{
	protected final boolean											isRunnable;

	protected final Software										softwareReference;
	protected final Environment									environmentReference;
	/**
	 * Stays null until getDeploymentOrder first succeeds, and then holds the cached value.
	 */
	private Integer													deploymentOrder	= null;

	public DeployableSoftware(Software softwareReference,
		Environment environmentReference)
	{
		// Runnable by default; only the three-argument constructor can make it false.
		this(softwareReference, environmentReference, true);
	}

	public DeployableSoftware(Software softwareReference,
		Environment environmentReference, boolean isRunnable)
	{
		super();
		this.softwareReference = softwareReference;
		this.environmentReference = environmentReference;
		this.isRunnable = isRunnable;
	}

	public Software getSoftwareReference()
	{
		return softwareReference;
	}

	public Environment getEnvironmentReference()
	{
		return environmentReference;
	}

	public abstract String getOsHomeVariableName();

	public String getOsPathBinaries()
	{
		// Builds a shell-style path from the home variable: a variable name X_HOME gives
		// "$X_HOME/bin".
		return "$" + getOsHomeVariableName() + "/bin";
	}
	
	public String[] getRunModes()
	{
		// The default is a single empty-string mode.
		return new String[]{""};
	}

	public List<ImmutablePair<String, String>> getOsVariables(Collection<Software> dependencies)
	{
		return new ArrayList<ImmutablePair<String, String>>(0);
	}

	public abstract String getOsStartScript(boolean master);

	public abstract String getOsStopScript(boolean master);

	public abstract String getOsInitScript(String mode);

	public abstract List<RunningProcess> getOsRunningProcesses();

	public List<ImmutablePair<String, Map<String, String>>> getConfigurationUpdates(Collection<Software> dependencies)
	{
		return new ArrayList<ImmutablePair<String, Map<String, String>>>(0);
	}

	public String getOsStartScriptSuccessString()
	{
		return null;
	}

	public boolean isMasterAwareOnSlaveStart()
	{
		// Probes the script method with a null address, so an override must return non-null even
		// for null to be detected as master-aware; the same holds for the stop variant below.
		return getOsMasterAwareOnSlaveStartScript(null) != null;
	}

	public boolean isMasterAwareOnSlaveStop()
	{
		return getOsMasterAwareOnSlaveStopScript(null) != null;
	}

	public String getOsMasterAwareOnSlaveStartScript(String slaveIp)
	{
		return null;
	}

	public String getOsMasterAwareOnSlaveStopScript(String slaveIp)
	{
		return null;
	}

	/**
	 * The deployment order is the number of software dependencies, 0 when there
	 * are none. Computed once and cached.
	 */
	public int getDeploymentOrder()
	{
		if (deploymentOrder == null)
		{
			// A reference that is not SoftwareDependenciesAware throws on every call, because
			// nothing is cached in that case.
			if (softwareReference instanceof SoftwareDependenciesAware)
			{
				SoftwareDependenciesAware sda = (SoftwareDependenciesAware) softwareReference;

				if (sda.getSoftwareDependencies() == null
					|| sda.getSoftwareDependencies().isEmpty())
				{
					deploymentOrder = 0;
				}
				else
				{
					// For example, a software with three dependencies gets order 3.
					deploymentOrder = sda.getSoftwareDependencies().size();
				}

			}
			else
			{
				throw new UnsupportedOperationException(
					"Deployment order supported for \""
						+ SoftwareDependenciesAware.class.getSimpleName()
						+ "\". Current implementation is \""
						+ softwareReference.getClass().getName() + "\"");
			}
		}

		return deploymentOrder;
	}

	public boolean isRunnable()
	{
		return isRunnable;
	}

	/**
	 * A non-static inner class, so each process must be created through an enclosing
	 * DeployableSoftware instance.
	 */
	public class RunningProcess
	{
		private final int							port;
		private final boolean					isHostOsAccessible;
		/**
		 * Null means the process runs on both node roles; TRUE means master only and FALSE means
		 * slave only, as read by the two role methods below.
		 */
		private final Boolean					isMasterOrSlaveNodeProcess;
		private final String						name;

		public RunningProcess(int port, boolean isHostOsAccessible,
			Boolean isMasterOrSlaveNodeProcess, String name)
		{
			super();
			this.port = port;
			this.isHostOsAccessible = isHostOsAccessible;
			this.isMasterOrSlaveNodeProcess = isMasterOrSlaveNodeProcess;
			this.name = name;
		}

		public int getPort()
		{
			return port;
		}

		public String getName()
		{
			return name;
		}

		public boolean isHostOsAccessible()
		{
			return isHostOsAccessible;
		}

		public boolean isWebAccessible()
		{
			// Decided only by the name suffix; a null name makes this throw NullPointerException.
			return name.endsWith(" Web UI");
		}

		public boolean isMasterNodeProcess()
		{
			return isMasterOrSlaveNodeProcess == null ? true
				: isMasterOrSlaveNodeProcess.booleanValue();
		}

		public boolean isSlaveNodeProcess()
		{
			return isMasterOrSlaveNodeProcess == null ? true
				: !isMasterOrSlaveNodeProcess.booleanValue();
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();
			builder.append("RunningProcess [port=");
			builder.append(port);
			builder.append(", isHostOsAccessible=");
			builder.append(isHostOsAccessible);
			builder.append(", isMasterOrSlaveNodeProcess=");
			builder.append(isMasterOrSlaveNodeProcess);
			builder.append(", name=");
			builder.append(name);
			builder.append("]");
			return builder.toString();
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeployableSoftware [isRunnable=");
		builder.append(isRunnable);
		builder.append(", softwareReference=");
		builder.append(softwareReference);
		builder.append(", deploymentOrder=");
		builder.append(deploymentOrder);
		builder.append("]");
		return builder.toString();
	}

}
