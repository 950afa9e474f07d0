/*
 * Drives the Build dialog of the main window end to end against Docker. A master, two slaves and a
 * software set build an image, and the generated Dockerfile and configuration archives are checked
 * under the storage's build directory. A set missing a dependency stops with the dependency named
 * in the log. Both tests open the dialog from the menu, confirm Start, and close it with Cancel.
 */
package com.ralrivel.hadjo.view.cluster;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.TextArea;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.util.RuntimeConfigurator;
import com.ralrivel.hadjo.util.WorkspaceUtils;

class ClusterBuildTest {

	private static ClusterManager clusterManager;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
		clusterManager = ComponentFacade.getClusterManager();
	}

	@Test
	void buildCreatesTheImageFromTheGeneratedDockerfileAndConfigArchives() throws Exception {
		// With two slaves, three nodes are defined: master, slave1 and slave2.
		FxTestSupport.defineCluster(2, "jdk-11.0.2", "hadoop-3.3.6", "apache-zookeeper-3.8.4-bin");

		Parent dialog = openBuildDialog();
		FxTestSupport.startBuild(dialog);
		// The build runs asynchronously, so the log area is polled until it shows the success
		// message.
		waitUntil(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText().contains(text("cluster.build.success")));
		assertTrue(onFx(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText()).contains("Step 1/"));
		closeBuildDialog(dialog);

		assertNotNull(ComponentFacade.getContainerManager().findImageId(WorkspaceUtils.getActiveWorkspaceImageName()));
		File build = new File(RuntimeConfigurator.getApplicationStorageHomeDirectory(), "build");
		String dockerfile = Files.readString(new File(build, "Dockerfile").toPath());
		assertTrue(dockerfile.startsWith("FROM ubuntu:22.04"));
		assertTrue(dockerfile.contains("hadoop-3.3.6.tar.gz"));
		Environment environment = clusterManager.getEnvironment();
		// The expected strings end with a newline, so each password must appear on a full chpasswd
		// line of its own.
		assertTrue(dockerfile.contains("RUN echo 'root:" + environment.getOsRootUserPassword() + "' | chpasswd\n"), dockerfile);
		assertTrue(dockerfile.contains("RUN echo '" + environment.getOsClusterUser() + ":" + environment.getOsClusterUserPassword() + "' | chpasswd\n"), dockerfile);
		String coreSite = tarEntry(new File(build, "install"), "core-site.xml");
		// The core-site.xml found in an archive of the install directory must name master as the
		// HDFS host and contain no ${ left unreplaced.
		assertTrue(coreSite.contains("hdfs://master:9000"), coreSite);
		assertFalse(coreSite.contains("${"), coreSite);
		// After the build the image is clean. Adding Kafka to a slave's list in memory marks it
		// dirty again without any new build.
		assertFalse(WorkspaceUtils.isWorkspaceBuiltImageDirty());

		ClusterNode slave = clusterManager.getClusterNodes().get(1);
		slave.getSoftwareList().add(FxTestSupport.software("kafka_2.13-3.7.0"));
		assertTrue(WorkspaceUtils.isWorkspaceBuiltImageDirty());
	}

	@Test
	void missingDependencyStopsTheBuildWithItsMessage() throws Exception {
		// Zero slaves gives a master only. Kafka is given without Zookeeper, so the log is
		// expected to name Apache Zookeeper and lack the success message.
		FxTestSupport.defineCluster(0, "jdk-11.0.2", "kafka_2.13-3.7.0");

		Parent dialog = openBuildDialog();
		FxTestSupport.startBuild(dialog);
		waitUntil(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText().contains("Apache Zookeeper"));
		assertFalse(onFx(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText()).contains(text("cluster.build.success")));
		closeBuildDialog(dialog);
	}

	private static Parent openBuildDialog() throws Exception {
		menu("menuitem_small_build");
		return waitForWindow("#buildLogTextArea");
	}

	private static void closeBuildDialog(Parent dialog) throws Exception {
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());
		// waitForWindow searches every shown window, so the dialog must be hidden before a later
		// lookup could find it instead of a new one.
		waitUntil(() -> !dialog.getScene().getWindow().isShowing());
	}

	/**
	 * Scans each .tar of the directory and returns, decoded as UTF-8, the first entry whose name
	 * ends with the given name. It throws AssertionError if no archive holds one.
	 */
	private static String tarEntry(File dir, String name) throws Exception {
		for (File tar : dir.listFiles((d, n) -> n.endsWith(".tar"))) {
			try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(tar))) {
				TarArchiveEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					if (entry.getName().endsWith(name)) {
						return new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
			}
		}
		throw new AssertionError("No " + name + " in the config archives of " + dir);
	}
}
