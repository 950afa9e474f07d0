package com.ralrivel.hadjo.components.ui;

import javafx.css.Styleable;
import javafx.scene.Parent;
import javafx.scene.web.WebEngine;

/**
 * UI CSS styler helper.
 */
public interface CssStyler {

	/**
	 * Set a single style class to the given styleable widget.
	 * This will overwrite any previous style class already defined.
	 */
	void setSingleStyleClass(Styleable styleableObject, String styleClass);

	/**
	 * Add a style class to the given styleable widget.
	 * 
	 * @see #addStyleClass(Styleable, String, boolean)
	 */
	void addStyleClass(Styleable styleableObject, String styleClass);

	/**
	 * Add a style class to the given styleable widget with the possibility to 
	 * force to keep the previous defined styles. 
	 * Use it carefully.
	 * 
	 * @see #setSingleStyleClass(Styleable, String)
	 */
	void addStyleClass(Styleable styleableObject, String styleClass, boolean keepExisting);

	/**
	 * Set to styles sheet defined by the current skin manager.
	 */
	void setSkinStylesheet(Parent parent);

	/**
	 * Set to styles sheet defined by the current skin manager.
	 */
	void setSkinStylesheet(WebEngine webEngine);
}
