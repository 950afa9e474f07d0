/*
 * Builds the Network of a cluster from its name and its address range (e.g. "172.18.0.0/16").
 * Two networks with the same name and range are equal.
 */
package com.ralrivel.hadjo.model.factory;

import com.ralrivel.hadjo.model.cluster.Network;

import java.util.Objects;

public final class NetworkFactory {

	private NetworkFactory() {}

	/**
	 * Each call returns a new instance and keeps both values as given, with no check of the
	 * range's form or of nulls.
	 */
	public static Network create(String networkName, String networkRange) {
		return new SimpleNetwork(networkName, networkRange);
	}

	/**
	 * Private, so callers see only the Network interface and can build one only through create.
	 */
	private static final class SimpleNetwork implements Network {

		private final String networkName;
		private final String networkRange;

		private SimpleNetwork(String networkName, String networkRange) {
			this.networkName = networkName;
			this.networkRange = networkRange;
		}

		@Override
		public String getNetworkName() {
			return networkName;
		}

		@Override
		public String getNetworkRange() {
			return networkRange;
		}

		@Override
		public int hashCode() {
			// Hashes the same two fields that equals compares, so equal networks share a hash.
			return Objects.hash(networkName, networkRange);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// Any other Network implementation is never equal to this one, even with the same name
			// and range.
			if (!(obj instanceof SimpleNetwork))
				return false;
			SimpleNetwork other = (SimpleNetwork) obj;
			return Objects.equals(networkName, other.networkName) && Objects.equals(networkRange, other.networkRange);
		}

		@Override
		public String toString() {
			return "Network [networkName=" + networkName + ", networkRange=" + networkRange + "]";
		}
	}
}
