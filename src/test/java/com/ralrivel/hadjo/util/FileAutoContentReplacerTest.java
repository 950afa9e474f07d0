/*
 * Checks that replaceAutoContent rewrites the runtime placeholder only in files of the given name,
 * searching nested subdirectories. It also checks that a missing root directory fails with its
 * message key.
 */
package com.ralrivel.hadjo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAutoContentReplacerTest {

	@TempDir
	Path dir;

	@Test
	void replacesRuntimePlaceholdersInNamedFilesOfAllSubDirectories() throws Exception {
		File nested = new File(dir.toFile(), "workspaces/demo");
		assertTrue(nested.mkdirs());
		File config = new File(nested, "cluster_config.properties");
		// The placeholder is followed directly by mount. The expected text puts a slash between
		// the user home, with its backslashes turned into slashes, and mount, so the replaced
		// value must end in a slash.
		Files.writeString(config.toPath(), "cluster.local.mount.dir={$app.user.home}mount\n");
		File other = new File(nested, "other.properties");
		Files.writeString(other.toPath(), "x={$app.user.home}\n");

		ActionResult result = new FileAutoContentReplacer().replaceAutoContent(dir.toFile(), "cluster_config.properties", false);

		assertTrue(result.isSuccess());
		assertEquals("cluster.local.mount.dir=" + System.getProperty("user.home").replace('\\', '/') + "/mount\n",
				Files.readString(config.toPath()));
		// The same placeholder in a file with another name is left as it was.
		assertEquals("x={$app.user.home}\n", Files.readString(other.toPath()));
	}

	@Test
	void failsOnMissingDirectoryWithItsMessageKey() {
		ActionResult result = new FileAutoContentReplacer().replaceAutoContent(new File(dir.toFile(), "none"), "a", false);

		assertFalse(result.isSuccess());
		assertEquals("app.no.such.local.dir", result.getErrorCode());
	}
}
