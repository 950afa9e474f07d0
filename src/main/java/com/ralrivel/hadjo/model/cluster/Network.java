/*
 * Contract for a named network, exposing its name and address range as strings.
 */
package com.ralrivel.hadjo.model.cluster;

public interface Network {

	String getNetworkName();

	String getNetworkRange();

}
