/*
 * Contract for a build taking a resource bundle and progress logger, returning a boolean.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.components.generic.ProgressLogger;

import java.util.ResourceBundle;

public interface ClusterImageBuilder {
  
  boolean build(ResourceBundle rb, ProgressLogger progressLogger);

}
