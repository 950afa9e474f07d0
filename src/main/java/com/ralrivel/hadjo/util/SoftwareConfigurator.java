/*
 * Builds deployment paths for software under /home/{osUser}/software and resolves template values
 * of the form ${operator.property}. Values are resolved against the software list, the active
 * cluster environment and the cluster summary. getCalculated strips the ${ } wrapper and picks a
 * handler by the soft., env. or nodeManager. prefix. Each handler strips its prefix and matches
 * the remaining property name exactly. Plain values pass through unchanged, while an unknown
 * operator, an unknown property or a malformed template throws ConfigurationException naming the
 * bad part.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.exc.ConfigurationException;
import com.ralrivel.hadjo.model.cluster.ClusterInfoSummary;
import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Configurator for certain configuration of a software.
 * 
 * Store constants and support configurator utility to substitute values from a
 * template String.
 * 
 */
public final class SoftwareConfigurator {

	/** Property operator to get a value based on software configuration */
	private static final String FOR_SOFT = "soft.";
	/** Property operator to get a value based on environment */
	private static final String FOR_ENV = "env.";
	/** Property operator to get a value based on {@link ClusterInfoSummary} */
	private static final String FOR_NODE_MANAGER = "nodeManager.";

	private SoftwareConfigurator() {
	}

	/**
	 * Recommended home directory for this deployed software by using name as a
	 * variable.
	 * 
	 * E.g: /home/hadoop/software/sun-java/jdk1.8.0_102 -> for the path which
	 * will be displayed
	 * 
	 * E.g: $SOFTWARE_HOME/sun-java/jdk1.8.0_102 -> for the path which will be
	 * replaced in the code by actual
	 * 
	 * @param osUser
	 *            the operating system user to configure
	 * @param software
	 *            the deployable software containing the name
	 * @return recommended home directory with variable
	 */
	public static String getSoftwareDeployDirectoryWithVariable(String osUser, Software software) {
		// With osUser hadoop, a deploy directory /home/hadoop/software/x/y becomes
		// $SOFTWARE_HOME/x/y; String.replace swaps every occurrence of the base path, not only the
		// leading one.
		return getSoftwareDeployDirectory(osUser, software).replace(getSoftwareBaseDirectory(osUser), "$SOFTWARE_HOME");
	}

	/**
	 * Base directory for deploying software.
	 * 
	 * E.g: /home/hadoop/software
	 * 
	 * @param osUser
	 *            the operating system user to configure
	 * @return base directory containing subfolder
	 */
	public static String getSoftwareBaseDirectory(String osUser) {
		StringBuilder bld = new StringBuilder();
		bld.append("/home/");
		bld.append(osUser);
		bld.append("/software");
		return bld.toString();
	}

	/**
	 * Recommended home directory for this deployed software based on the
	 * software id.
	 * 
	 * E.g: /home/hadoop/software/sun-java/jdk1.8.0_102
	 * 
	 * @param osUser
	 *            the operating system user to configure
	 * @param software
	 *            the deployable software containing the id
	 * @return recommended home directory based on the software id
	 */
	public static String getSoftwareDeployDirectory(String osUser, Software software) {
		// The software id becomes the last path segment, under the directory named by
		// SoftwareUtils.toSoftwareDirectoryName.
		return getSoftwareBaseDirectory(osUser, software) + "/" + software.getId();
	}

	/**
	 * Base directory for a particular software config directory.
	 * 
	 * E.g: /home/hadoop/software/sun-java
	 * 
	 * @param osUser
	 *            the operating system user to configure
	 * @param software
	 *            the deployable software containing the name, vendor
	 * @return base directory containing subfolder
	 */
	public static String getSoftwareBaseDirectory(String osUser, Software software) {
		return getSoftwareBaseDirectory(osUser) + "/" + SoftwareUtils.toSoftwareDirectoryName(software);
	}

	/**
	 * Calculate the given {@code calculate} operator in the {@code target}
	 * software based on the requested properties.
	 * 
	 * @param target
	 *            containing properties
	 * @param calculate
	 *            template string
	 * @param softList
	 *            list where the software if referenced will be searched
	 * @param clusterSummary
	 *            various cluster information
	 * @return the calculate value
	 * @throws ConfigurationException
	 *             if the request calculation is not supported, e.g: bad format
	 *             or no operator
	 */
	public static String getCalculated(Software target, String calculate, List<DeployableSoftware> softList, ClusterInfoSummary clusterSummary)
			throws ConfigurationException {
		if (calculate == null) {
			throw new ConfigurationException("Unable to calculate due to : null");
		}
		// A value that does not start with ${ is returned as is, even if it contains a template
		// further on.
		if (!calculate.startsWith("${")) {
			return calculate;
		}
		if (!calculate.endsWith("}")) {
			throw new ConfigurationException("Unable to calculate due to : bad format - " + calculate);
		}
		// Strips the leading ${ and the trailing }: ${nodeManager.master} becomes
		// nodeManager.master, while ${} leaves an empty string that matches no operator and
		// throws.
		calculate = calculate.substring(2, calculate.length() - 1);
		if (calculate.startsWith(FOR_SOFT)) {
			return calculateForSoft(calculate, softList);
		} else if (calculate.startsWith(FOR_ENV)) {
			return calculateForEnv(target, calculate);
		} else if (calculate.startsWith(FOR_NODE_MANAGER)) {
			return calculateForNodeManager(calculate, clusterSummary);
		}
		// Prefixes are matched before properties, so soft.x or env.x with an unknown property
		// fails inside its own handler, with a message naming that handler.
		throw new ConfigurationException("Unable to calculate due to : unknown operator for \"" + calculate + "\"");
	}

