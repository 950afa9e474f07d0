/*
 * Supplies the HDFS copy command: it creates the quoted target directory, then "hdfs dfs -put"
 * takes the source and destination that copyRemote appends.
 */
package com.ralrivel.hadjo.util;

/**
 * HDFS file copy remotely.
 * 
 */
public class FileCopyHdfs extends FileCopyRemote {

	@Override
	protected String getCopyCommand(String remoteTarget) {
		return "hdfs dfs -mkdir -p " + remoteTarget + "; hdfs dfs -put";
	}

	@Override
	public String getInputTargetLabelCode() {
		return "devops.upload.type.target.hdfs.path";
	}

	@Override
	public String getTargetLabel() {
		return "HDFS";
	}
}
