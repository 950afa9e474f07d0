/*
 * Keeps one settings file in memory as a Properties object loaded once at construction, answers
 * lookups from it, and formats values with MessageFormat when arguments are given. For an external
 * file, the constructor first makes sure a file exists at the path, creating parent directories
 * and calling the overridable createNewSetupOnConstruct, and only then loads it. Changes made with
 * set stay in memory; nothing here writes the file back.
 */
package com.ralrivel.hadjo.components.settings;

import com.ralrivel.hadjo.util.ActionResult;
import com.ralrivel.hadjo.util.IoUtils;
import com.ralrivel.hadjo.util.RuntimeConfigurator;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

/**
 * Will operate on the settings file that is saved in the local/default file system
 */
public class SettingsManagerLocalPropertiesImpl implements SettingsManager {

    protected final Properties props;
    protected final String filePath;

    /**
     * Create a Settings Manager to operate on the local settings path (absolute or relative)
     * @param aFilePath path of the settings file
     * @param isExternalResource if the source settings file is available in a "workspace" external to application
     * @throws IOException
     */
    public SettingsManagerLocalPropertiesImpl(String aFilePath, boolean isExternalResource) throws IOException {
        // Assigned before checkExternalResource because that method reads filePath. A subclass
        // override of createNewSetupOnConstruct runs inside this constructor, before the subclass
        // constructor body, so it must not rely on subclass fields.
        this.filePath = aFilePath;
        if( isExternalResource ) {
            checkExternalResource();
        }
        this.props = IoUtils.load(filePath, isExternalResource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key, Object... attributes) {
        if(isSet(key) ) {
            String value = props.getProperty(key);
            // Formatting is skipped for a null or empty array, so the raw value comes back
            // untouched. With arguments, MessageFormat also treats single quotes as quoting; for
            // example "lucky {0}" with 7 becomes "lucky 7".
            if( null != attributes && attributes.length > 0 ) {
                value = MessageFormat.format(value, attributes);
            }
            return value;
        }
        throw new IllegalArgumentException("No such key \""+ key + "\" in settings \"" + filePath+"\"");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDynamic(String key, Object... attributes) {
        String value = get(key, attributes);
        Map<String, String> runtimeMap = RuntimeConfigurator.getRuntimeMap();
        for (String mapKey : runtimeMap.keySet()) {
            // Each runtime map key is replaced as plain text, not as a pattern, in the already
            // formatted value, following the map's iteration order.
            value = value.replace(mapKey, runtimeMap.get(mapKey));
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
     @Override
    public void set(String key, String value) {
        this.props.setProperty(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSet(String key) {
        return props.containsKey(key);
    }

    /**
     * <p>To handle the settings file that is at "non-default" or external location (kind of like setup/user-settings/xxx1.properties).
     * So, if the properties file is not found would create the missing directory structure and a new one.</p>
     */
    private void checkExternalResource() throws IOException {
        // Absolute, so a bare file name still has the working directory as its parent.
        File settingsFile = new File(filePath).getAbsoluteFile();
        // An existing directory at the path is rejected outright and an existing file is used as
        // is, so creation only happens when nothing is there.
        if( settingsFile.isDirectory() ) {
            throw new IllegalStateException(this.filePath + " is a directory! Expecting a file.");
        }
        if( settingsFile.isFile() ) {
            return;
        }
        if( !settingsFile.getParentFile().isDirectory() ) {
            ActionResult result = IoUtils.createDirectories(settingsFile.getParentFile());
            if( !result.isSuccess() ) {
                throw new IOException("Unable to create directory structure \"" +settingsFile.getParentFile().getAbsolutePath() + "\" due to : " + result.getErrorMessage());
            }
        }
        //Finally create a new Properties file
        createNewSetupOnConstruct(settingsFile);
    }

    protected void createNewSetupOnConstruct(File settingsFile) throws IOException {
        boolean result = settingsFile.createNewFile();
        if( !result ) {
            throw new IOException("Unable to create a new file --> " + settingsFile.getAbsolutePath());
        }
    }
}
