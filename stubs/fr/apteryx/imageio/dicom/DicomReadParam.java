/*
 * Stand-in for the fr.apteryx.imageio.dicom library: read parameters; the
 * reader always returns stored pixel values.
 */
package fr.apteryx.imageio.dicom;

import javax.imageio.ImageReadParam;

public class DicomReadParam extends ImageReadParam {

    private boolean readStoredValues;

    public void setReadStoredValues(boolean readStoredValues) {
        this.readStoredValues = readStoredValues;
    }
}
