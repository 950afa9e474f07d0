/*
 * Edits the installed environment: root and cluster user passwords, user and group, host and
 * container mount directories, and the container network. Inputs are loaded from clusterManager's
 * persisted environment. On OK, a transient Environment built from the trimmed fields is
 * validated. If its network differs from the persisted one, or the persisted one is not installed,
 * the network is swapped on the container manager before the transient environment replaces the
 * persisted one. The information label reports whether the persisted network exists on a running
 * container manager, and it is refreshed after loads, network changes and each
 * ReloadEntityPersistEvent. Validation and network work run inside an asynchronous task, so the UI
 * changes they make are posted back to the FX thread.
 */
package com.ralrivel.hadjo.view.settings;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.event.persist.ReloadEntityPersistEvent;
import com.ralrivel.hadjo.model.cluster.Environment;
import com.ralrivel.hadjo.model.cluster.Network;
import com.ralrivel.hadjo.model.factory.NetworkFactory;
import com.ralrivel.hadjo.task.AbstractWaitAsyncTask;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.LocalOs;
import com.ralrivel.hadjo.util.NetworkUtils;
import com.ralrivel.hadjo.util.PlatformUtils;
import com.ralrivel.hadjo.util.StringUtils;
import com.ralrivel.hadjo.view.AbstractClusterNodeTransitionFormPaneController;

import java.io.File;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.springframework.context.ApplicationListener;

/**
 * The current system installed environment's configuration settings  
 *
 */
