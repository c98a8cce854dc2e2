/*
 * Stand-in for the fr.apteryx.imageio.dicom library: one object received by
 * C-STORE, with its data set, transfer syntax and command identifiers.
 */
package fr.apteryx.imageio.dicom;

public class ReceivedObject {

    private final DicomMetadata metadata;
    private final String sopClassUID;
    private final String sopInstanceUID;
    private final String callingAETitle;

    ReceivedObject(DicomMetadata metadata, String sopClassUID, String sopInstanceUID, String callingAETitle) {
        this.metadata = metadata;
        this.sopClassUID = sopClassUID;
        this.sopInstanceUID = sopInstanceUID;
        this.callingAETitle = callingAETitle;
    }

    /** The received data set with the transfer syntax it was sent in. */
    public DicomMetadata getDicomMetadata() {
        return metadata;
    }

    public String getSOPClassUID() {
        return sopClassUID;
    }

    public String getSOPInstanceUID() {
        return sopInstanceUID;
    }

    public String getCallingAETitle() {
        return callingAETitle;
    }
}
