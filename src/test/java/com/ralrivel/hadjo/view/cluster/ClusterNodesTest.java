/*
 * Adds, edits and deletes nodes through the cluster monitor's buttons and node dialog. After each
 * change it checks the ClusterManager's list, the monitor table and the demo workspace's saved
 * configuration. A second test gives the dialog an invalid name, an invalid IP and an empty
 * software selection, and checks that each is refused with an alert and no node is added. The
 * first test relies on the empty node list set in start, expecting the master first and the slave
 * second.
 */
package com.ralrivel.hadjo.view.cluster;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.buttonWithText;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.setText;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;

class ClusterNodesTest {

	private static Parent monitor;
	private static ClusterManager clusterManager;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
		monitor = FxTestSupport.mainWindow();
		clusterManager = ComponentFacade.getClusterManager();
		// The nodes are copied into a new list first, because removeClusterNode changes the list
		// being iterated.
		clusterManager.getClusterNodes().stream().collect(Collectors.toList()).forEach(clusterManager::removeClusterNode);
	}

	@Test
	void addEditAndDeleteNodesKeptInTheWorkspace() throws Exception {
		addNode("master", "jdk-11.0.2", "hadoop-3.3.6");
		String masterIp = clusterManager.getMasterNode().getIp();
		String slaveIp = masterIp.substring(0, masterIp.lastIndexOf('.') + 1) + (Integer.parseInt(masterIp.substring(masterIp.lastIndexOf('.') + 1)) + 1);
		later(() -> find(monitor, "#addClusterNodeButton").fireEvent(new javafx.event.ActionEvent()));
		Parent dialog = waitForWindow("#instanceName");
		// The add dialog proposes the next free IP without the test typing one.
		assertEquals(slaveIp, onFx(() -> ((TextField) find(dialog, "#instanceIpAddress")).getText()));
		setText(dialog, "#instanceName", "slave1");
		ok(dialog);
		waitUntil(() -> clusterManager.getClusterNodes().size() == 2);

		ClusterNode slave = clusterManager.getClusterNodes().get(1);
		// The test gave the slave no software, yet it holds the master's two, so the dialog starts
		// with software already selected. Names are sorted before the comparison.
		assertEquals(List.of("Apache Hadoop 3.3.6", "jdk 11.0.2"),
				slave.getSoftwareList().stream().map(is -> is.asName()).sorted().collect(Collectors.toList()));
		// The workspace configuration is written asynchronously, so it is polled until the new
		// node's IP line appears.
		waitUntil(() -> FxTestSupport.demoWorkspaceConfig().contains("cluster.instance.slave1.ip=" + slaveIp));
		assertTrue(FxTestSupport.demoWorkspaceConfig().contains("cluster.instance.namesList=master,slave1"));

		// Each row's buttons carry ids built from the node's name, so the renamed node is reached
		// as worker1 below.
		fireRowButton("#ui_node_button_manage_slave1");
		Parent edit = waitForWindow("#instanceName");
		setText(edit, "#instanceName", "worker1");
		ok(edit);
		waitUntil(() -> "worker1".equals(clusterManager.getClusterNodes().get(1).getName()));
		// Renaming changes the property keys, which are built from the node's name.
		waitUntil(() -> FxTestSupport.demoWorkspaceConfig().contains("cluster.instance.worker1.ip"));

		fireRowButton("#ui_node_button_delete_worker1");
		// The delete confirmation is found by the node's name in its text.
		answer(waitForAlert("worker1"), ButtonData.YES);
		waitUntil(() -> clusterManager.getClusterNodes().size() == 1);
		waitUntil(() -> ((TableView<?>) find(monitor, "#tableView")).getItems().size() == 1);
		waitUntil(() -> !FxTestSupport.demoWorkspaceConfig().contains("worker1"));
	}

	@Test
	void invalidNameIpOrNoSoftwareIsRefusedWithItsMessage() throws Exception {
		later(() -> find(monitor, "#addClusterNodeButton").fireEvent(new javafx.event.ActionEvent()));
		Parent dialog = waitForWindow("#instanceName");
		setText(dialog, "#instanceName", "a!");
		ok(dialog);
		// Each refusal alert contains the rejected value. CANCEL_CLOSE closes the alert and leaves
		// the dialog open for the next attempt.
		answer(waitForAlert("a!"), ButtonData.CANCEL_CLOSE);
		setText(dialog, "#instanceName", "valid");
		setText(dialog, "#instanceIpAddress", "300.1.1.1");
		ok(dialog);
		answer(waitForAlert("300.1.1.1"), ButtonData.CANCEL_CLOSE);
		setText(dialog, "#instanceIpAddress", "172.30.0.9");
		// The selected-software list is emptied directly instead of through the move buttons.
		onFx(() -> {
			ListView<InstallableSoftware> selected = find(dialog, "#selectedSoftwareListView");
			selected.getItems().clear();
			return null;
		});
		ok(dialog);
		answer(waitForAlert(ComponentFacade.getResourceBundleFacade().get().getString("cluster.node.software.none.selected")),
				ButtonData.CANCEL_CLOSE);
		onFx(() -> {
			// The dialog is hidden without pressing OK, so no node should be added.
			dialog.getScene().getWindow().hide();
			return null;
		});
		assertTrue(clusterManager.getClusterNodes().stream().noneMatch(cn -> cn.getName().equals("valid")));
	}

	private static void addNode(String name, String... softwareIds) throws Exception {
		later(() -> find(monitor, "#addClusterNodeButton").fireEvent(new javafx.event.ActionEvent()));
		Parent dialog = waitForWindow("#instanceName");
		setText(dialog, "#instanceName", name);
		onFx(() -> {
			ListView<InstallableSoftware> available = find(dialog, "#availableSoftwareListView");
			for (String id : softwareIds) {
				// Each id is selected among the available software and moved right one at a time.
				// get() throws if the id is not offered.
				available.getSelectionModel().select(available.getItems().stream().filter(is -> is.getId().equals(id)).findFirst().get());
				((Button) find(dialog, "#buttonPickListMoveRight")).fire();
			}
			return null;
		});
		ok(dialog);
		// OK only queues the action, so the test waits until the manager holds the new node.
		waitUntil(() -> clusterManager.getClusterNodes().stream().anyMatch(cn -> cn.getName().equals(name)));
	}

	/**
	 * Presses a button of a node's row once the row is drawn.
	 */
	private static void fireRowButton(String selector) throws Exception {
		// waitForWindow polls until the row holding the button is drawn, then the button is taken
		// from that window.
		Button button = find(waitForWindow(selector), selector);
		later(button::fire);
	}

	private static void ok(Parent dialog) {
		// OK may open a modal alert, so it is fired without waiting for the FX thread.
		later(() -> buttonWithText(dialog, "OK").fire());
	}
}
