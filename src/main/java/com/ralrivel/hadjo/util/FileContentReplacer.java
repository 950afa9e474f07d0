/*
 * Rewrites a file in place: it reads the whole file into a String, replaces each key of a map with
 * its value, and saves the result over the same file. The single find/replace overload wraps its
 * pair in a one-entry map. Failures come back as ActionResult codes rather than exceptions: empty
 * or unreadable content, a missing key when that is requested, or a failed save.
 */
package com.ralrivel.hadjo.util;

import java.io.File;
import java.util.Map;

/**
 * Replace file's content.
 * 
 */
public class FileContentReplacer {

	/**
	 * Replace all occurrences of <code>find</code> with the
	 * <code>replaceWith</code> in the file's content.
	 * 
	 * @param toReplaceFile
	 *            the file to replace reference(s)
	 * @param find
	 *            String or array of characters (often this will be a single
	 *            character) that is the text you wish to find in the given
	 *            file.
	 * @param replaceWith
	 *            String or array of characters with which we should replace
	 *            each occurrence of the searchString
	 * @param isFailOnMissing
	 *            if true missing keys will cause replace failure
	 * @return operation status.
	 */
	public ActionResult replaceStringContent(File toReplaceFile, String find, String replaceWith, boolean isFailOnMissing) {
		return replaceStringContent(toReplaceFile, MapUtils.asMap(find, replaceWith), isFailOnMissing);
	}

	/**
	 * Replace all occurrences of matching key's with their matching values of
	 * the <code>contentReplace</code> map in the file's content.
	 * 
	 * @param toReplaceFile
	 *            the file to replace reference(s)
	 * @param contentReplace
	 *            the map containing elements to replace
	 * @param isFailOnMissing
	 *            if true missing keys will cause replace failure
	 * @return operation status.
	 */
	public ActionResult replaceStringContent(File toReplaceFile, Map<String, String> contentReplace, boolean isFailOnMissing) {
		String templateContent = getFileAsString(toReplaceFile);
		if (templateContent == null) {
			// An existing but zero-length file also ends here, because getFileAsString turns an
			// empty byte array into null.
			return ActionResult.fail("file.replace.emtpy", toReplaceFile == null ? "null file" : toReplaceFile.getAbsolutePath());
		}
		try {
			// The file is written only after every replacement has succeeded, so a missing key
			// leaves it unchanged; an empty map still rewrites the original content.
			templateContent = contentReplace(templateContent, contentReplace, isFailOnMissing);
		} catch (IllegalArgumentException e) {
			return ActionResult.fail("file.replace.missing.key", e.getMessage());
		}
		if (!IoUtils.saveToFile(templateContent.getBytes(), toReplaceFile)) {
			return ActionResult.fail("file.replace.save.error", toReplaceFile.getAbsolutePath());
		}
		return ActionResult.success();
	}

	private static String getFileAsString(File file) {
		byte[] fileBytes = IoUtils.readAllBytes(file);
		if (fileBytes == null || fileBytes.length < 1) {
			return null;
		}
		return new String(fileBytes);
	}

	private static String contentReplace(String contentToReplace, Map<String, String> contentReplace, boolean isFailOnMissing) {
		if (contentReplace == null || contentReplace.isEmpty()) {
			return contentToReplace;
		}
		// Keys are applied one after another in HashMap order, and each presence check sees the
		// text already changed by earlier keys; with {"${h}":"node1"}, "host=${h}" becomes
		// "host=node1".
		for (String replaceKey : contentReplace.keySet()) {
			if (contentToReplace.contains(replaceKey)) {
				contentToReplace = contentToReplace.replace(replaceKey, contentReplace.get(replaceKey));
			} else {
				if (isFailOnMissing) {
					throw new IllegalArgumentException(replaceKey);
				}
			}
		}
		return contentToReplace;
	}
}
