/*
 * Covers the jobs that reach the product's web site, namely the update check, help page and error
 * report, plus about and exit. The site is a Python server from stubs/site on port 8765 of
 * localhost, given a version file and a reports folder in a shared temporary directory. Tests that
 * need it call startSite, and stopSite ends it after every test and clears alerts.
 */
package com.ralrivel.hadjo.view.root;

import static com.ralrivel.hadjo.FxTestSupport.answer;
import static com.ralrivel.hadjo.FxTestSupport.find;
import static com.ralrivel.hadjo.FxTestSupport.later;
import static com.ralrivel.hadjo.FxTestSupport.menu;
import static com.ralrivel.hadjo.FxTestSupport.onFx;
import static com.ralrivel.hadjo.FxTestSupport.text;
import static com.ralrivel.hadjo.FxTestSupport.waitForAlert;
import static com.ralrivel.hadjo.FxTestSupport.waitForWindow;
import static com.ralrivel.hadjo.FxTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralrivel.hadjo.FxTestSupport;
import com.ralrivel.hadjo.MainApp;

/**
 * Jobs that talk to the product's web site, here its stand-in stubs/site on the port that the
 * application settings name.
 */
class WebSiteJobsTest {

	/**
	 * Static, so shared by all tests; startSite rewrites its version file and posted reports land
	 * in its reports folder.
	 */
	@TempDir
	static File siteDir;

	/**
	 * The running server, or null when none; set by startSite and cleared by stop.
	 */
	private Process site;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.init();
	}

	@AfterEach
	void stopSite() throws Exception {
		// Runs after every test, failed or not, so no server outlives its test.
		stop();
		FxTestSupport.dismissAlerts();
	}

	@Test
	void updateCheckComparesWithTheSiteVersionAndReportsTheSiteDown() throws Exception {
		startSite("1.0.0");
		// With the site at 1.0.0 the dialog reports the local version as the latest.
		assertTrue(updateDialogText().contains(text("update.local.latest", "1.0.0")));

		// After the file says 2.0.0, the next check reports a newer version and the button offers
		// the download.
		Files.writeString(new File(siteDir, "version").toPath(), "2.0.0");
		Parent dialog = openUpdateDialog();
		waitUntil(() -> ((Label) find(dialog, "#mainLabel")).getText().contains(text("update.remote.latest", "2.0.0")));
		assertTrue(onFx(() -> ((Button) find(dialog, "#mainButton")).getText()).equals(text("update.goto.download")));
		closeUpdateDialog(dialog);

		// With the server stopped the check fails, so the label shows the error title and a
		// ConnectException.
		stop();
		Parent down = openUpdateDialog();
		Label error = onFx(() -> find(down, "#mainLabel"));
		// The label draws its text cut, ending in "...", when the dialog is too small for it.
		waitUntil(() -> error.getText().startsWith(text("app.error.title")) && error.getText().contains("ConnectException")
				&& ((Text) error.lookup(".text")).getText().equals(error.getText()));
		closeUpdateDialog(down);
	}

	@Test
	void helpItemOpensItsPageOnTheSite() throws Exception {
		List<String> desktopLog = new CopyOnWriteArrayList<>();
		// The appender collects the messages logged by the named logger into desktopLog;
		// String.valueOf turns a null message into "null".
		Logger.getLogger("com.ralrivel.hadjo.util.ui.DesktopUtils").addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				desktopLog.add(String.valueOf(event.getMessage()));
			}

			@Override
			public void close() {}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		menu("menuitem_howto");
		// Tests run without a desktop, so the page's browse ends at the desktop check.
		waitUntil(() -> desktopLog.stream().anyMatch(line -> line.contains("Desktop is NOT supported")));
	}

	@Test
	void aboutShowsVersionAndBuildCounter() throws Exception {
		menu("menuitem_about");
		answer(waitForAlert(text("app.about.content", "1.0.0.1")), ButtonData.OK_DONE);
	}

	@Test
	void exitAsksFirstAndStaysOnNo() throws Exception {
		menu("menuitem_small_exit");
		answer(waitForAlert(text("app.confirm.content.exit")), ButtonData.NO);
		// NO leaves the main window showing.
		assertTrue(onFx(() -> MainApp.currentStage().isShowing()));
	}

	@Test
	void uncaughtErrorIsShownAndItsZippedReportPosted() throws Exception {
		startSite("1.0.0");
		// Thrown on the FX thread through later, so it reaches the application's uncaught-error
		// handling, not the test.
		later(() -> {
			throw new IllegalStateException("uncaught for the report");
		});
		waitForAlert("uncaught for the report");
		File reports = new File(siteDir, "reports");
		// One file in the reports folder means the report was zipped and posted.
		waitUntil(() -> reports.isDirectory() && reports.list().length == 1);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(reports.listFiles()[0]))) {
			// Only the first entry is read; it must hold the exception and the Java version.
			zip.getNextEntry();
			String report = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(report.contains("IllegalStateException: uncaught for the report") && report.contains("java.version"));
		}
	}

	private void startSite(String version) throws Exception {
		Files.writeString(new File(siteDir, "version").toPath(), version);
		// Needs python3 on the path; the server gets the port, version file and reports folder,
		// and its output goes to site.log.
		site = new ProcessBuilder("python3", new File("stubs/site").getAbsolutePath(), "--port", "8765", "--version-file",
				new File(siteDir, "version").getPath(), "--reports", new File(siteDir, "reports").getPath())
				.redirectErrorStream(true).redirectOutput(new File(siteDir, "site.log")).start();
		// Tries to connect up to 100 times, 100 ms apart, about ten seconds in all, returning on
		// the first success.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8765)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Site stand-in did not start");
	}

	private void stop() throws Exception {
		if (site != null) {
			// waitFor after destroy makes sure the process has ended before the test goes on.
			site.destroy();
			site.waitFor();
			site = null;
		}
	}

	private static Parent openUpdateDialog() throws Exception {
		menu("menuitem_remote_update");
		return waitForWindow("#mainLabel");
	}

	private static String updateDialogText() throws Exception {
		Parent dialog = openUpdateDialog();
		// Text in the label and an enabled button mean the check has finished.
		waitUntil(() -> !((Label) find(dialog, "#mainLabel")).getText().isEmpty()
				&& !((Button) find(dialog, "#mainButton")).isDisable());
		String label = onFx(() -> ((Label) find(dialog, "#mainLabel")).getText());
		closeUpdateDialog(dialog);
		return label;
	}

	private static void closeUpdateDialog(Parent dialog) throws Exception {
		onFx(() -> {
			// The window is hidden directly on the FX thread rather than through a button.
			dialog.getScene().getWindow().hide();
			return null;
		});
	}
}
