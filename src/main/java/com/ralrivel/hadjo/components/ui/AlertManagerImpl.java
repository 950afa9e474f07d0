/*
 * Shows the application's dialogs, reading every title, header, button label and message from the
 * current resource bundle and applying MessageFormat arguments when there are any. Every dialog
 * goes through showDialog, which sets the main stage as owner when there is none, puts skin icons
 * on the buttons and applies the skin stylesheet. It then renders the content as plain text or as
 * HTML in a WebView. Confirm, input and choice dialogs return the result read after showing; one
 * requested from another thread is shown on the FX thread and waited for. A single static alert
 * serves as the wait indicator between showWaitInfo and closeWaitInfo, which are both run on the
 * FX thread in the order called.
 */
package com.ralrivel.hadjo.components.ui;

import com.ralrivel.hadjo.MainApp;
import com.ralrivel.hadjo.components.locale.ResourceBundleFacade;
import com.ralrivel.hadjo.util.PlatformUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.util.ui.WebViewText;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputDialog;
import javafx.scene.web.WebView;

/**
 * UI alert manager implementation.
 */
public class AlertManagerImpl implements AlertManager {

	private final CssStyler cssStyler;
	private final WidgetManager widgetManager;
	private final ResourceBundleFacade resourceBundleFacade;

	public AlertManagerImpl(CssStyler cssStyler, WidgetManager widgetManager,
							ResourceBundleFacade resourceBundleFacade) {
		this.cssStyler = Objects.requireNonNull(cssStyler, "cssStyler is mandatory");
		this.widgetManager = Objects.requireNonNull(widgetManager, "widgetManager is mandatory");
		this.resourceBundleFacade = Objects.requireNonNull(resourceBundleFacade, "resourceBundleFacade is mandatory");
	}

	@Override
	public void showInfo(String contentKey, Object ... args) {
		// Uses the app title and notification header keys, so the formatted message becomes the
		// dialog's body text.
		showInfoText("app.title", "app.notification.header", contentKey, args);
	}

	@Override
	public void showInfoHtml(String contentKey, Object ... args) {
		showInfoHtml("app.title", "app.notification.header", contentKey, args);
	}

	@Override
	public void showInfoText(String titleKey, String headerKey, String contentKey, Object ... args) {
		showInfoAsHtmlOrText(false, titleKey, headerKey, contentKey, args);
	}

	@Override
	public void showInfoHtml(String titleKey, String headerKey, String contentKey, Object ... args) {
		showInfoAsHtmlOrText(true, titleKey, headerKey, contentKey, args);
	}

	@Override
	public boolean showConfirmSimple(String contentKey, Object ... args) {
		return showConfirm("app.confirm.title", contentKey, args);
	}

	/**
	 * Show a confirmation dialog
	 * Return the user choice :
	 * 		YES => true
	 * 		otherwise => false
	 */
	@Override
	public boolean showConfirm(String titleKey, String contentKey, Object ... args) {
		if ( !Platform.isFxApplicationThread() ) {
			return getOnFxThread(() -> showConfirm(titleKey, contentKey, args));
		}
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
				"",
				new ButtonType(resourceBundle.getString("app.confirm.yes"), ButtonBar.ButtonData.YES),
				new ButtonType(resourceBundle.getString("app.confirm.no"), ButtonBar.ButtonData.NO));


		String content = resourceBundle.getString(contentKey);
		// Arguments are applied only when given, so a message used as is keeps apostrophes and
		// braces that MessageFormat would otherwise treat as pattern syntax.
		if ( args != null && args.length > 0 ) {
			content = MessageFormat.format(content, args);
		}

		// The message goes in the header and the body stays empty; the dialog is shown in waiting
		// mode.
		ButtonType bt = showDialog(alert,
				resourceBundle.getString(titleKey), content,
				null, true, false);

