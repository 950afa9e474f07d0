/*
 * Loads a properties resource once at construction, reads the comma-separated software IDs under
 * the key userSelectableSoftwareList, and builds one InstallableSoftware per ID through
 * SoftwareFactory. The factory receives the same properties so it can read each entry's details.
 * The resulting list is sorted by name and version, made unmodifiable and kept for the object's
 * lifetime; getUserSelectableSoftware returns it as is, and findById searches it linearly.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.model.cluster.InstallableSoftware;
import com.ralrivel.hadjo.model.cluster.Software;
import com.ralrivel.hadjo.model.factory.SoftwareFactory;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;

public class ClusterSoftwareManagerDefaultImpl implements ClusterSoftwareManager {
	
	/**
	 * Sorted, unmodifiable list that is built once in the constructor and never reloaded.
	 */
	private final List<InstallableSoftware> userSelectableSoftware;
	
	/**
	 * @param settingsPath Defines Properties path
	 */
	public ClusterSoftwareManagerDefaultImpl(String settingsPath, boolean isExternalResource) {
		Objects.requireNonNull(settingsPath, "settingsPath is mandatory");
		Properties props = null;
		try {
			 props = IoUtils.load(settingsPath, isExternalResource);
		} catch (IOException e) {
			// A load failure becomes an unchecked IllegalArgumentException that names the path, so
			// construction fails instead of producing an empty manager.
			throw new IllegalArgumentException("Unable to load Properties from " + settingsPath + " due to " + e.getMessage(), e);
		}
		userSelectableSoftware = createFromProperties("userSelectableSoftwareList", props);
	}
	
	@Override
	public List<InstallableSoftware> getUserSelectableSoftware() {
		return userSelectableSoftware;
	}
	
	@Override
	public InstallableSoftware findById(String id) {
		Optional<InstallableSoftware> optIs = userSelectableSoftware.stream().filter(is -> is.getId().equals(id)).findFirst();
		// Returns the first match in sorted order, or null when no entry has that ID.
		return optIs.isPresent() ? optIs.get() : null;
	}
	
	
	/*-------------------------------[ Static methods ]-------------------------*/
	
	/**
	 * Iterates through list of software IDs and creates {@link InstallableSoftware} for each.
	 */
	private static List<InstallableSoftware> createFromProperties(String listKey, Properties props) {
		List<InstallableSoftware> temp = new ArrayList<>();
		// A missing key fails with a NullPointerException that names the key. Tokens are trimmed
		// and blank ones are skipped, so "a, ,b" yields the IDs a and b.
		StringTokenizer st = new StringTokenizer(Objects.requireNonNull(props.getProperty(listKey), "\"" + listKey + "\" key is missing in Properties"), ",");
		while (st.hasMoreTokens()) {
			String softwareId = st.nextToken().trim();
			if (StringUtils.isEmpty(softwareId)) continue;
			temp.add(SoftwareFactory.createInstallable(softwareId, props));
		}
		Collections.sort(temp, Software.softwareNameVersionComparator());
		return Collections.unmodifiableList(temp);
	}

}
