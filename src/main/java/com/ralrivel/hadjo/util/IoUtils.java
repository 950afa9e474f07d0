/*
 * File, archive, properties and HTTP helpers. Methods that only report success return a boolean or
 * an ActionResult and log the cause; loading and archive extraction throw IOException. A resource
 * path is read from the class path unless the caller marks it as an external (file system)
 * resource.
 */
package com.ralrivel.hadjo.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.log4j.Logger;

public final class IoUtils {

	private static final Logger log = Logger.getLogger(IoUtils.class);

	private static final int HTTP_TIMEOUT_MILLIS = 10000;

	private IoUtils() {}

	public static Properties load(String path, boolean isExternalResource) throws IOException {
		Properties props = new Properties();
		try (InputStream in = open(path, isExternalResource)) {
			// Properties.load on a stream reads ISO-8859-1, the encoding toByteArraySortedKeys
			// writes; a missing class path resource fails earlier, in open, with IOException.
			props.load(in);
		}
		return props;
	}

	/**
	 * Extracts every entry of the zip archive at path into the target directory, creating the
	 * directories it needs and overwriting existing files.
	 */
	public static void unzipAll(String path, boolean isExternalResource, File targetDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(open(path, isExternalResource))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// The entry name is resolved under targetDir as it stands, e.g. "conf/site.xml"
				// lands in targetDir/conf/site.xml.
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target.toPath());
				} else {
					// A file entry may come before any entry for its folder, so its parent folders
					// are made here.
					Files.createDirectories(target.getParentFile().toPath());
					// Reads only up to the end of the current entry and leaves the zip stream open
					// for the next getNextEntry.
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Script files get the executable bit so they can run after extraction.
					if (target.getName().endsWith(".sh")) {
						target.setExecutable(true);
					}
				}
			}
		}
	}

	public static byte[] compressAsZip(byte[] content, String entryName) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entryName));
			zip.write(content);
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to zip content as " + entryName, e);
		}
		// Read only after the try block has closed the zip stream, which writes the archive's
		// closing directory; bytes taken earlier would be an incomplete archive.
		return bytes.toByteArray();
	}

	/**
	 * Writes a tar of the directory; with isContentOnly the entries are relative to the directory,
	 * otherwise they start with the directory's own name.
	 */
	public static boolean createTarFromDirectory(File directory, File tarFile, boolean isContentOnly) {
		// For directory /tmp/conf and isContentOnly false, base is /tmp and a file gives
		// "conf/a.xml"; with true it gives "a.xml".
		Path base = isContentOnly ? directory.toPath() : directory.toPath().getParent();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(Files.newOutputStream(tarFile.toPath()));
				Stream<Path> paths = Files.walk(directory.toPath())) {
			// POSIX mode lets entry names exceed the 100-character limit of the plain tar header.
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			// Sorting keeps each folder ahead of what is inside it and gives the same entry order
			// for the same content.
			for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
				String name = base.relativize(path).toString().replace(File.separatorChar, '/');
				// With isContentOnly the directory itself relativizes to an empty name and gets no
				// entry.
				if (name.isEmpty()) {
					continue;
				}
				tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), name));
				if (Files.isRegularFile(path)) {
					Files.copy(path, tar);
				}
				tar.closeArchiveEntry();
			}
			return true;
		} catch (IOException e) {
			log.error("Unable to create tar " + tarFile + " from " + directory + " due to : " + e.getMessage(), e);
			return false;
		}
	}

	public static boolean copyFile(File from, File to) {
		return copyFile(from, to, false);
	}

	/**
	 * Copies a file, or a directory with everything under it; existing files are replaced only
	 * when isOverwrite is set.
	 */
	public static boolean copyFile(File from, File to, boolean isOverwrite) {
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			// Files.walk yields a folder before its contents, so each target folder exists before
			// files are copied into it.
			for (Path source : (Iterable<Path>) paths::iterator) {
				// When from is a single file its relative path is empty, so the target is to
				// itself.
				Path target = to.toPath().resolve(from.toPath().relativize(source).toString());
				if (Files.isDirectory(source)) {
					Files.createDirectories(target);
				} else if (isOverwrite) {
					Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				} else {
					// Without REPLACE_EXISTING an existing target throws
					// FileAlreadyExistsException; the whole call then returns false, and files
					// already copied stay.
					Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
			return true;
		} catch (IOException e) {
			log.error("Unable to copy " + from + " to " + to + " due to : " + e.getMessage(), e);
			return false;
		}
	}

	public static ActionResult createDirectory(File directory) {
		try {
			Files.createDirectory(directory.toPath());
			return ActionResult.success();
		} catch (IOException e) {
			// The message starts with the exception's class name, e.g. "FileAlreadyExistsException
			// <path>" when the directory is already there.
			return ActionResult.fail(e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	public static ActionResult createDirectories(File directory) {
		try {
			Files.createDirectories(directory.toPath());
			return ActionResult.success();
		} catch (IOException e) {
			return ActionResult.fail(e.getClass().getSimpleName() + " " + e.getMessage());
		}
	}

	/**
	 * Deletes the directory and everything under it; a directory that does not exist counts as
	 * deleted.
	 */
	public static boolean deleteDirectory(File directory) {
		// The content goes first because delete removes only an empty directory; the && stops at
		// the first failure.
		return deleteDirectoryContent(directory) && (!directory.exists() || directory.delete());
	}

	public static boolean deleteDirectoryContent(File directory) {
		if (!directory.isDirectory()) {
			// For a path that is no directory: true if nothing is there, false for an existing
			// file, which is left in place.
			return !directory.exists();
		}
		try (Stream<Path> paths = Files.walk(directory.toPath())) {
			// Reverse order puts "d/a/b" before "d/a", so every folder is empty by the time it is
			// deleted.
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				if (!path.equals(directory.toPath())) {
					Files.delete(path);
				}
			}
			return true;
		} catch (IOException e) {
			log.error("Unable to delete content of " + directory + " due to : " + e.getMessage(), e);
			return false;
		}
	}

	public static byte[] readAllBytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			log.error("Unable to read " + file + " due to : " + e.getMessage());
			// Callers get null instead of an exception and must check for it.
			return null;
		}
	}

	public static boolean saveToFile(byte[] data, File file) {
		try {
			if (file.getParentFile() != null) {
				Files.createDirectories(file.getParentFile().toPath());
			}
			Files.write(file.toPath(), data);
			return true;
		} catch (IOException e) {
			log.error("Unable to save " + file + " due to : " + e.getMessage(), e);
			return false;
		}
	}

	public static byte[] toByteArraySortedKeys(Properties props) {
		Map<String, String> map = new TreeMap<>();
		props.stringPropertyNames().forEach(key -> map.put(key, props.getProperty(key)));
		return toByteArraySortedKeys(map);
	}

	/**
	 * Writes the entries in the properties file format, one line each, ordered by key.
	 */
	public static byte[] toByteArraySortedKeys(Map<String, String> map) {
		StringBuilder content = new StringBuilder();
		// The TreeMap copy orders entries by key; a null key throws NullPointerException there.
		for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
			Properties single = new Properties();
			single.setProperty(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
			StringWriter line = new StringWriter();
			try {
				// store writes a dated comment line, then the entry with its special characters
				// escaped.
				single.store(line, null);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Dropping lines starting with "#" removes the date comment; a key starting with "#"
			// is stored escaped as "\#" and is kept.
			line.toString().lines().filter(l -> !l.startsWith("#")).forEach(l -> content.append(l).append('\n'));
		}
		return content.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String getFromHttpService(String url) throws IOException {
		HttpURLConnection connection = openHttp(url);
		return readResponse(connection);
	}

	public static String postToHttpService(String url, byte[] data) throws IOException {
		HttpURLConnection connection = openHttp(url);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		// The body is fully sent and the stream closed before the response is read.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data);
		}
		return readResponse(connection);
	}

	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			log.warn("Unable to close : " + e.getMessage());
		}
	}

	private static InputStream open(String path, boolean isExternalResource) throws IOException {
		if (isExternalResource) {
			return new FileInputStream(path);
		}
		// A path starting with "/" is taken from the class path root, any other relative to this
		// class's package.
		InputStream in = IoUtils.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("No such class path resource " + path);
		}
		return in;
	}

	private static HttpURLConnection openHttp(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
		connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
		return connection;
	}

	private static String readResponse(HttpURLConnection connection) throws IOException {
		// An HTTP error status makes getInputStream throw IOException; a readable body is decoded
		// as UTF-8 and trimmed.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} finally {
			// In finally, so the connection is released on failure too.
			connection.disconnect();
		}
	}
}
