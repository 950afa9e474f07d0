/*
 * Drives the application's UI and cluster manager through one session on a real cluster. Setup
 * defines a master and two slaves with Hadoop, Zookeeper and Kafka, records every status-bar text
 * and builds the image. The ordered tests then start the cluster, inspect it, run a command, copy
 * files, stop single nodes, stop everything and finally rebuild and run a one-slave Hadoop 2
 * cluster. State is shared through the static cluster manager and the running nodes, so each test
 * after the first relies on what its predecessors left. Helpers poll UI state with waitUntil and
 * touch JavaFX nodes through onFx or later.
 */
package com.ralrivel.hadjo.view.cluster;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.mainWindow;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.setText;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.cluster.log.ClusterApplicationLogDataLocalHadoopLogImpl;
import com.ralrivel.hadjo.components.cluster.log.NodeLogLine;
import com.ralrivel.hadjo.components.cluster.log.YarnLogContentHtmlImpl;
import com.ralrivel.hadjo.components.ui.WidgetManager.ImageType;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance.Status;
import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.FileCopyHdfs;
import com.ralrivel.hadjo.util.FileCopyMasterLocalOs;
import com.ralrivel.hadjo.util.SoftwareUtils;
import com.ralrivel.hadjo.util.StringUtils;

/**
 * Jobs on a running cluster of a master and two slaves, in the order a user would take them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterRunTest {

	/**
	 * Set once in start and read by every test and helper; node(...) and the wait conditions read
	 * its node list.
	 */
	private static ClusterManager clusterManager;
	/**
	 * Every text the status label takes, appended on the FX thread by the listener from start and
	 * read on the test thread by startCluster; a copy-on-write list lets both threads use it
	 * without locking.
	 */
	private static final List<String> statusTexts = new CopyOnWriteArrayList<>();

	/**
	 * JUnit gives each test instance its own temporary directory; only the upload test uses it.
	 */
	@TempDir
	File tempDir;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
		clusterManager = ComponentFacade.getClusterManager();
		FxTestSupport.defineCluster(2, "jdk-11.0.2", "hadoop-3.3.6", "apache-zookeeper-3.8.4-bin", "kafka_2.13-3.7.0");
		// slave1's address begins with slave2's, as x.x.x.41 with x.x.x.4
		node("slave1").setIp(node("slave2").getIp() + "1");
		// The listener is attached on the FX thread; onFx runs the block there and returns its
		// value, hence the null.
		onFx(() -> {
			((Label) find(mainWindow(), "#statusLabel")).textProperty().addListener((value, old, text) -> statusTexts.add(text));
			return null;
		});
		// The image is built once, after the cluster and the altered address are defined, so the
		// ordered tests start from a built image.
		buildImage();
	}

	@Test
	@Order(1)
	void clusterStartStartsEveryNodeAndItsServicesAndSwitchesTheToolbar() throws Exception {
		// All three products are named, so startCluster waits for a success text for each product
		// on each of the three nodes.
		startCluster("Apache Hadoop", "Apache Zookeeper", "Apache Kafka");
		// After a start the toolbar flips: start and build disabled, stop enabled, and the crash
		// menu holds one item per node, three here.
		waitUntil(() -> find(mainWindow(), "#clusterStartButton").isDisable() && !find(mainWindow(), "#clusterStopButton").isDisable()
				&& find(mainWindow(), "#clusterBuildButton").isDisable()
				&& ((MenuButton) find(mainWindow(), "#clusterInstanceCrashButton")).getItems().size() == 3);
	}

	@Test
	@Order(2)
	void statisticsShowOneRowPerNodeWithTheEngineFigures() throws Exception {
		FxTestSupport.dismissAlerts();
		menu("menuitem_small_stats");
		// The statistics window is recognised by a column only it has.
		Parent dialog = waitForWindow("#ramUsageLimitColumn");
		// Passes once there is one non-null row per node and at least one cell ends in "%", so the
		// figures are filled in and not just the rows.
		waitUntil(() -> ((TableView<?>) find(dialog, "#tableView")).getItems().size() == 3
				&& ((TableView<?>) find(dialog, "#tableView")).getItems().stream().allMatch(row -> row != null)
				&& dialog.lookupAll(".table-cell").stream().anyMatch(
						cell -> String.valueOf(((javafx.scene.control.TableCell<?, ?>) cell).getItem()).endsWith("%")));
		// later fires the button on the FX thread without the test waiting for the click.
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());
	}

	@Test
	@Order(3)
	void softwareLinkShowsTheServiceRunningAndOpensTheNodeServicesListening() throws Exception {
		// The master may list the extra ports beyond its Hadoop master processes, a slave only
		// two; assertServicesListening shows how the list is split.
		assertServicesListening("master", "hadoop-3.3.6", "2181", "9092", "10020", "10033", "19888");
		assertServicesListening("slave1", "hadoop-3.3.6", "2181", "9092");
	}

	@Test
	@Order(4)
	void commandRunsOnTheMasterAndItsOutputIsShown() throws Exception {
		FxTestSupport.dismissAlerts();
		menu("menuitem_master_exec");
		// The prompt is found by its message text from the resource bundle.
		DialogPane input = waitForAlert(text("menu.cluster.interaction.master.os.exec.prompt"));
		// Two commands in one line, so the check below expects both outputs joined by a newline in
		// the page text.
		setText(input, ".text-field", "echo hello; echo world");
		answer(input, ButtonData.OK_DONE);
		DialogPane output = (DialogPane) waitForWindow(".web-view");
		// The text is read through the web engine's script call and polled, since the page content
		// can arrive after the dialog shows.
		waitUntil(() -> String.valueOf(((WebView) find(output, ".web-view")).getEngine()
				.executeScript("document.body.innerText")).contains("hello\nworld"));
		answer(output, ButtonData.OK_DONE);
	}

	@Test
	@Order(5)
	void localFileIsUploadedToTheMasterAndToHdfs() throws Exception {
		File upload = new File(tempDir, "data.txt");
		Files.writeString(upload.toPath(), "some data");
		// The cluster user's home directory on the master, where the file lands.
		String home = "/home/" + clusterManager.getEnvironment().getOsClusterUser();
		// The copy goes straight through the copy classes rather than the UI; the result's error
		// message is shown if the assertion fails.
		ActionResult result = new FileCopyMasterLocalOs().copyRemote(clusterManager, ComponentFacade.getContainerManager(), upload, home);
		assertTrue(result.isSuccess(), result.getErrorMessage());
		// Reading the file back on the master gives one result per output line, here the single
		// content line.
		ActionResult listed = ComponentFacade.getContainerManager().executeOnContainer("master", "cat " + home + "/data.txt");
		assertEquals(List.of("some data"), listed.getSuccessResults());

		// "input" is a relative HDFS path; the listing below resolves it the same way.
		ActionResult hdfs = new FileCopyHdfs().copyRemote(clusterManager, ComponentFacade.getContainerManager(), upload, "input");
		assertTrue(hdfs.isSuccess(), hdfs.getErrorMessage());
		ActionResult input = ComponentFacade.getContainerManager().executeOnContainer("master", "hdfs dfs -ls input");
		// hdfs dfs -ls prints the path last, so a line ending in " input/data.txt" proves the file
		// is there; the full listing is the failure message.
		assertTrue(input.getSuccessResults().stream().anyMatch(line -> line.endsWith(" input/data.txt")), input.getSuccessResults().toString());
		// a second copy of the same name is refused by HDFS
		assertFalse(new FileCopyHdfs().copyRemote(clusterManager, ComponentFacade.getContainerManager(), upload, "input").isSuccess());
	}

	@Test
	@Order(6)
	void networkChangeIsRefusedWhileNodesRun() throws Exception {
		menu("menuitem_environment");
		Parent pane = waitForWindow("#containerNetworkRangeInput");
		setText(pane, "#containerNetworkRangeInput", "172.29.0.0/16");
		later(() -> ((Button) find(pane, "#saveButton")).fire());
		// The save is refused because nodes run; the warning carries their count, 3, and after it
		// the stored range is unchanged.
		answer(waitForAlert(text("cluster.build.stop.instances.warn", "3")), ButtonData.OK_DONE);
		assertFalse(clusterManager.getEnvironment().getNetwork().getNetworkRange().equals("172.29.0.0/16"));
		FxTestSupport.showClusterMonitor();
	}

	@Test
	@Order(7)
	void yarnApplicationIdsAreListedAndTheirLogGathered() throws Exception {
		ClusterNode master = clusterManager.getMasterNode();
		ClusterNode slave = clusterManager.getClusterNodes().stream().filter(cn -> !cn.isMaster()).findFirst().get();
		// A resource-manager log on the master and a node-manager log on a slave both name the
		// same application, so gathering must combine both nodes. The master's second line has no
		// timestamp and must still reach the page, checked through "Diagnostics: ".
		writeLog(master, "hadoop-hadjo-resourcemanager-master.log",
				"2024-01-01 10:00:00,100 INFO RMAppImpl: application_1700000000000_0001 State change from NEW to SUBMITTED\n"
						+ "Diagnostics: application_1700000000000_0001 continued\n");
		writeLog(slave, "hadoop-hadjo-nodemanager-slave1.log",
				"2024-01-01 10:00:01,200 INFO ContainerImpl: Container container_1700000000000_0001_01_000002 transitioned to RUNNING\n");

		menu("menuitem_logs_yarn");
		Parent dialog = waitForWindow("#yarnAppsColumn");
		// One row, since both logs name a single application id.
		waitUntil(() -> ((TableView<?>) find(dialog, "#tableView")).getItems().size() == 1);
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());

		// The log reader is wired by hand with the shared managers so its output can be checked
		// directly.
		ClusterApplicationLogDataLocalHadoopLogImpl logData = new ClusterApplicationLogDataLocalHadoopLogImpl();
		logData.setClusterManager(clusterManager);
		logData.setWorkspaceManager(ComponentFacade.getWorkspaceManager());
		logData.setYarnLogContent(new YarnLogContentHtmlImpl());
		assertEquals(List.of("application_1700000000000_0001"), logData.getApplicationIDs());
		String html = logData.getApplicationLogData("application_1700000000000_0001");
		assertTrue(html.contains("State change from NEW to SUBMITTED") && html.contains("transitioned to RUNNING")
				&& html.contains("Diagnostics: "), html);
		// more workers than the page has colors
		List<NodeLogLine> lines = IntStream.range(0, 12).mapToObj(i -> new NodeLogLine(false, "worker" + i)).collect(Collectors.toList());
		lines.forEach(line -> line.setContent("application_1700000000000_0001 line"));
		// worker11 lies past the colour limit, so finding it shows lines beyond that limit still
		// appear.
		assertTrue(new YarnLogContentHtmlImpl().generateContent("application_1700000000000_0001", lines).contains("worker11"));
	}

	@Test
	@Order(8)
	void oneNodeStopsAndStartsAndASlaveNeedsItsMaster() throws Exception {
		FxTestSupport.dismissAlerts();
		String masterWorkers = "cat \\$HADOOP_CONF_DIR/workers";
		// Before the stop slave2's address is in the master's workers file. Because start made
		// slave1's address begin with slave2's, these list checks compare whole lines, so removing
		// slave2 must leave slave1's entry intact.
		assertTrue(ComponentFacade.getContainerManager().executeOnContainer("master", masterWorkers).getSuccessResults().contains(node("slave2").getIp()));
		startStop("slave2");
		waitUntil(() -> node("slave2").getRunningStatus() == Status.EXIT);
		// its services stopped and the master forgot it, without an error
		assertEquals(List.of(), FxTestSupport.shownAlerts());
		List<String> workers = ComponentFacade.getContainerManager().executeOnContainer("master", masterWorkers).getSuccessResults();
		assertFalse(workers.contains(node("slave2").getIp()));
		assertTrue(workers.contains(node("slave1").getIp()), workers.toString());
		// With slave2 down the master is stopped too, setting up a slave start without its master.
		startStop("master");
		waitUntil(() -> node("master").getRunningStatus() == Status.EXIT);

		// Starting slave2 alone fails: the status label shows the no-master message and the node
		// goes back to EXIT.
		startStop("slave2");
		waitUntil(() -> text("cluster.start.slave.no.master.running").equals(((Label) find(mainWindow(), "#statusLabel")).getText()));
		waitUntil(() -> node("slave2").getRunningStatus() == Status.EXIT);

		// Master first, then the slave, the order that works; both end UP for the crash test.
		startStop("master");
		waitUntil(() -> node("master").getRunningStatus() == Status.UP);
		startStop("slave2");
		waitUntil(() -> node("slave2").getRunningStatus() == Status.UP);
	}

	@Test
	@Order(9)
	void crashStopsTheChosenRunningNode() throws Exception {
		FxTestSupport.dismissAlerts();
		// The crash menu item is found by its text, the node name, and fired on the FX thread;
		// get() throws if slave1 is missing.
		later(() -> ((MenuButton) find(mainWindow(), "#clusterInstanceCrashButton")).getItems().stream()
				.filter(item -> item.getText().equals("slave1")).findFirst().get().fire());
		answer(waitForAlert(text("cluster.manual.crash.warn", "slave1")), ButtonData.YES);
		waitUntil(() -> node("slave1").getRunningStatus() == Status.EXIT);
		// Only the chosen node stops; the master stays UP.
		assertEquals(Status.UP, node("master").getRunningStatus());
	}

	@Test
	@Order(10)
	void clusterStopStopsEveryNodeAndSwitchesTheToolbarBack() throws Exception {
		FxTestSupport.dismissAlerts();
		stopCluster();
		// The reverse of the toolbar state checked after the start.
		waitUntil(() -> !find(mainWindow(), "#clusterStartButton").isDisable() && find(mainWindow(), "#clusterStopButton").isDisable()
				&& !find(mainWindow(), "#clusterBuildButton").isDisable());

		// With no cluster running, the master command item raises an alert mentioning the local
		// OS.
		menu("menuitem_master_exec");
		FxTestSupport.waitForAlert("Local OS");
	}

	@Test
	@Order(11)
	void hadoopTwoOnJavaEightStartsItsServicesAndStops() throws Exception {
		FxTestSupport.dismissAlerts();
		// Redefines the cluster with one slave, an older JDK and Hadoop 2, so a new image is built
		// before the start.
		FxTestSupport.defineCluster(1, "java-se-8u43-ri", "hadoop-2.10.2");
		buildImage();
		startCluster("Apache Hadoop");
		// No Zookeeper or Kafka here, so the master may list only the three extra ports.
		assertServicesListening("master", "hadoop-2.10.2", "10020", "10033", "19888");
		assertServicesListening("slave1", "hadoop-2.10.2");
		stopCluster();
	}

	/**
	 * Opens the build dialog, starts a build, waits for the success text in its log, then closes
	 * it; used at setup and after the cluster is redefined.
	 */
	private static void buildImage() throws Exception {
		menu("menuitem_small_build");
		Parent dialog = waitForWindow("#buildLogTextArea");
		FxTestSupport.startBuild(dialog);
		waitUntil(() -> ((TextArea) find(dialog, "#buildLogTextArea")).getText().contains(text("cluster.build.success")));
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());
	}

	/**
	 * Starts the cluster from the toolbar and waits for the status bar to tell each node's
	 * services started, without an error.
	 */
	private static void startCluster(String... software) throws Exception {
		// Clearing first keeps a success text from an earlier start from satisfying the waits
		// below.
		statusTexts.clear();
		later(() -> ((Button) find(mainWindow(), "#clusterStartButton")).fire());
		answer(waitForAlert(text("cluster.start.confirm")), ButtonData.YES);
		// Every node must be UP before the texts are checked; with three nodes and three products
		// that is nine texts of the form "name@node".
		waitUntil(() -> clusterManager.getClusterNodes().stream().allMatch(cn -> cn.getRunningStatus() == Status.UP));
		for (ClusterNode cn : clusterManager.getClusterNodes()) {
			for (String name : software) {
				String started = text("cluster.start.service.success", name + "@" + cn.getName());
				waitUntil(() -> statusTexts.contains(started));
			}
		}
		// Any alert shown during the start fails the test; this is how an error is caught.
		assertEquals(List.of(), FxTestSupport.shownAlerts());
	}

	private static void stopCluster() throws Exception {
		later(() -> ((Button) find(mainWindow(), "#clusterStopButton")).fire());
		answer(waitForAlert(text("cluster.stop.confirm")), ButtonData.YES);
		// Besides every node being at EXIT, the runtime manager must count no active node.
		waitUntil(() -> clusterManager.getClusterNodes().stream().allMatch(cn -> cn.getRunningStatus() == Status.EXIT)
				&& ComponentFacade.getClusterRuntimeManager().sizeActiveNodes() == 0);
		assertEquals(List.of(), FxTestSupport.shownAlerts());
	}

	/**
	 * Once the node's software link shows it running, its services dialog lists the node's own
	 * services as LISTEN, then the other ports that the node's netstat lists.
	 */
	private static void assertServicesListening(String nodeName, String softwareId, String... otherPorts) throws Exception {
		InstallableSoftware software = FxTestSupport.software(softwareId);
		// URL of the running icon; the link's icon is compared with it to tell when the software
		// runs.
		String running = ComponentFacade.getUiManager().getWidgetManager().getImageView(ImageType.RUNNING).getImage().getUrl();
		// The link's id joins the node name with the software's name made into a UI id.
		Hyperlink link = (Hyperlink) find(mainWindow(), "#ui_node_" + nodeName + "_" + StringUtils.toSafeUiId(software.asName()));
		waitUntil(() -> running.equals(((ImageView) link.getGraphic()).getImage().getUrl()));
		later(() -> link.fire());
		Parent dialog = waitForWindow("#servicePortColumn");
		// Ports of the node's own processes: master-only processes for the master, non-master ones
		// for any other node.
		List<String> expected = SoftwareFactory.createDeployable(software, clusterManager.getEnvironment()).getOsRunningProcesses().stream()
				.filter(p -> nodeName.equals("master") == p.isMasterNodeProcess()).map(p -> String.valueOf(p.getPort()))
				.collect(Collectors.toList());
		// Waits until the table has rows and no status cell still reads "...", so each row's
		// netstat check has finished.
		waitUntil(() -> !column(dialog, 1).isEmpty() && !column(dialog, 2).contains("..."));
		List<String> ports = onFx(() -> column(dialog, 1));
		// The first rows must be exactly the expected ports in any order, all LISTEN; for a slave
		// with two expected ports, rows 0 and 1 are checked that way.
		assertEquals(Set.copyOf(expected), Set.copyOf(ports.subList(0, expected.size())));
		assertEquals(Collections.nCopies(expected.size(), "LISTEN"), onFx(() -> column(dialog, 2)).subList(0, expected.size()));
		// The remaining rows must each be one of otherPorts, so a missing extra port passes but an
		// unlisted one fails.
		assertTrue(Set.of(otherPorts).containsAll(ports.subList(expected.size(), ports.size())), ports.toString());
		later(() -> ((Button) find(dialog, "#cancelButton")).fire());
	}

	/**
	 * Presses the node's row start/stop button once the row shows the node settled.
	 */
	private static void startStop(String nodeName) throws Exception {
		// A disabled button ignores fire(), so waiting for it to enable keeps the press from being
		// lost while the node changes state.
		waitUntil(() -> !find(mainWindow(), "#ui_node_button_startstop_" + nodeName).isDisable());
		later(() -> ((Button) find(mainWindow(), "#ui_node_button_startstop_" + nodeName)).fire());
	}

	/**
	 * The values of the services table's column of the given index.
	 */
	private static List<String> column(Parent dialog, int index) {
		TableView<?> table = find(dialog, "#tableView");
		// getCellData reads each row's value from the column rather than a rendered cell, so rows
		// out of view count too; a null value becomes "null".
		return IntStream.range(0, table.getItems().size()).mapToObj(i -> String.valueOf(table.getColumns().get(index).getCellData(i)))
				.collect(Collectors.toList());
	}

	private static ClusterNode node(String name) {
		// get() throws NoSuchElementException if no node has the name.
		return clusterManager.getClusterNodes().stream().filter(cn -> cn.getName().equals(name)).findFirst().get();
	}

	private static void writeLog(ClusterNode node, String name, String content) throws Exception {
		// The host-side log directory of the node's Hadoop install; get() throws if the node has
		// no Hadoop.
		File logsDir = new File(SoftwareUtils.getActiveWorkspaceSoftwareLogsDirectoryHostOS(clusterManager.getEnvironment(), node,
				node.getSoftwareList().stream().filter(is -> is.getSoftwareName().equals("Apache Hadoop")).findFirst().get()));
		// Creates the directory when missing; fails if it cannot be made.
		assertTrue(logsDir.isDirectory() || logsDir.mkdirs());
		Files.writeString(new File(logsDir, name).toPath(), content);
	}
}
