/*
 * Checks the first start on a fresh user home. The title names the demo workspace, and the user
 * settings and the demo workspace's cluster configuration are written under .hadjo. Docker is
 * reported running with its version, and the host mount directory sits in the user home.
 */
package com.ralrivel.hadjo;

import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.mainWindow;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.components.ComponentFacade;

class StartTest {

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
	}

	@Test
	void mainWindowShowsTheClusterMonitorOfTheDemoWorkspace() throws Exception {
		assertEquals("hadjo - workspace demo", onFx(() -> MainApp.currentStage().getTitle()));
		File userSettings = new File(System.getProperty("user.home"), ".hadjo/user-settings/user-settings.properties");
		assertTrue(userSettings.isFile());
		assertTrue(new File(userSettings.getParentFile(), "workspaces/demo/cluster_config.properties").isFile());

		// The container status label is filled after the window shows, so it is polled for up to
		// 300 tries 100 ms apart.
		FxTestSupport.waitUntil(() -> "Docker is running".equals(((Label) find(mainWindow(), "#containerStatus")).getText()));
		assertTrue(onFx(() -> ((Label) find(mainWindow(), "#containerVersion")).getText()).startsWith("Docker version"));
		assertEquals(new File(System.getProperty("user.home"), "docker_run_mount"),
				ComponentFacade.getClusterManager().getEnvironment().getHostOsMountDirectory());
	}
}
