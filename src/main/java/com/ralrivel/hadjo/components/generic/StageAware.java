/*
 * Lets a component be given the JavaFX Stage it works with.
 */
package com.ralrivel.hadjo.components.generic;

import javafx.stage.Stage;

public interface StageAware {
    void setStage(Stage stage);
}
