/*
 * Base for cluster-wide tasks: the shared id "cluster" lets only one run at a time, and errors are
 * logged as warnings in place of the parent's error log.
 */
package com.ralrivel.hadjo.task;

public abstract class ClusterAwareAsyncTask extends AsyncTask<Boolean> {

	@Override
	public final String getId() {
		return "cluster";
	}

	@Override
	protected final void onSuccess(Boolean result) {
		log.debug("Task \"" + getId() + "\" finished with success");
	}

	@Override
	protected void onError(String message) {
		log.warn("Task \"" + getId() + "\" finished with error : " + message);
	}
}
