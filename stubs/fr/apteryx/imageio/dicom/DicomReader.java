/*
 * Stand-in for the fr.apteryx.imageio.dicom library: ImageIO reader of DICOM
 * Part 10 files in explicit VR little endian (native, JPEG baseline, JPEG 2000
 * lossless and RLE lossless data sets); decodes native pixel data only.
 */
package fr.apteryx.imageio.dicom;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomReader extends ImageReader {

    static final Set<String> SYNTAXES = Set.of("1.2.840.10008.1.2.1", "1.2.840.10008.1.2.4.50",
            "1.2.840.10008.1.2.4.90", "1.2.840.10008.1.2.5");

    private DataSet fileMeta;
    private DicomMetadata metadata;

    public DicomReader(ImageReaderSpi spi) {
        super(spi);
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        fileMeta = null;
        metadata = null;
    }

    private void load() throws IOException {
        if (metadata != null) {
            return;
        }
        if (!(input instanceof ImageInputStream)) {
            throw new IllegalStateException("no input set");
        }
        ImageInputStream in = (ImageInputStream) input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        byte[] b = bytes.toByteArray();
        if (b.length < 132 || !new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM")) {
            throw new IOException("not a DICOM Part 10 file");
        }
        DataSet.Parser p = new DataSet.Parser(b, 132);
        DataSet meta = p.parse(b.length, true, true);
        String ts = meta.getString(0x00020010);
        if (ts == null || !SYNTAXES.contains(ts)) {
            throw new IOException("unsupported transfer syntax " + ts);
        }
        DataSet ds = p.parse(b.length, true, false);
        fileMeta = meta;
        metadata = new DicomMetadata(ds, ts);
    }

    /** The file meta elements (group 0002), with (0002,0010) the transfer syntax. */
    public DataSet getFileMetaElements() throws IOException {
        load();
        return fileMeta;
    }

    /** The data set (without the file meta) and its transfer syntax. */
    public DicomMetadata getDicomMetadata() throws IOException {
        load();
        return metadata;
    }

    private DataSet ds() throws IOException {
        return getDicomMetadata().getDataSet();
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        DataSet ds = ds();
        return ds.contains(DataSet.PIXEL_DATA) ? Math.max(1, ds.getInt(0x00280008)) : 0;
    }

    private void check(int imageIndex) throws IOException {
        if (imageIndex < 0 || imageIndex >= getNumImages(true)) {
            throw new IndexOutOfBoundsException("no image " + imageIndex);
        }
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        check(imageIndex);
        return ds().getInt(0x00280011);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        check(imageIndex);
        return ds().getInt(0x00280010);
    }

    private int imageType() throws IOException {
        DataSet ds = ds();
        int samples = Math.max(1, ds.getInt(0x00280002));
        int bits = ds.getInt(0x00280100);
        if (samples == 1 && bits == 8) {
            return BufferedImage.TYPE_BYTE_GRAY;
        } else if (samples == 1 && bits == 16) {
            return BufferedImage.TYPE_USHORT_GRAY;
        } else if (samples == 3 && bits == 8 && ds.getInt(0x00280006) == 0) {
            return BufferedImage.TYPE_3BYTE_BGR;
        }
        throw new IOException("unsupported pixel format: " + samples + " samples of " + bits + " bits");
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        check(imageIndex);
        return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(imageType())).iterator();
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return getDicomMetadata();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        return null;
    }

    /** Decodes one frame of native pixel data (stored values). */
    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        // This stub ignores the param argument, so a DicomReadParam's stored-values setting,
        // source region and subsampling change nothing: the whole frame always comes back as
        // stored values, and encapsulated (compressed) pixel data throws instead of being decoded.
        check(imageIndex);
        DataSet ds = ds();
        DataSet.Element pixels = ds.element(DataSet.PIXEL_DATA);
        if (pixels.encapsulated) {
            throw new IOException("compressed pixel data cannot be decoded");
        }
        int type = imageType();
        int w = getWidth(imageIndex);
        int h = getHeight(imageIndex);
        int bytesPerSample = ds.getInt(0x00280100) / 8;
        int samples = w * h * (type == BufferedImage.TYPE_3BYTE_BGR ? 3 : 1);
        int offset = imageIndex * samples * bytesPerSample;
        byte[] b = pixels.bytes;
        if (b == null || offset + samples * bytesPerSample > b.length) {
            throw new IOException("pixel data too short for frame " + imageIndex);
        }
        int[] values = new int[samples];
        for (int i = 0; i < samples; i++) {
            values[i] = bytesPerSample == 2 ? DataSet.u16(b, offset + 2 * i) : b[offset + i] & 0xFF;
        }
        BufferedImage image = new BufferedImage(w, h, type);
        WritableRaster raster = image.getRaster();
        raster.setPixels(0, 0, w, h, values);
        return image;
    }

    /** Finds this reader with ImageIO.getImageReadersByFormatName("dicom"). */
    public static class Spi extends ImageReaderSpi {

        public Spi() {
            super("brirotro stand-in", "1.0", new String[] {"dicom", "DICOM"}, new String[] {"dcm"},
                    new String[] {"application/dicom"}, DicomReader.class.getName(),
                    new Class<?>[] {ImageInputStream.class}, new String[] {DicomWriter.Spi.class.getName()},
                    false, null, null, null, null, false, null, null, null, null);
        }

        @Override
        public boolean canDecodeInput(Object source) throws IOException {
            if (!(source instanceof ImageInputStream)) {
                return false;
            }
            ImageInputStream in = (ImageInputStream) source;
            byte[] b = new byte[132];
            in.mark();
            try {
                in.readFully(b);
            } catch (IOException ex) {
                return false;
            } finally {
                in.reset();
            }
            return new String(b, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM");
        }

        @Override
        public ImageReader createReaderInstance(Object extension) {
            return new DicomReader(this);
        }

        @Override
        public String getDescription(Locale locale) {
            return "DICOM Part 10 reader (stand-in)";
        }
    }
}
