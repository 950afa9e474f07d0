/*
 * Extends the key/value settings contract with a locale that is read from the user's settings or a
 * default, and that can be changed.
 */
package com.ralrivel.hadjo.components.settings;

import java.util.Locale;

/**
 * To manage the User Specific Settings and its Data or Datasource related Settings
 * This is also being provided with an implementation based on local file system
 */
public interface UserSettingsManager extends SettingsManager {
    /**
     * Obtained after reading the user's settings or system default
     * @return the user's locale
     */
    Locale getLocale();
    void setLocale(Locale locale);
}
