package com.brirotro.imagegateway.common;

import com.brirotro.client.RemoteException;

import java.io.IOException;

/**
 * A user's connection to the MediMatrix server: logs in and keeps the server session ID.
 */
public class CompanyConnection {

    private final String     _url;
    private final String     _user;
    private final String     _password;
    private volatile String  _serverSessionID = null;



    public CompanyConnection(String url, String user, String password) {

        this._url      = url;
        this._user     = user;
        this._password = password;
    }


    /**
     * Logs in and keeps the session ID the server returns. A failed login leaves no session.
     */
    public void mmLogin() throws IOException, RemoteException {

        this._serverSessionID = null;
        this._serverSessionID = WebGateway.post(this._url, "login", this._user, null, this._password).getInfoMessage();
    }


    /**
     * Logs in, returning false instead of throwing when that fails.
     */
    public boolean mmLoginTF() {

        try {
            mmLogin();
            return true;

        } catch(IOException | RemoteException ex) {
            return false;
        }
    }


    /**
     * Checks that the server still knows the session; refused when it does not or there is none.
     */
    public void mmPing() throws IOException, RemoteException {

        WebGateway.post(this._url, "ping", this._user, this._serverSessionID, null);
    }


    public String getServerSessionID() {
        return this._serverSessionID;
    }


    public String getUser() {
        return this._user;
    }


    public String getUrl() {
        return this._url;
    }

}
