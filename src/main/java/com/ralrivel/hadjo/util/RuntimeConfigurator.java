/*
 * Values known only when the program runs: the user's home and the application storage home
 * under it. getRuntimeMap gives them by the placeholders that settings and workspace files use,
 * e.g. "{$app.user.home}docker_run_mount" for a folder in the user's home.
 */
package com.ralrivel.hadjo.util;

import java.io.File;
import java.util.Map;

public final class RuntimeConfigurator {

	private static final String APPLICATION_STORAGE_DIR = ".hadjo";

	private RuntimeConfigurator() {}

	public static File getApplicationStorageHomeDirectory() {
		return new File(LocalOs.getUserHome(), APPLICATION_STORAGE_DIR);
	}

	/**
	 * The user's home ends with a slash, and uses forward slashes so it stays valid in properties
	 * files.
	 */
	public static Map<String, String> getRuntimeMap() {
		return Map.of("{$app.user.home}", LocalOs.getUserHome().replace('\\', '/') + "/");
	}
}
