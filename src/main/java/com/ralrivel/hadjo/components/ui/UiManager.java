/*
 * Gathers the skin, style, alert and widget helpers and manages screen layouts. It loads a layout
 * into a pane, steps back to the previously opened layout, and shows a layout as a modal dialog
 * whose controller is returned for confirmation.
 */
package com.ralrivel.hadjo.components.ui;

import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.PostCreateInvokable;
import com.ralrivel.hadjo.view.AbstractController;
import com.ralrivel.hadjo.view.FxmlContent;
import com.ralrivel.hadjo.view.UiLayout;

import javafx.scene.layout.Pane;

/**
 * UI manager.
 */
public interface UiManager {

	SkinManager getSkinManager();

	CssStyler getCssStyler();

	AlertManager getAlertManager();

	WidgetManager getWidgetManager();

	UiLayout getPreviousPane(boolean isPeekOnly);

	FxmlContent<Pane, AbstractController> loadPane(UiLayout uiLayout, Pane cPane) throws Exception;

	<T, Y> Confirmable<T> showAndWait(UiLayout uiLayout, PostCreateInvokable<Y> postCreateInvokable);
}
