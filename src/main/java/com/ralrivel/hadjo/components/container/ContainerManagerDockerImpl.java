/*
 * Runs the Docker command line through LocalOs to manage images, containers and networks, and
 * reads the results back from `--format` templates whose fields are joined by a separator. Most
 * public operations first call isRunning, which caches its answer for a short time. They then look
 * the target up by splitting the listing lines with findTuples, and only then run the changing
 * command. Each command goes through getExecutedCommandResult. When docker-machine was detected,
 * it prefixes the docker-machine environment, accepts some failures whose stderr matches known
 * harmless texts, and otherwise throws an IOException. The instance keeps cached state shared by
 * these methods: the Docker version, the running timestamps, the docker-machine flag and the last
 * running status published as a Spring event.
 */
package com.ralrivel.hadjo.components.container;

import com.ralrivel.hadjo.components.generic.ProgressLogger;
import com.ralrivel.hadjo.components.locale.ResourceBundleFacade;
import com.ralrivel.hadjo.event.container.ContainerRunningStatusSyncEvent;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.FileCopyRemote;
import com.ralrivel.hadjo.util.LocalOs;
import com.ralrivel.hadjo.util.NetworkUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ThreadUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ContainerManagerDockerImpl implements ContainerManager, ApplicationEventPublisherAware {

	/**
	 * Every `--format` template joins its fields with this value and findTuples splits on it;
	 * StringTokenizer treats each character of it as a delimiter.
	 */
	private static final String dockerOutputSeparator = ":";

	private static final Logger log = Logger.getLogger(ContainerManagerDockerImpl.class);

	private final ResourceBundleFacade resourceBundleFacade;

	/**
	 * A null facade fails here with NullPointerException, because every localized failure message
	 * below is read through it.
	 */
	public ContainerManagerDockerImpl(ResourceBundleFacade rbf) {
		this.resourceBundleFacade = Objects.requireNonNull(rbf, "Resource bundle facade is mandatory");
	}

	@Override
	public boolean isInstalled() {
		// getVersion returns "" whenever detection fails, so a zero length means not installed;
		// failures are not cached, so each call repeats `docker -v` until one succeeds.
		return getVersion().length() > 0;
	}

	/**
	 * Epoch seconds of the last check that found Docker running (this field) or not running (the
	 * next); zero means no cached answer, and applyCacheForRunningOrNot keeps at most one of them
	 * non-zero.
	 */
	private long runningTrue_TimestampSecondsChecked = 0;
	private long runningFalse_TimestampSecondsChecked = 0;

	@Override
	public boolean isRunning() {
		if (!isInstalled()) {
			log.warn("Docker is not yet installed");
			return false;
		}
		// A positive answer is reused for 60 seconds and a negative one for 30; e.g. running was
		// seen at t=1000, so calls up to t=1060 return true without running a command.
		if ((runningTrue_TimestampSecondsChecked + 60) >= Instant.now().getEpochSecond()) {
			return true; // cached data
		}
		if ((runningFalse_TimestampSecondsChecked + 30) >= Instant.now().getEpochSecond()) {
			return false; // cached data
		}
		// Any successful `docker ps -q` counts as running and its output is ignored; an
		// IOException whose message contains "connect" means the daemon is unreachable, while any
		// other error caches "not running" for 30 seconds and is rethrown unchecked.
		boolean isRunning = true;
		try {
			getExecutedCommandResult("docker ps -q", false);
		} catch (IOException e) {
			if (e.getMessage() != null && e.getMessage().contains("connect") ) {
				isRunning = false;
			} else {
				log.error("Unable to check if Docker is running due to : " + e.getMessage());
				applyCacheForRunningOrNot(false);
				throw new RuntimeException("Unable to check if Docker is running", e);	
			}
		}
		applyCacheForRunningOrNot(isRunning);
		// Only freshly checked answers reach here, and publishEvent drops the event unless the
		// status differs from the one last published.
		publishEvent(new ContainerRunningStatusSyncEvent(this, isRunning));
		return isRunning;
	}

	/**
	 * Setting one timestamp clears the other, so a stale positive cannot outlive a newer negative;
	 * the positive is tested first in isRunning and would otherwise shadow it.
	 */
	private void applyCacheForRunningOrNot(boolean isRunning) {
		if (isRunning) {
			runningTrue_TimestampSecondsChecked = Instant.now().getEpochSecond();
			runningFalse_TimestampSecondsChecked = 0;
		} else {
			runningTrue_TimestampSecondsChecked = 0;
			runningFalse_TimestampSecondsChecked = Instant.now().getEpochSecond();
		}
	}

	/**
	 * First output line of `docker -v` containing "version" in any case; it stays null while
	 * detection fails, so getVersion retries on the next call.
	 */
	private String dockerVersion;

	@Override
	public String getVersion() {
		// Fast path without locking; the second check inside the lock keeps two threads from both
		// running the command.
		if (dockerVersion != null) {
			return dockerVersion;
		}
		synchronized (this) {
			if (dockerVersion != null) {
				return dockerVersion;
			}
			log.info("Will try to get Docker version");
			List<String> output;
			try {
				// Passed as native, so it runs without the docker-machine prefix and does not
				// depend on isDockerMachineUsage.
				output = getExecutedCommandResult("docker -v", true);
			} catch (IOException e) {
				log.error("Unable to determine Docker version due to : " + e.getMessage());
				return "";
			}
			for (String line : output) {
				if (line.toLowerCase().indexOf("version") >= 0) {
					dockerVersion = line;
					log.info("Docker version found - " + dockerVersion);
					return dockerVersion;
				}
			}
			log.error("Unable to determine the Docker version");
			return "";
		}
	}

	@Override
	public void stats(ProgressLogger logger) {
		// A null logger or a stopped daemon ends the call silently, with only a warning in the
		// log.
		if (logger == null) {
			log.warn("Supplied empty logger");
			return;
		}
		if (!isRunning()) {
			log.warn("Docker is not running");
			return;
		}
		List<String> output = null;
		try {
			// `--all` includes stopped containers and `--no-stream` prints one snapshot and exits,
			// giving lines of name, CPU %, memory % and memory usage.
			output = getExecutedCommandResult(
					"docker stats --all --no-stream --format \""
							+ "{{.Name}}" + dockerOutputSeparator + "{{.CPUPerc}}" + dockerOutputSeparator
							+ "{{.MemPerc}}" + dockerOutputSeparator + "{{.MemUsage}}" + "\"",
					false);
		} catch (IOException e) {
			log.error("Unable to gets stats of Docker due to : " + e.getMessage(), e);
			throw new RuntimeException("Unable to get stats of Docker", e);
		}
		// A null search value disables filtering, so every line with at least two fields is kept;
		// its fields are rejoined with commas, e.g. "web,0.5%,1.2%,10MiB / 1GiB", one logger call
		// per container.
		for (String[] tuple : findTuples(output, 0, null, false)) {
			logger.log(String.join(",", tuple) + System.getProperty("line.separator"));
		}
	}

	@Override
	public String findImageId(String forName) {
		// An empty name gives the same null as a name that is not found.
		if (StringUtils.isEmpty(forName)) {
			log.warn("Supplied empty parameter to findImageId");
			return null;
		}
		List<String> output = null;
		try {
			output = getExecutedCommandResult(
					"docker images --format \"" + "{{.ID}}" + dockerOutputSeparator + "{{.Repository}}" + "\"", false);
		} catch (IOException e) {
			log.error("Unable to execute find of Docker image due to : " + e.getMessage(), e);
			throw new RuntimeException("Unable to execute find of Docker image", e);
		}
		// Column 1 is the repository, compared case-insensitively, and column 0 of the first match
		// is returned; e.g. the line "abc123:myimage" with forName "MyImage" yields "abc123".
		String[] tuple = findFirstTuple(output, 1, forName);
		return tuple == null ? null : tuple[0];
	}

	@Override
	public ActionResult createImage(String imageName, File dockerFile, ProgressLogger progressLogger) {
		// dockerFile must not be null, because it is dereferenced before any other check.
		if (!dockerFile.isFile()) {
			return ActionResult.fail("Supplied docker file not found " + dockerFile.getAbsolutePath());
		}
		if (StringUtils.isEmpty(imageName)) {
			log.warn("Supplied empty parameter imageName to createImage");
			return ActionResult.fail("Supplied empty parameter imageName to createImage");
		}
		imageName = imageName.toLowerCase(); // Needed for docker
		// Duplicate names are refused; the lookup compares names case-insensitively, so "Web"
		// collides with an existing "web".
		if (findImageId(imageName) != null) {
			log.warn("Unable to create image. Image for name \"" + imageName + "\" already exists");
			return ActionResult.fail("Unable to create image. Image for name \"" + imageName + "\" already exists");
		}
		String changeDirCommand = LocalOs.isWindows() ? "cd /D" : "cd"; // on windows the disk drive must be included
		// The folder is quoted, so a path with spaces stays one argument.
		String dockerDir = dockerFile.getParentFile().getAbsolutePath();
		// Only the Dockerfile's folder is used, as the build context "."; docker build then finds
		// the file by its default name in that folder.
		String dockerCommand = changeDirCommand + " " + (LocalOs.isWindows() ? "\"" + dockerDir + "\"" : FileCopyRemote.shellQuote(dockerDir))
				+ " && docker build -t " + imageName + " .";
		try {
			getExecutedCommandResult(dockerCommand, false, progressLogger);
		} catch (EOFException e) {
			log.error("Docker command \"" + dockerCommand + "\" failed due to :" + e.getMessage(), e);
			return ActionResult.fail("A downloaded file seams corrupt. Please, try again!");
		} catch (Exception e) {
			log.error("Docker command \"" + dockerCommand + "\" failed due to :" + e.getMessage(), e);
			return ActionResult.fail("Docker command \"" + dockerCommand + "\" failed due to :" + e.getMessage());
		}
		return ActionResult.success();
	}

	@Override
	public ActionResult removeImageByName(String imageName) {
		if (StringUtils.isEmpty(imageName)) {
			log.warn("Supplied empty parameter to removeImageByName");
			return ActionResult.fail("Supplied empty parameter to removeImageByName");
		}
		imageName = imageName.toLowerCase(); // Needed for docker
		// Without an ID for this exact repository name, nothing is removed and the failure carries
		// the code "image_not_found".
		String id = findImageId(imageName);
		if (id == null) {
			log.warn("Unable to remove image. No image found for name \"" + imageName + "\"");
			return ActionResult.fail("image_not_found", "No image found for name \"" + imageName + "\"");
		}
		// Containers are matched on their image column, so removal is refused while any container
		// of this image exists, running or stopped.
		if (!findContainersByImageName(imageName).isEmpty()) {
			log.warn("Image \"" + imageName + "\" still has containers. Should be removed first.");
			return ActionResult.fail("Image \"" + imageName + "\" still has containers. Should be removed first.");
		}
		// The image is removed by its ID from findImageId, not by name.
		String dockerCommand = "docker rmi " + id;
		try {
			getExecutedCommandResult(dockerCommand, false);
		} catch (IOException e) {
			return ActionResult.fail("Docker command \"" + dockerCommand + "\" failed due to :" + e.getMessage());
		}
		return ActionResult.success();
	}

	@Override
	public ContainerInstance findContainerForName(String containerName) {
		if (StringUtils.isEmpty(containerName)) {
			log.warn("Supplied empty parameter to findContainerForName");
			return null;
		}
		// Column 1 is the container name, compared case-insensitively, and the search stops at the
		// first matching line.
		Set<ContainerInstance> instances = findContainers(containerName, 1, true);
		return instances.isEmpty() ? null : instances.iterator().next();
	}

	@Override
	public Set<ContainerInstance> findContainersByImageName(String imageName) {
		// Column 3 is the image column, and every matching container is returned, since the
		// listing includes stopped ones.
		return findContainers(imageName, 3, false);
	}

	private Set<ContainerInstance> findContainers(String searchFor, int searchForIndex, boolean isFirstFoundOnly) {
		List<String> output = null;
		try {
			// Tuples come back as ID, name, status, image; getContainerInstance uses the first
			// three and the search index picks the column to filter on.
			output = getExecutedCommandResult("docker ps -a --format \"" + "{{.ID}}" + dockerOutputSeparator
					+ "{{.Names}}" + dockerOutputSeparator + "{{.Status}}" + dockerOutputSeparator + "{{.Image}}"
					+ "\"", false);
		} catch (IOException e) {
			log.error("Unable to execute find containers of Docker image due to : " + e.getMessage());
			throw new RuntimeException("Unable to execute find containers of Docker image", e);
		}
		Set<ContainerInstance> instances = new HashSet<>();
		List<String[]> tuples = findTuples(output, searchForIndex, searchFor, isFirstFoundOnly);
		for (String[] tuple : tuples) {
			instances.add(getContainerInstance(tuple[0], tuple[1], tuple[2]));
		}
		return instances;
	}

	@Override
	public ActionResult removeContainer(String containerName) {
		// Removal needs a running daemon, an existing container and a stopped state; a
		// transitioning container is reported as a failure here rather than waited on as in
		// startStopContainer.
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		ContainerInstance ci = findContainerForName(containerName);
		if (ci == null) {
			log.warn("Unable to find container for name \"" + containerName + "\"");
			return ActionResult.fail("action.container.instance.not.found",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.instance.not.found"),
							containerName));
		}
		boolean isRunning = false;
		try {
			isRunning = ci.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.warn("Container not fully stopped");
			return ActionResult.fail("action.container.container.transitioning",
					resourceBundleFacade.get().getString("action.container.container.transitioning")
					);
		}
		if (isRunning) {
			log.warn("Container not yet stopped");
			return ActionResult.fail("action.container.container.not.stopped",
					resourceBundleFacade.get().getString("action.container.container.not.stopped")
					);
		}
		try {
			// The container is removed by the ID found above.
			getExecutedCommandResult("docker rm " + ci.getId(), false);
		} catch (IOException e) {
			log.error("Docker command execution error : " + e.getMessage(), e);
			return ActionResult.fail("action.container.io.error",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.io.error"),
							e.getMessage()));
		}
		return ActionResult.success();
	}

	@Override
	public ActionResult renameContainer(String containerName, String newName) {
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		ContainerInstance ci = findContainerForName(containerName);
		if (ci == null) {
			log.warn("Unable to find container for name \"" + containerName + "\"");
			return ActionResult.fail("action.container.instance.not.found",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.instance.not.found"),
							containerName));
		}
		boolean isRunning = false;
		try {
			isRunning = ci.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.warn("Container not fully stopped");
			return ActionResult.fail("action.container.container.transitioning",
					resourceBundleFacade.get().getString("action.container.container.transitioning")
					);
		}
		if (isRunning) {
			log.warn("Container not yet stopped");
			return ActionResult.fail("action.container.container.not.stopped",
					resourceBundleFacade.get().getString("action.container.container.not.stopped")
					);
		}
		// The target name must be free as well; the variable is reused, and it is only non-null
		// when that name is already taken.
		ci = findContainerForName(newName);
		if (ci != null) {
			log.warn("Container \""+containerName+"\" can not be renamed to \""+newName+"\" as the latter already exists");
			return ActionResult.fail("cluster.node.name.in.use",
					MessageFormat.format(
							resourceBundleFacade.get().getString("cluster.node.name.in.use"), 
							newName)
					);
		}
		try {
			// Both names are passed unquoted to `docker rename old new`.
			getExecutedCommandResult("docker rename " + containerName +" "+newName, false);
		} catch (IOException e) {
			log.error("Docker command execution error : " + e.getMessage(), e);
			return ActionResult.fail("action.container.io.error",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.io.error"),
							e.getMessage()));
		}
		return ActionResult.success();
	}

	@Override
	public ActionResult createContainer(ContainerCreateConfig containerCreateConfig) {
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		// The image must exist before creation; the message gets "Docker" and the image name as
		// its two arguments.
		if (findImageId(containerCreateConfig.getImageName()) == null) {
			return ActionResult.fail("build.image.not.existing",
					MessageFormat.format(
							resourceBundleFacade.get().getString("build.image.not.existing"),
							"Docker",
							containerCreateConfig.getImageName()
							)
					);
		}
		ContainerInstance ci = findContainerForName(containerCreateConfig.getContainerName());
		if (ci != null) {
			log.warn("Container for name \"" + containerCreateConfig.getContainerName() + "\" already exists");
			return ActionResult.fail("cluster.node.name.in.use",
					MessageFormat.format(
							resourceBundleFacade.get().getString("cluster.node.name.in.use"), 
							containerCreateConfig.getContainerName())
					);
		}
		try {
			// Everything after `docker create` comes from getContainerCreateParams, and it must
			// create the name that getContainerName returns, because creation is only confirmed by
			// looking that name up.
			getExecutedCommandResult("docker create " + containerCreateConfig.getContainerCreateParams(), false);
		} catch (IOException e) {
			log.error("Docker command execution error : " + e.getMessage(), e);
			return ActionResult.fail("action.container.io.error",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.io.error"),
							e.getMessage()));
		}
		// A zero exit is not enough: success also requires that a lookup by the configured name
		// now finds the container.
		ci = findContainerForName(containerCreateConfig.getContainerName());
		return ci != null ? ActionResult.success() 
				: ActionResult.fail("action.container.io.error",
						MessageFormat.format(
								resourceBundleFacade.get().getString("action.container.io.error"), 
								"not found")
						);
	}

	@Override
	public ActionResult startContainer(String containerName) {
		return startStopContainer(containerName, true);
	}

	@Override
	public ActionResult stopContainer(String containerName) {
		return startStopContainer(containerName, false);
	}

	@Override
	public boolean isExistingName(Network network) {
		// Only the name is compared; isExisting also checks the address range.
		return getNetworkId(network) != null;
	}

	@Override
	public boolean isExisting(Network network) {
		String networkId = getNetworkId(network);
		if (networkId == null) {
			return false;
		}
		List<String> output = null;
		try {
			output = getExecutedCommandResult("docker network inspect " + networkId + " --format \"{{.IPAM.Config}}\"",
					false);
		} catch (IOException e) {
			log.error("Unable to check if Docker network is existing due to : " + e.getMessage());
			throw new RuntimeException("Unable to check if Docker network is existing", e);
		}
		if (output == null) {
			return false;
		}
		return output.stream().filter(l -> l.contains(network.getNetworkRange())).findFirst().isPresent();
	}

	private String getNetworkId(Network network) {
		// A stopped daemon returns null before the null checks, so a null network only throws
		// while Docker is running.
		if (!isRunning()) {
			return null;
		}
		Objects.requireNonNull(network, "network parameter is mandatory");
		Objects.requireNonNull(network.getNetworkName(), "network name property is mandatory");
		List<String> output;
		try {
			output = getExecutedCommandResult(
					"docker network ls --format \"" + "{{.ID}}" + dockerOutputSeparator + "{{.Name}}" + "\"", false);
		} catch (IOException e) {
			log.error("Unable to check if Docker network is existing due to : " + e.getMessage());
			throw new RuntimeException("Unable to check if Docker network is existing", e);
		}
		// Column 1 holds the network name, compared case-insensitively; the ID of the first match
		// is returned.
		List<String[]> tuples = findTuples(output, 1, network.getNetworkName(), true);
		return tuples.isEmpty() ? null : tuples.get(0)[0];
	}

	@Override
	public ActionResult createNetwork(Network network) {
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		if (isExistingName(network)) {
			return ActionResult.fail("The network \"" + network.getNetworkName() + "\" already exists");
		}
		try {
			// A bridge network is created with the configured subnet, and its gateway is the first
			// address of that range as given by NetworkUtils.getFirstIpFromRange.
			getExecutedCommandResult(
					"docker network create --driver=bridge --subnet=" + network.getNetworkRange() + " --gateway="
							+ NetworkUtils.getFirstIpFromRange(network.getNetworkRange()) + " "
							+ network.getNetworkName(),
					false);
		} catch (IOException e) {
			log.warn("Unable to create a new Docker network due to : " + e.getMessage());
			return ActionResult.fail("Docker command error - " + e.getMessage());
		}
		// Creation counts only if a lookup by name finds the network afterwards.
		if (!isExistingName(network)) {
			return ActionResult.fail("Docker network not found after Docker create");
		}
		return ActionResult.success();
	}

	@Override
	public ActionResult removeNetwork(Network network) {
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		if (!isExistingName(network)) {
			return ActionResult.fail("The network \"" + network.getNetworkName() + "\" does not exist");
		}
		try {
			// The network is removed by name, and the lookup below must no longer find it.
			getExecutedCommandResult("docker network rm " + network.getNetworkName(), false);
		} catch (IOException e) {
			log.warn("Unable to remove a Docker network due to : " + e.getMessage());
			return ActionResult.fail("Docker command error - " + e.getMessage());
		}
		if (isExistingName(network)) {
			return ActionResult.fail("Docker network still found after Docker remove");
		}
		return ActionResult.success();
	}

	@Override
	public ActionResult executeOnContainer(String containerName, String... commands) {
		// Sourcing ~/.profile first gives the commands the login environment of the container
		// user.
		return executeOnContainerWithPreCommand(containerName, "source ~/.profile; ", commands);
	}

	public ActionResult executeOnContainerWithPreCommand(String containerName, String preCommandScript, String... commands) {
		// Null or empty commands fail before any Docker call, which also guarantees below that the
		// builder ends with ';'.
		if (commands == null || commands.length < 1) {
			return ActionResult.fail("Empty commands supplied");
		}
		if (!isRunning()) {
			return ActionResult.fail("Docker is not running");
		}
		ContainerInstance ci = findContainerForName(containerName);
		if (ci == null) {
			log.warn("Unable to find container for name \"" + containerName + "\"");
			return ActionResult.fail("action.container.instance.not.found",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.instance.not.found"),
							containerName));
		}
		boolean isRunning = false;
		try {
			isRunning = ci.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.warn("Container not fully stopped");
			return ActionResult.fail(resourceBundleFacade.get().getString("action.container.container.transitioning"));
		}
		// Unlike remove and rename, which need a stopped container, execution needs a running one.
		if (!isRunning) {
			log.warn("Container is not running");
			return ActionResult.fail("cluster.monitor.container.status.stopped",
					MessageFormat.format(
							resourceBundleFacade.get().getString("cluster.monitor.container.status.stopped.descr"),
							ci.getName()));
		}
		List<String> result = null;
		try {
			// docker exec <container id> bash -c "command"
			StringBuilder containerComm = new StringBuilder(preCommandScript);
			Arrays.stream(commands).forEach(c -> {
				containerComm.append(c).append(';');
			});
			// erase last redundant ";"
			String command = "docker exec " + ci.getId() + " bash -c  \"" + containerComm.substring(0, containerComm.length() - 1) + "\"";
			log.debug("Docker command : "+command);
			// Output lines go to the debug log through the progress logger as the command runs,
			// and the collected lines become the payload of the successful result.
			result = getExecutedCommandResult(command, false, msg -> log.debug(msg));
		} catch (IOException e) {
			log.warn("Unable to execute bash command on the running Docker container \"" + ci.getName()
			+ "\" due to : " + e.getMessage());
			return ActionResult.fail("Unable to execute bash command on the running Docker container \"" + ci.getName()
			+ "\" due to : " + e.getMessage());
		}
		result.stream().forEach(r -> log.debug("[from container] " + r));
		return ActionResult.success(result);
	}

	/**
	 * `--force` skips the confirmation prompt, and every stopped container of the daemon is
	 * removed; no isRunning check is made first.
	 */
	public ActionResult removeAllStoppedContainers() {
		try {
			getExecutedCommandResult("docker container prune --force", false);
		} catch (IOException e) {
			log.warn("Unable to remove a Docker network due to : " + e.getMessage());
			return ActionResult.fail("Docker command error - " + e.getMessage());
		}
		return ActionResult.success();
	}

	/**
	 * nameMatch must not be null; each repository whose name contains it (case-sensitive) has its
	 * containers stopped and removed, then the image itself. The first failure is returned at
	 * once, and earlier removals stay done.
	 */
	public ActionResult removeAllImagesAndContainers(String nameMatch) {
		List<String> result = null;
		try {
			result = getExecutedCommandResult("docker images --format \"{{.Repository}}\"", false);
		} catch (IOException e) {
			log.warn("Unable to remove all docker Docker images for name filter \""+nameMatch+"\" due to : " + e.getMessage());
			return ActionResult.fail("Docker command error - " + e.getMessage());
		}
		for (String repoName: result) {
			if (!repoName.contains(nameMatch)) {
				continue;
			}
			for (ContainerInstance ci: findContainersByImageName(repoName)) {
				try {
					// A transitioning container is still sent to stopContainer, whose
					// startStopContainer waits in one-second steps until the state settles.
					if (ci.isRunning()) {
						ActionResult ar = stopContainer(ci.getName());
						if (!ar.isSuccess()) {
							log.error("Unable to stop container : "+ci.getName());
							return ar;
						}
						log.info("Stopped container : "+ci.getName());
					}
				} catch (ContainerInstanceTransitionException e) {
					log.warn("Will attempt to stop a transitioning container : "+ci.getName());
					ActionResult ar = stopContainer(ci.getName());
					if (!ar.isSuccess()) {
						log.error("Unable to stop container : "+ci.getName());
						return ar;
					}
				}
				ActionResult ar = removeContainer(ci.getName());
				if (!ar.isSuccess()) {
					log.error("Unable to remove container : "+ci.getName());
					return ar;
				}
				log.info("Removed container : "+ci.getName());
			}
			ActionResult ar = removeImageByName(repoName);
			if (!ar.isSuccess()) {
				log.error("Unable to remove image : "+repoName);
				return ar;
			}
			log.info("Removed image : "+repoName);
		}
		return ActionResult.success();
	}

	/**
	 * Null means not checked yet; the first call fixes the value for the life of this instance.
	 */
	private Boolean isDockerMachineUsage; // cached result of the docker-machine check
	private boolean isDockerMachineUsage() {
		if (isDockerMachineUsage == null) {
			synchronized (this) {
				if (isDockerMachineUsage == null) {
					// On detection, JVM-wide system properties for other components are set once,
					// inside the lock; the Windows mount-path conversion flag is only set on
					// Windows.
					isDockerMachineUsage = checkIfDockerMachineUsage();
					if (isDockerMachineUsage) {
						// set needed properties for docker-machine here
						if (LocalOs.isWindows()) {
							System.setProperty("convertWindowsLocalMountPath", "true");
						}
						System.setProperty("sshAccessPortFromHostOs", "23");
					}
					return isDockerMachineUsage;
				}
			}
		}
		return isDockerMachineUsage;
	}

	/**
	 * A failing lookup becomes a localized "action.command.fail" result instead of an exception,
	 * which the callers of start and stop rely on.
	 */
	private ActionResult startStopContainer(String containerName, boolean isStarting) {
		ContainerInstance ci = null;
		try {
			ci = findContainerForName(containerName);
		} catch (Exception e) {
			return ActionResult.fail(MessageFormat.format(resourceBundleFacade.get().getString("action.command.fail"), e.getMessage()));
		}
		if (ci == null) {
			log.warn("Unable to find container for name \"" + containerName + "\"");
			return ActionResult.fail("action.container.instance.not.found",
					MessageFormat.format(
							resourceBundleFacade.get().getString("action.container.instance.not.found"),
							containerName));
		}
		boolean isRunning = false;
		try {
			isRunning = ci.isRunning();
		} catch (ContainerInstanceTransitionException e) {
			log.warn("Container instance \"" + containerName + "\" is either starting or stopping...");
			// While the container is starting or stopping, the method sleeps one second and calls
			// itself again, repeating until the state settles or the sleep fails.
			if (!ThreadUtils.sleepSeconds(1L)) {
				return ActionResult.fail("Unable to sleep thread");
			}
			return startStopContainer(containerName, isStarting);
		}
		// Starting a running container or stopping a stopped one returns a failure with its own
		// key, so callers can tell it apart from a real error.
		if (isRunning && isStarting) {
			log.info("Will not start an already running container : "+ci);
			return ActionResult.fail("action.container.start.already.started", resourceBundleFacade.get().getString("action.container.start.already.started"));
		}
		if (!isRunning && !isStarting) {
			log.info("Will not stop an already stopped container : "+ci);
			return ActionResult.fail("action.container.stop.already.stopped", resourceBundleFacade.get().getString("action.container.stop.already.stopped"));
		}
		try {
			// The container is started or stopped by the ID found above, not by the supplied name.
			getExecutedCommandResult("docker " + (isStarting ? "start" : "stop") + " " + ci.getId(), false);
		} catch (Exception e) {
			log.error("Unable to " + (isStarting ? "start" : "stop") + " Docker instance ( " + ci + ") due to : " + e.getMessage());
			return ActionResult.fail("container_"+(isStarting ? "start" : "stop")+"_error", 
					"Unable to " + (isStarting ? "start" : "stop") + " the Docker instance( " + ci + ") due to - " + e.getMessage()
					);
		}
		return ActionResult.success();
	}

	/**
	 * Stops at the first match and returns null when nothing matches.
	 */
	private static String[] findFirstTuple(Collection<String> coll, int searchItemIndex, String searchFor) {
		List<String[]> result = findTuples(coll, searchItemIndex, searchFor, true);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * A null input gives an empty list. searchItemIndex must be below the token count of every
	 * line with two or more tokens, or indexing throws ArrayIndexOutOfBoundsException; e.g. index
	 * 3 needs four fields.
	 */
	private static List<String[]> findTuples(Collection<String> coll, int searchItemIndex, String searchFor,
			boolean isStopOnFirst) {
		final int atLeastNumItemsPerTuple = 2;
		List<String[]> foundTuples = new ArrayList<>();
		if (coll == null) {
			return foundTuples;

		}
		for (String line : coll) {
			// StringTokenizer merges adjacent separators and drops empty fields, so "id::Up"
			// yields two tokens, not three.
			StringTokenizer st = new StringTokenizer(line, dockerOutputSeparator);
			int numTokens = st.countTokens();
			// Lines with fewer than two fields, such as blank lines, are skipped with a warning
			// rather than failing the whole listing.
			if (numTokens < atLeastNumItemsPerTuple) {
				log.warn("Expected at least " + atLeastNumItemsPerTuple + " number of tokens in line : " + line);
				continue;
			}
			String[] tuple = new String[numTokens];
			for (int i = 0; i < numTokens; i++) {
				tuple[i] = st.nextToken();
			}
			// Both sides are lower-cased, so "Web" matches "web"; a null searchFor keeps every
			// line.
			if (searchFor != null && !searchFor.toLowerCase().equals(tuple[searchItemIndex].toLowerCase())) {
				continue;
			}
			foundTuples.add(tuple);
			// With isStopOnFirst the list holds at most one tuple.
			if (isStopOnFirst) {
				return foundTuples;
			}
		}
		return foundTuples;
	}

	private List<String> getExecutedCommandResult(String command, boolean isNativeCommand) throws IOException {
		return getExecutedCommandResult(command, isNativeCommand, null);
	}

	/**
	 * Non-native commands get the docker-machine environment of the "default" machine prepended so
	 * that docker reaches that machine. Native ones run bare, which is also how
	 * checkIfDockerMachineUsage can run without calling back into isDockerMachineUsage.
	 */
	private List<String> getExecutedCommandResult(String command, boolean isNativeCommand, ProgressLogger progressLogger) throws IOException {
		String[] commands;
		if (!isNativeCommand && isDockerMachineUsage()) {
			// On Windows a cmd FOR loop executes each line the env command prints; elsewhere eval
			// applies the printed exports.
			commands = new String[] { LocalOs.isWindows() ? "@FOR /f \"tokens=*\" %i IN ('docker-machine env --shell cmd default') DO @%i"
					: "eval \"$(docker-machine env default)\"",
					command };
		} else {
			commands = new String[] { command };
		}
		LocalOs.ExecCommandResult result = LocalOs.execCommand(progressLogger, commands);
		// A failed run still returns its output when stderr matches a known harmless pattern; any
		// other failure becomes an IOException carrying stderr.
		if (!isSuccessAndCheckForFakeErrors(result)) {
			throw createIoException(commands, result);
		}
		return result.getOutput();
	}

	private static ContainerInstance getContainerInstance(String id, String name, String runningStatus) {
		ContainerInstance containerInstance = new ContainerInstance();
		containerInstance.setId(id);
		containerInstance.setName(name);
		containerInstance.setRunningStatus(getRunningStatus(runningStatus));
		return containerInstance;
	}

	/**
	 * Docker's status text is matched by prefix: "Up " gives UP, "Exit" (as in "Exited (0) ...")
	 * gives EXIT, and "Created" gives UNMANAGED; anything else, such as "Restarting ...", is
	 * logged as an error and also gives UNMANAGED.
	 */
	private static ContainerInstance.Status getRunningStatus(String runningStatus) {
		Objects.requireNonNull(runningStatus, "Unable to determine status from a Null string");
		if (runningStatus.startsWith("Up ")) {
			return ContainerInstance.Status.UP;
		}
		if (runningStatus.startsWith("Exit")) {
			return ContainerInstance.Status.EXIT;
		}
		if (runningStatus.startsWith("Created")) {
			return ContainerInstance.Status.UNMANAGED;
		}
		log.error("Returning default status \"" + ContainerInstance.Status.UNMANAGED + "\" from string \"" + runningStatus + "\"");
		return ContainerInstance.Status.UNMANAGED;
	}

	private boolean checkIfDockerMachineUsage() {
		List<String> output = null;
		try {
			// Runs natively, without any docker-machine prefix; any exception, such as a missing
			// docker-machine command, means docker-machine is not used.
			output = getExecutedCommandResult("docker-machine ls --format \"{{.DriverName}}\"", true);
		} catch (Exception e) {
			log.info("Seams docker-machine command does not exist or is not accessible : " + e.getMessage());
			return false;
		}
		// One non-blank driver line, meaning at least one listed machine, is enough to use
		// docker-machine.
		for (String line : output) {
			if (line.trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isMountAccessibleFromContainer(File hostOsMountDirectory) {
		// Without docker-machine every folder counts as mountable; with it on Windows only folders
		// under the user home qualify, e.g. C:\Users\x\data but not D:\data; other systems always
		// get true.
		if (!isDockerMachineUsage()) {
			return true;
		}
		if (LocalOs.isWindows() && !hostOsMountDirectory.getAbsolutePath().startsWith(LocalOs.getUserHome())) {
			return false;
		}
		return true;
	}

	/**
	 * Injected by Spring through ApplicationEventPublisherAware; while it is null, publishEvent
	 * sends nothing.
	 */
	private ApplicationEventPublisher eventPublisher;

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	/**
	 * Starts as false, so a first check finding Docker stopped publishes nothing; only a change of
	 * status does.
	 */
	private boolean lastPublishedContainerStatus = false;
	private void publishEvent(ContainerRunningStatusSyncEvent event) {
		if (eventPublisher != null && lastPublishedContainerStatus != event.isContainerRunning()) {
			lastPublishedContainerStatus = event.isContainerRunning();
			eventPublisher.publishEvent(event);
		}
	}

	/**
	 * Checks run in order and the first matching stderr pattern turns a failure into success. Most
	 * are guarded by the absence of "Exception" or lowercase "error" in stderr, and some also
	 * require non-empty stdout, so a bare warning with no output still fails.
	 */
	private static boolean isSuccessAndCheckForFakeErrors(LocalOs.ExecCommandResult result) {
		if (result.isSuccess()) {
			return true;
		}
		String errorMessage = result.getError().toString();
		// ---- check for false errors ----
		if (errorMessage.contains("WARNING: An illegal reflective access operation has occurred") && !errorMessage.contains("Exception")) {
			// ignore this error (for Spark or jdk)
			log.info("Ignoring false error : "+errorMessage);
			return true;
		}
		// Non-empty output is required here, so this warning alone with nothing printed on stdout
		// still counts as a failure.
		if (errorMessage.contains("WARNING: Using incubator modules") && !errorMessage.contains("Exception") && !result.getOutput().isEmpty()) {
			log.info("Ignoring false error : " + errorMessage); // WARNING: Using incubator modules: jdk.incubator.vector
			return true;
		}
		if (errorMessage.contains("WARNING: pid has changed for nodemanager, skip deleting pid file") && !errorMessage.contains("Exception")) {
			log.info("Ignoring false error : " + errorMessage);
			return true;
		}
		if (errorMessage.contains("WARNING: Attempting to execute replacement") && !errorMessage.contains("Exception")) {
			log.info("Ignoring false error : " + errorMessage);
			return true;
		}
		if (errorMessage.contains(" does not exist. Creating") && !errorMessage.contains("Exception")) {
			log.info("Ignoring service call error : " + errorMessage);
			return true;
		}
		// Both texts must appear: a forced stop after the graceful stop failed is treated as done.
		if (errorMessage.contains("did not stop gracefully") && errorMessage.contains("kill -9")) {
			log.info("Ignoring service call error : " + errorMessage);
			return true;
		}
		// Stderr must start with '#' and contain the ssh banner text, and stdout must be
		// non-empty.
		if (errorMessage.startsWith("#") && errorMessage.contains("OpenSSH") && !result.getOutput().isEmpty()) {
			log.info("Ignoring false error : " + errorMessage);
			return true;
		}
		// Both markers and non-empty stdout are needed before this job-status chatter on stderr is
		// accepted.
		if (errorMessage.contains("ResourceManager") && errorMessage.contains("YarnClientImpl") && !result.getOutput().isEmpty()) {
			log.info("Ignoring service call error : " + errorMessage); // 23:19:55.729 ResourceManager RMAppImpl: application_1615274424215_0005 State change from FINISHING to FINISHED
			return true;
		}
		// The "error" test is case-sensitive, so a build log with these step lines and an
		// uppercase "ERROR" is still accepted.
		if (!errorMessage.contains("error") && errorMessage.contains(" RUN mkdir ") && errorMessage.contains(" WORKDIR /home/")) {
			// Format ... STEP 5/7: RUN mkdir -p /home/<user>/... STEP 6/7: WORKDIR /home/<user>
			log.info("Ignoring service call error : " + errorMessage);
			return true;
		}
		// Build progress mentioning an image scan is accepted when lowercase "error" is absent, as
		// in the sample below whose failure lines are uppercase.
		if (!errorMessage.contains("error") && errorMessage.contains(" Snyk ") && errorMessage.contains("docker scan")) {
			// Format ... STEP 6/11: COPY security/snyk/* /root/.config/configstore/
            //--> 5f78915e0a88
            //ERROR [snyk] Unable to determine your project type.
            //To fix this, please describe your project using Snyk CLI (https://snyk.io/docs/using-snyk) and specify which package manager to use:
            //container:fedora:33
            //To see the full documentation, run `snyk container test --help`.
            //
            //WARNING [snyk] You can scan and test your local image. See all our capabilities by visiting `docker scan --help`.
            //--> 393be7da99ed
            //STEP 7/11: USER ${user}
			log.info("Ignoring service call error : " + errorMessage);
			return true;
		}
		return false;
	}

	private static IOException createIoException(String[] commands, LocalOs.ExecCommandResult result) {
		final String errorAsStr = result.getError().toString();
		// Either truncation text yields an EOFException, which createImage catches separately; any
		// other failure yields a plain IOException, and both carry the stderr text.
		if (errorAsStr.contains("Unexpected EOF in archive") || errorAsStr.contains("unexpected end of file")) {
			return new EOFException("Unable to execute \"" + commandAsStringSimplified(commands) + "\". Error : " + errorAsStr);
		}
		return new IOException("Unable to execute \"" + commandAsStringSimplified(commands) + "\". Error : " + errorAsStr);
	}

	/**
	 * Null or empty input gives "n/a"; otherwise Arrays.toString renders e.g. "[docker rm abc]".
	 */
	private static String commandAsStringSimplified(String[] commands) {
		if (commands == null || commands.length < 1) {
			return "n/a";
		}
		String[] shownCommands;
		// Only the Windows docker-machine prefix is hidden from messages; the eval prefix used on
		// other systems stays in the text.
		if (commands[0].startsWith("@FOR /f")) {
			shownCommands = Arrays.copyOfRange(commands, 1, commands.length);
		} else {
			shownCommands = commands;
		}
		return Arrays.toString(shownCommands);
	}
}
