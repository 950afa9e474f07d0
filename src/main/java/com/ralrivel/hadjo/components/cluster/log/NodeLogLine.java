/*
 * Holds one parsed log line together with the node it came from. The node name and master flag are
 * fixed at construction. The parser fills in the timestamp and content afterwards, and a null
 * timestamp marks a line whose date could not be parsed, which sorting places first.
 */
package com.ralrivel.hadjo.components.cluster.log;

import java.time.LocalDateTime;

public class NodeLogLine {
	
	private final boolean isMasterNode;
	private final String nodeName;
	/**
	 * Null when parsing failed, so readers must allow for it.
	 */
	private LocalDateTime logDateTime;
	private String content;
	
	public NodeLogLine(boolean isMasterNode, String nodeName) {
		this.isMasterNode = isMasterNode;
		this.nodeName = nodeName;
	}

	public LocalDateTime getLogDateTime() {
		return logDateTime;
	}

	public void setLogDateTime(LocalDateTime logDateTime) {
		this.logDateTime = logDateTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMasterNode() {
		return isMasterNode;
	}
	
	public String getNodeName() {
		return nodeName;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName()).append(" [isMasterNode=");
		builder.append(isMasterNode);
		builder.append(", nodeName=");
		builder.append(nodeName);
		builder.append(", logDateTime=");
		builder.append(logDateTime);
		builder.append(", content=");
		builder.append(content);
		builder.append("]");
		return builder.toString();
	}

}