public class EnvironmentSettingsLayoutPaneController extends AbstractClusterNodeTransitionFormPaneController
		implements ApplicationListener<ReloadEntityPersistEvent>
{
	@FXML
	private Label informationLabel;
	@FXML
	private TextField rootPassInput;
	@FXML
	private TextField userGroupInput;
	@FXML
	private TextField usernameInput;
	@FXML
	private TextField usernamePassInput;
	@FXML
	private TextField localMountDirInput;
	@FXML
	private TextField remoteMountDirInput;
	@FXML
	private TextField containerNetworkNameInput;
	@FXML
	private TextField containerNetworkRangeInput;
	
	
	/*
	 * Override
	 */
	
	@Override
	protected void postCreatePanel()
	{
		// Base pane setup runs first; the inputs and network label are then filled from the
		// persisted environment.
		super.postCreatePanel();
		initTextInputsFromPersistedEnvironment();
		initInformationLabelForNetwork();
	}
	
	@Override
	protected void handleResetAction()
	{
		// Reset discards edits by reloading every input from the persisted environment; the
		// information label is left as it is.
		initTextInputsFromPersistedEnvironment();
	}
	
	@Override
	protected void handleOkAction()
	{
		// Built before the task starts, so call and onSuccess both use the input values as they
		// were when OK was pressed.
		final Environment transientEnvironment = createTransientEnvironmentFromInput();
		
		new AbstractWaitAsyncTask<Boolean>(uiManager)
		{
			@Override
			protected void onSuccess(Boolean result)
			{
				// Only a TRUE result persists the environment; each FALSE path in call has already
				// shown a status, an alert or a log entry.
				if (result)
				{
					clusterManager.setEnvironment(transientEnvironment);
					handleSuccessUi();
					
					log.info("Environment modified...");
				}
			}
			@Override
			public String getId()
			{
				return "environment-settings-updating";
			}
			@Override
			protected Boolean call() throws Exception
			{
				final boolean isExistingNetwork = isExistingNetwork();
				
				// Stops only when nothing changed and the persisted network is installed; an
				// unchanged form whose network is missing still goes on to create it.
				if (!isFormChanged() && isExistingNetwork)
				{
					publishStatusUpdateUiEvent("app.warn.no.changes");

					return Boolean.FALSE;
				}
				
				if (!isValidatedInputAlertOnError(transientEnvironment))
					return Boolean.FALSE;
				
				// Network equality decides this step, so, for example, keeping the name but
				// changing the range still goes through
				// validatedAndConfirmedNetworkChangeOnCluster.
				if (!isExistingNetwork || !transientEnvironment.getNetwork().equals(clusterManager.getEnvironment().getNetwork()))
				{
					if (!validatedAndConfirmedNetworkChangeOnCluster(transientEnvironment.getNetwork(), clusterManager.getEnvironment().getNetwork()))
					{
						log.warn("Network modification canceled or failed");
						
						return Boolean.FALSE;
					}
				}
				return Boolean.TRUE;
			}
		}.execute();
	}
	
	@Override
	protected boolean isFormChanged()
	{
		// Uses Environment.equals on a fresh snapshot, so the form counts as unchanged only when
		// all seven trimmed values match the persisted ones.
		return !createTransientEnvironmentFromInput().equals(clusterManager.getEnvironment());
	}

	/*
	 * Reloads the inputs and the information label when the persisted entities are reloaded
	 */
	
	@Override
	public void onApplicationEvent(ReloadEntityPersistEvent event)
	{
		// The label is null until the pane's FXML fields are injected, so events arriving earlier
		// are ignored; later ones are posted to the FX thread to touch the controls.
		if (informationLabel == null)
			return;
		
		Platform.runLater(() ->
		{
			initTextInputsFromPersistedEnvironment();
			initInformationLabelForNetwork();
		});
	}
	
	/*
	 * Private
	 */

	/**
	 * It validates and applies the application network's changes on the container manager
	 * 
	 * @param newNetwork     the new network to replace with the current
	 * @param currentNetwork the current framework's network
	 * @return true if applied, otherwise false
	 */
	private boolean validatedAndConfirmedNetworkChangeOnCluster(final Network newNetwork, final Network currentNetwork)
	{
		// The name check applies only when the name changes; a range-only change goes straight to
		// the running-node check.
		boolean isReusedNetwork = false;
		if (!currentNetwork.getNetworkName().equals(newNetwork.getNetworkName()))
		{
			if (containerManager.isExistingName(newNetwork))
			{
				// If a network with the new name already exists and isExisting also accepts it,
				// that network is reused: it goes through the steps below like a new one, but is
				// not created. A name clash that isExisting rejects is reported as an error
				// instead.
				if (containerManager.isExisting(newNetwork))
				{
					log.info("Reusing existing network \"" + newNetwork.getNetworkName() + "\"");
					isReusedNetwork = true;
				}
				else
				{
					Platform.runLater(() ->
					{
						containerNetworkNameInput.requestFocus();
						uiManager.getAlertManager().showError("environment.settings.network.exists", newNetwork.getNetworkName());
					});
					
					return false;
				}
			}
		}
		
		// Any active node blocks the change; the count is shown in an info alert and nothing is
		// removed or created.
		final int numRunningNodes = ComponentFacade.getClusterRuntimeManager().sizeActiveNodes();
		if (numRunningNodes > 0)
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showInfoText("app.confirm.title", "environment.settings.network.stop.instances.warn", "cluster.build.stop.instances.warn", Integer.toString(numRunningNodes));
			});
			return false;
		}
		
		// The current network is removed first only if it exists by name, so a missing one goes
		// straight to creation.
		if (containerManager.isExistingName(currentNetwork))
		{
			log.debug("The network \"" + currentNetwork + "\" exists on container manager");
			ActionResult result = containerManager.removeNetwork(currentNetwork);
			if (!result.isSuccess())
			{
				log.error("Network (" + currentNetwork + ") NOT removed due to : " + result.getErrorMessage());
				Platform.runLater(() ->
				{
					uiManager.getAlertManager().showError("environment.settings.network.remove.fail",
							currentNetwork.getNetworkName(), StringUtils.splitIntoLinesIfExceeds(result.getErrorMessage(), 100));
				});
				
				return false;
			}
			log.info("The existing network \"" + currentNetwork + "\" has been removed from container manager");
		}
		
		ActionResult result = isReusedNetwork ? ActionResult.success() : containerManager.createNetwork(newNetwork);
		if (!result.isSuccess())
		{
			log.error("Network (" + newNetwork + ") NOT created due to : " + result.getErrorMessage());
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("environment.settings.network.create.fail",
						newNetwork.getNetworkName(), getNetworkFailureReason(newNetwork, result.getErrorMessage()));
			});
			
			return false;
		}
		log.info("The network \"" + newNetwork + "\" has been created on container manager");
		
		// Each node's IP is remapped into the new range through NetworkUtils.getIpFromRange before
		// the new environment is stored.
		clusterManager.getClusterNodes().stream()
			.forEach((cn) ->
			{
				cn.setIp(NetworkUtils.getIpFromRange(cn.getIp(), newNetwork.getNetworkRange()));
			});
		// This still reads the persisted environment, which onSuccess replaces afterwards and then
		// rewrites the label through handleSuccessUi.
		initInformationLabelForNetwork();
		log.debug("The network \"" + newNetwork + "\" has been completed...");
		
		return true;
	}
	
	/**
	 * It validates the transient environment properties, the text fields' values and gives to the user a feedback of  
	 * an alert error content according to the input's values
	 * 
	 * @param modifiedEnvironment the environment properties to validate
	 * @return true if OK, otherwise false
	 */
	private boolean isValidatedInputAlertOnError(final Environment modifiedEnvironment)
	{
		// Checks run in form order; the first failure shows its alert, focuses its field and skips
		// the remaining checks.
		if (!StringUtils.isPasswordCompliant(modifiedEnvironment.getOsRootUserPassword()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.node.password.invalid", modifiedEnvironment.getOsRootUserPassword());
				rootPassInput.requestFocus();
			});
			return false;
		}
		
		if (!StringUtils.isUsernameCompliant(modifiedEnvironment.getOsClusterGroup()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.node.group.invalid", modifiedEnvironment.getOsClusterGroup());
				userGroupInput.requestFocus();
			});
			return false;
		}
		
		if (!StringUtils.isUsernameCompliant(modifiedEnvironment.getOsClusterUser()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.node.username.invalid", modifiedEnvironment.getOsClusterUser());
				usernameInput.requestFocus();
			});
			return false;
		}
		
		if (!StringUtils.isPasswordCompliant(modifiedEnvironment.getOsClusterUserPassword()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.node.password.invalid", modifiedEnvironment.getOsClusterUserPassword());
				usernamePassInput.requestFocus();
			});
			return false;
		}
		
		// A missing host directory is created here, before the later checks, so it remains even if
		// one of them fails.
		if (!modifiedEnvironment.getHostOsMountDirectory().isDirectory())
		{
			final ActionResult result = IoUtils.createDirectory(modifiedEnvironment.getHostOsMountDirectory());
			if (!result.isSuccess())
			{
				Platform.runLater(() ->
				{
					uiManager.getAlertManager().showError("build.image.create.dir.err", modifiedEnvironment.getHostOsMountDirectory().getAbsolutePath(), result.getErrorMessage());
					localMountDirInput.requestFocus();
				});
				return false;
			}
			log.info("Root mount local OS directory created --> " + modifiedEnvironment.getHostOsMountDirectory().getAbsolutePath());
		}
		
		// The host directory must also be one the container manager reports as mountable; the
		// alert includes the user home directory.
		if (!containerManager.isMountAccessibleFromContainer(modifiedEnvironment.getHostOsMountDirectory()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("app.local.dir.not.accessible.from.container", modifiedEnvironment.getHostOsMountDirectory().getAbsolutePath(), LocalOs.getUserHome());
				localMountDirInput.requestFocus();
			});
			return false;
		}
		
		if (!StringUtils.isUnixDirectoryCompliant(modifiedEnvironment.getOsMountDirectory()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.node.unix.dir.invalid", modifiedEnvironment.getOsMountDirectory());
				remoteMountDirInput.requestFocus();
			});
			return false;
		}
		
		// The network name is checked with the hostname rule and the range with the IP range rule.
		if (!StringUtils.isHostnameCompliant(modifiedEnvironment.getNetwork().getNetworkName()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.network.name.invalid", modifiedEnvironment.getNetwork().getNetworkName());
				containerNetworkNameInput.requestFocus();
			});
			return false;
		}
		
		if (!StringUtils.isIpAddressRangeCompliant(modifiedEnvironment.getNetwork().getNetworkRange()))
		{
			Platform.runLater(() ->
			{
				uiManager.getAlertManager().showError("cluster.network.range.invalid", modifiedEnvironment.getNetwork().getNetworkRange());
				containerNetworkRangeInput.requestFocus();
			});
			return false;
		}
		
		return true;
	}
	
	/*
	 * Init 
	 */
	
	/**
	 * It creates a transient environment from the values of the text inputs
	 */
	private Environment createTransientEnvironmentFromInput()
	{
		final Environment environment = new Environment();
		
		// Every input is trimmed, so trailing spaces alone never count as a change in
		// isFormChanged.
		environment.setNetwork(NetworkFactory.create(containerNetworkNameInput.getText().trim(), containerNetworkRangeInput.getText().trim()));
		environment.setHostOsMountDirectory(new File(localMountDirInput.getText().trim()));
		environment.setOsMountDirectory(remoteMountDirInput.getText().trim());
		environment.setOsClusterGroup(userGroupInput.getText().trim());
		environment.setOsClusterUser(usernameInput.getText().trim());
		environment.setOsClusterUserPassword(usernamePassInput.getText().trim());
		environment.setOsRootUserPassword(rootPassInput.getText().trim());
		
		return environment;
	}
	
	/**
	 * It initializes the text inputs with the values of the persisted environment
	 */
	private void initTextInputsFromPersistedEnvironment()
	{
		final Environment environment = clusterManager.getEnvironment();
		
		rootPassInput.setText(environment.getOsRootUserPassword());
		userGroupInput.setText(environment.getOsClusterGroup());
		usernameInput.setText(environment.getOsClusterUser());
		usernamePassInput.setText(environment.getOsClusterUserPassword());
		// The host directory is shown as an absolute path, and on OK a new File is built from that
		// text.
		localMountDirInput.setText(environment.getHostOsMountDirectory().getAbsolutePath());
		remoteMountDirInput.setText(environment.getOsMountDirectory());
		containerNetworkNameInput.setText(environment.getNetwork().getNetworkName());
		
		containerNetworkRangeInput.setText(environment.getNetwork().getNetworkRange());
	}
	
	/**
	 * It verifies if the current (persisted) network is installed on the container manager
	 * 
	 * @return true if installed, otherwise false
	 */
	private boolean isExistingNetwork()
	{
		// Checks by name only, against the persisted network rather than the form's.
		return containerManager.isExistingName(clusterManager.getEnvironment().getNetwork());
	}

	/**
	 * It updates the user interface when the environment's configuration properties have been modified and persisted
	 */
	private void handleSuccessUi()
	{
		publishStatusUpdateUiEvent("app.success");
		
		// The success text and the network status are joined with the system line separator, with
		// notice styling.
		initInformationLabel(getResourceBundle().getString("app.success")  +
				System.getProperty("line.separator") + getNetworkInformationText(isExistingNetwork()), false);
	}
	
	/**
	 * It initializes the information label
	 * 
	 * @param text        the text content
	 * @param isAttention if true the note is style as an attention mark, otherwise as notice condition mark 
	 */
	private void initInformationLabel(final String text, final boolean isAttention)
	{
		// Called both from the task thread, through validatedAndConfirmedNetworkChangeOnCluster,
		// and from the FX thread, so the update is posted only when needed.
		PlatformUtils.runLaterIfNotFxThread(() ->
		{
			informationLabel.setText(text);
			uiManager.getCssStyler().addStyleClass(informationLabel, (isAttention ? "label-attention-condition" : "label-notice-condition"), true);
		});
	}
	
	private void initInformationLabelForNetwork()
	{
		final boolean isExistingNetwork = isExistingNetwork();
		
		initInformationLabel(getNetworkInformationText(isExistingNetwork), !isExistingNetwork);
	}
	
	private String getNetworkInformationText(final boolean isExistingNetwork)
	{
		// When the container manager is stopped, this text replaces the installed and
		// not-installed status.
		if (!containerManager.isRunning())
			return getFormattedText("cluster.monitor.container.status.stopped.noaction");
		
		return getFormattedText((isExistingNetwork ? "environment.settings.network.installed" : "environment.settings.network.not.installed"),
				clusterManager.getEnvironment().getNetwork().getNetworkName());
	}

	private String getNetworkFailureReason(final Network network, final String errorMessage)
	{
		// Matches substrings of the container manager's error text; both known cases move focus to
		// the range field, and any other message is wrapped at 100 characters.
		if (errorMessage.contains("Address already in use"))
		{
			containerNetworkRangeInput.requestFocus();
			return getFormattedText("environment.settings.network.address.in.use", network.getNetworkRange());
		}
		if (errorMessage.contains("address space"))
		{
			containerNetworkRangeInput.requestFocus();
			return getFormattedText("cluster.network.address.space.exists", network.getNetworkRange(), network.getNetworkName());
		}
		return StringUtils.splitIntoLinesIfExceeds(errorMessage, 100);
	}
}
