/*
 * Stand-in for the fr.apteryx.imageio.dicom library: write parameters; the
 * writer always writes the pixel values it is given.
 */
package fr.apteryx.imageio.dicom;

import javax.imageio.ImageWriteParam;

public class DicomWriteParam extends ImageWriteParam {

    private boolean writeStoredValues;

    public void setWriteStoredValues(boolean writeStoredValues) {
        this.writeStoredValues = writeStoredValues;
    }
}
