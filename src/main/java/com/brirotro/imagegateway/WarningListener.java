/*
 * Sends warnings from ImageIO readers and writers to the application store logger at info level,
 * prefixed "READ WARNING" or "WRITE WARNING", with the image index added for writes.
 */
package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.logging.Logger;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadWarningListener;
import javax.imageio.event.IIOWriteWarningListener;

/**
 * Logs image reader and writer warnings
 *
 */
class WarningListener implements IIOReadWarningListener,
        IIOWriteWarningListener {

    /**
     * Each instance looks up the properties and logger when it is created, so callers can make a
     * new listener for each reader or writer.
     */
    ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
    Logger logger = appProps.getAppStoreLogger();

    @Override
    public void warningOccurred(ImageReader source, String warning) {
        logger.info("READ WARNING: " + source.toString() + " " + warning);
    }

    @Override
    public void warningOccurred(ImageWriter source, int idx, String warning) {
        logger.info("WRITE WARNING: " + source.toString() + "  (image "
                + idx + "): " + warning);
    }
}
