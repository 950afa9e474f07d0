/*
 * Turns a sorted list of NodeLogLine objects into one HTML page: a heading, then a table with one
 * row per line showing node, timestamp and content. Rows from the same node share a background
 * color, and IDs related to the application are colored by kind. Content is HTML-escaped before
 * highlighting. The error page reuses the same opening and closing markup and contains only a
 * title.
 */
package com.ralrivel.hadjo.components.cluster.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YarnLogContentHtmlImpl implements YarnLogContent {

	@Override
	public String generateContent(String appId, List<NodeLogLine> logLines) {
		StringBuilder html = new StringBuilder();
		Map<String, String> nodeNameColorMap = createNodeNameColorMap(logLines);
		html.append(getHtmlStart("Events of YARN application \"" + appId + "\""));
		// The count is the number of distinct node names among the lines, so nodes that
		// contributed no lines are not counted.
		html.append("<h4 style=\"" + getTitleCssAttributes() + "\">Collected from " + nodeNameColorMap.size() + " nodes and chronologically sorted</h4>");
		html.append("<div style=\"position: absolute; top: 20px\"><img src=\"http://assets.example/img/icon-clock.svg\" /></div>");
		html.append("\n\t<table cellpadding=\"7\" style=\"font-family: Verdana, Times, serif; text-align: left; padding:5px;\">");
		html.append("\n\t\t<tr style=\"text-align: center; background: #0B6FA4; color: #C0FFCF; font-size: 17px; font-weight: bold;\"><td>Node</td><td>Datetime</td><td style=\"text-align: left; padding-left: 150px;\">Log events</td></tr>");
		// Matches a lowercase prefix of at least three letters or underscores, then the
		// application's number, then any ID suffix. With 1234567_0001 it covers both
		// application_1234567_0001 and container_1234567_0001_01_000002.
		Pattern pattern = Pattern.compile("[a-z_]{3,}" + appId.replace("application_", "") + "[a-z_0-9]{0,}");
		logLines.stream().forEach(line -> html.append("\n").append(createHtmlTableRow(pattern, line, nodeNameColorMap)));
		html.append("\n\t</table>");
		html.append(getHtmlClose());
		return html.toString();
	}

	@Override
	public String generateErrorContent(String message) {
		return getHtmlStart(message) + getHtmlClose();
	}
	
	
	/*-------------------------------[ Private methods ]-----------------------------*/
	
	private static String getHtmlStart(String mainMessage) {
		return "<html><body style=\"background-color:#E6E6FA\"><h3 style=\"" + getTitleCssAttributes() + "\">" + mainMessage + "</h3>";
	}
	
	private static String getHtmlClose() {
		return "</body></html>";
	}

	private static String getTitleCssAttributes() {
		return "font-family:Verdana; color:#0B6FA4; text-align:center;";
	}
	
	private static String createHtmlTableRow(Pattern pattern, NodeLogLine line, Map<String, String> nodeNameColorMap) {
		StringBuilder html = new StringBuilder();
		html.append("\n\t<tr style=\"").append(getDataRowCssAttributes(nodeNameColorMap.get(line.getNodeName()))).append("\">");
	  	html.append("\n\t\t<td>").append(line.getNodeName()).append("</td>");
	  	// The LocalDateTime toString value is printed, so a line whose timestamp failed to parse
	  	// shows null.
	  	html.append("\n\t\t<td>").append(line.getLogDateTime()).append("</td>");
	  	html.append("\n\t\t<td>").append(getCellContent(pattern, line.getContent())).append("</td>");
	  	html.append("\n\t</tr>");
	  	return html.toString();
	}
	
	private static String getDataRowCssAttributes(String backgroundColor) {
    	return "font-size: 12px;background-color: " + backgroundColor + ";";
	}
	
	/** Assigns a background color to each node */
    private Map<String, String> createNodeNameColorMap(List<NodeLogLine> logLines) {
    	// Works on a copy of the pool, so colors taken here leave the instance's set unchanged for
    	// later calls.
    	List<String> availColors = new ArrayList<>(slaveColors);
    	Map<String, String> cMap = new HashMap<>();
    	// Colors are assigned in order of first appearance, one per distinct node name. Each pick
    	// is removed from the pool, so later nodes get a different color.
    	logLines.stream().filter(l -> !cMap.containsKey(l.getNodeName())).forEach(l -> {
    		String chosenColor = getColor(l.isMasterNode(), l.getNodeName(), availColors);
    		cMap.put(l.getNodeName(), chosenColor);
    		availColors.remove(chosenColor);
    	});
    	return cMap;
    }
	
	private static String getCellContent(Pattern pattern, String content) {
	  	String escaped = escapeHtml(content);
	  	String newContent = escaped;
	  	// Matching runs on the escaped text, so the inserted span tags are the only unescaped
	  	// markup in the cell.
	  	Matcher matcher = pattern.matcher(escaped);
	  	while (matcher.find()) {
			String match = matcher.group(0);
			newContent = newContent.replace(match, "<span style=\"color: " + getAppMatchColor(match) + "\">" + match + "</span>");
	  	}
	  	return newContent;
	}
	
	// Log text must not be interpreted as markup
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	
	// Chooses color based on match type 
	private static String getAppMatchColor(String appMatch) {
		// Any unrecognised prefix gets the same color as application IDs.
		if (appMatch.startsWith("application_")) return "#7e3096";
		else if (appMatch.startsWith("appattempt_") || appMatch.startsWith("masterappattempt_")) return "#5c59f9";
		else if (appMatch.startsWith("container_")) return "#63a86a";
		else return "#7e3096";
	}
	
	private final Set<String> slaveColors = new HashSet<>(Arrays.asList("#f4eead", "#f5f7b2", "#fcf6cc", "#ffe5f9", "#f2eafc", "#fbfcde", "#fcece3", "#fbfcd9", "#f5fca6", "#f8f9cf"));
	private String getColor(boolean isMasterNode, String nodeName, List<String> choosableColors) {
		if (isMasterNode) return "#c6e0f4"; // master has fixed light blue
		// Once every color is taken, the pool starts over, so later nodes share colors.
		if (choosableColors.isEmpty()) choosableColors.addAll(slaveColors);
		
		// The index is the hash's absolute value modulo the remaining pool size; for example, a
		// hash of 23 with 10 colors left picks index 3.
		int idx = Math.abs(nodeName.hashCode()) % choosableColors.size();
		return choosableColors.get(idx);
	}
}
