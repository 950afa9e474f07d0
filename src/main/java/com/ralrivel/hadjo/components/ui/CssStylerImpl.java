/*
 * Applies style classes and the skin's stylesheet (the given file name under the skin manager's
 * resources path). A style class added without keeping the existing ones replaces every class
 * but the control's own first one, so condition classes such as label-error-condition and
 * label-notice-condition do not pile up on one label.
 */
package com.ralrivel.hadjo.components.ui;

import java.net.URL;
import java.util.List;
import java.util.Objects;

import javafx.css.Styleable;
import javafx.scene.Parent;
import javafx.scene.web.WebEngine;

public class CssStylerImpl implements CssStyler {

	private final SkinManager skinManager;
	private final String stylesheetName;

	public CssStylerImpl(SkinManager skinManager, String stylesheetName) {
		this.skinManager = Objects.requireNonNull(skinManager, "skinManager is mandatory");
		this.stylesheetName = Objects.requireNonNull(stylesheetName, "stylesheetName is mandatory");
	}

	@Override
	public void setSingleStyleClass(Styleable styleableObject, String styleClass) {
		styleableObject.getStyleClass().setAll(styleClass);
	}

	@Override
	public void addStyleClass(Styleable styleableObject, String styleClass) {
		addStyleClass(styleableObject, styleClass, false);
	}

	@Override
	public void addStyleClass(Styleable styleableObject, String styleClass, boolean keepExisting) {
		List<String> styleClasses = styleableObject.getStyleClass();
		if (!keepExisting && styleClasses.size() > 1) {
			styleClasses.subList(1, styleClasses.size()).clear();
		}
		if (!styleClasses.contains(styleClass)) {
			styleClasses.add(styleClass);
		}
	}

	@Override
	public void setSkinStylesheet(Parent parent) {
		String stylesheet = getStylesheetUrl();
		if (!parent.getStylesheets().contains(stylesheet)) {
			parent.getStylesheets().add(stylesheet);
		}
	}

	@Override
	public void setSkinStylesheet(WebEngine webEngine) {
		webEngine.setUserStyleSheetLocation(getStylesheetUrl());
	}

	private String getStylesheetUrl() {
		String path = skinManager.getResourcesPath() + stylesheetName;
		URL url = CssStylerImpl.class.getResource(path);
		if (url == null) {
			throw new IllegalStateException("No stylesheet found under " + path);
		}
		return url.toExternalForm();
	}
}
