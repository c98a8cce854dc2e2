/*
 * Stand-in for the fr.apteryx.imageio.dicom library: one object received by
 * C-STORE, with its data set, transfer syntax and SOP instance UID.
 */
package fr.apteryx.imageio.dicom;

public class ReceivedObject {

    private final DicomMetadata metadata;
    private final String sopInstanceUID;

    ReceivedObject(DicomMetadata metadata, String sopInstanceUID) {
        this.metadata = metadata;
        this.sopInstanceUID = sopInstanceUID;
    }

    /** The received data set with the transfer syntax it was sent in. */
    public DicomMetadata getDicomMetadata() {
        return metadata;
    }

    public String getSOPInstanceUID() {
        return sopInstanceUID;
    }
}
