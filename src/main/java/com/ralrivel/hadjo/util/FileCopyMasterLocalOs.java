/*
 * Supplies a plain "cp" that ignores its target argument; copyRemote appends the source and
 * destination, which copies the file within the master's filesystem.
 */
package com.ralrivel.hadjo.util;

/**
 * Master local OS file copy remotely.
 * 
 */
public class FileCopyMasterLocalOs extends FileCopyRemote {

	@Override
	protected String getCopyCommand(String remoteTarget) {
		return "cp";
	}

	@Override
	public String getInputTargetLabelCode() {
		return "devops.upload.type.target.dir.path";
	}

	@Override
	public String getTargetLabel() {
		return "master";
	}
}
