/*
 * Describes a software package the cluster can download and install: where to fetch its archive,
 * the archive's extension, an optional configuration, the ports it uses and the names of the
 * software it depends on. The constructor validates and normalises these values once, and the
 * getters return them unchanged. equals, hashCode and toString extend the Software base with every
 * field defined here, so two instances match only when all of these fields and the base fields
 * match.
 */
package com.ralrivel.hadjo.model.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class InstallableSoftware extends Software implements SoftwareDependenciesAware {

	/**
	 * Archive formats accepted for the download; each constant carries the suffix that
	 * getDownloadFileName appends to the id.
	 */
	public static enum SetupFileExtension {

		TAR_GZ("tar.gz"), TGZ("tgz");

		private final String extension;

		private SetupFileExtension(String extension) {
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}
	}

	private final String softwareConf;
	private final List<Integer> softwarePorts;
	private final List<String> softwareDependencies;

	private final String downloadUrl;
	private final SetupFileExtension downloadFileExtension;

	public InstallableSoftware(String id, String softwareName, String version, String downloadUrl,
			SetupFileExtension downloadFileExtension, String softwareConf, List<Integer> softwarePorts,
			List<String> softwareDependencies) {

		super(id, softwareName, version);

		// Url, extension and ports are mandatory and fail fast with a NullPointerException
		// carrying the given message.
		this.downloadUrl = Objects.requireNonNull(downloadUrl, "softwareDownloadUrl is mandatory");
		this.downloadFileExtension = Objects.requireNonNull(downloadFileExtension, "downloadFileExtension is mandatory");

		// A null or blank configuration becomes null and any other value is trimmed, so "  x " is
		// stored as "x" and "   " makes isConfigurable return false.
		this.softwareConf = (softwareConf == null || softwareConf.trim().isEmpty()) ? null : softwareConf.trim();
		this.softwarePorts = Objects.requireNonNull(softwarePorts, "softwarePorts is mandatory");
		// A null dependency list is replaced by an empty one, so hasSoftwareDependencies and
		// getSoftwareDependencies never see null; a non-null list is kept as given, not copied.
		this.softwareDependencies = (softwareDependencies == null) ? new ArrayList<>(0) : softwareDependencies;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public SetupFileExtension getDownloadFileExtension() {
		return downloadFileExtension;
	}

	public String getSoftwareConf() {
		return softwareConf;
	}

	public boolean isConfigurable() {
		return softwareConf != null;
	}

	public List<Integer> getSoftwarePorts() {
		return softwarePorts;
	}

	/**
	 * Joins the id with the extension suffix, e.g. id "spark" with TGZ gives "spark.tgz".
	 */
	public String getDownloadFileName() {
		return id + "." + downloadFileExtension.getExtension();
	}

	public boolean hasSoftwareDependencies() {
		return softwareDependencies.size() > 0;
	}

	@Override
	public List<String> getSoftwareDependencies() {
		return softwareDependencies;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((downloadFileExtension == null) ? 0 : downloadFileExtension.hashCode());
		result = prime * result + ((downloadUrl == null) ? 0 : downloadUrl.hashCode());
		result = prime * result + ((softwareConf == null) ? 0 : softwareConf.hashCode());
		result = prime * result + ((softwareDependencies == null) ? 0 : softwareDependencies.hashCode());
		result = prime * result + ((softwarePorts == null) ? 0 : softwarePorts.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Exact class comparison means instances of two different subclasses are never equal, even
		// with identical fields.
		if (getClass() != obj.getClass())
			return false;
		InstallableSoftware other = (InstallableSoftware) obj;
		// Enum constants are singletons, so comparing by identity is enough here.
		if (downloadFileExtension != other.downloadFileExtension)
			return false;
		if (downloadUrl == null) {
			if (other.downloadUrl != null)
				return false;
		} else if (!downloadUrl.equals(other.downloadUrl))
			return false;
		if (softwareConf == null) {
			if (other.softwareConf != null)
				return false;
		} else if (!softwareConf.equals(other.softwareConf))
			return false;
		if (softwareDependencies == null) {
			if (other.softwareDependencies != null)
				return false;
		} else if (!softwareDependencies.equals(other.softwareDependencies))
			return false;
		if (softwarePorts == null) {
			if (other.softwarePorts != null)
				return false;
		} else if (!softwarePorts.equals(other.softwarePorts))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getName()).append(" [softwareName=");
		builder.append(softwareName);
		builder.append(", version=");
		builder.append(version);
		builder.append(", softwareConf=");
		builder.append(softwareConf);
		builder.append(", softwarePorts=");
		builder.append(softwarePorts);
		builder.append(", downloadUrl=");
		builder.append(downloadUrl);
		builder.append(", downloadFileExtension=");
		builder.append(downloadFileExtension);
		builder.append(", softwareDependencies=");
		builder.append(softwareDependencies);
		builder.append(']');
		return builder.toString();
	}
}
