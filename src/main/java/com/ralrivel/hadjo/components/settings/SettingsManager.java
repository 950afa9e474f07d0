package com.ralrivel.hadjo.components.settings;

/**
 * Utility class to manage application settings
 */
public interface SettingsManager {
    /**
     * Check if the given key is available in the settings file
     * @param key to look up
     * @return true when the key is present
     */
    boolean isSet(String key);

    /**
     * <p>
     *     Get the value of the given key from the settings file.
     *     If the value contains placeholders they are replaced with the given attributes.
     * </p>
     * <p>
     *     Example:
     *     Given that the file contains a <key, value> pair as
     *     "foobar=FooBar with lucky numbers {0}, {1} and {2}
     *
     *     and get("foobar", new Object[]{1,2,3})
     *     This retrieves the value of 'foobar' as "FooBar with lucky numbers 1, 2 and 3"
     * </p>
     * @param key to return the value
     * @param attributes to substitute the placeholder in the value
     *                   Please provide properly sized Array
     * @return value of the key .. if available
     */
    String get(String key, Object... attributes);

    /**
     * Similar to the <code>get</code> with a bit of resolution for some dynamic placeholders
     * as defined in the <code>RuntimeConfigurator</code>.
     * This is Best suited for retrieving value that is dependent on some Runtime state of the application.
     * @param key to return the value
     * @param attributes to substitute the placeholder in the value
     * @return value of the key with the runtime placeholders resolved
     */
    String getDynamic(String key, Object... attributes);

    /**
     * Change the value of the given key in the underlying settings.
     */
    void set(String key, String value);
}
