/*
 * Contract for listing YARN application IDs and producing the collected log text of one
 * application.
 */
package com.ralrivel.hadjo.components.cluster.log;

import java.util.List;

public interface ClusterApplicationLogData {
	List<String> getApplicationIDs();
	String getApplicationLogData(String appId);
}
