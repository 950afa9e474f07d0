/*
 * Base for FXML controllers that holds the resource bundle, UI manager and Spring event publisher.
 * JavaFX calls initialize after loading the FXML, which stores the bundle and then runs the
 * postCreate hook, so subclasses can use localized text there. Text lookups, titles and status
 * events all read that bundle. Publishing needs the publisher that Spring injects through
 * setApplicationEventPublisher.
 */
package com.ralrivel.hadjo.view;

import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.ui.UiManager;
import com.ralrivel.hadjo.event.StatusUpdateUiEvent;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.StringUtils;

import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public abstract class AbstractController implements Initializable, ApplicationEventPublisherAware {

    /**
     * Created with the runtime class, so log entries name the concrete subclass.
     */
    protected final Logger log = Logger.getLogger(getClass());
    protected UiManager uiManager = null;
    private String titleKey = null;
    private ResourceBundle resourceBundle = null;
    protected ApplicationEventPublisher eventPublisher;

    @Override
    public void initialize(final URL location, final ResourceBundle resourceBundle) {
        setResourceBundle(resourceBundle);
        postCreate();
    }

    @Override
    public void setApplicationEventPublisher(final ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(final ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }

    public void setUiManager(final UiManager uiManager) {
        this.uiManager = uiManager;
    }

    public void setTitleKey(final String titleKey) {
        this.titleKey = titleKey;
    }

    /**
     * Falls back to 'n/a' when no key is set; with a key, a missing bundle entry makes
     * ResourceBundle.getString throw.
     */
    public String getTitle() {
        if (titleKey == null || titleKey.isEmpty()) {
            return "n/a";
        }

        return getResourceBundle().getString(titleKey);
    }

    public void onStageShow() {
        MainApp.currentStage().show();
    }

    protected void postCreate() {
        // Do nothing at the moment
    }

    /**
     * Returns null when loading fails, after logging the error and showing it in an alert;
     * onSuccessLoadPane runs only after a successful load.
     */
    protected FxmlContent<Pane, AbstractController> loadPane(final UiLayout uiLayout, final Pane parent) {
        FxmlContent<Pane, AbstractController> loadedPane = null;
        boolean isSuccessLoaded = true;
        try {
            loadedPane = uiManager.loadPane(uiLayout, parent);
        } catch (Throwable t) {
            isSuccessLoaded = false;
            log.error("Error loading pane : " + t.getMessage(), t);
            uiManager.getAlertManager().showThrowable(t);
        }

        if (isSuccessLoaded) {
            onSuccessLoadPane(uiLayout);
        }

        return loadedPane;
    }

    protected void onSuccessLoadPane(final UiLayout uiLayout) {
        // Do nothing at the moment
    }

    protected String getFormattedText(final String key, final Object... arguments) {
        return StringUtils.getFormattedText(getResourceBundle(), key, arguments);
    }

    public void publishEvent(final ApplicationEvent event) {
        // A null event fails fast with a message, and eventPublisher must be injected before any
        // publish.
        eventPublisher.publishEvent(Objects.requireNonNull(event, "ApplicationEvent parameter is mandatory!"));
    }

    protected void publishStatusUpdateUiEvent(final String messageCode, final Object... arguments) {
        publishEvent(new StatusUpdateUiEvent(this, getFormattedText(messageCode, arguments)));
    }

    /**
     * A success shows 'OK' and a failure shows its error message.
     */
    protected void publishStatusUpdateUiEvent(final ActionResult actionResult) {
        publishEvent(new StatusUpdateUiEvent(this, actionResult.isSuccess() ? "OK" : actionResult.getErrorMessage()));
    }
}
