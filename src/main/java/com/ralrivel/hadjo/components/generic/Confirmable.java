/*
 * Reports whether something was confirmed, and the object that was confirmed.
 */
package com.ralrivel.hadjo.components.generic;

public interface Confirmable<T> {

    boolean isConfirmed();
    T getConfirmedObject();
}
