/*
 * Carries a UiLayout through Spring's application event mechanism so listeners can act on a pane
 * being loaded. The layout is fixed at construction and never replaced.
 */
package com.ralrivel.hadjo.event;

import com.ralrivel.hadjo.view.UiLayout;

import org.springframework.context.ApplicationEvent;

/**
 * {@link ApplicationEvent} relating to the loading of {@link UiLayout}s
 */
public class LoadPaneUiEvent extends ApplicationEvent {

	private static final long serialVersionUID = -7829406898761911962L;
	
	private final UiLayout uiLayout;

	public LoadPaneUiEvent(Object source, UiLayout uiLayout) {
		super(source);
		this.uiLayout = uiLayout;	
	}

	public UiLayout getUiLayout() {
		return this.uiLayout;
	}

	@Override
	public String toString() {
		// The concrete class name is printed, so any subclass is labelled correctly without
		// overriding this method.
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName()).append(" [uiLayout=");
		sb.append(this.uiLayout);
		sb.append("]");
		return sb.toString();
	}
	
}
