/*
 * Stand-in for com.transfer.mm2.GeneralServerResponse of the MediMatrix client library
 * (not served by any registry): the server's answer to a request.
 */
package com.transfer.mm2;

import java.io.Serializable;

public class GeneralServerResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String infoMessage;

    public String getInfoMessage() {
        return this.infoMessage;
    }

    public void setInfoMessage(String infoMessage) {
        this.infoMessage = infoMessage;
    }
}
