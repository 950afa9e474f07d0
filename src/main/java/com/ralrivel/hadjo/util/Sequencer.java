/*
 * Holds one process-wide atomic counter: after start or reset, nextInt returns 1, 2, 3 in turn,
 * and currentInt reads the value without incrementing it.
 */
package com.ralrivel.hadjo.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Atomic sequence for integer
 * 
 * 
 */
public final class Sequencer {

	private static AtomicInteger atomicInteger = new AtomicInteger(0);

	private Sequencer() {
	};

	public static int currentInt() {
		return atomicInteger.get();
	}

	public static int nextInt() {
		return atomicInteger.incrementAndGet();
	}

	public static void reset() {
		atomicInteger.set(0);
	}
}
