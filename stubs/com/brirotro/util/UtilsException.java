/*
 * Stand-in for the brirotro utility library (not served by any registry).
 */
package com.brirotro.util;

public class UtilsException extends Exception {

    public UtilsException(String message) {
        super(message);
    }
}
