/*
 * Base for panes shown inside the root layout; it styles and fills the title label, then hands
 * over to subclasses.
 */
package com.ralrivel.hadjo.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.effect.Reflection;
import javafx.scene.text.Font;

/**
 * JavaFX FXML based controller designed to be child of the root pane.
 */
public abstract class AbstractPaneController extends AbstractController {

    @FXML
    protected Label paneTitle;
        
    /* (non-Javadoc)
     * @see com.ralrivel.hadjo.view.AbstractController#postCreate()
     */
    @Override
    protected final void postCreate() {
        addPaneTitleEffect();
        
        paneTitle.setText(getTitle());
        
        postCreatePanel();
    }
    
    /**
     * Optionally allow for an operation to be performed post panel creation.
     */
    protected void postCreatePanel() {
        // nothing
    }
    
    private void addPaneTitleEffect() {
        Reflection effect = new Reflection();
        effect.setFraction(0.7f);
        paneTitle.setEffect(effect);
        paneTitle.setFont(Font.font("Cambria", 22));
    }
}
