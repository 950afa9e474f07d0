package com.ralrivel.hadjo.view.settings;

import com.ralrivel.hadjo.components.generic.ClosableAware;
import com.ralrivel.hadjo.components.generic.Confirmable;
import com.ralrivel.hadjo.components.generic.StageAware;
import com.ralrivel.hadjo.components.settings.SettingsManager;
import com.ralrivel.hadjo.task.AsyncTask;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.ui.DesktopUtils;
import com.ralrivel.hadjo.view.AbstractExitController;

import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class ApplicationUpdateDialogController extends AbstractExitController
		implements Confirmable<Boolean>, ClosableAware, StageAware
{
	@FXML
	private Label mainLabel;
	@FXML
	private Button mainButton;
	
	private Stage dialogStage;
	
	private final String currentVersion;
	private final String urlVersionGet;
	private final String urlDownloadsPage;
	
	
	/*
	 * Constructors
	 */

	public ApplicationUpdateDialogController(SettingsManager settingsManager)
	{
		currentVersion = settingsManager.get("app.version");
		// Both URLs are the root URL and a relative path joined with no separator, so the slash
		// must come from one of the two settings.
		urlDownloadsPage = settingsManager.get("app.root.url") + settingsManager.get("app.downloads.relative");
		urlVersionGet = settingsManager.get("app.root.url") + settingsManager.get("app.version.get.relative");
	}
	
	/*
	 * Override
	 */
	
	@Override
	protected final void postCreate()
	{
		new AsyncTask<String>()
		{
			@Override
			protected void onError(Throwable t)
			{
				// On failure the button becomes a close button so the dialog can still be
				// dismissed, and the label shows the error title, a line break, then the
				// exception's simple class name and message; the dialog grows to show it all.
				log.error("An error has occurred at \"" + getId() + "\" : " + t.getMessage(), t);
				
				setButtonAsClose();
				mainLabel.setText(getFormattedText("app.error.title") + System.getProperty("line.separator") +
				t.getClass().getSimpleName() + "-" + t.getMessage());
				dialogStage.sizeToScene();
			}

			@Override
			protected void onSuccess(String remoteVersion)
			{
				// Exact string equality: a reply that differs in any way, such as a trailing
				// newline or a lower number than the local one, is still reported as a newer
				// release.
				if (currentVersion.equals(remoteVersion))
				{
					mainLabel.setText(getFormattedText("update.local.latest", currentVersion));
					setButtonAsClose();
					
					return;
				}
				mainLabel.setText(getFormattedText("update.remote.latest", remoteVersion));
				setButtonAsDownload();
			}

			@Override
			public String getId() { return "application-update"; }

			@Override
			protected String call() throws Exception
			{
				// The HTTP response text is used as the remote version as-is.
				return IoUtils.getFromHttpService(urlVersionGet);
			}
		}.execute();
	}
	
	/*
	 * Override
	 */

	@Override
	public boolean isConfirmed()
	{
		return true;
	}

	@Override
	public Boolean getConfirmedObject()
	{
		return Boolean.TRUE;
	}

	@Override
	public void handleCloseAction(Event event)
	{
		dialogStage.close();
	}

	@Override
	public void setStage(Stage stage)
	{
		this.dialogStage = stage;
	}
	
	/*
	 * Private
	 */
	
	private void setButtonAsDownload()
	{
		mainButton.setText(getFormattedText("update.goto.download"));
		mainButton.setDisable(false);
		mainButton.setOnAction((ae) ->
		{
			// After the downloads page is opened, the button switches to close, so a second press
			// closes the dialog.
			DesktopUtils.browseIfDesktopSupported(urlDownloadsPage);
			setButtonAsClose();
		});
	}
	
	private void setButtonAsClose()
	{
		mainButton.setText(getFormattedText("app.confirm.close"));
		mainButton.setDisable(false);
		// Relies on dialogStage having been set through setStage.
		mainButton.setOnAction((ae) -> handleCloseAction(ae));
	}
}
