/*
 * Callback with no argument and no result, usable as a lambda.
 */
package com.ralrivel.hadjo.components.generic;

@FunctionalInterface
public interface VoidInvokable {
    void invoke();
}
