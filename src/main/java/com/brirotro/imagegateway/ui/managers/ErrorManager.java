/*
 * A single shared instance scans the error folders on request. When the scan throws IOException,
 * the error goes to the UI log and the partly filled Errors object is still returned.
 */
package com.brirotro.imagegateway.ui.managers;

import com.brirotro.imagegateway.ui.handle.errors.Errors;

import java.io.IOException;

/**
 * Scans the error folders that the service makes
 */
public class ErrorManager {
    private static final ErrorManager instance = new ErrorManager();

    public static ErrorManager getInstance() {
        return instance;
    }

    public Errors scan() {
        Errors errors = new Errors();
        try {
            errors.scanForErrors();
        } catch (IOException ex) {
            PropertyManager.getInstance().getUILogger().info("Unable to scan the error folders " + ex.getMessage());
        }
        return errors;
    }
}
