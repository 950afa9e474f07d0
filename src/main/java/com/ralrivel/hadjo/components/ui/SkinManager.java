/*
 * Gives the current skin's name and the path its resources are loaded from.
 */
package com.ralrivel.hadjo.components.ui;

/**
 * UI skin manager.
 */
public interface SkinManager {

	String getResourcesPath();

	String getSkinName();
}
