/*
 * Loads FXML layouts and keeps a history of the non-popup layouts that were opened, so callers can
 * step back to the previous screen. loadPane attaches the loaded pane and records its layout.
 * showAndWait calls loadPane with no parent, puts the pane in a modal stage owned by the current
 * stage, wires close handling, and returns the controller once the stage closes. The helper
 * components are only held and handed out.
 */
package com.ralrivel.hadjo.components.ui;

import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.PostCreateInvokable;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.util.PlatformUtils;
import com.ralrivel.hadjo.view.AbstractController;
import com.ralrivel.hadjo.view.FxmlContent;
import com.ralrivel.hadjo.view.UiLayout;

import java.util.Objects;
import java.util.Stack;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;

/**
 * UI manager implementation
 */
public class UiManagerImpl implements UiManager {

	private static final Logger log = Logger.getLogger(UiManagerImpl.class);
	/**
	 * History of opened layouts with the newest on top; popups are never pushed and the same
	 * layout is never pushed twice in a row.
	 */
	private final Stack<UiLayout> openedLayoutStack = new Stack<>();

	private final CssStyler cssStyler;

	private final SkinManager skinManager;

	private final AlertManager alertManager;

	private final WidgetManager widgetManager;

	public UiManagerImpl(SkinManager skinManager, CssStyler cssStyler,
						 AlertManager alertManager, WidgetManager widgetManager) {
		this.skinManager = Objects.requireNonNull(skinManager, "Skin manager is mandatory");
		this.cssStyler = Objects.requireNonNull(cssStyler, "Css Styler is mandatory");
		this.alertManager = Objects.requireNonNull(alertManager, "Alert manager is mandatory");
		this.widgetManager = Objects.requireNonNull(widgetManager, "Widget manager is mandatory");
	}

	@Override
	public CssStyler getCssStyler() {
		return cssStyler;
	}

	@Override
	public SkinManager getSkinManager() {
		return skinManager;
	}

	@Override
	public AlertManager getAlertManager() {
		return alertManager;
	}

	@Override
	public WidgetManager getWidgetManager() {
		return widgetManager;
	}

	@Override
	public UiLayout getPreviousPane(boolean isPeekOnly) {
		// The current layout sits on top, so a previous one exists only when there are at least
		// two entries.
		if ( openedLayoutStack.size() < 2 ) {
			return null;
		}
		if ( isPeekOnly ) {
			return openedLayoutStack.get(openedLayoutStack.size()-2);
		}

		// drop the current layout and hand back the previous one
		openedLayoutStack.pop();
		// Both entries are removed, and loading the returned layout through loadPane pushes it
		// back. Example: [A, B, C] pops C and returns B, leaving [A]; loading B gives [A, B].
		return openedLayoutStack.pop();
	}

	@Override
	public FxmlContent<Pane, AbstractController> loadPane(UiLayout uiLayout, Pane parent) throws Exception {
		// The FXML is loaded on the calling thread, and attaching it to the parent is handed to
		// runLaterIfNotFxThread. With a null parent the pane is only loaded, but its layout is
		// still recorded.
		FxmlContent<Pane, AbstractController> fxmlContentLayout = ComponentFacade.loadFxml(uiLayout);
		PlatformUtils.runLaterIfNotFxThread(() -> {
			if ( parent != null ) {
				parent.getChildren().clear();
				parent.getChildren().add(fxmlContentLayout.getLoadedObject());
			}
		});

		setOpenedLayout(uiLayout);
		return fxmlContentLayout;
	}

	private void setOpenedLayout(UiLayout uiLayout) {
		if ( uiLayout.isPopup() ) {
			return;
		}

		// Skips the push when the layout is already on top, so reloading the current screen adds
		// no step to the back history.
		if ( openedLayoutStack.isEmpty() || !openedLayoutStack.peek().equals(uiLayout) ) {
			openedLayoutStack.push(uiLayout);
		}
	}

	@Override
	public <T, Y> Confirmable<T> showAndWait(UiLayout uiLayout, PostCreateInvokable<Y> postCreateInvokable) {
		final FxmlContent<Pane, AbstractController> fxmlContent;
		try {
			// With no parent, the pane goes into its own stage instead of an existing container. A
			// load failure is logged and shown, and null is returned.
			fxmlContent = loadPane(uiLayout, null);
		} catch (Exception e) {
			log.error("Unable to load pane due to : " + e.getMessage(), e);
			alertManager.showThrowable(e);
			return null;
		}
		Stage dialogStage = new Stage();
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.initOwner(MainApp.currentStage());
		cssStyler.setSkinStylesheet(fxmlContent.getLoadedObject());
    	dialogStage.setScene(new Scene(fxmlContent.getLoadedObject()));
		dialogStage.setTitle(fxmlContent.getController().getTitle());

    	// A controller that isn't Confirmable is logged and alerted, null is returned, and the
    	// prepared stage is never shown.
    	if ( isNotHavingInterfaceThenLogAndAlert(fxmlContent.getController(), Confirmable.class)) {
    		return  null;
    	}

		if ( isHavingInterface(fxmlContent.getController(), ClosableAware.class) ) {
			// Escape goes to the same close handler as the window's close button.
			dialogStage.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
				if (KeyCode.ESCAPE == event.getCode()) {
					((ClosableAware) fxmlContent.getController()).handleCloseAction(event);
				}
			});
			// Every close request is consumed after the controller's handler runs, so the window's
			// close button never closes the stage by itself and closing is left to
			// handleCloseAction.
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					((ClosableAware) fxmlContent.getController()).handleCloseAction(event);
					if ( ! event.isConsumed() ) {
						event.consume();
					}
				}
			});
		}

		if ( isHavingInterface(fxmlContent.getController(), StageAware.class) ) {
			((StageAware) fxmlContent.getController()).setStage(dialogStage);
		}

		// Unchecked cast: the post-create callback gets the controller typed as Y before the stage
		// is shown.
		Y postCreateObj = (Y) fxmlContent.getController();
		if ( postCreateInvokable != null ) {
			postCreateInvokable.invokePostCreate(postCreateObj);
		}

		Confirmable<T> conf = (Confirmable) fxmlContent.getController();
		// Blocks until the modal stage closes; the controller is then returned for the caller to
		// query through Confirmable.
		dialogStage.showAndWait();
		return conf;
	}

	private boolean isNotHavingInterfaceThenLogAndAlert(AbstractController controller, Class<?> testInterface) {
		if (!isHavingInterface(controller, testInterface)) {
			String msg = "The Controller \"" + controller.getClass().getName() + "\" must implement \"" + testInterface.getName() + "\" interface";
			log.error(msg);
			alertManager.showThrowable(new IllegalArgumentException(msg));
			return true;
		}
		return false;
	}

	private static boolean isHavingInterface(AbstractController controller, Class<?> testInterface) {
		// True when the controller's runtime class implements or extends the given type.
		return testInterface.isAssignableFrom(controller.getClass());
	}
}
