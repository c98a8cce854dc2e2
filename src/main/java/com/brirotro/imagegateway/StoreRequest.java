/*
 * Handles each object received from a modality by passing it to StoreImage.saveImage and writing
 * the returned integer into the response's Status element (0000,0900); it returns true for every
 * object.
 */
package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.logging.Logger;

import fr.apteryx.imageio.dicom.DataSet;
import fr.apteryx.imageio.dicom.ReceivedObject;
import fr.apteryx.imageio.dicom.ReceivedObjectListener;

/**
 * Receives images from a modality and stores them locally on the device
 */
public class StoreRequest implements ReceivedObjectListener {

    private ApplicationProperties appProps = null;
    private Logger storelogger = null;

    public StoreRequest() {
        appProps = ApplicationProperties.getApplicationProperties();
        storelogger = appProps.getAppStoreLogger();
    }

    @Override
    public boolean objectReceived(ReceivedObject receivedObject, DataSet response) {
        storelogger.fine("<<< START LOCAL MODALITY STORE >>>");
        
        // The hash code serves only as an identifier in the log line.
        int objID = receivedObject.hashCode();
        storelogger.fine("Request Object From modality= " + objID);

        StoreImage storeImage = new StoreImage();
        int retVal = storeImage.saveImage(receivedObject);

        // status (0000,0900)
        response.set(0x00000900, Integer.valueOf(retVal));

        storelogger.fine("<<< END LOCAL MODALITY STORE >>>");
        storelogger.fine("");

        return true;
    }

}
