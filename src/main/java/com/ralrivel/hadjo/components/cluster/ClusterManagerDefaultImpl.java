/*
 * Keeps cluster nodes and the environment inside PersistenceManager and flushes after every
 * change. Reads go straight to the persistence manager. Node updates replace by list position,
 * found through indexOf and therefore equals, and flush only when something was replaced. As a
 * Spring listener it logs successful saves and rolls back the persistence manager on a failed
 * save. As a publisher it announces every stored node as being in an unknown state once the
 * publisher is injected.
 */
package com.ralrivel.hadjo.components.cluster;

import com.ralrivel.hadjo.components.persist.PersistenceManager;
import com.ralrivel.hadjo.event.cluster.UnknownStateClusterNodeEvent;
import com.ralrivel.hadjo.event.persist.error.ClusterEnvironmentErrorSaveDataEvent;
import com.ralrivel.hadjo.event.persist.success.ClusterEnvironmentSuccessSaveDataEvent;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.Environment;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;

public class ClusterManagerDefaultImpl
    implements ClusterManager, ApplicationListener<ApplicationEvent>, ApplicationEventPublisherAware {

  private static final Logger log = Logger.getLogger(ClusterManagerDefaultImpl.class);

  private final PersistenceManager persistenceManager;

  private ApplicationEventPublisher applicationEventPublisher;

  public ClusterManagerDefaultImpl(PersistenceManager persistenceManager) {
    this.persistenceManager = Objects.requireNonNull(persistenceManager,
        "persistenceManager component is missing");
  }

  @Override
  public List<ClusterNode> getClusterNodes() {
    return persistenceManager.getClusterNodes();
  }

  @Override
  public void addClusterNode(ClusterNode clusterNode) {
    persistenceManager.getClusterNodes().add(Objects.requireNonNull(clusterNode, "clusterNode is missing"));
    persistenceManager.flush(true);
  }

  @Override
  public void removeClusterNode(ClusterNode clusterNode) {
    persistenceManager.getClusterNodes().remove(Objects.requireNonNull(clusterNode, "clusterNode is missing"));
    persistenceManager.flush(true);
  }

  @Override
  public void updateClusterNode(ClusterNode existingNode, ClusterNode updatedNode) {
    // A node not present in the list is ignored and nothing is flushed.
    int idx = updateExistingClusterNodeAndGetIndex(existingNode, updatedNode);
    if (idx >= 0) {
      persistenceManager.flush(true);
    }
  }

  @Override
  public void updateClusterNodes(Collection<ClusterNode[]> tuplesOfCurrentAndUpdated) {
    // Null or empty input returns without touching persistence.
    if (tuplesOfCurrentAndUpdated == null || tuplesOfCurrentAndUpdated.isEmpty()) {
      return;
    }
    boolean isAnyUpdated = false;
    // Each tuple is [0] current and [1] updated. All replacements happen first and a single flush
    // follows, so three matching tuples cause one flush. Tuples whose current node is absent are
    // skipped, and a tuple shorter than two entries throws ArrayIndexOutOfBoundsException.
    for (ClusterNode[] tuple : tuplesOfCurrentAndUpdated) {
      int idx = updateExistingClusterNodeAndGetIndex(tuple[0], tuple[1]);
      if (idx >= 0) {
        isAnyUpdated = true;
      }
    }
    if (isAnyUpdated) {
      persistenceManager.flush(true);
    }
  }

  private int updateExistingClusterNodeAndGetIndex(ClusterNode existingNode,
      ClusterNode updatedNode) {
    // indexOf uses equals, so the first equal node is replaced. Removing and re-adding at the same
    // index keeps the order: replacing c in [a,b,c,d] gives [a,b,c',d].
    int idx = persistenceManager.getClusterNodes()
        .indexOf(Objects.requireNonNull(existingNode, "existingNode is missing"));
    if (idx >= 0) {
      persistenceManager.getClusterNodes().remove(idx);
      persistenceManager.getClusterNodes().add(idx, Objects.requireNonNull(updatedNode, "updatedNode is missing"));
    }
    return idx;
  }

  @Override
  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    // Spring calls this while wiring the bean, so every stored node gets an
    // UnknownStateClusterNodeEvent as soon as the publisher is available.
    this.applicationEventPublisher = applicationEventPublisher;
    initContainersRunningStatus(persistenceManager.getClusterNodes());
  }

  @Override
  public synchronized void onApplicationEvent(ApplicationEvent applicationEvent) {
    if (applicationEvent instanceof ClusterEnvironmentSuccessSaveDataEvent) {
      log.debug(ClusterEnvironmentSuccessSaveDataEvent.class.getSimpleName()
          + " : The cluster environment persisted successfully");
    } else if (applicationEvent instanceof ClusterEnvironmentErrorSaveDataEvent) {
      log.error(ClusterEnvironmentErrorSaveDataEvent.class.getSimpleName()
          + " : The cluster environment did NOT persist");
      persistenceManager.rollback();
    }
  }

  @Override
  public ClusterNode getMasterNode() {
    // Returns the first node flagged master in list order, or null when none is.
    Optional<ClusterNode> opt = getClusterNodes().stream() //
        .filter(cn -> cn.isMaster()) //
        .findFirst();
    return opt.isPresent() ? opt.get() : null;
  }

  @Override
  public Environment getEnvironment() {
    return persistenceManager.getEnvironment();
  }

  @Override
  public void setEnvironment(Environment transientEnvironment) {
    // The persisted Environment object stays in place and takes the transient one's values through
    // valuesFrom before the flush.
    persistenceManager.getEnvironment().valuesFrom(transientEnvironment);
    persistenceManager.flush(true);
  }

  private void initContainersRunningStatus(Collection<ClusterNode> clusterNodes) {
    // One event per node; an empty list publishes nothing.
    clusterNodes.stream()
        .forEach(cn -> applicationEventPublisher.publishEvent(new UnknownStateClusterNodeEvent(this, cn)));
  }

}
