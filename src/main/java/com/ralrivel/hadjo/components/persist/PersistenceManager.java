/*
 * Declares access to the persisted cluster node list and environment, a flush that can run
 * synchronously or asynchronously, and a rollback.
 */
package com.ralrivel.hadjo.components.persist;

import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.Environment;

import java.util.List;

/**
 * An interface for object content persistence into file database.
 *
 */
public interface PersistenceManager {

    List<ClusterNode> getClusterNodes();

    Environment getEnvironment();

    void flush(boolean isAsyncFlush);

    void rollback();
}
