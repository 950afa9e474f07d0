/*
 * Gives the message bundle of the user's language, asked of the user settings on every call so a
 * language change shows on the next lookup. A language without its own bundle gets the default
 * (English) bundle, whatever the machine's locale is.
 */
package com.ralrivel.hadjo.components.locale;

import com.ralrivel.hadjo.components.settings.UserSettingsManager;

import java.util.Objects;
import java.util.ResourceBundle;

public class ResourceBundleFacadeImpl implements ResourceBundleFacade {

	private final UserSettingsManager userSettingsManager;
	private final String baseName;

	public ResourceBundleFacadeImpl(UserSettingsManager userSettingsManager, String baseName) {
		this.userSettingsManager = Objects.requireNonNull(userSettingsManager, "userSettingsManager is mandatory");
		this.baseName = Objects.requireNonNull(baseName, "baseName is mandatory");
	}

	@Override
	public ResourceBundle get() {
		return ResourceBundle.getBundle(baseName, userSettingsManager.getLocale(),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}
}
