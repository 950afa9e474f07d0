/*
 * Runs a task on the JavaFX application thread: directly when the caller already is that thread,
 * and through Platform.runLater otherwise. For any other caller the task therefore runs
 * asynchronously.
 */
package com.ralrivel.hadjo.util;

import javafx.application.Platform;

/**
 * JavaFX platform thread utility.
 * 
 */
public final class PlatformUtils {

	/**
	 * the platform thread name for JavaFX. For example if thread executed
	 * from this thread, there is currently no sense to apply
	 * {@link Platform#runLater(Runnable)}
	 */
	public static final String FX_USER_THREAD = "JavaFX Application Thread";

	private PlatformUtils() {
	}

	/**
	 * Runs the given {@code runnable} in the Java FX thread if the current
	 * thread is not Java FX platform.
	 * 
	 * @param runnable
	 *            the executor
	 */
	public static void runLaterIfNotFxThread(Runnable runnable) {
		if (isFxUserThread()) {
			runnable.run();
		} else {
			Platform.runLater(() -> {
				runnable.run();
			});
		}
	}

	/**
	 * Check if this thread the JavaFX current application thread.
	 * 
	 * @return true if the current thread is JavaFX platform user thread
	 */
	private static boolean isFxUserThread() {
		// The check is by thread name alone, so any other thread carrying this name also runs the
		// task directly.
		return Thread.currentThread().getName().equals(FX_USER_THREAD);
	}

}
