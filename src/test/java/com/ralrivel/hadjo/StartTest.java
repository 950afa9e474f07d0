package com.ralrivel.hadjo;

import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.view.AbstractController;
import com.ralrivel.hadjo.view.AbtsractWindowController;
import com.ralrivel.hadjo.view.FxmlContent;
import com.ralrivel.hadjo.view.UiLayout;

class StartTest {

	@BeforeAll
	static void start() {
		FxTestSupport.init();
	}

	@Test
	void rootWindowAndClusterMonitorPaneLoadOnTheDemoWorkspace() throws Exception {
		FxmlContent<BorderPane, AbtsractWindowController> root = onFx(() -> ComponentFacade.loadFxml(UiLayout.Root));

		assertEquals("hadjo - workspace demo", root.getController().getTitle());
		File userSettings = new File(System.getProperty("user.home"), ".hadjo/user-settings/user-settings.properties");
		assertTrue(userSettings.isFile());
		assertTrue(new File(userSettings.getParentFile(), "workspaces/demo/cluster_config.properties").isFile());

		FxmlContent<Pane, AbstractController> monitor = onFx(() -> ComponentFacade.loadFxml(UiLayout.ClusterMonitor));
		FxTestSupport.waitUntil(() -> "Docker is running".equals(((Label) monitor.getLoadedObject().lookup("#containerStatus")).getText()));
		assertTrue(((Label) monitor.getLoadedObject().lookup("#containerVersion")).getText().startsWith("Docker version"));
		assertEquals("demo", ComponentFacade.getWorkspaceManager().getActiveWorkspace());
		assertEquals(new File(System.getProperty("user.home"), "docker_run_mount"),
				ComponentFacade.getClusterManager().getEnvironment().getHostOsMountDirectory());
	}
}
