/*
 * The local operating system: which OS it is, the user's home, and running command lines through
 * its shell (cmd on Windows, bash elsewhere). Several command lines run one after the other in one
 * shell, so what the first sets (e.g. environment variables) holds for the next. Output lines can
 * be handed to a ProgressLogger as they come. A run succeeds when it writes nothing to its error
 * stream: a grep that finds nothing exits with 1 but is no error, while a warning on the error
 * stream is one that callers may choose to ignore.
 */
package com.ralrivel.hadjo.util;

import com.ralrivel.hadjo.components.generic.ProgressLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public final class LocalOs {

	private static final Logger log = Logger.getLogger(LocalOs.class);

	private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	private LocalOs() {}

	public static boolean isWindows() {
		return WINDOWS;
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	public static ExecCommandResult execCommand(String... commands) {
		return execCommand(null, commands);
	}

	/**
	 * Runs the command lines in one shell, the next only when the previous exited with 0, and waits
	 * for the end. A process that cannot be started gives a failed result holding the cause.
	 */
	public static ExecCommandResult execCommand(ProgressLogger progressLogger, String... commands) {
		String commandLine = String.join(" && ", commands);
		ProcessBuilder builder = isWindows() ? new ProcessBuilder("cmd", "/c", commandLine)
				: new ProcessBuilder("bash", "-c", commandLine);
		List<String> output = new ArrayList<>();
		StringBuilder error = new StringBuilder();
		try {
			Process process = builder.start();
			process.getOutputStream().close();
			Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), line -> error.append(line).append('\n')));
			errorReader.start();
			readLines(process.getInputStream(), line -> {
				if (progressLogger != null) {
					progressLogger.log(line);
				}
				output.add(line);
			});
			errorReader.join();
			process.waitFor();
			return new ExecCommandResult(error.toString().trim().isEmpty(), output, error.toString());
		} catch (IOException e) {
			log.error("Unable to run \"" + commandLine + "\" due to : " + e.getMessage());
			return new ExecCommandResult(false, output, e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new ExecCommandResult(false, output, "Interrupted while running \"" + commandLine + "\"");
		}
	}

	private static void readLines(InputStream in, Consumer<String> lineConsumer) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			reader.lines().forEach(lineConsumer);
		} catch (IOException | UncheckedIOException e) {
			log.warn("Unable to read command output : " + e.getMessage());
		}
	}

	/**
	 * What a command run gave: success when it wrote no error, its output lines and its error text.
	 */
	public static final class ExecCommandResult {

		private final boolean success;
		private final List<String> output;
		private final String error;

		public ExecCommandResult(boolean success, List<String> output, String error) {
			this.success = success;
			this.output = output;
			this.error = error;
		}

		public boolean isSuccess() {
			return success;
		}

		public List<String> getOutput() {
			return output;
		}

		public String getError() {
			return error;
		}
	}
}
