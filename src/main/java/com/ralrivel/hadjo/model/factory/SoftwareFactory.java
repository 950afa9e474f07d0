/*
 * Builds the cluster's software models. createInstallable reads a software's fields from
 * Properties keys of the form "software.<id>.<field>", parses the port and dependency lists and
 * wraps them in an anonymous InstallableSoftware. createDeployable chooses a nested
 * DeployableSoftware subclass by exact software name, and for Hadoop by the leading version digit,
 * and binds it to an Environment. Each subclass returns shell fragments for init, start and stop,
 * extra environment variables, configuration-file replacements and the processes it expects to
 * run. Static helpers shared by the subclasses trim the mount directory, test the JDK versions
 * among the dependencies and build shell variable references that depend on the local OS.
 */
package com.ralrivel.hadjo.model.factory;

import com.ralrivel.hadjo.model.cluster.DeployableSoftware;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.util.LocalOs;
import com.ralrivel.hadjo.util.MapUtils;
import com.ralrivel.hadjo.util.Sequencer;
import com.ralrivel.hadjo.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class SoftwareFactory {

	/**
	 * The class has only static members, and the private constructor stops anyone from creating an
	 * instance.
	 */
	private SoftwareFactory() {
		// NOOP
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// -------------------------------------------- Create installable software --------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	public static InstallableSoftware createInstallable(String softwareId, Properties props) {
		// Arguments are evaluated left to right, so an unknown extension throws
		// IllegalArgumentException before the ports are parsed. A missing ports key then throws
		// NullPointerException, while a missing depends key gives an empty list. Name, version,
		// download and config stay null when their keys are absent. For example, id "kafka" reads
		// its version from "software.kafka.version".
		return new InstallableSoftware(softwareId,
									   props.getProperty("software." + softwareId + ".name"),
									   props.getProperty("software." + softwareId + ".version"),
									   props.getProperty("software." + softwareId + ".download"),
									   getSetupFileExtension(props.getProperty("software." + softwareId + ".extension")),
									   props.getProperty("software." + softwareId + ".config"),
									   getPorts(softwareId, props),
									   getDependencies(softwareId, props)) {
			// NOOP
		};
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// -------------------------------------------- Create deployable software ---------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	public static DeployableSoftware createDeployable(Software software, Environment environment) {
		
		// A null software or a null name throws UnsupportedOperationException, not
		// IllegalArgumentException. This check runs before the environment check and before the
		// switch, because a switch on a null String would throw NullPointerException.
		if(software == null || software.getSoftwareName() == null) {
			// Unknown type
			throw new UnsupportedOperationException("Unknown software name : null");
		}
		
		if(environment == null) {
			throw new IllegalArgumentException("Environment is mandatory");
		}
		
		DeployableSoftware ds = null;
		// Names are matched exactly and are case-sensitive, so "JDK" or "apache kafka" fall
		// through to the default branch.
		switch(software.getSoftwareName()) {
			case "jdk": {
				ds = new DeployableSoftwareJava(software, environment);
				break;
			}
			
			case "Apache Hadoop": {
				// Only the first character of the version is tested: "2.9.2" selects the
				// version-two class, "3.1.1" selects the version-three class, and "1.2.1" reaches
				// the throw below.
				if(software.getVersion().startsWith("2")) {
					// Version 2
					ds = new DeployableSoftwareHadoopVersTwo(software, environment);
					break;
				}
				
				if(software.getVersion().startsWith("3")) {
					// Version 3
					ds = new DeployableSoftwareHadoopVersThree(software, environment);
					break;
				}
				
				// else unsupported version
				throw new UnsupportedOperationException("Unsupported software version : "+software.asName());
			}
			
			case "Apache Kafka": {
				ds = new DeployableSoftwareKafka(software, environment);
				break;
			}
			
			case "Apache Zookeeper": {
				ds = new DeployableSoftwareZookeeper(software, environment);
				break;
			}
				
			// Every name not listed above throws here, so ds is never null when the method
			// returns.
			default: {
				// Unknown
				throw new UnsupportedOperationException("Unknown software name : "+software.asName());
			}
		}
		return ds;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------- Utils ----------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private static InstallableSoftware.SetupFileExtension getSetupFileExtension(String softwareInstallExtension) {
		// Scans the enum constants in declaration order and returns the first whose extension
		// string equals the property value exactly.
		for(InstallableSoftware.SetupFileExtension sfe : InstallableSoftware.SetupFileExtension.values()) {
			if(sfe.getExtension().equals(softwareInstallExtension)) {
				return sfe;
			}
		}
		// Reached both when the property is absent (null) and when no constant matches.
		throw new IllegalArgumentException("No such file extension \""+softwareInstallExtension+"\"");
	}
	
	/**
	 * Reads "software.<id>.accessible.ports" as comma-separated integers and returns them sorted
	 * in ascending order, keeping duplicates. For example, "8088, 9000 , 50070" gives [8088, 9000,
	 * 50070]. A missing key throws NullPointerException with the key in the message. A non-numeric
	 * token throws NumberFormatException from parseInt.
	 */
	private static List<Integer> getPorts(String softwareId, Properties props) {
		List<Integer> availablePorts = new ArrayList<>();
		
		final String key = "software."+softwareId+".accessible.ports";
		String access = Objects.requireNonNull(props.getProperty(key), key+" key is missing in Properties");
		StringTokenizer st = new StringTokenizer(access, ",");
		while(st.hasMoreTokens()) {
			String portStr = st.nextToken().trim();
			// StringTokenizer never returns empty tokens between adjacent commas, so this only
			// skips chunks that are all whitespace, such as the middle one in "80, ,90".
			if(StringUtils.isEmpty(portStr)) {
				// Skip empty chunks
				continue;
			}
			
			int port = Integer.parseInt(portStr);
			availablePorts.add(port);
		}
		Collections.sort(availablePorts);
		return availablePorts;
	}
	
	/**
	 * Reads "software.<id>.depends", which defaults to "", and returns the trimmed, non-blank ids
	 * sorted lexically. For example, "zookeeper, jdk" gives [jdk, zookeeper]. Both return paths
	 * give a new mutable list.
	 */
	private static List<String> getDependencies(String softwareId, Properties props) {
		List<String> availableDependencies = new ArrayList<>(2);
		
		final String key = "software."+softwareId+".depends";
		String dependencies = props.getProperty(key, "").trim();
		if(dependencies.isEmpty()) {
			return new ArrayList<>(0);
		}
		
		StringTokenizer st = new StringTokenizer(dependencies, ",");
		while(st.hasMoreTokens()) {
			String depStr = st.nextToken().trim();
			if(StringUtils.isEmpty(depStr)) {
				// Skip empty chunks
				continue;
			}
			
			availableDependencies.add(depStr);
		}
		Collections.sort(availableDependencies);
		return availableDependencies;
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------- Java ----------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private static class DeployableSoftwareJava extends DeployableSoftware {

		/**
		 * Passes false as a third constructor argument, unlike the other software types, which use
		 * the two-argument constructor.
		 */
		public DeployableSoftwareJava(Software softwareReference, Environment environment) {
			super(softwareReference, environment, false);
		}

		@Override
		public String getOsHomeVariableName() {
			return "JAVA_HOME";
		}

		@Override
		public String getOsInitScript(String mode) {
			return "	 java -version";
		}

		@Override
		public String getOsStartScript(boolean isMaster) {
			// Starting a JDK only runs the init fragment again. The null mode is ignored by
			// getOsInitScript here.
			return getOsInitScript(null);
		}

		@Override
		public String getOsStopScript(boolean isMaster) {
			throw new UnsupportedOperationException("No stop script implemented");
		}

		@Override
		public List<RunningProcess> getOsRunningProcesses() {
			throw new UnsupportedOperationException("No service ports implemented");
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------- Hadoop --------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private abstract static class AbstractDeployableSoftwareHadoop extends DeployableSoftware {

		/**
		 * Shared Hadoop behaviour. Subclasses supply only the workers file name, the daemon start
		 * and stop commands and the history-server option name that differ between major versions.
		 */
		public AbstractDeployableSoftwareHadoop(Software softwareReference, Environment environment) {
			super(softwareReference, environment);
		}

		@Override
		public String[] getRunModes() {
			// getOsInitScript compares its mode with "master". Any other value, "slave" included,
			// gets the data-node branch.
			return new String[] { "master", "slave" };
		}

		@Override
		public String getOsHomeVariableName() {
			return "HADOOP_HOME";
		}

		@Override
		public String getOsPathBinaries() {
			// Produces "$HADOOP_HOME/bin:$HADOOP_HOME/sbin" with the dollar signs kept literal, so
			// the target shell expands them.
			return "$"+getOsHomeVariableName()+"/bin:$"+getOsHomeVariableName()+"/sbin";
		}

		@Override
		public List<ImmutablePair<String, String>> getOsVariables(Collection<Software> dependencies) {
			// Returns a mutable list, which the version-two subclass appends to. Five fixed
			// variables all point at $HADOOP_HOME. With a jdk dependency of version "10.0.2", both
			// JDK checks pass and three options are added. With "11.0.1", only the two YARN
			// options are added. With "1.8.0_181", nothing is added.
			List<ImmutablePair<String, String>> tuples = new ArrayList<>(5);
			tuples.add(new ImmutablePair<>("HADOOP_MAPRED_HOME", "$HADOOP_HOME"));
			tuples.add(new ImmutablePair<>("HADOOP_COMMON_HOME", "$HADOOP_HOME"));
			tuples.add(new ImmutablePair<>("HADOOP_HDFS_HOME", "$HADOOP_HOME"));
			tuples.add(new ImmutablePair<>("YARN_HOME", "$HADOOP_HOME"));
			tuples.add(new ImmutablePair<>("HADOOP_CONF_DIR", "$HADOOP_HOME/etc/hadoop"));
			
			if(isNewerThanJava8(dependencies)) {
				if(isJava9_Or_Java10(dependencies)) {
					// Goes through the overridable getter, so version three writes
					// MAPRED_HISTORYSERVER_OPTS instead. The embedded double quotes keep the value
					// as one word in the shell assignment.
					tuples.add(new ImmutablePair<>(getJobHistoryServerOptsName(), "\"--add-modules=java.activation\""));
				}
				
				tuples.add(new ImmutablePair<>("YARN_RESOURCEMANAGER_OPTS", "\"--add-modules=ALL-SYSTEM\""));
				tuples.add(new ImmutablePair<>("YARN_NODEMANAGER_OPTS", "\"--add-modules=ALL-SYSTEM\""));		
			}
			
			return tuples;
		}
		
		@Override
		public List<ImmutablePair<String, Map<String, String>>> getConfigurationUpdates(Collection<Software> dependencies) {
			// Each pair names a configuration file and maps text to find in it to its replacement.
			// The list is mutable because the version-three subclass adds a mapred-site.xml entry
			// to it.
			List<ImmutablePair<String, Map<String, String>>> fileConfigList = new ArrayList<>();
			fileConfigList.add(new ImmutablePair<>("hadoop-env.sh", MapUtils.asMap("${JAVA_HOME}", "${soft.jdk.osHomeVariableName}",
																				   "${HADOOP_LOG_DIR_CUSTOM}", "${env.thisSoftLogsDir}")));
			fileConfigList.add(new ImmutablePair<>("hdfs-site.xml", MapUtils.asMap("${master_replace}", "${nodeManager.master}",
							                                                       "${mount_dir_replace}", "${env.mountDir}")));
			fileConfigList.add(new ImmutablePair<>("yarn-site.xml", MapUtils.asMap("${master_replace}", "${nodeManager.master}")));
			fileConfigList.add(new ImmutablePair<>("core-site.xml", MapUtils.asMap("${master_replace}", "${nodeManager.master}", 
																				   "${env_user_replace}", "${env.userName}")));
			
			// Slaves file is named "slaves" in version 2 and "workers" in version 3
			fileConfigList.add(new ImmutablePair<>("slaves", MapUtils.asMap("localhost", "")));
			// Both the slaves and workers entries are always listed, whatever the version. In
			// each, "localhost" maps to an empty string.
			fileConfigList.add(new ImmutablePair<>("workers", MapUtils.asMap("localhost", "")));
			
			return fileConfigList;
		} 

		@Override
		public String getOsInitScript(String mode) {
			// A trailing slash is removed, so a mount directory of "/data/" gives "/data/namenode"
			// rather than "/data//namenode". A null mount directory throws NullPointerException.
			String osMountRootDir = getDeployableSoftwareSafeDir(environmentReference.getOsMountDirectory());
			
			// Each line ends with a newline. The logs directory is created only when it is absent,
			// so running init again changes nothing.
			StringBuilder script = new StringBuilder();
			script.append("	 hadoop version").append("\n");
			script.append("	 if [ ! -d \"$HADOOP_HOME/logs\" ]; then").append("\n");
			script.append("	   echo 'Logs directory does not exist'").append("\n");
			script.append("	   mkdir \"$HADOOP_HOME/logs\"").append("\n");
			script.append("	   echo 'Logs directory created'").append("\n");
			script.append("	 fi").append("\n");
			
			if("master".equals(mode)) {
				// This is the master node
				
				script.append("	 echo 'I am a Hadoop master node'").append("\n");
				// The namenode directory doubles as a marker: "hdfs namenode -format" runs only
				// when the directory did not exist yet, so a second init does not reformat the
				// namenode.
				script.append("	 if [ ! -d \"").append(osMountRootDir).append("/namenode\" ]; then").append("\n");
				script.append("	  echo 'Namenode directory does not exist'").append("\n");
				script.append("	  mkdir ").append(osMountRootDir).append("/namenode").append("\n");
				script.append("	  echo 'Namenode directory created'").append("\n");
				script.append("	  hdfs namenode -format").append("\n");
				script.append("	 fi").append("\n");
			} else {
				// This is a slave node
				
				script.append("	 echo 'I am a Hadoop slave node'").append("\n");
				script.append("	 if [ ! -d \"").append(osMountRootDir).append("/datanode\" ]; then").append("\n");
				script.append("	  echo 'Datanode directory does not exist'").append("\n");
				script.append("	  mkdir ").append(osMountRootDir).append("/datanode").append("\n");
				script.append("	  echo 'Datanode directory created'").append("\n");
				script.append("	 fi").append("\n");
			}
			return script.toString();
		}

		@Override
		public String getOsStartScript(boolean isMaster) {
			// Commands are joined with ';' on a single line, unlike the newline-separated init
			// script. On the master, HDFS is started before the HDFS directories are created, and
			// YARN and the history server come after. For cluster user "hdfsuser", the paths are
			// /user/hdfsuser/input and /user/hdfsuser/output. The -p flag keeps mkdir from failing
			// when a directory already exists.
			StringBuilder script = new StringBuilder();
			if(isMaster) {
				// master node
				script.append(" echo 'I am a Hadoop master node';");
				script.append(" sleep 2s;");
				script.append(" start-dfs.sh;");
				script.append(" hdfs dfs -mkdir -p /apps;");
				script.append(" hdfs dfs -mkdir -p /user/").append(environmentReference.getOsClusterUser()).append("/input;");
				script.append(" hdfs dfs -mkdir -p /user/").append(environmentReference.getOsClusterUser()).append("/output;");
				script.append(" start-yarn.sh;");
				script.append(" sleep 2s;");
				script.append(" ").append(startHistoryServer()).append(';');
			} else {
				// slave node
				script.append(" echo 'I am a Hadoop slave node';");
				// The data-node and node-manager commands come from the version-specific subclass.
				script.append(" ").append(startSlaveDatanode()).append(';');
				script.append(" ").append(startSlaveNodemanager()).append(';');
			}
			return script.toString();
		}

		@Override
		public String getOsStopScript(boolean isMaster) {
			// The master stops in the reverse of its start order: history server, then YARN, then
			// HDFS.
			StringBuilder script = new StringBuilder();
			if(isMaster) {
				// master node
				script.append(" echo 'Stopping a Hadoop master node';");
				script.append(" ").append(stopHistoryServer()).append(';');
				script.append(" stop-yarn.sh;");
				script.append(" stop-dfs.sh;");
			} else {
				// slave node
				script.append(" echo 'Stopping a Hadoop slave node';");
				script.append(" ").append(stopSlaveDatanode()).append(';');
				script.append(" ").append(stopSlaveNodemanager()).append(';');
			}
			return script.toString();
		}

		@Override
		public List<RunningProcess> getOsRunningProcesses() {
			// Arrays.asList returns a fixed-size list. The version-three subclass overrides this
			// list with different DataNode ports.
			return Arrays.asList(
				new RunningProcess(9000, true, Boolean.TRUE, "HDFS Namenode Metaservice"),
				new RunningProcess(50070, true, Boolean.TRUE, "HDFS Namenode Web UI"),
				new RunningProcess(50090, false, Boolean.TRUE, "HDFS Secondarynamenode"),
				new RunningProcess(8030, true, Boolean.TRUE, "Yarn ResourceManager Sheduler"),
				new RunningProcess(8031, false, Boolean.TRUE, "Yarn ResourceManager Resource Tracker"),
				new RunningProcess(8032, false, Boolean.TRUE, "Yarn ResourceManager Application Manager"),
				new RunningProcess(8033, false, Boolean.TRUE, "Yarn ResourceManager Admin Interface"),
				new RunningProcess(8088, true, Boolean.TRUE, "Yarn ResourceManager Web UI"),
				new RunningProcess(50010, false, Boolean.FALSE, "HDFS DataNode"),
				new RunningProcess(50020, false, Boolean.FALSE, "HDFS DataNode IPC"),
				new RunningProcess(50075, false, Boolean.FALSE, "HDFS DataNode Web UI"),
				new RunningProcess(8040, false, Boolean.FALSE, "Yarn NodeManager"),
				new RunningProcess(8042, false, Boolean.FALSE, "Yarn NodeManager Web UI")
			);
		}

		@Override
		public String getOsMasterAwareOnSlaveStartScript(String slaveIp) {
			// Runs the removal first and then the append, so starting the same slave repeatedly
			// leaves a single line for it. For slaveIp "host-a", any existing "host-a" lines are
			// deleted and one "host-a" line is appended. Both steps run only when the slaves or
			// workers file exists.
			StringBuilder script = new StringBuilder();
			script.append(removeFromSlaveScript(slaveIp));
			String hadoopConfDirVarName = getSafeHostOsShellTransferVar("HADOOP_CONF_DIR");
			script.append("; if [ -f "+hadoopConfDirVarName+"/").append(slaveFileName())
				.append(" ]; then echo '"+slaveIp+"' >> "+hadoopConfDirVarName+"/").append(slaveFileName()).append("; fi");
			return script.toString();
		}

		@Override
		public String getOsMasterAwareOnSlaveStopScript(String slaveIp) {
			// Stopping a slave only removes its lines from the master's slaves or workers file.
			return removeFromSlaveScript(slaveIp);
		}

		
		
		
		// Utils
		private String removeFromSlaveScript(String slaveIp) {
			// Builds a sed command that deletes every line that is exactly slaveIp, its dots taken
			// literally, from the version-specific file under HADOOP_CONF_DIR. The command runs
			// only if that file exists.
			String hadoopConfDirVarName = getSafeHostOsShellTransferVar("HADOOP_CONF_DIR");
			return "if [ -f "+hadoopConfDirVarName+"/"+slaveFileName()+" ]; then sed -i '/^"+String.valueOf(slaveIp).replace(".", "\\.")+"$/d' "+hadoopConfDirVarName+"/"+slaveFileName()+"; fi";
		}
		
		
		
		
		/**
		 * Default name used by getOsVariables. The version-three subclass overrides it.
		 */
		protected String getJobHistoryServerOptsName() {
			return "HADOOP_JOB_HISTORYSERVER_OPTS";
		}
		
		/**
		 * Hooks called by the shared start, stop and slave-file scripts. Each returns one shell
		 * command or one file name, with no trailing ';'.
		 */
		protected abstract String slaveFileName();
		protected abstract String startHistoryServer();
		protected abstract String stopHistoryServer();
		protected abstract String startSlaveDatanode();
		protected abstract String stopSlaveDatanode();
		protected abstract String startSlaveNodemanager();
		protected abstract String stopSlaveNodemanager();
	}
	
	// Version 2 specific part of Hadoop support
	private static class DeployableSoftwareHadoopVersTwo extends AbstractDeployableSoftwareHadoop {

		public DeployableSoftwareHadoopVersTwo(Software softwareReference, Environment environment) {
			super(softwareReference, environment);
		}
		
		@Override
		public List<ImmutablePair<String, String>> getOsVariables(Collection<Software> dependencies) {
			// Adds YARN_LOG_DIR to the mutable list built by the shared Hadoop method.
			List<ImmutablePair<String, String>> tuples = super.getOsVariables(dependencies);
			tuples.add(new ImmutablePair<>("YARN_LOG_DIR", "${env.thisSoftLogsDir}"));
			return tuples;
		}

		@Override
		protected String slaveFileName() {
			// Version two keeps its slave host list in "slaves".
			return "slaves";
		}

		@Override
		protected String startHistoryServer() {
			return "mr-jobhistory-daemon.sh start historyserver";
		}

		@Override
		protected String stopHistoryServer() {
			return "mr-jobhistory-daemon.sh stop historyserver";
		}

		@Override
		protected String startSlaveDatanode() {
			return "hadoop-daemon.sh start datanode";
		}

		@Override
		protected String stopSlaveDatanode() {
			return "hadoop-daemon.sh stop datanode";
		}

		@Override
		protected String startSlaveNodemanager() {
			return "yarn-daemon.sh start nodemanager";
		}

		@Override
		protected String stopSlaveNodemanager() {
			return "yarn-daemon.sh stop nodemanager";
		}
	}
	
	// Version 3 specific part of Hadoop support
	private static class DeployableSoftwareHadoopVersThree extends AbstractDeployableSoftwareHadoop {

		public DeployableSoftwareHadoopVersThree(Software softwareReference, Environment environment) {
			super(softwareReference, environment);
		}

		@Override
		protected String slaveFileName() {
			// Version three keeps its slave host list in "workers".
			return "workers";
		}

		@Override
		protected String startHistoryServer() {
			// Version three starts and stops daemons through "<tool> --daemon", replacing the
			// separate daemon scripts of version two.
			return "mapred --daemon start historyserver";
		}

		@Override
		protected String stopHistoryServer() {
			return "mapred --daemon stop historyserver";
		}

		@Override
		protected String startSlaveDatanode() {
			return "hdfs --daemon start datanode";
		}

		@Override
		protected String stopSlaveDatanode() {
			return "hdfs --daemon stop datanode";
		}

		@Override
		protected String startSlaveNodemanager() {
			return "yarn --daemon start nodemanager";
		}

		@Override
		protected String stopSlaveNodemanager() {
			return "yarn --daemon stop nodemanager";
		}
		
		@Override
		public List<RunningProcess> getOsRunningProcesses() {
			// Same entries as the shared list, except the three DataNode ports.
			return Arrays.asList(
				new RunningProcess(9000, true, Boolean.TRUE, "HDFS Namenode Metaservice"),
				new RunningProcess(50070, true, Boolean.TRUE, "HDFS Namenode Web UI"),
				new RunningProcess(50090, false, Boolean.TRUE, "HDFS Secondarynamenode"),
				new RunningProcess(8030, true, Boolean.TRUE, "Yarn ResourceManager Sheduler"),
				new RunningProcess(8031, false, Boolean.TRUE, "Yarn ResourceManager Resource Tracker"),
				new RunningProcess(8032, false, Boolean.TRUE, "Yarn ResourceManager Application Manager"),
				new RunningProcess(8033, false, Boolean.TRUE, "Yarn ResourceManager Admin Interface"),
				new RunningProcess(8088, true, Boolean.TRUE, "Yarn ResourceManager Web UI"),
				new RunningProcess(9866, false, Boolean.FALSE, "HDFS DataNode"),
				new RunningProcess(9867, false, Boolean.FALSE, "HDFS DataNode IPC"),
				new RunningProcess(9864, false, Boolean.FALSE, "HDFS DataNode Web UI"),
				new RunningProcess(8040, false, Boolean.FALSE, "Yarn NodeManager"),
				new RunningProcess(8042, false, Boolean.FALSE, "Yarn NodeManager Web UI")
			);
		}
		
		@Override
		public List<ImmutablePair<String, Map<String, String>>> getConfigurationUpdates(Collection<Software> dependencies) {
			// Always adds exactly one mapred-site.xml entry. On Java 9 or 10,
			// "${mapred_custom_opts}" is replaced by three XML property elements built by
			// mapreduceJava9And10JavaOpts.
			List<ImmutablePair<String, Map<String, String>>> configUpdates = super.getConfigurationUpdates(dependencies);
			if(isJava9_Or_Java10(dependencies)) {
				configUpdates.add(new ImmutablePair<>("mapred-site.xml", MapUtils.asMap("${mapred_custom_opts}", mapreduceJava9And10JavaOpts())));
			} else {
				// This will just clean-up remaining replacement string
				configUpdates.add(new ImmutablePair<>("mapred-site.xml", MapUtils.asMap("${mapred_custom_opts}", "")));
			}
			return configUpdates;
		}
		
		@Override
		protected String getJobHistoryServerOptsName() {
			// Replaces the version-two name, so the Java 9 and 10 option in getOsVariables goes
			// under this variable.
			return "MAPRED_HISTORYSERVER_OPTS";
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------- Zookeper ------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private static class DeployableSoftwareZookeeper extends DeployableSoftware {

		public DeployableSoftwareZookeeper(Software softwareReference, Environment environment) {
			super(softwareReference, environment);
		}

		@Override
		public String getOsHomeVariableName() {
			return "ZOOKEPER_HOME";
		}

		@Override
		public String getOsInitScript(String mode) {
			// A trailing slash is removed from the mount directory so the path built below has a
			// single slash. A null value throws NullPointerException.
			String osMountDir = getDeployableSoftwareSafeDir(environmentReference.getOsMountDirectory());
			
			StringBuilder script = new StringBuilder();
			// Creates "<mount>/zookeper" and "/tmp/zookeeper" only when each is absent. Unlike the
			// Hadoop init, the last line has no trailing newline.
			script.append("	 if [ ! -d \"").append(osMountDir).append("/zookeper\" ]; then").append("\n");
			script.append("	  echo 'Zookeper directory does not exist'").append("\n");
			script.append("	  mkdir ").append(osMountDir).append("/zookeper").append("\n");
			script.append("	  echo 'Zookeper directory created'").append("\n");
			script.append("	 fi").append("\n");
			
			script.append("	 if [ ! -d \"/tmp/zookeeper\" ]; then").append("\n");
			script.append("	  echo 'Zookeper temp directory does not exist'").append("\n");
			script.append("	  mkdir /tmp/zookeeper").append("\n");
			script.append("	  echo 'Zookeper temp directory created'").append("\n");
			script.append("	 fi");
			return script.toString();
		}

		@Override
		public String getOsStartScript(boolean isMaster) {
			// Starts the server, waits one second, then asks for its status. Stderr of both
			// zkServer.sh calls is discarded.
			StringBuilder script = new StringBuilder();
			script.append("zkServer.sh start 2>/dev/null").append(";");
			script.append("sleep 1s").append(";");
			script.append("zkServer.sh status 2>/dev/null");
			return script.toString();
		}
		
		@Override
		public String getOsStartScriptSuccessString() {
			// Success string expected in the output of the start script
			return " ... STARTED";
		}

		@Override
		public String getOsStopScript(boolean isMaster) {
			return "zkServer.sh stop 2>/dev/null";
		}
		
		@Override
		public List<ImmutablePair<String, String>> getOsVariables(Collection<Software> dependencies) {
			// Appends ZOO_LOG_DIR to the list the base class returns.
			List<ImmutablePair<String, String>> tuples = super.getOsVariables(dependencies);
			tuples.add(new ImmutablePair<>("ZOO_LOG_DIR", "${env.thisSoftLogsDir}"));
			return tuples;
		}

		@Override
		public List<RunningProcess> getOsRunningProcesses() {
			// One process, with null as the third argument where Hadoop passes Boolean.TRUE or
			// Boolean.FALSE.
			return Arrays.asList(new RunningProcess(2181, true, null, "Zookeper server")
			);
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------- Kafka ---------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private static class DeployableSoftwareKafka extends DeployableSoftware {

		public DeployableSoftwareKafka(Software softwareReference, Environment environment) {
			super(softwareReference, environment);
		}

		@Override
		public String getOsHomeVariableName() {
			return "KAFKA_HOME";
		}

		@Override
		public String getOsInitScript(String mode) {
			return "	  echo 'Kafka is ready to start'";
		}

		@Override
		public String getOsStartScript(boolean isMaster) {
			// Changes into the Kafka home first, so the relative config/server.properties paths
			// below resolve there.
			StringBuilder script = new StringBuilder();
			String kafkaHomeVar = getSafeHostOsShellTransferVar(getOsHomeVariableName());
			script.append("cd ").append(kafkaHomeVar).append("; ");
			
			// Give a specific/unique broker.id to each Kafka broker
			String brokerVar = getSafeHostOsShellTransferVar("{broker_id}");
			// sed's 'c' command replaces the whole line matching "broker.id=<brokerVar>" with
			// "broker.id=N". N is taken from Sequencer.nextInt() when this string is built, so
			// each call to getOsStartScript uses a new number. If nextInt returns 3, the line
			// becomes "broker.id=3".
			script.append("sed -i '/broker.id="+brokerVar+"/c\\broker.id=").append(Integer.toString(Sequencer.nextInt())).append("' config/server.properties");
			
			script.append("; ");
			// The broker runs in the background under nohup with all output discarded, so the
			// command returns at once.
			script.append("nohup kafka-server-start.sh config/server.properties > /dev/null 2>&1 &");
			return script.toString();
		}

		@Override
		public List<ImmutablePair<String, Map<String, String>>> getConfigurationUpdates(Collection<Software> dependencies) {
			// Only two files are updated: the master placeholder in server.properties and the
			// log-directory placeholder in log4j.properties.
			List<ImmutablePair<String, Map<String, String>>> fileConfigList = new ArrayList<>();
			fileConfigList.add(new ImmutablePair<>("server.properties", MapUtils.asMap("${master_replace}", "${nodeManager.master}")));
			fileConfigList.add(new ImmutablePair<>("log4j.properties", MapUtils.asMap("${kafka.logs.dir}", "${env.thisSoftLogsDir}")));
			return fileConfigList;
		}

		@Override
		public String getOsStopScript(boolean isMaster) {
			// Changes into the Kafka home so the relative properties path resolves there.
			StringBuilder script = new StringBuilder();
			String kafkaHomeVar = getSafeHostOsShellTransferVar(getOsHomeVariableName());
			script.append("cd ").append(kafkaHomeVar);
			script.append("; ");
			script.append(" kafka-server-stop.sh config/server.properties");
			return script.toString();
		}

		@Override
		public List<RunningProcess> getOsRunningProcesses() {
			// One expected process, again with null as the third argument.
			return Arrays.asList(new RunningProcess(9092, true, null, "Kafka server")
			);
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------------------------
	// ----------------------------------------------------- Utils ---------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------
	
	private static String getDeployableSoftwareSafeDir(String dirName) {
		// A null directory throws NullPointerException with this message. Only one trailing slash
		// is removed: "/data/" gives "/data", "/data//" gives "/data/" and "/" gives "".
		Objects.requireNonNull(dirName, "osMountRootDir is mandatory");
		if(dirName.endsWith("/")) {
			dirName = dirName.substring(0, dirName.length()-1);
		}
		return dirName;
	}
	
	/**
	 * Whether the dependencies contain a JDK newer than Java 8.
	 */
	private static boolean isNewerThanJava8(Collection<Software> fromList) {
		// True when any dependency is named "jdk" and its version does not start with "1.", as
		// Java 8 and older do. For example, "11.0.2" gives true and "1.8.0_202" or "1.7.0_80"
		// gives false. A null collection gives false.
		return fromList != null && fromList.stream()
			.filter(soft -> soft.getSoftwareName().equals("jdk") && !soft.getVersion().startsWith("1."))
			.findFirst().isPresent();
	}
	
	/**
	 * Whether the dependencies contain a Java 9 or Java 10 JDK.
	 */
	private static boolean isJava9_Or_Java10(Collection<Software> fromList) {
		// True for a "jdk" dependency whose version starts with "9." or "10.". A bare "9" does not
		// match. A null collection gives false.
		return fromList != null && fromList.stream()
			.filter(soft -> soft.getSoftwareName().equals("jdk") 
				&& (soft.getVersion().startsWith("9.") || soft.getVersion().startsWith("10.")))
			.findFirst().isPresent();
		
	}
	
	/**
	 * Starts with a newline and ends without one. It adds "--add-modules java.activation" to three
	 * MapReduce Java-option properties and is used only by the version-three mapred-site.xml
	 * entry.
	 */
	private static String mapreduceJava9And10JavaOpts() {
		StringBuilder bld = new StringBuilder();
		bld.append("\n");
		
		bld.append("	<property>\n		<name>yarn.app.mapreduce.am.admin-command-opts</name>\n		<value>--add-modules java.activation</value>\n	</property>\n");
		
		bld.append("	<property>\n		<name>mapreduce.map.java.opts</name>\n		<value>--add-modules java.activation</value>\n	</property>\n");
		bld.append("	<property>\n		<name>mapreduce.reduce.java.opts</name>\n		<value>--add-modules java.activation</value>\n	</property>");
		return bld.toString();
	}
	
	/**
	 * When LocalOs.isWindows() is true, returns "$VAR". Otherwise the Java literal yields "$(echo
	 * \$VAR)", for example "$(echo \$HADOOP_CONF_DIR)".
	 */
	private static String getSafeHostOsShellTransferVar(String var) {
		if(LocalOs.isWindows()) {
			// Keep the $xyz variable name as is
			return "$"+var;
		} else {
			// Escape the variable so that it is expanded by the remote shell
			return "$(echo \\$"+var+")";
		}
	}
}
