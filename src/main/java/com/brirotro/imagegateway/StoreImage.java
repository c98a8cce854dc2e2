package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.Defines;
import com.brirotro.logging.Logger;
import com.brirotro.util.GeneralUtils;

import fr.apteryx.imageio.dicom.DicomMetadata;
import fr.apteryx.imageio.dicom.DicomWriter;
import fr.apteryx.imageio.dicom.ReceivedObject;
import fr.apteryx.imageio.dicom.Tag;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;

/**
 * Files an image received from a modality under its accession in the store folder
 */
public class StoreImage {

    /** DICOM status: success */
    private static final int STATUS_STORED = 0x0000;
    /** DICOM status: refused, out of resources */
    private static final int STATUS_NOT_STORED = 0xA700;

    /**
     * Saves the image and returns the DICOM status for the sender
     */
    public int saveImage(ReceivedObject receivedObject) {
        // Returns null until loadSettings has run, so the service settings must be loaded before
        // any image is received.
        ApplicationProperties appProps = ApplicationProperties.getApplicationProperties();
        Logger logger = appProps.getAppStoreLogger();

        DicomMetadata dmd = receivedObject.getDicomMetadata();
        // A missing or empty accession files the image under NOACCESSION instead of straight into
        // the store folder.
        String accession = dmd.getDataSet().getString(Tag.AccessionNumber);
        if (GeneralUtils.nullOrEmpty(accession)) {
            accession = "NOACCESSION";
        }
        // keep the accession a single folder name
        accession = accession.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        String storePath = GeneralUtils.normalizePath(appProps.getInstalledDataPath(), appProps.getProperty("img.server.store.dir"));
        File dir = new File(GeneralUtils.normalizePath(storePath, accession));
        // Only digits and dots of the SOP instance UID are kept, so the file name is the UID plus
        // ".dcm" for any standard UID.
        File file = new File(dir, receivedObject.getSOPInstanceUID().replaceAll("[^0-9.]", "_") + ".dcm");

        // A new writer is taken on every call because the finally block disposes it. next() throws
        // if no DICOM writer is registered with ImageIO.
        DicomWriter writer = (DicomWriter) ImageIO.getImageWritersByFormatName("dicom").next();
        // Making the folder, deleting the old file and writing the new one all happen under
        // Defines.MUTEX_PROTECT. Code holding the same lock never sees a half-written file.
        synchronized (Defines.MUTEX_PROTECT) {
            // The result is not checked. If a plain file already has the accession's name, the
            // folder is not made, the output stream below fails, and the sender gets
            // STATUS_NOT_STORED.
            dir.mkdirs();
            // an image sent again replaces the one stored
            file.delete();
            try (FileImageOutputStream fios = new FileImageOutputStream(file)) {
                writer.setOutput(fios);
                // The received data set goes out as it came. No image is written between these two
                // calls.
                writer.prepareWriteSequence(dmd);
                writer.endWriteSequence();
            } catch (IOException ex) {
                logger.info("SOP= " + file.getName() + " could not be stored: " + ex.getMessage());
                // Removes any partial file so a broken image is not left in the store folder.
                file.delete();
                return STATUS_NOT_STORED;
            } finally {
                writer.dispose();
            }
        }
        logger.info("SOP= " + file.getName() + " stored for accession " + accession);
        return STATUS_STORED;
    }
}
