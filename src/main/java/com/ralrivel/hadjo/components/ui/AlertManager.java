/*
 * Declares the alert operations the UI uses: informational messages as text or HTML, yes/no
 * confirmations, errors and throwables, text input, choice selection, and a wait indicator that is
 * opened and later closed. Message texts are passed as resource keys.
 */
package com.ralrivel.hadjo.components.ui;

/**
 * UI alert manager.
 */
public interface AlertManager {

	void showInfo(String contentKey, Object... args);
	void showInfoHtml(String contentKey, Object... args);

	boolean showConfirmSimple(String contentKey, Object... args);
	boolean showConfirm(String titleKey, String contentKey, Object... args);

	void showError(String contentKey, Object... args);

	void showInfoText(String titleKey, String headerKey, String contentKey, Object... args);
	void showInfoHtml(String titleKey, String headerKey, String contentKey, Object... args);
	String showInputText(String contentKey, String defaultVal);
	String showChoiceSelect(String contentKey, String ... values);
	void showThrowable(Throwable throwable);
	void showWaitInfo();
	void closeWaitInfo();
}
