/*
 * Contract reporting counts of active and inactive cluster nodes.
 */
package com.ralrivel.hadjo.components.cluster;

public interface ClusterRuntimeManager {
  
  int sizeActiveNodes();
  
  int sizeInactiveNodes();

}
