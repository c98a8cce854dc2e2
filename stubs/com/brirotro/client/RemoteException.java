/*
 * Stand-in for com.brirotro.client.RemoteException of the brirotro client library
 * (not served by any registry): the server refused a request; the message gives its reason.
 */
package com.brirotro.client;

public class RemoteException extends Exception {

    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }
}
