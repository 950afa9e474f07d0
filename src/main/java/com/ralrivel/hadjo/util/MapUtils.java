/*
 * Builds a mutable HashMap from alternating key and value arguments: asMap("a","1","b","2") gives
 * {a=1, b=2}.
 */
package com.ralrivel.hadjo.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map utility for fast creation of maps by passed elements
 * 
 */
public final class MapUtils {

	private MapUtils() {
	}

	/**
	 * Map builder, keys are placed in the 1st, 3rd ... index, values: 2nd, 4th,
	 * ... The size of the elements should be even.
	 * 
	 * @param elements
	 *            the map elements
	 * @param <T>
	 *            the element type
	 * @return map by the given elements
	 */
	@SafeVarargs
	public static <T> Map<T, T> asMap(final T... elements) {
		final Map<T, T> map = new HashMap<T, T>();
		if (elements == null || elements.length == 0) {
			return map;
		}
		// An odd count throws, null or no arguments give an empty map, and a repeated key keeps
		// the value from its last pair.
		if (elements.length % 2 != 0) {
			throw new IllegalArgumentException("Invalid size " + elements.length + " for map, should be an even number");
		}
		for (int i = 0; i < elements.length; i += 2) {
			map.put(elements[i], elements[i + 1]);
		}
		return map;
	}
}
