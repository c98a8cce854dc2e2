/*
 * Loads the settings file the service reads into a separate Properties object that the manager UI
 * edits. The ui.* keys in that file supply each setting's label, its list of allowed values and
 * its secured flag. Secured values are encrypted with the key shared through
 * ApplicationProperties.loadKey. setProperty changes only the in-memory copy, and saveSettings
 * writes the whole file back. Each loadSettings call replaces the single instance; getInstance
 * returns null before the first one.
 */
package com.brirotro.imagegateway.ui.managers;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The manager's view of the settings file the service reads.
 * ui.label.KEY names a setting, ui.values.KEY lists the values it may take,
 * ui.secured.KEY=true keeps it encrypted.
 */
public class PropertyManager {
    private static PropertyManager instance = null;
    private final Properties props = new Properties();
    private final String settingsFile;
    private final Logger uiLogger;

    private PropertyManager(String settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        try (FileInputStream in = new FileInputStream(settingsFile)) {
            props.load(in);
        }
        // The key has to be loaded here so setProperty can encrypt secured settings. It also
        // replaces the key the service side uses.
        ApplicationProperties.loadKey(props.getProperty("img.install.key.file"));
        String logDir = props.getProperty("img.install.log.dir");
        new File(logDir).mkdirs();
        uiLogger = new Logger(GeneralUtils.normalizePath(logDir, "ui.log"));
    }

    public static synchronized PropertyManager loadSettings(String settingsFile) throws IOException {
        // The instance changes only if the constructor succeeds, so a failed reload keeps the
        // previous manager.
        instance = new PropertyManager(settingsFile);
        return instance;
    }

    public static PropertyManager getInstance() {
        return instance;
    }

    public Logger getUILogger() {
        return uiLogger;
    }

    public String getAppDataLocation() {
        return props.getProperty("img.install.data.dir");
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    public synchronized void setProperty(String key, String value) {
        // Secured keys are stored encrypted, so getProperty and getEncryptedProperty both return
        // ciphertext for them.
        props.setProperty(key, isSecured(key) ? ApplicationProperties.encrypt(value) : value);
    }

    /**
     * The settings whose keys start with the filter, in key order
     */
    public Map<String, String> getProperties(String filter) {
        // The TreeMap returns keys in sorted order. An empty filter matches every setting.
        Map<String, String> found = new TreeMap<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(filter)) {
                found.put(key, props.getProperty(key));
            }
        }
        return found;
    }

    public boolean hasMultipleValues(String key) {
        return props.containsKey("ui.values." + key);
    }

    /**
     * The values a setting may take, its current value first
     */
    public String getMultipleValues(String key) {
        // Example: with a current value of "60" and ui.values "30,60,90", the result is
        // "60,30,90". When there is no current value, the leading-comma check gives "30,60,90".
        // Call this only when hasMultipleValues is true; otherwise getProperty returns null.
        String current = props.getProperty(key, "");
        StringBuilder values = new StringBuilder(current);
        for (String value : props.getProperty("ui.values." + key).split(",")) {
            if (!value.equals(current)) {
                values.append(values.length() == 0 ? "" : ",").append(value);
            }
        }
        return values.toString();
    }

    public boolean isSecured(String key) {
        // Matching "true" ignores case. A missing flag parses as false.
        return Boolean.parseBoolean(props.getProperty("ui.secured." + key));
    }

    public String getEncryptedProperty(String key) {
        return props.getProperty(key);
    }

    public String getUIPropertyLabel(String key) {
        return props.getProperty("ui.label." + key, key);
    }

    public synchronized void saveSettings() throws IOException {
        try (FileOutputStream out = new FileOutputStream(settingsFile)) {
            // Properties.store writes every entry again, so comments and key order from the
            // original file are not kept.
            props.store(out, "Image Gateway settings");
        }
        uiLogger.info("Settings saved to " + settingsFile);
    }
}
