/*
 * Stand-in for the fr.apteryx.imageio.dicom library: the few tag constants
 * (0xGGGGEEEE) the gateway uses.
 */
package fr.apteryx.imageio.dicom;

public final class Tag {

    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int PatientBirthDate = 0x00100030;
    public static final int PatientSex = 0x00100040;
    public static final int AccessionNumber = 0x00080050;

    private Tag() {
    }
}
