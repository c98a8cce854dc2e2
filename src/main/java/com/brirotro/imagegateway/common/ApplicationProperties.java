/*
 * Holds the gateway service's settings as a single shared Properties object. loadSettings reads
 * the file, loads the AES key named in it, creates the log folder and its four loggers, then
 * decrypts the server password to build the "fwdconnect" connection. That connection is kept in a
 * ClientConnectionsMap under "web_mgr". getApplicationProperties returns null until loadSettings
 * has finished. encrypt and decrypt use the static key, so loadKey must run before either is
 * called.
 */
package com.brirotro.imagegateway.common;

import com.brirotro.client.ClientConnectionsMap;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The settings of the gateway service, its loggers and its MediMatrix connection
 */
public class ApplicationProperties extends Properties {

    /**
     * The key is static, so the service and PropertyManager both use whichever key file loadKey
     * read last.
     */
    private static SecretKeySpec settingsKey = null;
    /**
     * The instance is set only at the end of loadSettings, so a load that throws leaves the
     * previous settings in use.
     */
    private static ApplicationProperties instance = null;

    private Logger appStoreLogger = null;
    private Logger appFwdLogger = null;
    private Logger successStoreLogger = null;
    private Logger successFwdLogger = null;

    public static ApplicationProperties getApplicationProperties() {
        return instance;
    }

    /**
     * Loads the settings file and makes the service's loggers and the "fwdconnect" connection
     */
    public static synchronized ApplicationProperties loadSettings(String settingsFile) throws IOException {
        ApplicationProperties props = new ApplicationProperties();
        try (FileInputStream in = new FileInputStream(settingsFile)) {
            props.load(in);
        }
        // The key has to be loaded here, before decrypt reads the password a few lines below.
        loadKey(props.getProperty("img.install.key.file"));
        String logDir = props.getProperty("img.install.log.dir");
        new File(logDir).mkdirs();
        props.appStoreLogger = new Logger(GeneralUtils.normalizePath(logDir, "store.log"));
        props.appFwdLogger = new Logger(GeneralUtils.normalizePath(logDir, "forward.log"));
        props.successStoreLogger = new Logger(GeneralUtils.normalizePath(logDir, "store-success.log"));
        props.successFwdLogger = new Logger(GeneralUtils.normalizePath(logDir, "forward-success.log"));

        ClientConnectionsMap connections = new ClientConnectionsMap();
        // decrypt throws IllegalArgumentException, which is unchecked, when the stored password
        // cannot be decrypted with the loaded key. So loadSettings can fail with that as well as
        // with IOException.
        connections.put("fwdconnect", new CompanyConnection(props.getProperty("img.server.mm.url"),
                props.getProperty("img.server.mm.user"), decrypt(props.getProperty("img.server.mm.password"))));
        // The map is stored as a non-String value, so getProperty("web_mgr") returns null; callers
        // must use get, as the tests do.
        props.put("web_mgr", connections);
        instance = props;
        return props;
    }

    public String getInstalledDataPath() {
        return getProperty("img.install.data.dir");
    }

    public Logger getAppStoreLogger() {
        return appStoreLogger;
    }

    public Logger getAppFwdLogger() {
        return appFwdLogger;
    }

    public Logger getSuccessStoreLogger() {
        return successStoreLogger;
    }

    public Logger getSuccessFwdLogger() {
        return successFwdLogger;
    }

    /**
     * Reads the key of the secured settings from the installation's key file
     */
    public static void loadKey(String keyFile) throws IOException {
        // trim drops the file's trailing newline. For AES, the remaining ASCII text must be 16, 24
        // or 32 characters, or every crypt call fails.
        String key = Files.readString(Paths.get(keyFile), StandardCharsets.US_ASCII).trim();
        settingsKey = new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "AES");
    }

    /**
     * Encrypts a secured setting as it is kept in the settings file
     */
    public static String encrypt(String value) {
        // The result is Base64 text so it can be stored in the properties file. With PKCS5
        // padding, a 5-byte value encrypts to 16 bytes, which becomes 24 Base64 characters.
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String value) {
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            // A new Cipher is created on each call, so encrypt and decrypt share no cipher state
            // between threads.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, settingsKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException ex) {
            // A wrong key, bad padding or corrupt ciphertext all reach callers as this one
            // unchecked exception.
            throw new IllegalArgumentException("Unable to read a secured setting", ex);
        }
    }
}
