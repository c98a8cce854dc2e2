/*
 * Stand-in for com.brirotro.client.ClientConnectionsMap of the brirotro client library
 * (not served by any registry): named client connections; put adds one.
 */
package com.brirotro.client;

import java.util.HashMap;

public class ClientConnectionsMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Object getClientConnection(String name) {
        return get(name);
    }
}
