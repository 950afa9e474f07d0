/*
 * Edits the environment settings pane and checks what reaches the demo workspace's config, which
 * networks the container manager sees and how node addresses follow a network change. The last
 * test reads the settings through a second persistence instance to check a later flush keeps the
 * saved nodes. All tests share the running application and demo workspace, and the network tests
 * restore the values they change.
 */
package com.ralrivel.hadjo.view.settings;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.setText;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterSoftwareManagerDefaultImpl;
import com.ralrivel.hadjo.components.persist.file.PersistenceManagerFileImpl;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.model.factory.NetworkFactory;

class EnvironmentSettingsTest {

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
	}

	@Test
	void savedEnvironmentIsPersistedAndItsNetworkCreatedInvalidValueRefusedResetRestores() throws Exception {
		menu("menuitem_environment");
		Parent pane = waitForWindow("#usernameInput");

		setText(pane, "#usernameInput", "hadoopu");
		setText(pane, "#containerNetworkRangeInput", "172.31.0.0/16");
		later(() -> ((Button) find(pane, "#saveButton")).fire());
		// The user appears in the config once the save finishes, after which the range is checked
		// and the network of that range must exist.
		waitUntil(() -> FxTestSupport.demoWorkspaceConfig().contains("cluster.user=hadoopu"));
		assertTrue(FxTestSupport.demoWorkspaceConfig().contains("cluster.network.range=172.31.0.0/16"));
		assertTrue(ComponentFacade.getContainerManager().isExisting(NetworkFactory.create("hadjo-network", "172.31.0.0/16")));

		// A mount directory of /root/ is refused with an alert naming it; cancelling leaves the
		// pane and the main window's node button usable.
		setText(pane, "#remoteMountDirInput", "/root/");
		later(() -> ((Button) find(pane, "#saveButton")).fire());
		answer(waitForAlert("/root/"), ButtonData.CANCEL_CLOSE);
		// the save left the pane's own navigation as it was
		assertFalse(find(FxTestSupport.mainWindow(), "#clusterNodesButton").isDisable());

		// "x1" is refused as a user name, and the stored user stays hadoopu.
		setText(pane, "#usernameInput", "x1");
		later(() -> ((Button) find(pane, "#saveButton")).fire());
		answer(waitForAlert("x1"), ButtonData.CANCEL_CLOSE);
		assertEquals("hadoopu", ComponentFacade.getClusterManager().getEnvironment().getOsClusterUser());

		// Reset, after confirming that changes are lost, brings back the saved user.
		later(() -> ((Button) find(pane, "#resetButton")).fire());
		answer(waitForAlert(ComponentFacade.getResourceBundleFacade().get().getString("app.warn.changes.lost")), ButtonData.YES);
		waitUntil(() -> "hadoopu".equals(((TextField) find(pane, "#usernameInput")).getText()));
	}

	@Test
	void existingNetworkIsReusedWithTheNodesMovedIntoItsRange() throws Exception {
		FxTestSupport.defineCluster(1, "jdk-11.0.2");
		Network network = ComponentFacade.getClusterManager().getEnvironment().getNetwork();
		// Kept so the original network can be restored at the end.
		String name = network.getNetworkName(), range = network.getNetworkRange();
		// The network exists before the save, so the environment points at it instead of creating
		// it, and every node's address moves into 10.78.
		assertTrue(ComponentFacade.getContainerManager().createNetwork(NetworkFactory.create("hadjo-reused", "10.78.0.0/16")).isSuccess());
		saveNetwork("hadjo-reused", "10.78.0.0/16");
		assertTrue(ComponentFacade.getClusterManager().getClusterNodes().stream().allMatch(cn -> cn.getIp().startsWith("10.78.")));
		saveNetwork(name, range);
	}

	@Test
	void environmentSavedBeforeTheNodesAreReadKeepsTheSavedNodes() throws Exception {
		FxTestSupport.defineCluster(1, "jdk-11.0.2");
		// The node list must be on disk before the second instance reads it.
		waitUntil(() -> FxTestSupport.demoWorkspaceConfig().contains("cluster.instance.namesList=master,slave1"));
		// A separate persistence instance reads the same workspace; its events are routed back to
		// itself.
		PersistenceManagerFileImpl persistence = new PersistenceManagerFileImpl(ComponentFacade.getSettingsManager(),
				ComponentFacade.getUserSettingsManager(), new ClusterSoftwareManagerDefaultImpl("/resources/settings/software-catalogue.properties", false));
		persistence.setApplicationEventPublisher(event -> persistence.onApplicationEvent((ApplicationEvent) event));
		String password = persistence.getEnvironment().getOsRootUserPassword();
		// Changing only the password and flushing must keep the node list; the old password is
		// then written back.
		persistence.getEnvironment().setOsRootUserPassword(password + "2");
		persistence.flush(false);
		assertTrue(FxTestSupport.demoWorkspaceConfig().contains("cluster.instance.namesList=master,slave1"));
		persistence.getEnvironment().setOsRootUserPassword(password);
		persistence.flush(false);
	}

	private static void saveNetwork(String name, String range) throws Exception {
		menu("menuitem_environment");
		Parent pane = waitForWindow("#containerNetworkNameInput");
		setText(pane, "#containerNetworkNameInput", name);
		setText(pane, "#containerNetworkRangeInput", range);
		later(() -> ((Button) find(pane, "#saveButton")).fire());
		// The trailing newline makes the match whole, so a name that is a prefix of another does
		// not pass.
		waitUntil(() -> FxTestSupport.demoWorkspaceConfig().contains("cluster.network.name=" + name + "\n"));
	}
}
