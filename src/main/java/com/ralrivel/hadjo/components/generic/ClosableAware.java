/*
 * Single-method callback that receives the JavaFX Event of a close action.
 */
package com.ralrivel.hadjo.components.generic;

import javafx.event.Event;

@FunctionalInterface
public interface ClosableAware {
    void handleCloseAction(Event e);    
}
