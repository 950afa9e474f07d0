/*
 * Sleeps of the current thread that report an interruption as false instead of throwing.
 */
package com.ralrivel.hadjo.util;

public final class ThreadUtils {

	private ThreadUtils() {}

	public static boolean sleepSeconds(long seconds) {
		return sleepMilliseconds(seconds * 1000L);
	}

	public static boolean sleepMilliseconds(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
