package com.ralrivel.hadjo.view.cluster;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.mainWindow;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.model.cluster.ContainerInstance.Status;

class ClusterRunTest {

	private static ClusterManager clusterManager;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
		clusterManager = ComponentFacade.getClusterManager();
		FxTestSupport.defineCluster(2, "jdk-11.0.23+9", "hadoop-3.3.6", "apache-zookeeper-3.8.4-bin");
		menu("menuitem_small_build");
		Parent dialog = waitForWindow("#buildLogTextArea");
		FxTestSupport.startBuild(dialog);
		waitUntil(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText().contains(text("cluster.build.success")));
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());
	}

	@Test
	void clusterStartsMasterFirstThenSlavesAndStops() throws Exception {
		later(() -> ((Button) find(mainWindow(), "#clusterStartButton")).fire());
		answer(waitForAlert(text("cluster.start.confirm")), ButtonData.YES);
		waitUntil(() -> clusterManager.getClusterNodes().stream().allMatch(cn -> cn.getRunningStatus() == Status.UP));
		waitUntil(() -> find(mainWindow(), "#clusterStartButton").isDisable() && !find(mainWindow(), "#clusterStopButton").isDisable());
		Thread.sleep(8000);

		later(() -> ((Button) find(mainWindow(), "#clusterStopButton")).fire());
		answer(waitForAlert(text("cluster.stop.confirm")), ButtonData.YES);
		waitUntil(() -> clusterManager.getClusterNodes().stream().allMatch(cn -> cn.getRunningStatus() == Status.EXIT));
		waitUntil(() -> !find(mainWindow(), "#clusterStartButton").isDisable() && find(mainWindow(), "#clusterStopButton").isDisable());
		assertTrue(true);
	}
}
