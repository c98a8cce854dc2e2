package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;

import fr.apteryx.imageio.dicom.DataSet;
import fr.apteryx.imageio.dicom.DicomReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

/**
 * Settings in a scratch folder, and DICOM images made with dcmtk's dump2dcm as a modality makes them
 */
public final class GatewayTestSupport {

    /**
     * The rows and columns of every image makeImage writes.
     */
    public static final int SIZE = 16;

    private GatewayTestSupport() {
    }

    /** Writes the settings of a gateway installed in root, its MediMatrix server at mmUrl */
    public static File writeSettings(Path root, String mmUrl, String password) throws IOException {
        File settings = root.resolve("imagegateway.properties").toFile();
        // After the trim the key is 16 characters, an AES-128 key. It is loaded before encrypt so
        // the password line below uses it.
        Path key = Files.writeString(root.resolve("imagegateway.key"), "test-gateway-key\n");
        ApplicationProperties.loadKey(key.toString());
        // The trailing empty element ends the file with a newline.
        Files.writeString(settings.toPath(), String.join("\n",
                "img.install.data.dir=" + root.resolve("data"),
                "img.install.log.dir=" + root.resolve("logs"),
                "img.install.key.file=" + key,
                "img.server.listen.address=127.0.0.1",
                "img.server.listen.port=0",
                "img.server.store.dir=store",
                "img.server.store.polling=0",
                "img.server.fwd.dir=forward",
                "img.server.fwd.errors.dir=errors",
                "img.server.fwd.polling=60",
                "img.server.mm.url=" + mmUrl,
                "img.server.mm.user=gateway",
                "img.server.mm.password=" + ApplicationProperties.encrypt(password),
                "ui.values.img.server.fwd.polling=30,60,90",
                "ui.secured.img.server.mm.password=true", ""));
        return settings;
    }

    /** An explicit VR little endian image of SIZE x SIZE 8 bit grey pixels; a null value leaves the element out */
    public static File makeImage(File file, String accession, String patientId, String birthDate) throws Exception {
        // The SOP instance UID comes from the file name's hash, so images with different names get
        // different UIDs.
        List<String> dump = new ArrayList<>(List.of(
                "(0008,0016) UI =SecondaryCaptureImageStorage",
                "(0008,0018) UI [1.2.826.0.1.3680043.9.7433.2." + Math.abs(file.getName().hashCode()) + "]",
                "(0010,0010) PN [Doe^John^Q]",
                "(0020,000d) UI [1.2.826.0.1.3680043.9.7433.3]",
                "(0020,000e) UI [1.2.826.0.1.3680043.9.7433.4]",
                "(0020,0013) IS [1]",
                "(0028,0002) US 1", "(0028,0004) CS [MONOCHROME2]",
                "(0028,0010) US " + SIZE, "(0028,0011) US " + SIZE,
                "(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0"));
        if (accession != null) {
            dump.add("(0008,0050) SH [" + accession + "]");
        }
        if (patientId != null) {
            dump.add("(0010,0020) LO [" + patientId + "]");
        }
        if (birthDate != null) {
            dump.add("(0010,0030) DA [" + birthDate + "]");
        }
        // Pixel bytes in hex, separated by backslashes. For i = 37: 37 * 7 = 259, 259 % 256 = 3,
        // written "03".
        StringBuilder pixels = new StringBuilder("(7fe0,0010) OB ");
        for (int i = 0; i < SIZE * SIZE; i++) {
            pixels.append(i == 0 ? "" : "\\").append(String.format("%02x", pixel(i)));
        }
        dump.add(pixels.toString());
        File dumpFile = new File(file.getPath() + ".txt");
        file.getParentFile().mkdirs();
        Files.write(dumpFile.toPath(), dump);
        // Needs dcmtk on the PATH. The dump text file is removed once the image exists.
        run("dump2dcm", "--write-xfer-little", dumpFile.getPath(), file.getPath());
        dumpFile.delete();
        return file;
    }

    /** A JPEG baseline image made by img2dcm, as a camera's modality sends it */
    public static File makeJpegImage(File file, String accession) throws Exception {
        File photo = new File(file.getPath() + ".jpg");
        file.getParentFile().mkdirs();
        // An all-black 8 x 8 RGB photo.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        run("img2dcm", photo.getPath(), file.getPath(), "-k", "AccessionNumber=" + accession);
        photo.delete();
        return file;
    }

    /** The value of the pixel at index i of the images makeImage makes */
    public static int pixel(int i) {
        // Wraps at 256, so every value fits the 8 allocated bits.
        return (i * 7) % 256;
    }

    /** Runs a command, returns its output, fails on a non-zero exit */
    public static String run(String... command) throws Exception {
        // stderr is merged so a failure message shows it. Output is read before waitFor so the
        // process never blocks on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + out);
        }
        return out;
    }

    /** Reads the data set (fileMeta false) or the file meta elements (true) of a DICOM file */
    public static DataSet read(File file, boolean fileMeta) throws IOException {
        DicomReader reader = (DicomReader) ImageIO.getImageReadersByFormatName("dicom").next();
        try (FileImageInputStream in = new FileImageInputStream(file)) {
            reader.setInput(in);
            return fileMeta ? reader.getFileMetaElements() : reader.getDicomMetadata().getDataSet();
        } finally {
            reader.dispose();
        }
    }

    public static List<String> lines(Path root, String log) throws IOException {
        Path file = root.resolve("logs").resolve(log + ".log");
        // A log not yet written reads as empty, so callers can poll for the first line.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }
}
