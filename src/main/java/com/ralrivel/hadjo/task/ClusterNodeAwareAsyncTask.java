/*
 * Base for actions on a single cluster node that mark the node as in transition while they run and
 * restore its earlier status when they fail. The status is captured at construction, and the node
 * name serves as the task id, so only one action per node runs at a time. Subclasses implement
 * only call(ClusterNode).
 */
package com.ralrivel.hadjo.task;

import com.ralrivel.hadjo.event.cluster.ClusterNodeRunningStatusSyncEvent;
import com.ralrivel.hadjo.model.cluster.ClusterNode;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.util.ActionResult;

import java.util.Objects;

import org.springframework.context.ApplicationEventPublisher;

public abstract class ClusterNodeAwareAsyncTask extends AsyncTask<ActionResult> {

	private final ClusterNode clusterNode;
	private ApplicationEventPublisher eventPublisher;
	private final ContainerInstance.Status originalRunningStatus;
	/**
	 * Set from onSuccess when the returned result reports failure; onAfterTask reads it
	 * afterwards, since the success handler calls onSuccess first.
	 */
	private String actionResultError = null;

	public ClusterNodeAwareAsyncTask(ClusterNode clusterNode, ApplicationEventPublisher eventPublisher) {
		this.clusterNode = Objects.requireNonNull(clusterNode, "ClusterNode parameter is mandatory");
		this.originalRunningStatus = Objects.requireNonNull(clusterNode.getRunningStatus(),
				"ClusterNode's running status is mandatory");
		this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is mandatory");
	}

	@Override
	public final String getId() {
		return clusterNode.getName();
	}

	@Override
	protected final ActionResult call() throws Exception {
		return call(clusterNode);
	}

	@Override
	protected final void onSuccess(ActionResult result) {
		// A failed ActionResult arrives here, not in onError, because the task itself completed
		// normally.
		if (!result.isSuccess()) {
			actionResultError = result.getErrorMessage();
			log.error("Container \"" + clusterNode.getName() + "\" action failed due to : " + result.getErrorMessage());
		}
	}

	@Override
	protected void onBeforeTask() {

		// Runs only after the id check in execute has passed, so a duplicate request never marks
		// the node as in transition.
		eventPublisher
				.publishEvent(new ClusterNodeRunningStatusSyncEvent(this, clusterNode, ContainerInstance.Status.TRANSITION));
	}

	@Override
	protected final void onAfterTask() {

		// Restore the original status when the action did not succeed
		if (actionResultError != null || getException() != null) {
			eventPublisher.publishEvent(
					new ClusterNodeRunningStatusSyncEvent(this, clusterNode, originalRunningStatus));
		}
	}

	protected abstract ActionResult call(ClusterNode node) throws Exception;
}