	private static String calculateForNodeManager(String calculate, ClusterInfoSummary clusterSummary) throws ConfigurationException {
		calculate = calculate.substring(FOR_NODE_MANAGER.length());
		if (calculate.isEmpty()) {
			throw new ConfigurationException("Unable to calculate due to : nodeManager. no property");
		}
		// master returns the summary's master name, and the two slave properties join the sorted
		// slave IPs with a newline or a comma.
		if (calculate.equals("master")) {
			return clusterSummary.getMasterName();
		} else if (calculate.equals("slavesAsNewLine")) {
			return collectionToString(clusterSummary.getSlaveIpsSorted(), "\n");
		} else if (calculate.equals("slavesAsOneLineComma")) {
			return collectionToString(clusterSummary.getSlaveIpsSorted(), ",");
		}
		throw new ConfigurationException("Unable to calculate due to : nodeManager. unknown property \"" + calculate + "\"");
	}

	private static String calculateForSoft(String calculate, List<DeployableSoftware> softList) throws ConfigurationException {
		// get software name to search in the list
		calculate = calculate.substring(FOR_SOFT.length());
		// The software name runs up to the first dot, so it cannot contain a dot:
		// hadoop.osHomeVariableName gives name hadoop and property osHomeVariableName. A leading
		// dot or no dot gives an index below 1 and throws.
		int indexOfSoftName = calculate.indexOf('.');
		if (indexOfSoftName < 1) {
			throw new ConfigurationException("Unable to calculate due to : soft. missing referenced software ID");
		}
		String softName = calculate.substring(0, indexOfSoftName);
		if (softList == null || softList.isEmpty()) {
			throw new ConfigurationException("Unable to calculate due to : soft. empty software list");
		}
		// Matches on the referenced software's name, not its id, and takes the first match if the
		// list holds several.
		Optional<DeployableSoftware> softOptional = softList.stream().filter(s -> s.getSoftwareReference().getSoftwareName().equals(softName))
				.findFirst();
		if (!softOptional.isPresent()) {
			throw new ConfigurationException("Unable to calculate due to : soft. software with id \"" + softName + "\" not found in list");
		}

		calculate = calculate.substring(indexOfSoftName + 1);
		if (calculate.equals("osHomeVariableName")) {
			// Resolves to the deploy directory built for the cluster OS user of the matched
			// entry's environment.
			return getSoftwareDeployDirectory(softOptional.get().getEnvironmentReference().getOsClusterUser(),
					softOptional.get().getSoftwareReference());
		}
		throw new ConfigurationException("Unable to calculate due to : soft. unknown operator \"" + calculate + "\"");
	}

	private static String calculateForEnv(Software soft, String calculate) throws ConfigurationException {
		calculate = calculate.substring(FOR_ENV.length());
		if (calculate.equals("thisSoftLogsDir")) {
			// Only thisSoftLogsDir needs the target software; userName and mountDir read the
			// cluster manager's environment from ComponentFacade.
			if (soft == null) {
				throw new ConfigurationException("Unable to calculate due to : env. NULL software");
			}
			return SoftwareUtils.getSoftwareLogsDirectoryRemoteOS(ComponentFacade.getClusterManager().getEnvironment(), soft);
		} else if (calculate.equals("userName")) {
			return ComponentFacade.getClusterManager().getEnvironment().getOsClusterUser();
		} else if (calculate.equals("mountDir")) {
			String mountDir = ComponentFacade.getClusterManager().getEnvironment().getOsMountDirectory();
			// Drops a single trailing slash, so /mnt/hadjo/ and /mnt/hadjo both give /mnt/hadjo.
			if (mountDir.endsWith("/")) {
				mountDir = mountDir.substring(0, mountDir.length() - 1);
			}
			return mountDir;
		}
		throw new ConfigurationException("Unable to calculate due to : env. unknown operator \"" + calculate + "\"");
	}

	private static String collectionToString(Collection<String> coll, String separat) {
		final StringBuilder toStr = new StringBuilder();
		// Each element is prefixed with the separator, and the first separator is cut off
		// afterwards: [a, b] with "," gives ",a,b" and then "a,b", while an empty collection gives
		// an empty string.
		coll.stream().forEach(name -> toStr.append(separat).append(name));
		return toStr.length() > 0 ? toStr.toString().substring(separat.length()) : "";
	}
}
