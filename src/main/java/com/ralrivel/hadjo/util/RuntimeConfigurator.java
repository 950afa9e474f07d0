/*
 * Values known only when the program runs: the user's home and the application storage home
 * under it. getRuntimeMap gives them by the placeholders that settings and workspace files use.
 */
package com.ralrivel.hadjo.util;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RuntimeConfigurator {

	private static final String APPLICATION_STORAGE_DIR = ".hadjo";

	private RuntimeConfigurator() {}

	public static File getApplicationStorageHomeDirectory() {
		return new File(LocalOs.getUserHome(), APPLICATION_STORAGE_DIR);
	}

	/**
	 * Placeholders with their values; paths use forward slashes so they stay valid in properties
	 * files.
	 */
	public static Map<String, String> getRuntimeMap() {
		Map<String, String> runtimeMap = new LinkedHashMap<>();
		runtimeMap.put("${app.storage.home}", getApplicationStorageHomeDirectory().getAbsolutePath().replace('\\', '/'));
		runtimeMap.put("${user.home}", LocalOs.getUserHome().replace('\\', '/'));
		return runtimeMap;
	}
}
