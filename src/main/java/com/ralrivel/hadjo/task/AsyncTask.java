/*
 * Runs work on a new background thread as a JavaFX Task while allowing at most one running task
 * per id, tracked in a static set shared by every subclass. execute registers the id, calls
 * onBeforeTask, wires the success and failure handlers and starts the thread; each handler
 * releases the id and then calls onAfterTask. Subclasses supply call, onSuccess and getId.
 */
package com.ralrivel.hadjo.task;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public abstract class AsyncTask<T> extends Task<T> {

	protected static final Logger log = Logger.getLogger(AsyncTask.class);

	// Synchronized, as tasks end on the FX thread while others start or check on other threads.
	private static final Set<String> tasksInProgressSet = Collections.synchronizedSet(new HashSet<>());

	protected abstract void onSuccess(T result);

	public abstract String getId();

	public void execute() {

		// Checking and adding under one lock keeps two callers with the same id from both
		// starting; a duplicate gets onError and neither onBeforeTask nor a thread.
		synchronized (tasksInProgressSet) {
			if (tasksInProgressSet.contains(getId())) {
				onError("There is a task in progress related to \"" + getId() + "\"");
				return;
			}
			else {
				onBeforeTask();
				tasksInProgressSet.add(getId());
			}
		}

		setOnSucceeded(ev -> {
			try {
				onSuccess(get());
			} catch (Throwable e) {
				onError(e);
			}
			finally {
				// Released in finally so that an onSuccess that throws still frees the id for the
				// next execute.
				tasksInProgressSet.remove(getId());
			}

			onAfterTask();
		});

		setOnFailed(ev -> {
			onError(getException());
			tasksInProgressSet.remove(getId());
			onAfterTask();
		});

		Thread t = new Thread(this);
		t.setName(getTaskName());
		t.start();
	}

	protected void onAfterTask() {
	}

	protected void onBeforeTask() {
	}

	/**
	 * Logs the stack trace, then routes the message to the string overload so subclasses
	 * overriding only that one see every error.
	 */
	protected void onError(Throwable t) {
		log.error("An unmanaged throwable was caught : " + t.getMessage(), t);
		onError(t.getMessage());
	}

	protected void onError(String message) {
		log.error("An unmanaged error has occurred : " + message);
	}

	protected String getTaskName() {
		return getId();
	}

	public static boolean isEntityTaskExisting() {
		log.debug("There are " + tasksInProgressSet.size() + " tasks in progress - " + tasksInProgressSet);
		return !tasksInProgressSet.isEmpty();
	}

	public static boolean isEntityTaskExisting(String id) {
		return tasksInProgressSet.contains(id);
	}
}
