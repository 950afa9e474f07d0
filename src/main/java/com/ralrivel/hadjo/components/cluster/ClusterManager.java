/*
 * Contract for keeping the cluster's node list and environment: adding, removing and replacing
 * nodes, reading them, and finding the master node.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.Environment;

import java.util.Collection;
import java.util.List;

public interface ClusterManager {
  
  void addClusterNode(ClusterNode clusterNode);
  
  void removeClusterNode(ClusterNode clusterNode);
  
  /**
   * In the default implementation, an existingNode not found in the list is ignored.
   */
  void updateClusterNode(ClusterNode existingNode, ClusterNode updatedNode);

  /**
   * 
   * @param tuplesOfCurrentAndUpdated the tuple contains two entries : [0] exist [1] updated
   */
  void updateClusterNodes(Collection<ClusterNode[]> tuplesOfCurrentAndUpdated);
  
  List<ClusterNode> getClusterNodes();
  
  Environment getEnvironment();
  
  void setEnvironment(Environment environment);
  
  ClusterNode getMasterNode();

}
