/*
 * Base of every software definition: an id, a software name and a version. asName joins name and
 * version for display, and the comparator orders by name, then by version.
 */
package com.ralrivel.hadjo.model.cluster;

import com.ralrivel.hadjo.model.Nameable;

import java.util.Comparator;
import java.util.Objects;

/**
 * The comparator reads only name and version, while equals and hashCode also use id, so two
 * objects that differ only in id compare as 0 yet are unequal.
 */
public abstract class Software implements Nameable {

	protected final String id;
	protected final String softwareName;
	protected final String version;

	public Software(String id, String softwareName, String version) {
		this.id = id;
		this.softwareName = softwareName;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getSoftwareName() {
		return softwareName;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String asName() {
		// For a name "app" and version "1.2" this gives "app 1.2"; a null part shows as "null".
		return softwareName + " " + version;
	}

	public static <T extends Software> Comparator<T> softwareNameVersionComparator() {
		// Plain string order, so version "10" sorts before "9"; a null name or version throws
		// NullPointerException when compared.
		return Comparator.comparing((T s) -> s.getSoftwareName()).thenComparing(s -> s.getVersion());
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, softwareName, version);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact-class check keeps two different subclasses unequal even when all three fields
		// match.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Software other = (Software) obj;
		return Objects.equals(id, other.id) && Objects.equals(softwareName, other.softwareName)
				&& Objects.equals(version, other.version);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", softwareName=" + softwareName + ", version=" + version + "]";
	}
}
