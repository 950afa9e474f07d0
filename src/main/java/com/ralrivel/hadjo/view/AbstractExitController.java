/*
 * Base for controllers offering an exit action that, once the user confirms, terminates the JVM
 * with status zero.
 */
package com.ralrivel.hadjo.view;

import javafx.fxml.FXML;

/**
 * JavaFX FXML based controller designed to manage an exit action.
 */
public abstract class AbstractExitController extends AbstractController {
    @FXML
    public void handleExit() {
        if (uiManager.getAlertManager().showConfirmSimple("app.confirm.content.exit")) {
            System.exit(0);
        }
    }
}
