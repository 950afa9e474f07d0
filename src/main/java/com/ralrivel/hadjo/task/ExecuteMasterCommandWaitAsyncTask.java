/*
 * Runs a command on the master node's container in the background and shows its output in an HTML
 * info alert, with any error text placed first in orange, followed by the success lines.
 */
package com.ralrivel.hadjo.task;

import com.ralrivel.hadjo.components.cluster.ClusterManager;
import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.ui.UiManager;
import com.ralrivel.hadjo.util.ActionResult;

public class ExecuteMasterCommandWaitAsyncTask extends AbstractWaitAsyncTask<ActionResult> {

  private final ContainerManager containerManager;
  private final ClusterManager clusterManager;
  private final String command;

  public ExecuteMasterCommandWaitAsyncTask(UiManager uiManager, ContainerManager containerManager,
      ClusterManager clusterManager, String command) {

    super(uiManager);
    this.containerManager = containerManager;
    this.clusterManager = clusterManager;
    this.command = command;
  }

  @Override
  protected void onSuccess(ActionResult result) {

    StringBuilder show = new StringBuilder();
    int longestLine = 0;

    if (result.getErrorMessage() != null) {

      String error = result.extractWrappedErrorAndSize();
      longestLine = error.length();
      show.append("<span style=\"color: orange\">").append(error).append("</span>");
    }

    if (!result.getSuccessResults().isEmpty()) {

      // longestLine tracks the longest displayed line, including the error text.
      for (int i = 0; i < result.getSuccessResults().size(); i++) {

        String line = result.getSuccessResults().get(i);
        if (line.length() > longestLine) {
          longestLine = line.length();
        }

        show.append(result.getSuccessResults().get(i)).append("<br />");
      }
    }

    uiManager.getAlertManager().closeWaitInfo();
    // The brace prefix holds two numbers derived from the output: with a longest line of 20
    // characters and 4 success entries it is {226, 120}, from 100 + 21 * 6 and 100 + 4 * 5.
    uiManager.getAlertManager().showInfoHtml("app.txt.plain",
        "{" + (100 + (longestLine + 1) * 6) + ", " + (100 + result.getSuccessResults().size() * 5)
            + "}<div style=\"color: silver\">" + show.toString() + "</div>");
  }

  @Override
  public String getId() {
    return "execute-master-os-command";
  }

  @Override
  protected ActionResult call() throws Exception {
    return containerManager.executeOnContainer(clusterManager.getMasterNode().getName(), command);
  }

}
