/*
 * Base for tasks that block the user with a wait indicator: AsyncTask calls onBeforeTask to show
 * it and onAfterTask to close it, and error messages are logged by the parent and also shown in an
 * alert.
 */
package com.ralrivel.hadjo.task;

import com.ralrivel.hadjo.components.ui.UiManager;

public abstract class AbstractWaitAsyncTask<T> extends AsyncTask<T> {

	protected final UiManager uiManager;

	public AbstractWaitAsyncTask(UiManager uiManager) {
		this.uiManager = uiManager;
	}

	@Override
	protected void onBeforeTask() {
		uiManager.getAlertManager().showWaitInfo();
	}

	@Override
	protected void onAfterTask() {
		uiManager.getAlertManager().closeWaitInfo();
	}

	@Override
	protected void onError(String message) {
		super.onError(message);
		uiManager.getAlertManager().showError("app.txt.plain", message);
	}

}