		// Only the Yes button counts as consent; No or any other result gives false.
		return bt.getButtonData() == ButtonBar.ButtonData.YES;
	}

	@Override
	public void showError(String contentKey, Object ... args) {
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		String errorContent = resourceBundle.getString(contentKey);
		if ( args != null && args.length > 0 ) {
			errorContent = MessageFormat.format(errorContent, args);
		}

		showErrorAlert(resourceBundle, errorContent);
	}

	@Override
	public void showThrowable(Throwable throwable) {
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		// The throwable's message is the format argument of the error pattern; MessageFormat
		// writes a null message as "null".
		showErrorAlert(resourceBundle, MessageFormat.format(resourceBundle.getString("app.error.content"), throwable.getMessage()));
	}

	/**
	 * Show a simple input text.
	 * Returns the input text or null if nothing entered/selected.
	 */
	@Override
	public String showInputText(String contentKey, String defaultValue) {
		if ( !Platform.isFxApplicationThread() ) {
			String requestedValue = defaultValue;
			return getOnFxThread(() -> showInputText(contentKey, requestedValue));
		}
		// A null default becomes an empty field.
		defaultValue = defaultValue == null ? "" : defaultValue;
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		Dialog<String> dialog = new TextInputDialog(defaultValue);
		// The content key supplies the header, the body is left empty, and the result is the text
		// read from the dialog.
		return showDialog(dialog, resourceBundle.getString("app.input.expected"),
				resourceBundle.getString(contentKey), "", true, false);
	}

	/**
	 * Show a selection dialog with the given keys.
	 * Return null if there is no value to select (values is empty).
	 */
	@Override
	public String showChoiceSelect(String contentKey, String ... selectValues) {
		if ( !Platform.isFxApplicationThread() ) {
			return getOnFxThread(() -> showChoiceSelect(contentKey, selectValues));
		}
		// With no options, no dialog is built.
		if ( selectValues.length < 1 ) {
			return null;
		}
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		// The first option is preselected.
		Dialog<String> dialog = new ChoiceDialog<>(selectValues[0], selectValues);
		return showDialog(dialog, resourceBundle.getString("app.select.from"), resourceBundle.getString(contentKey),
				resourceBundle.getString("app.select.options.label"), true, false);
	}

	/**
	 * Static, so it is shared by all instances: one wait alert is created on first use and reused
	 * after that.
	 */
	private static Alert activeWaitingAlert = null;
	@Override
	public synchronized void showWaitInfo() {
		PlatformUtils.runLaterIfNotFxThread(() -> {
			if ( activeWaitingAlert == null ) {
				activeWaitingAlert = new Alert(Alert.AlertType.INFORMATION);
				// No buttons and a preset CLOSE result: JavaFX closes a dialog only when it has a
				// result or a cancel button, so this is what lets closeWaitInfo hide it.
				activeWaitingAlert.getButtonTypes().clear();
				activeWaitingAlert.setResult(ButtonType.CLOSE);
				activeWaitingAlert.setGraphic(widgetManager.getImageView(WidgetManager.ImageType.LOADING));
			} else if ( activeWaitingAlert.isShowing() ) {
				return;
			}
			ResourceBundle resourceBundle = resourceBundleFacade.get();
			// Shown without waiting, so the caller's work continues while it is visible.
			showDialog(activeWaitingAlert, resourceBundle.getString("app.title"),
					resourceBundle.getString("app.wait"), null, false, false);
		});
	}
	@Override
	public synchronized void closeWaitInfo() {
		// Queued after a pending show, so the alert it shows is closed. Nothing to do if the wait
		// alert was never created or is already hidden.
		PlatformUtils.runLaterIfNotFxThread(() -> {
			if ( activeWaitingAlert != null && activeWaitingAlert.isShowing() ) {
				activeWaitingAlert.close();
			} else {
				return;
			}
		});
	}

	/**
	 * Runs the request on the FX thread and waits for its result, as dialogs are built and shown
	 * there only.
	 */
	private static <T> T getOnFxThread(Callable<T> request) {
		FutureTask<T> task = new FutureTask<>(request);
		Platform.runLater(task);
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IllegalStateException(e);
		}
	}

	private void showInfoAsHtmlOrText(boolean isHtml, String titleKey, String headerKey, String contentKey, Object ... args) {
		ResourceBundle resourceBundle = resourceBundleFacade.get();
		String content = resourceBundle.getString(contentKey);
		if ( args != null && args.length > 0 ) {
			content = MessageFormat.format(content, args);
		}

		// A copy is needed because content is reassigned above and the lambda needs an effectively
		// final variable.
		String innerContent = content;
		PlatformUtils.runLaterIfNotFxThread(() ->
				showDialog(new Alert(Alert.AlertType.INFORMATION),
						resourceBundle.getString(titleKey), resourceBundle.getString(headerKey),
						innerContent, true, isHtml)
		);
	}

	private void showErrorAlert(ResourceBundle resourceBundle, String errorContent) {
		PlatformUtils.runLaterIfNotFxThread(() -> {
			Alert alert = new Alert(Alert.AlertType.ERROR,
					"",
					new ButtonType(resourceBundle.getString("app.confirm.close"), ButtonBar.ButtonData.CANCEL_CLOSE));
			// Passes a 50-character threshold and the separators " :", "):" and ". " to
			// StringUtils for long messages.
			String errContent = StringUtils.splitIntoLinesIfExceedsMinSize(errorContent, 50, " :", "):", ". ");
			showDialog(alert,
					resourceBundle.getString("app.error.title"),
					errContent, null, true, false);
		});
	}
	private <T> T showDialog(Dialog<T> dialog, String title, String header, String text,
							 boolean isWait, boolean isHtmlContent) {
		// A dialog with no owner gets the main stage as owner.
		setDefaultOwnerIfNone(dialog);

		// Each button gets an icon that matches its ButtonData before the dialog is shown.
		dialog.getDialogPane().getButtonTypes()
				.forEach(bt ->
						applyButtonStyling(bt.getButtonData(), dialog.getDialogPane().lookupButton(bt))
				);
		cssStyler.setSkinStylesheet(dialog.getDialogPane());

		dialog.setTitle(title);
		dialog.setHeaderText(header);
		if ( isHtmlContent ) {
			WebView webView = new WebView();
			// The WebView loads its own document, so it needs the skin stylesheet apart from the
			// dialog pane's.
			cssStyler.setSkinStylesheet(webView.getEngine());

			WebViewText htmlText = new WebViewText(text);

			webView.getEngine().loadContent("<html><body class=\"web-view-body-plain-css\">"
					+ htmlText.getHtml() + "</body></html>");
			// WebViewText supplies both the HTML body and the preferred size of the view.
			webView.setPrefSize(htmlText.getPrefWidth(), htmlText.getPrefHeight());
			dialog.getDialogPane().setContent(webView);
		} else {
			// Plain text longer than 3000 characters is cut: 3500 characters show the first 3000
			// followed by "...more...".
			if ( text != null && text.length() > 3000 ) {
				text = text.substring(0, 3000) + "...more...";
			}
			dialog.setContentText(text);
		}

		// isWait picks showAndWait, which blocks until the dialog closes, over show, which returns
		// at once.
		if ( isWait ) {
			PlatformUtils.runLaterIfNotFxThread(dialog::showAndWait);
		} else {
			PlatformUtils.runLaterIfNotFxThread(dialog::show);
		}
		// Returns the dialog's result as read right after the show call.
		return dialog.getResult();
	}

	private void applyButtonStyling(ButtonBar.ButtonData buttonData, Node button) {
		// Only these four kinds get icons; any other ButtonData keeps the default look.
		switch (buttonData) {
			case CANCEL_CLOSE:
				applyButtonStyling(button, WidgetManager.ImageType.CANCEL);
				break;
			case NO:
				applyButtonStyling(button, WidgetManager.ImageType.NO);
				break;
			case YES:
				applyButtonStyling(button, WidgetManager.ImageType.YES);
				break;
			case OK_DONE:
				applyButtonStyling(button, WidgetManager.ImageType.OK);
				break;
			default:
				break;
		}
	}

	private void applyButtonStyling(Node button, WidgetManager.ImageType imageType) {
		// lookupButton returns a Node; only Labeled nodes can carry a graphic.
		if ( button instanceof Labeled ) {
			widgetManager.setGraphic((Labeled) button, imageType);
		}
	}

	private static void setDefaultOwnerIfNone(Dialog<?> dialog) {
		// Reused dialogs such as the wait alert keep the owner set on their first showing, and
		// initOwner may not be called again once a dialog has been shown.
		if ( dialog.getOwner() == null ) {
			try {
				dialog.initOwner(MainApp.currentStage());
			} catch (Exception ignored) {
				// the dialog is shown without owner if the current stage can't be used
			}
		}
	}
}
