/*
 * Single-method callback that receives the object of type T once it has been created.
 */
package com.ralrivel.hadjo.components.generic;

@FunctionalInterface
public interface PostCreateInvokable<T> {
    void invokePostCreate(T object);
}
