/*
 * Takes one image, one network and one container through their whole life against the Docker
 * installation of the machine running the test. It checks the ActionResult of each step, and
 * checks that repeated or out-of-order calls fail with their error codes. At the end it removes
 * the container, the network and the image in that order.
 */
package com.ralrivel.hadjo.components.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.model.factory.NetworkFactory;
import com.ralrivel.hadjo.util.ActionResult;

class ContainerManagerDockerImplTest {

	@TempDir
	Path buildDir;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
	}

	@Test
	void imageNetworkAndContainerLifeCycleThroughTheDockerCommandLine() throws Exception {
		ContainerManager containerManager = ComponentFacade.getContainerManager();
		assertTrue(containerManager.isInstalled());
		assertTrue(containerManager.isRunning());

		List<String> buildLog = new ArrayList<>();
		// The directory name holds a space, so the build runs from a path with a space in it. The
		// Dockerfile is not written yet at this point.
		Path dockerfile = Files.createDirectory(buildDir.resolve("image build")).resolve("Dockerfile");
		// This first build fails because the Dockerfile does not exist yet.
		assertFalse(containerManager.createImage("lifecycle-image", dockerfile.toFile(), buildLog::add).isSuccess());
		Files.writeString(dockerfile, "FROM ubuntu:22.04\nRUN echo built\n");
		assertTrue(containerManager.createImage("lifecycle-image", dockerfile.toFile(), buildLog::add).isSuccess());
		// The Dockerfile has two instructions, so the last build step is expected in the log,
		// which is passed line by line, as Step 2/2.
		assertTrue(buildLog.stream().anyMatch(line -> line.startsWith("Step 2/2")));
		assertNotNull(containerManager.findImageId("lifecycle-image"));

		Network network = NetworkFactory.create("lifecycle-net", "10.77.0.0/16");
		assertTrue(containerManager.createNetwork(network).isSuccess());
		assertTrue(containerManager.isExisting(network));
		// Creating the same network a second time fails because it already exists.
		assertFalse(containerManager.createNetwork(network).isSuccess());

		assertTrue(containerManager.createContainer(
				ContainerCreateConfigFactory.create("lifecycle-node", "lifecycle-image", "--net lifecycle-net")).isSuccess());
		// Reusing a container name fails with the node-name-in-use code, even with other options.
		assertEquals("cluster.node.name.in.use", containerManager.createContainer(
				ContainerCreateConfigFactory.create("lifecycle-node", "lifecycle-image")).getErrorCode());
		assertTrue(containerManager.startContainer("lifecycle-node").isSuccess());
		assertTrue(containerManager.findContainerForName("lifecycle-node").isRunning());
		// Starting an already running container again returns an error code rather than success.
		assertEquals("action.container.start.already.started", containerManager.startContainer("lifecycle-node").getErrorCode());

		ActionResult exec = containerManager.executeOnContainer("lifecycle-node", "echo hello", "echo world");
		assertTrue(exec.isSuccess(), exec.getErrorMessage());
		// Each command's output line becomes one success result, in the order the commands were
		// given.
		assertEquals(List.of("hello", "world"), exec.getSuccessResults());

		assertTrue(containerManager.stopContainer("lifecycle-node").isSuccess());
		// Executing on a stopped container is refused with the stopped-status code.
		assertEquals("cluster.monitor.container.status.stopped",
				containerManager.executeOnContainer("lifecycle-node", "echo hello").getErrorCode());
		assertTrue(containerManager.removeContainer("lifecycle-node").isSuccess());
		assertNull(containerManager.findContainerForName("lifecycle-node"));
		assertTrue(containerManager.removeNetwork(network).isSuccess());
		assertTrue(containerManager.removeImageByName("lifecycle-image").isSuccess());
	}
}
