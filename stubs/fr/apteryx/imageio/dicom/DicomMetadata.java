/*
 * Stand-in for the fr.apteryx.imageio.dicom library: ImageIO metadata holding
 * a DICOM data set and the transfer syntax UID it was encoded in.
 */
package fr.apteryx.imageio.dicom;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import org.w3c.dom.Node;

public class DicomMetadata extends IIOMetadata {

    static final String FORMAT_NAME = "fr_apteryx_imageio_dicom_1.0";

    private final DataSet dataSet;
    private final String transferSyntax;

    public DicomMetadata(DataSet dataSet, String transferSyntax) {
        super(false, FORMAT_NAME, null, null, null);
        this.dataSet = dataSet;
        this.transferSyntax = transferSyntax;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    /** Transfer syntax UID the data set (and its pixel data) is encoded in. */
    public String getTransferSyntax() {
        return transferSyntax;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Any formatName gives an empty node; IIOMetadata throws IllegalArgumentException for unknown
     * names.
     */
    @Override
    public Node getAsTree(String formatName) {
        return new IIOMetadataNode(FORMAT_NAME);
    }

    @Override
    public void mergeTree(String formatName, Node root) {
        throw new IllegalStateException("DICOM metadata is read-only");
    }

    @Override
    public void reset() {
        throw new IllegalStateException("DICOM metadata is read-only");
    }
}
