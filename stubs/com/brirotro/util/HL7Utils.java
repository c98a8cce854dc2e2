/*
 * Stand-in for the brirotro utility library (not served by any registry):
 * the HL7 helper the gateway calls.
 */
package com.brirotro.util;

public class HL7Utils {

    public static String noNulls(String s) {
        return s == null ? "" : s;
    }
}
