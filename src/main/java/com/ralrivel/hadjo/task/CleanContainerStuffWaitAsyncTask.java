/*
 * Tears down container leftovers in one background pass: removes the container of every cluster
 * node, then optionally the named image, then optionally a directory tree, and returns how many
 * containers were actually removed. Failures are only logged and never stop the later steps. The
 * fixed id lets only one such cleanup run at a time.
 */
package com.ralrivel.hadjo.task;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;

import java.io.File;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class CleanContainerStuffWaitAsyncTask extends AsyncTask<Integer> {

  private final ContainerManager containerManager;
  private final ClusterManager clusterManager;
  private final Optional<String> imageName;
  private final Optional<File> dirToRemove;

  public CleanContainerStuffWaitAsyncTask(ContainerManager containerManager, ClusterManager clusterManager,
      Optional<String> imageName, Optional<File> dirToRemove) {
    this.containerManager = containerManager;
    this.clusterManager = clusterManager;
    this.imageName = imageName;
    this.dirToRemove = dirToRemove;
  }

  @Override
  protected void onSuccess(Integer result) {
    log.info(result + " containers removed");
  }

  @Override
  public String getId() {
    return "removeContainers";
  }

  @Override
  protected Integer call() throws Exception {

    final AtomicInteger counter = new AtomicInteger();

    clusterManager.getClusterNodes().forEach(cn -> {
      ActionResult result = containerManager.removeContainer(cn.getName());
      // Only successful removals count; a node whose container does not exist is skipped silently,
      // and any other failure is logged as an error. With three nodes, one removed and two not
      // found, the result is 1.
      if (result.isSuccess()) {
        counter.incrementAndGet();
        log.debug("Removed container \"" + cn.getName() + "\"");
      } else if (!"action.container.instance.not.found".equals(result.getErrorCode())) {
        log.error("Unable to remove container \"" + cn.getName() + "\" due to : " + result.getErrorMessage());
      }
    });

    if (imageName.isPresent()) {
      ActionResult result = containerManager.removeImageByName(imageName.get());
      if (result.isSuccess()) {
        log.info("Removed workspace image \"" + imageName.get() + "\"");
      } else if ("image_not_found".equals(result.getErrorCode())) {
        log.info("Workspace image \"" + imageName.get() + "\" does not exist");
      } else {
        log.error(
            "Unable to remove workspace image \"" + imageName.get() + "\" due to :" + result.getErrorMessage());
      }
    }

    if (dirToRemove.isPresent()) {
      File dir = dirToRemove.get();
      // A path that is absent or is not a directory is left alone without any log entry.
      if (dir.isDirectory()) {
        if (IoUtils.deleteDirectory(dir)) {
          log.debug("Deleted workspace mount root directory : " + dir.getAbsolutePath());
        } else {
          log.error("Unable to delete workspace mount root directory : " + dir.getAbsolutePath());
        }
      }
    }

    return counter.get();
  }

}
