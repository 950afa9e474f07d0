/*
 * Base for controllers of separate windows that store an icon name and resolve it against the
 * skin's resources path.
 */
package com.ralrivel.hadjo.view;

/**
 * JavaFX FXML based controller designed to be used into a brand new window
 */
public abstract class AbstractWindowController extends AbstractExitController {
	
	private String icon = null;
			
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return uiManager.getSkinManager().getResourcesPath() + icon;
	}

}
