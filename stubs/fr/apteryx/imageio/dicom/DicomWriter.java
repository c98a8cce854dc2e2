/*
 * Stand-in for the fr.apteryx.imageio.dicom library: ImageIO writer of DICOM
 * Part 10 files in explicit VR little endian; writes a data set as read, or
 * with new frames as native pixel data or JPEG 2000 lossless fragments.
 */
package fr.apteryx.imageio.dicom;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class DicomWriter extends ImageWriter {

    static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
    static final String J2K_LOSSLESS = "1.2.840.10008.1.2.4.90";
    static final String IMPLEMENTATION_UID = "1.2.826.0.1.3680043.9.7433.1.1";
    static final String IMPLEMENTATION_VERSION = "BRIROTRO_STUB_1";

    private int normalization;
    private String transferSyntax = EXPLICIT_LE;
    private DicomMetadata sequenceMetadata;
    private final List<byte[]> frames = new ArrayList<>();
    private int rows;
    private int columns;
    private int samples;
    private int bits;

    public DicomWriter(ImageWriterSpi spi) {
        super(spi);
    }

    public void setNormalization(int normalization) {
        this.normalization = normalization;
    }

    /** Transfer syntax of the frames written with writeToSequence. */
    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        return new DicomMetadata(new DataSet(), EXPLICIT_LE);
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return null;
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        return inData instanceof DicomMetadata ? inData : null;
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType,
            ImageWriteParam param) {
        return null;
    }

    /** Writes one image with the data set of streamMetadata (a DicomMetadata). */
    @Override
    public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
        prepareWriteSequence(streamMetadata);
        writeToSequence(image, param);
        endWriteSequence();
    }

    @Override
    public void prepareWriteSequence(IIOMetadata streamMetadata) throws IOException {
        if (!(streamMetadata instanceof DicomMetadata)) {
            throw new IllegalArgumentException("a DicomMetadata is required");
        }
        sequenceMetadata = (DicomMetadata) streamMetadata;
        frames.clear();
    }

    /** Encodes one frame in the transfer syntax set with setTransferSyntax. */
    @Override
    public void writeToSequence(IIOImage image, ImageWriteParam param) throws IOException {
        if (sequenceMetadata == null) {
            throw new IllegalStateException("prepareWriteSequence was not called");
        }
        // param is ignored: the source region, subsampling and source bands of an ImageWriteParam
        // have no effect here, though ImageIO writers apply them.
        RenderedImage img = image.getRenderedImage();
        Raster raster = img.getData();
        int type = raster.getSampleModel().getDataType();
        int b = type == DataBuffer.TYPE_BYTE ? 8 : type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT ? 16 : 0;
        int s = raster.getNumBands();
        if (b == 0 || (s != 1 && s != 3) || (s == 3 && b != 8)) {
            throw new IOException("unsupported image: " + s + " bands, data type " + type);
        }
        if (!frames.isEmpty() && (rows != img.getHeight() || columns != img.getWidth() || samples != s || bits != b)) {
            throw new IOException("all frames must have the same size and format");
        }
        rows = img.getHeight();
        columns = img.getWidth();
        samples = s;
        bits = b;
        if (J2K_LOSSLESS.equals(transferSyntax)) {
            frames.add(encodeJ2K(img));
        } else if (EXPLICIT_LE.equals(transferSyntax)) {
            int[] v = raster.getPixels(raster.getMinX(), raster.getMinY(), columns, rows, (int[]) null);
            ByteArrayOutputStream out = new ByteArrayOutputStream(v.length * b / 8);
            for (int x : v) {
                DataSet.le(out, x, b / 8);
            }
            frames.add(out.toByteArray());
        } else {
            throw new IOException("cannot write images in transfer syntax " + transferSyntax);
        }
    }

    private byte[] encodeJ2K(RenderedImage img) throws IOException {
        J2KImageWriter j2k = new J2KImageWriter(new J2KImageWriterSpi());
        J2KImageWriteParam p = new J2KImageWriteParam();
        p.setLossless(true);
        p.setWriteCodeStreamOnly(true);
        p.setComponentTransformation(false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            j2k.setOutput(out);
            j2k.write(null, new IIOImage(img, null, null), p);
        } finally {
            j2k.dispose();
        }
        return bytes.toByteArray();
    }

    /** Writes the file: the data set as read without frames, else with the new pixel data. */
    @Override
    public void endWriteSequence() throws IOException {
        if (sequenceMetadata == null) {
            throw new IllegalStateException("prepareWriteSequence was not called");
        }
        if (!(output instanceof ImageOutputStream)) {
            throw new IllegalStateException("no output set");
        }
        DataSet ds = sequenceMetadata.getDataSet();
        String ts = sequenceMetadata.getTransferSyntax();
        if (ts == null || ts.equals(IMPLICIT_LE)) {
            ts = EXPLICIT_LE;
        }
        if (!frames.isEmpty()) {
            ds = ds.copy();
            ts = transferSyntax;
            ds.set(0x00280002, "US", samples);
            ds.set(0x00280010, "US", rows);
            ds.set(0x00280011, "US", columns);
            ds.set(0x00280100, "US", bits);
            if (!ds.contains(0x00280101)) {
                ds.set(0x00280101, "US", bits);
                ds.set(0x00280102, "US", bits - 1);
            }
            if (frames.size() > 1 || ds.contains(0x00280008)) {
                ds.set(0x00280008, "IS", frames.size());
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            if (J2K_LOSSLESS.equals(ts)) {
                DataSet.tagLength(pixels, DataSet.ITEM, 0);
                for (byte[] f : frames) {
                    DataSet.tagLength(pixels, DataSet.ITEM, f.length + (f.length & 1));
                    pixels.write(f);
                    if ((f.length & 1) != 0) {
                        pixels.write(0);
                    }
                }
                DataSet.tagLength(pixels, DataSet.SEQ_END, 0);
                ds.put(DataSet.PIXEL_DATA, new DataSet.Element("OB", pixels.toByteArray(), null, true));
            } else {
                for (byte[] f : frames) {
                    pixels.write(f);
                }
                ds.set(DataSet.PIXEL_DATA, bits == 16 ? "OW" : "OB", pixels.toByteArray());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ds.write(body, true, true);

        DataSet meta = new DataSet();
        meta.set(0x00020001, "OB", new byte[] {0, 1});
        meta.set(0x00020002, "UI", nonNull(ds.getString(0x00080016)));
        meta.set(0x00020003, "UI", nonNull(ds.getString(0x00080018)));
        meta.set(0x00020010, "UI", ts);
        meta.set(0x00020012, "UI", IMPLEMENTATION_UID);
        meta.set(0x00020013, "SH", IMPLEMENTATION_VERSION);
        ByteArrayOutputStream metaBytes = new ByteArrayOutputStream();
        meta.write(metaBytes, true, false);

        ByteArrayOutputStream file = new ByteArrayOutputStream(body.size() + metaBytes.size() + 200);
        file.write(new byte[128]);
        file.write(new byte[] {'D', 'I', 'C', 'M'});
        DataSet.header(file, 0x00020000, "UL", 4, true);
        DataSet.le(file, metaBytes.size(), 4);
        metaBytes.writeTo(file);
        body.writeTo(file);
        ((ImageOutputStream) output).write(file.toByteArray());
        ((ImageOutputStream) output).flush();
        sequenceMetadata = null;
        frames.clear();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Finds this writer with ImageIO.getImageWritersByFormatName("dicom"). */
    public static class Spi extends ImageWriterSpi {

        public Spi() {
            super("brirotro stand-in", "1.0", new String[] {"dicom", "DICOM"}, new String[] {"dcm"},
                    new String[] {"application/dicom"}, DicomWriter.class.getName(),
                    new Class<?>[] {ImageOutputStream.class}, new String[] {DicomReader.Spi.class.getName()},
                    false, null, null, null, null, false, null, null, null, null);
        }

        @Override
        public boolean canEncodeImage(ImageTypeSpecifier type) {
            int bands = type.getSampleModel().getNumBands();
            return bands == 1 || bands == 3;
        }

        @Override
        public ImageWriter createWriterInstance(Object extension) {
            return new DicomWriter(this);
        }

        @Override
        public String getDescription(Locale locale) {
            return "DICOM Part 10 writer (stand-in)";
        }
    }
}
