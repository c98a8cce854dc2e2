/*
 * Stand-in for the fr.apteryx.imageio.dicom library: callback of the C-STORE
 * SCP (DicomListener) for each received object; the listener may set the
 * status (0000,0900) in response.
 */
package fr.apteryx.imageio.dicom;

public interface ReceivedObjectListener {

    boolean objectReceived(ReceivedObject receivedObject, DataSet response);
}
