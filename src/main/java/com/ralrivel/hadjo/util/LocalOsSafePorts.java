/*
 * Maps ports that fall inside ranges excluded by the local OS onto fresh ports above those ranges.
 * Each answer is cached, so a port keeps its replacement for the life of the process. The range
 * list is loaded lazily on the first getPort call, and only on Windows, by parsing netsh output;
 * elsewhere the list stays empty and every port maps to itself.
 */
package com.ralrivel.hadjo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility for changing ports to high ranges in the Local OS (where the JVM
 * runs).
 * 
 */
public final class LocalOsSafePorts {

	/** the maximum safe port used */
	private static int maxUsedSafePort = 0;
	/** the local OS excluded port ranges, may look lik this: [[10101,10200...] */
	private static List<int[]> excludedOsRangesPortList = null;
	/** the replaced port in the format key:original port, value replaced port */
	private final static Map<Integer, Integer> replacePortMap = new HashMap<>();

	private LocalOsSafePorts() {
	}

	/**
	 * return the safe port to use instead of the original, if the original is
	 * excepted, else original port
	 * 
	 * @param port
	 *            original
	 * @return port to use
	 */
	public static int getPort(int port) {
		initExcludedPortRanges();
		Integer safePort = replacePortMap.get(port);
		if (safePort == null) {
			safePort = getReplacedIfExcluded(port);
			replacePortMap.put(port, safePort);
		}
		return safePort;
	}

	private static void initExcludedPortRanges() {
		// A non-null list, even an empty one, marks loading as done, so a failed or non-Windows
		// load is never retried.
		if (excludedOsRangesPortList != null) {
			return;
		}
		excludedOsRangesPortList = new ArrayList<>();
		// currently can not handle any other OS but Windows
		if (LocalOs.isWindows()) {
			loadForWindows();
		}
	}

	private static void loadForWindows() {
		LocalOs.ExecCommandResult result = LocalOs.execCommand("netsh interface ipv4 show excludedportrange protocol=tcp");
		if (!result.isSuccess()) {
			return;
		}
		String line;
		StringTokenizer st;
		int start, end;
		Iterator<String> it = result.getOutput().iterator();
		while (it.hasNext()) {
			// split using one or more spaces
			line = it.next();
			// Whitespace runs become '#' so the tokenizer can split on them, and StringTokenizer
			// skips the empty token a leading run leaves. A line like "  5000   5099" gives 5000
			// and 5099, while header lines fail to parse and are skipped.
			line = line.replaceAll("\\s+", "#");
			st = new StringTokenizer(line, "#");
			// first two numbers are useful
			if (st.countTokens() < 2) {
				continue;
			}
			start = 0;
			try {
				start = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				// not parseable, go to next line
				continue;
			}
			end = 0;
			try {
				end = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				continue;
			}
			if (start < 0 || end < start) {
				continue;
			}
			excludedOsRangesPortList.add(new int[] { start, end });
		}
	}

	private static Integer getReplacedIfExcluded(int port) {
		for (int[] excluded : excludedOsRangesPortList) {
			if (port < excluded[0] || port > excluded[1]) {
				continue;
			}
			if (maxUsedSafePort == 0) {
				// The first excluded port gets one past the end of the last listed range, and
				// later ones count upward: with ranges 5000-5099 and 50000-50059, port 5010
				// becomes 50060, then 5020 becomes 50061.
				maxUsedSafePort = (excludedOsRangesPortList.get(excludedOsRangesPortList.size() - 1)[1]) + 1;
			} else {
				maxUsedSafePort++;
			}
			return maxUsedSafePort;
		}
		return port;
	}
}
