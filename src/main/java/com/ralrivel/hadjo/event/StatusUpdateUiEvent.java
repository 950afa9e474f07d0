/*
 * Carries a text for the status bar of the main window through Spring's application events.
 */
package com.ralrivel.hadjo.event;

import org.springframework.context.ApplicationEvent;

public class StatusUpdateUiEvent extends ApplicationEvent {

	private static final long serialVersionUID = 4187216207153442619L;

	private final String text;

	public StatusUpdateUiEvent(Object source, String text) {
		super(source);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [text=" + text + "]";
	}
}
