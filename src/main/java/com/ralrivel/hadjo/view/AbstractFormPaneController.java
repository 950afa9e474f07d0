/*
 * Wires a form pane's Save, Reset and Cancel buttons once the panel is created: each gets an icon,
 * a localized tooltip and an action handler that asks for confirmation when needed before calling
 * an overridable hook. Subclasses shape the behaviour by overriding hooks. handleOkAction and
 * handleResetAction do the work, and isFormChanged decides whether Reset and Cancel warn about
 * lost changes. getOkActionConfirmMessageCode and isThreadedOkActionHandler shape the Save path,
 * and handleCloseAction decides where Cancel goes. All three buttons are disabled while the Save
 * hook runs and after Cancel.
 */
package com.ralrivel.hadjo.view;

import com.ralrivel.hadjo.components.ui.WidgetManager;
import com.ralrivel.hadjo.event.LoadPaneUiEvent;
import com.ralrivel.hadjo.util.PlatformUtils;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

/**
 * JavaFX FXML based controller designed to manage a panel with Ok, Reset and Cancel buttons
 * and where Reset action is to manage locally.
 */
public abstract class AbstractFormPaneController extends AbstractPaneController {   
    /**
     * Any of the three buttons may be missing from the FXML; every helper below skips a null
     * button instead of failing.
     */
    @FXML
    protected Button saveButton;
    @FXML
    protected Button resetButton;
    @FXML
    protected Button cancelButton;
    
    /* (non-Javadoc)
     * @see com.ralrivel.hadjo.view.AbstractPaneController#postCreatePanel()
     */
    @Override
    protected void postCreatePanel() {
        initButtons();
    }
    
    /**
     * Runs from postCreatePanel, so it sees the injected buttons and the subclass overrides of the
     * key and hook methods.
     */
    private void initButtons() {
        setGraphicAndTooltip(saveButton, WidgetManager.ImageType.OK, saveButtonDescriptionKey());
        setGraphicAndTooltip(resetButton, WidgetManager.ImageType.RESET, resetButtonDescriptionKey());
        setGraphicAndTooltip(cancelButton, WidgetManager.ImageType.CANCEL, cancelButtonDescriptionKey());
        setOnAction(saveButton, event -> {
            // A null code skips the prompt; a declined prompt abandons the action without touching
            // the buttons.
            String confirmCode = getOkActionConfirmMessageCode();
            if (confirmCode != null) {
                if (!uiManager.getAlertManager().showConfirmSimple(confirmCode)) {
                    return;
                }
            }
            // In threaded mode the handler returns at once and onOkActionButton runs on a new
            // thread, so the hook must not assume it runs on the JavaFX application thread.
            if (isThreadedOkActionHandler()) {
                new Thread(() -> onOkActionButton()).start();
            } else {
                onOkActionButton();
            }
        });
        setOnAction(resetButton, event -> {
            // The lost-changes prompt appears only when the subclass reports a change; with the
            // default isFormChanged of false, Reset acts immediately.
            if (isFormChanged() && 
                    !uiManager.getAlertManager().showConfirmSimple("app.warn.changes.lost")) {
                return;
            }
            handleResetAction();
        });
        setOnAction(cancelButton, event -> {
            if (isFormChanged() && 
                    !uiManager.getAlertManager().showConfirmSimple("app.warn.changes.lost")) {
                return;
            }
            // Buttons are disabled before closing so they cannot be pressed again while the next
            // pane loads; the default handleCloseAction re-enables them when there is nowhere to
            // go.
            enableOrDisableButtons(false);
            handleCloseAction(event);    
        });
    }
    
    /**
     * Get the message code to confirm the Ok button action
     * @return Message code, or null when no confirmation is required
     */
    protected String getOkActionConfirmMessageCode() {
        return null;
    }
    
    /**
     * Get threaded OK action handling mode
     * @return True if the handleOkAction must be invoked in a separated thread
     */
    protected boolean isThreadedOkActionHandler() {
        return false;
    }
    
    /**
     * Handle close (cancel) action, default behavior is to load the previous pane.
     * @param event
     */
    protected void handleCloseAction(Event event) {
        UiLayout uiLayout = 
                    uiManager.getPreviousPane(false);
        // With no previous layout, nothing is published and the buttons disabled by the Cancel
        // handler come back, leaving the user on this form.
        if (uiLayout != null) {
            publishEvent(new LoadPaneUiEvent(this, uiLayout));
        } else {
            enableOrDisableButtons(true);
        }
    }
    
    /**
     * Handle Ok action, it's the job of final controller
     */
    protected void handleOkAction() {
        log.warn("Default handleOkAction invoked, does nothing special...");        
    }
    
    /**
     * Handle Reset action, it's the job of final controller
     */
    protected void handleResetAction() {
        log.warn("Default handleResetAction invoked, does nothing special...");
    }
    
    /**
     * This has to override to tell if Reset action is needed or not.
     * @return True if the form has been changed from initial values.
     */
    protected boolean isFormChanged() {
        return false;
    }
        
    /**
     * Message key for Save button description
     * @return Description message key
     */
    protected String saveButtonDescriptionKey() {
        return "button.generic.save.descr";
    }
    
    /**
     * Message key for Reset button description
     * @return Description message key
     */
    protected String resetButtonDescriptionKey() {
        return "button.generic.reset.descr";
    }
    
    /**
     * Message key for Cancel button description
     * @return Description message key
     */
    protected String cancelButtonDescriptionKey() {
        return "button.generic.cancel.descr";
    }
    
    /**
     * The description key is looked up in the controller's resource bundle. The resulting text
     * goes to the widget manager as the tooltip, with the given image as the graphic.
     */
    private void setGraphicAndTooltip(Labeled labeled, WidgetManager.ImageType imageType, String descrKey) {
        if (labeled != null) {
            uiManager.getWidgetManager().
                setGraphicAndTooltip(labeled, 
                                imageType,
                                getResourceBundle().getString(descrKey));
        }
    }
    
    private static void enableOrDisableButton(Button button, boolean isDisabled) {
        if (button != null) {
            button.setDisable(isDisabled);
        }
    }
    
    private static void setOnAction(Button button, EventHandler<ActionEvent> value) {
        if (button != null) {
            button.setOnAction(value);
        }
    }
    
    /**
     * isActive true enables all three buttons and false disables them, because setDisable takes
     * the opposite flag.
     */
    private void enableOrDisableButtons(boolean isActive) {
        enableOrDisableButton(saveButton, !isActive);
        enableOrDisableButton(resetButton, !isActive);
        enableOrDisableButton(cancelButton, !isActive);
    }
    
    /**
     * Buttons stay disabled for the whole hook, so a second Save, Reset or Cancel cannot start
     * while it runs; they are switched on the JavaFX thread and come back even when the hook
     * throws.
     */
    private void onOkActionButton() {
        PlatformUtils.runLaterIfNotFxThread(() -> enableOrDisableButtons(false));
        try {
            handleOkAction();
        } finally {
            PlatformUtils.runLaterIfNotFxThread(() -> enableOrDisableButtons(true));
        }
    }
}
