/*
 * Keeps one backup copy of a file beside it (same name with ".bak"), so a write can be rolled
 * back. A file that does not exist yet needs no backup.
 */
package com.ralrivel.hadjo.components.persist.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

public class FileBackup {

	private static final Logger log = Logger.getLogger(FileBackup.class);

	private final File file;
	private final File backupFile;

	public FileBackup(File file) {
		this.file = file;
		this.backupFile = new File(file.getPath() + ".bak");
	}

	public boolean create() {
		if (!file.exists()) {
			return true;
		}
		return copy(file, backupFile);
	}

	public boolean restore() {
		if (!backupFile.isFile()) {
			log.error("No backup file " + backupFile.getAbsolutePath());
			return false;
		}
		return copy(backupFile, file);
	}

	private static boolean copy(File from, File to) {
		try {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log.error("Unable to copy " + from + " to " + to + " due to : " + e.getMessage());
			return false;
		}
	}
}
