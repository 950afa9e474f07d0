/*
 * Contract for anything that can report the names of the software it depends on.
 */
package com.ralrivel.hadjo.model.cluster;

import java.util.List;

public interface SoftwareDependenciesAware {

	List<String> getSoftwareDependencies();

}
