/*
 * Renders collected log lines, or an error message, as a single text document.
 */
package com.ralrivel.hadjo.components.cluster.log;

import java.util.List;

public interface YarnLogContent {
	String generateContent(String appId, List<NodeLogLine> logLines);
	String generateErrorContent(String message);
}
