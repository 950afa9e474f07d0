/*
 * Finds installable software by id and lists the software a user may select.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.model.cluster.InstallableSoftware;

import java.util.List;

public interface ClusterSoftwareManager {

    InstallableSoftware findById(String id);

    List<InstallableSoftware> getUserSelectableSoftware();
}
