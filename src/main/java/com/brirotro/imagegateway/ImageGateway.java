/*
 * Starts the gateway service. It reads settings from the file named by the first argument, or from
 * imagegateway.properties when there is none. It then opens a DICOM listener on the configured
 * address and port with a StoreRequest handler, and starts the store and forward schedulers. A
 * shutdown hook stops all three when the JVM shuts down.
 */
package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.Defines;

import fr.apteryx.imageio.dicom.DicomListener;

import java.io.IOException;

/**
 * Starts the gateway service: the DICOM listener and the store and forward schedulers
 */
public class ImageGateway {

    public static void main(String[] args) throws IOException {
        ApplicationProperties appProps = ApplicationProperties.loadSettings(args.length > 0 ? args[0] : "imagegateway.properties");

        String address = appProps.getProperty("img.server.listen.address");
        // A missing or non-numeric port setting becomes 0 here rather than failing.
        int port = Defines.getInteger(appProps.getProperty("img.server.listen.port"));
        DicomListener listener = new DicomListener(address, port, new StoreRequest());
        StoreScheduler storeScheduler = new StoreScheduler();
        ForwardScheduler forwardScheduler = new ForwardScheduler();

        listener.start();
        appProps.getAppStoreLogger().info("<<< LISTENING FOR MODALITIES ON " + address + ":" + port + " >>>");
        storeScheduler.start();
        forwardScheduler.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            listener.stop();
            storeScheduler.stop();
            forwardScheduler.stop();
        }));
    }
}
