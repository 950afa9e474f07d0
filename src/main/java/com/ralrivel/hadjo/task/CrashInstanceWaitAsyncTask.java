/*
 * Stops a container from a wait-dialog task after checking that it is running, and reports the
 * outcome in an alert. A stopped container, or one in transition, yields a failed ActionResult
 * with a localised message in place of a stop attempt, so both cases reach onSuccess and are shown
 * as errors there. The id includes the container name, so each container can have only one such
 * task at a time.
 */
package com.ralrivel.hadjo.task;

import com.ralrivel.hadjo.components.container.ContainerManager;
import com.ralrivel.hadjo.components.ui.UiManager;
import com.ralrivel.hadjo.exc.ContainerInstanceTransitionException;
import com.ralrivel.hadjo.model.cluster.ContainerInstance;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.StringUtils;

import java.util.ResourceBundle;

public class CrashInstanceWaitAsyncTask extends AbstractWaitAsyncTask<ActionResult> {

	private final ContainerManager containerManager;
	private final ResourceBundle resourceBundle;
	private final ContainerInstance container;

	public CrashInstanceWaitAsyncTask(UiManager uiManager, ContainerManager containerManager,
			ResourceBundle resourceBundle, ContainerInstance container) {

		super(uiManager);
		this.containerManager = containerManager;
		this.resourceBundle = resourceBundle;
		this.container = container;
	}

	@Override
	protected void onSuccess(ActionResult result) {

		uiManager.getAlertManager().closeWaitInfo();

		if (result.isSuccess()) {
			uiManager.getAlertManager().showInfo("app.success");
		} else {
			uiManager.getAlertManager().showError("app.txt.plain", result.getErrorMessage());
		}
	}

	@Override
	public String getId() {
		return "crash-instance-" + container.getName();
	}

	@Override
	protected ActionResult call() throws Exception {

		// isRunning may throw ContainerInstanceTransitionException, which is turned into a failure
		// result here rather than being passed on to onError.
		try {

			if (!container.isRunning()) {
				return ActionResult.fail("cluster.monitor.container.status.stopped.descr",
						StringUtils.getFormattedText(resourceBundle,
								"cluster.monitor.container.status.stopped.descr",
								container.getName()));
			}
		}
		catch(ContainerInstanceTransitionException e) {
			return ActionResult.fail("cluster.monitor.container.status.transition.descr",
					StringUtils.getFormattedText(resourceBundle,
							"cluster.monitor.container.status.transition.descr",
							container.getName()));
		}

		return this.containerManager.stopContainer(container.getName());
	}

}
