/*
 * Per-user settings file whose location comes from two keys in the application settings. It is
 * always treated as external, so a missing file is seeded from a bundled demo archive. Every set
 * call updates memory and then publishes a SaveRequestDataEvent carrying all properties, leaving
 * the actual write to its listeners. The locale is held as a language-only Locale and stored under
 * the configured key.
 */
package com.ralrivel.hadjo.components.settings;

import com.ralrivel.hadjo.event.persist.PersistEvent;
import com.ralrivel.hadjo.event.persist.SaveRequestDataEvent;
import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.FileAutoContentReplacer;
import com.ralrivel.hadjo.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

/**
 * The User Settings Manager and Data to be persisted in local file system based properties file
 */
public class UserSettingsManagerLocalPropertiesImpl extends SettingsManagerLocalPropertiesImpl
                                                implements UserSettingsManager, ApplicationEventPublisherAware {

    private ApplicationEventPublisher eventPublisher;
    private final String userLocaleKey;
    private Locale locale = null;

    /**
     * @param theAppSettings application settings holding the location of the user settings file
     * @param fileDirKey key of the directory of the user settings file
     * @param fileNameKey key of the file name of the user settings file
     * @param userLocKey key of the user locale within the user settings
     * @throws IOException
     */
    public UserSettingsManagerLocalPropertiesImpl(SettingsManager theAppSettings, String fileDirKey, String fileNameKey, String userLocKey) throws IOException {
        // getPath must be static because instance methods cannot be called before super. The
        // directory goes through getDynamic so runtime placeholders are resolved, while the file
        // name is taken as is.
        super(getPath(theAppSettings.getDynamic(fileDirKey), theAppSettings.get(fileNameKey)), true);

        this.userLocaleKey = userLocKey;
        // Only the language part is stored, so a saved "de" becomes new Locale("de"). A missing
        // key falls back to English without writing anything.
        this.locale = isSet(userLocaleKey) ? new Locale(get(userLocaleKey)) : new Locale("en");
    }

    /********************************* USER LOCALE ***********************/

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale locale) {
        // An equal locale is a no-op, so no save event is published. A changed one persists just
        // getLanguage(), dropping any country or variant.
        if( !this.locale.equals(locale) ) {
            this.locale = locale;
            set(this.userLocaleKey, this.locale.getLanguage());
        }
    }

    /***************************** SPRING Beans *****************************/

    @Override
    public void set(String key, String value) {
        // The event publisher is used unconditionally, so setApplicationEventPublisher must have
        // run before any set call. The constructor never calls set, which keeps it from running
        // before injection.
        super.set(key, value);
        //request persisting the changed values
        eventPublisher.publishEvent(new SaveRequestDataEvent(this,
                IoUtils.toByteArraySortedKeys(this.props),
                this.filePath, PersistEvent.Entity.UserSettings)
        );
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }

    /***************************** Custom Methods *******************************/

    /**
     * <p>
     *     Unlike the super class, when required to create the demo settings a compressed pre-created set is extracted
     *     and its contents are automatically replaced.
     * </p>
     * @param settingsFile the settings file to be created
     * @throws IOException
     */
    @Override
    protected void createNewSetupOnConstruct(File settingsFile) throws IOException {
        try {
            // Runs from the superclass constructor when no file exists and unpacks the archive
            // into the settings file's directory. An IOException is rethrown unchecked, so
            // construction fails with a RuntimeException rather than its declared IOException.
            IoUtils.unzipAll("/resources/setup/user-settings-demo.zip", false, settingsFile.getParentFile());
        } catch (IOException e) {
            throw new RuntimeException("Unable to extract \"user-settings-demo.zip\" content to \""+settingsFile.getParentFile().getAbsolutePath()+"\" due to : " + e.getMessage());
        }
        //Replace the contents
        ActionResult result = new FileAutoContentReplacer().replaceAutoContent(settingsFile.getParentFile(), "cluster_config.properties", false);
        if( !result.isSuccess() ) {
            throw new RuntimeException(result.getErrorCode() + ":" + result.getErrorMessage());
        }
    }

    /************************ PRIVATE UTILITY METHOD *****************************/

    private static String getPath(String dir, String fileName) {
        return (new File(dir, fileName)).getPath();
    }
}
