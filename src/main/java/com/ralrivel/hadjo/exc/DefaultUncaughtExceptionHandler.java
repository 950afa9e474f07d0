/*
 * Thread-level handler that logs any uncaught throwable, hands it to the component error
 * collector, then shows it through the alert manager. Each reporting step has its own catch-all,
 * so a failure while reporting never escapes the handler.
 */
package com.ralrivel.hadjo.exc;

import com.ralrivel.hadjo.components.ComponentFacade;
import com.ralrivel.hadjo.components.ui.AlertManager;

import org.apache.log4j.Logger;

public class DefaultUncaughtExceptionHandler
	implements Thread.UncaughtExceptionHandler
{

	private final static Logger	log	= Logger.getLogger(DefaultUncaughtExceptionHandler.class);

	@Override
	public void uncaughtException(Thread thread, Throwable t)
	{

		log.error("Handling uncaught thowable from thread \""
			+ thread.getName() + "\" : " + t.getMessage(), t);

		//submit error for collection
		collectErrorAndSubmit(t);

		//display error
		try
		{
			// display in GUI
			AlertManager alertManager = ComponentFacade.getAlertManager();
			
			//ensure the throwable will display
			alertManager.closeWaitInfo();
			alertManager.showThrowable(t);
		}
		catch (Throwable alertT)
		{
			// This also catches failures in fetching the alert manager. The display failure is
			// then submitted on its own, because the original throwable was already submitted
			// above.
			log.error("Error dispay uncaught throwable with alert manager due to : " + alertT.getMessage());
			
			//submit for error collection
			collectErrorAndSubmit(alertT);
		}
	}

	/**
	 * Logs and swallows any failure of the submission itself, so neither caller can throw out of
	 * the handler.
	 */
	private void collectErrorAndSubmit(Throwable throwableForSubmit)
	{
		try
		{
			ComponentFacade.getErrorCollector().submit(throwableForSubmit);
		}
		catch (Throwable t)
		{
			log.error("Unable to collect and submit throwable due to : " + t.getMessage());
		}
	}
}
