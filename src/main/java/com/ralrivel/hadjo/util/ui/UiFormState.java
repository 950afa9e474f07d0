/*
 * Detects form edits by storing each given value's hashCode at construction and comparing it with
 * the hashes of values passed later. Values must be passed in the same order and count. A null
 * counts as hash 0, and different values with equal hashes are seen as unchanged.
 */
package com.ralrivel.hadjo.util.ui;

import java.util.Arrays;

public class UiFormState {

    private final int[] initialStateHashes;

    public UiFormState(final Object... objects) {
        this.initialStateHashes = calculateStates(objects);
    }

    public final boolean isModified(final Object... objects) {
        return !Arrays.equals(this.initialStateHashes, calculateStates(objects));
    }

    private int[] calculateStates(final Object... objects) {
        if (objects == null) {
            return new int[0];
        }

        int[] toReturn = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            final Object obj = objects[i];
            toReturn[i] = obj == null ? 0 : obj.hashCode();
        }

        return toReturn;
    }
}
