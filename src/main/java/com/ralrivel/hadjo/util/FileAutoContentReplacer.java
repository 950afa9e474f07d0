/*
 * Walks a directory tree and rewrites every file whose name equals the given name, replacing keys
 * from RuntimeConfigurator's runtime map with their values through the inherited
 * replaceStringContent. The three-argument overload recurses into sub-directories and hands each
 * matching file to the two-argument overload. The walk stops at the first failing result and
 * returns it, so files reached after that stay untouched.
 */
package com.ralrivel.hadjo.util;

import java.io.File;

/**
 * Replacer which utilizing already defined replacers.
 * 
 */
public class FileAutoContentReplacer extends FileContentReplacer {

	/**
	 * Replace all containers files content matching the
	 * <code>nameOfFilesToCheck</code> in all the directories and sub-directories
	 * of <code>localDirToCheck</code>.
	 * 
	 * @param localDirToCheck
	 *            the directory to check, only its contained files which names
	 *            are equal to the given name will have their content replaced.
	 * @param nameOfFilesToCheck
	 *            file name
	 * @param isFailOnMissing
	 *            if true missing keys will cause replace failure
	 * @return operation status.
	 */
	public ActionResult replaceAutoContent(File localDirToCheck, String nameOfFilesToCheck, boolean isFailOnMissing) {
		// A missing path or a plain file fails at once, while an empty directory skips the loop
		// and succeeds.
		if (!localDirToCheck.isDirectory()) {
			return ActionResult.fail("app.no.such.local.dir", localDirToCheck.getAbsolutePath());
		}
		ActionResult result;
		for (File dirOrFile : localDirToCheck.listFiles()) {
			if (dirOrFile.isDirectory()) {
				// means we have sub-directory, check recursively
				result = replaceAutoContent(dirOrFile, nameOfFilesToCheck, isFailOnMissing);
			} else {
				// check name if we have the expected file
				if (!dirOrFile.getName().equals(nameOfFilesToCheck)) {
					continue;
				}
				result = replaceAutoContent(dirOrFile, isFailOnMissing);
			}
			// A failure from a sub-directory is passed up unchanged through every level of
			// recursion.
			if (!result.isSuccess()) {
				return result;
			}
		}
		return ActionResult.success();
	}

	/**
	 * Replace the content of the file utilizing already defined replacements
	 * existing in the {@link RuntimeConfigurator#getRuntimeMap()}
	 * 
	 * @param toReplaceFile
	 *            the file to replace reference(s)
	 * @param isFailOnMissing
	 *            if true missing keys will cause replace failure
	 * @return operation status.
	 */
	public ActionResult replaceAutoContent(File toReplaceFile, boolean isFailOnMissing) {
		return this.replaceStringContent(toReplaceFile, RuntimeConfigurator.getRuntimeMap(), isFailOnMissing);
	}
}
