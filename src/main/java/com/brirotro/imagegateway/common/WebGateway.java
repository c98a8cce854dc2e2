package com.brirotro.imagegateway.common;

import com.brirotro.client.RemoteException;
import com.transfer.mm2.GeneralServerResponse;
import com.transfer.mm2.StoreDicomV2Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends messages to the MediMatrix server: an HTTP POST to the connection's URL with the message
 * name, user and session ID in headers and the Java-serialized request as body. The server answers
 * with a serialized GeneralServerResponse, or refuses with HTTP 403/400 and the reason as text.
 */
public final class WebGateway {

    private static final int    CONNECT_TIMEOUT = 10000;
    private static final int    READ_TIMEOUT    = 60000;


    private WebGateway() {
    }


    /**
     * Sends the request under its message name with the connection's session and returns the server's response.
     *
     * IOException when the server can't be reached, RemoteException with the reason when it refuses the request.
     */
    public static Object sendMessage(CompanyConnection connection, StoreDicomV2Request request) throws IOException, RemoteException {

        return post(connection.getUrl(), request.getMessage(), connection.getUser(), connection.getServerSessionID(), request);
    }


    static GeneralServerResponse post(String url, String message, String user, String sessionID, Object body) throws IOException, RemoteException {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(body);
        }

        HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();

        try {

            http.setConnectTimeout(CONNECT_TIMEOUT);
            http.setReadTimeout(READ_TIMEOUT);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(bytes.size());
            http.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            setHeader(http, "X-MM-Message", message);
            setHeader(http, "X-MM-User", user);
            setHeader(http, "X-MM-Session", sessionID);

            try (OutputStream out = http.getOutputStream()) {
                bytes.writeTo(out);
            }

            int code = http.getResponseCode();

            if( code == HttpURLConnection.HTTP_FORBIDDEN || code == HttpURLConnection.HTTP_BAD_REQUEST ) {
                throw new RemoteException(readText(http.getErrorStream()));
            }

            if( code != HttpURLConnection.HTTP_OK ) {
                throw new IOException("MediMatrix server answered HTTP " + code + ": " + readText(http.getErrorStream()));
            }

            try (ObjectInputStream in = new ObjectInputStream(http.getInputStream())) {
                Object answer = in.readObject();

                if( !(answer instanceof GeneralServerResponse) ) {
                    throw new IOException("Unexpected answer from the MediMatrix server");
                }

                return (GeneralServerResponse)answer;

            } catch(ClassNotFoundException ex) {
                throw new IOException("Unexpected answer from the MediMatrix server: " + ex.getMessage());
            }

        } finally {
            http.disconnect();
        }
    }


    private static void setHeader(HttpURLConnection http, String name, String value) {

        if( value != null ) {
            http.setRequestProperty(name, value);
        }
    }


    private static String readText(InputStream in) throws IOException {

        if( in == null ) {
            return "";
        }

        try (InputStream text = in) {
            return new String(text.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

}
