package com.brirotro.imagegateway;

import static com.brirotro.imagegateway.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirotro.client.ClientConnectionsMap;
import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.CompanyConnection;
import com.brirotro.imagegateway.ui.handle.errors.ErrorData;
import com.transfer.mm2.MediMatrixServer;

import fr.apteryx.imageio.dicom.DataSet;
import fr.apteryx.imageio.dicom.DicomListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceTest {

    @TempDir
    Path root;
    MediMatrixServer mediMatrix;
    File store;
    File forward;

    @BeforeEach
    void startGateway() throws Exception {
        // Port 0 lets the server pick a free port, which is read back with getPort. The user and
        // password given here must match those passed to writeSettings for logins to succeed.
        mediMatrix = new MediMatrixServer(0, root.resolve("mm").toFile(), "gateway", "gateway-pass");
        mediMatrix.start();
        // The server must be started first because the settings URL contains its port.
        ApplicationProperties.loadSettings(writeSettings(root, "http://127.0.0.1:" + mediMatrix.getPort() + "/mm", "gateway-pass").getPath());
        // These paths follow the data.dir, store.dir and fwd.dir values written by writeSettings.
        store = root.resolve("data/store").toFile();
        forward = root.resolve("data/forward").toFile();
    }

    @AfterEach
    void stopMediMatrix() {
        mediMatrix.stop();
    }

    /**
     * Gets the connection loadSettings registered and logs in so it has a session ID. A refused
     * login throws here and fails the test.
     */
    CompanyConnection connection() throws Exception {
        ClientConnectionsMap map = (ClientConnectionsMap) ApplicationProperties.getApplicationProperties().get("web_mgr");
        CompanyConnection connection = (CompanyConnection) map.getClientConnection("fwdconnect");
        connection.mmLogin();
        return connection;
    }

    @Test
    void receivesImagesFromAModalityUnderTheirAccession() throws Exception {
        // Port 0 again lets the system choose a free port, read back before storescu is run.
        DicomListener listener = new DicomListener("127.0.0.1", 0, new StoreRequest());
        listener.start();
        try {
            File image = makeImage(root.resolve("modality/ct1.dcm").toFile(), "A100", "P100", "19700101");
            File jpeg = makeJpegImage(root.resolve("modality/photo.dcm").toFile(), "A100");
            String port = String.valueOf(listener.getPort());
            // echoscu prints nothing when the verification succeeds.
            assertTrue(run("echoscu", "127.0.0.1", port).isEmpty());
            String out = run("storescu", "-v", "-xy", "127.0.0.1", port, image.getPath(), jpeg.getPath());
            // Splitting on the success text gives one more piece than there are matches; two
            // images give 3 pieces, so 2 is expected.
            assertEquals(2, out.split("Received Store Response \\(Success\\)").length - 1);
            // StoreImage names the file after the SOP Instance UID. That UID holds only digits and
            // dots, so it is unchanged on disk.
            File stored = new File(store, "A100/" + read(image, false).getString(0x00080018) + ".dcm");
            assertEquals("P100", read(stored, false).getString(0x00100020));
            // Both images share accession A100, so they end up in one folder.
            assertEquals(2, new File(store, "A100").list().length);

            // a modality offering only implicit VR little endian
            File implicit = makeImage(root.resolve("modality/ct3.dcm").toFile(), "A101", "P101", "19700101");
            // -xi offers only implicit VR little endian, checking that the listener accepts that
            // transfer syntax too.
            assertTrue(run("storescu", "-v", "-xi", "127.0.0.1", port, implicit.getPath()).contains("Received Store Response (Success)"));
            DataSet received = read(new File(store, "A101/" + read(implicit, false).getString(0x00080018) + ".dcm"), false);
            assertEquals("P101", received.getString(0x00100020));
            // Rows still equal SIZE, showing the pixel description survived the implicit transfer.
            assertEquals(SIZE, received.getInt(0x00280010));

            // a store folder that cannot be made refuses the image
            Files.createFile(store.toPath().resolve("A200"));
            // A plain file named A200 blocks the folder, so the write fails and StoreImage returns
            // 0xA700. storescu reports this as Refused: OutOfResources and exits non-zero, so run
            // throws with that output in its message.
            File refused = makeImage(root.resolve("modality/ct2.dcm").toFile(), "A200", "P100", "19700101");
            Exception refusal = assertThrows(Exception.class, () -> run("storescu", "-v", "127.0.0.1", port, refused.getPath()));
            assertTrue(refusal.getMessage().contains("Received Store Response (Refused: OutOfResources)"));
        } finally {
            listener.stop();
        }
    }

    @Test
    void movesQuietStudiesToForwardConvertingUncompressedToJpeg2000() throws Exception {
        File source = makeImage(new File(store, "A100/ct1.dcm"), "A100", "P100", "19700101");
        File jpeg = makeJpegImage(new File(store, "A100/photo.dcm"), "A100");
        byte[] jpegBytes = Files.readAllBytes(jpeg.toPath());
        makeImage(new File(store, "A300/ct1.dcm"), "A300", "P300", "19700101");
        File noRows = makeImage(new File(store, "A200/ct1.dcm"), "A200", "P200", "19700101");
        byte[] noRowsBytes = Files.readAllBytes(noRows.toPath());
        // Finds the Rows element by its explicit little-endian tag and VR bytes. It then zeroes
        // the first value byte, 8 bytes in after tag (4), VR (2) and length (2). With SIZE 16, the
        // row count becomes 0.
        noRowsBytes[new String(noRowsBytes, StandardCharsets.ISO_8859_1).indexOf("(\0\u0010\0US") + 8] = 0;
        Files.write(noRows.toPath(), noRowsBytes);
        // A200 and A100 are given older times than EMPTY's. A300 gets a time 60 s in the future,
        // and the test expects it to stay where it is.
        new File(store, "A200").setLastModified(System.currentTimeMillis() - 10000);
        new File(store, "A100").setLastModified(System.currentTimeMillis() - 5000);
        new File(store, "A300").setLastModified(System.currentTimeMillis() + 60000);
        new File(store, "EMPTY").mkdirs();
        new File(store, "EMPTY").setLastModified(System.currentTimeMillis() - 5000);

        new StoreProcessImage().processImages();

        assertFalse(source.exists());
        File converted = new File(forward, "A100/ct1.dcm");
        // 1.2.840.10008.1.2.4.90 is the standard DICOM transfer syntax UID for lossless-only JPEG
        // 2000.
        assertEquals("1.2.840.10008.1.2.4.90", read(converted, true).getString(0x00020010));
        byte[] bytes = Files.readAllBytes(converted.toPath());
        int start = 0;
        // Skips the DICOM header up to the JPEG 2000 codestream, which begins with the SOC marker
        // FF4F followed by the SIZ marker FF51.
        while (!(bytes[start] == (byte) 0xFF && bytes[start + 1] == 0x4F && bytes[start + 2] == (byte) 0xFF && bytes[start + 3] == 0x51)) {
            start++;
        }
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes, start, bytes.length - start));
        // Every one of the 256 pixels must come back exactly, proving the conversion was lossless.
        for (int i = 0; i < SIZE * SIZE; i++) {
            assertEquals(pixel(i), decoded.getRaster().getSample(i % SIZE, i / SIZE, 0));
        }
        // The JPEG image is already compressed, so it is expected to move across byte for byte.
        assertArrayEquals(jpegBytes, Files.readAllBytes(new File(forward, "A100/photo.dcm").toPath()));
        // The two success lines are for A100's ct1 and photo; A200's failure is checked
        // separately.
        assertEquals(2, lines(root, "store-success").stream().filter(l -> l.contains("Status=SUCCESS|")).count());
        assertTrue(new File(store, "A300/ct1.dcm").exists(), "a study still arriving stays");
        assertTrue(lines(root, "store-success").stream().anyMatch(l -> l.contains("Status=FAILURE|SOP=ct1.dcm|ID=P200|")));
        assertFalse(new File(forward, "A200/ct1.dcm").exists(), "no part of an image that fails to convert is left");
        assertFalse(new File(store, "EMPTY").exists());
    }

    @Test
    void forwardsImagesToMediMatrixAndDeletesThem() throws Exception {
        File image = makeImage(new File(forward, "A100/ct1.dcm"), "A100", "P100", "19700101");

        new ImageForward(connection()).forwardImages();

        assertFalse(image.exists());
        // Only .lok files may remain in the folder after a successful forward.
        assertArrayEquals(new File[0], new File(forward, "A100").listFiles(f -> !f.getName().endsWith(".lok")));
        assertEquals(1, root.resolve("mm/A100").toFile().list().length);
        assertTrue(lines(root, "forward-success").get(0).contains("Status=SUCCESS|SOP=ct1.dcm|ID=P100|Name=Doe, John|Accession=A100"));
        // A second round is needed because the folder emptied in the first round is removed only
        // on the next one.
        new ImageForward(connection()).forwardImages();
        assertFalse(new File(forward, "A100").exists(), "the emptied folder goes on the next round");
    }

    @Test
    void imagesFailingTheChecksGoToTheErrorsFolderWithTheirStudy() throws Exception {
        // A100 has two images with no patient ID, and A101 has no birth date. A102's accession
        // "../A102" must not reach a folder outside errors.
        makeImage(new File(forward, "A100/ct1.dcm"), "A100", null, "19700101");
        makeImage(new File(forward, "A100/ct2.dcm"), "A100", null, "19700101");
        makeImage(new File(forward, "A101/ct1.dcm"), "A101", "P101", null);
        makeImage(new File(forward, "A102/ct1.dcm"), "../A102", null, "19700101");

        new ImageForward(connection()).forwardImages();

        File errors = root.resolve("data/errors").toFile();
        // Three error folders are expected, one each for A100, A101 and A102.
        assertEquals(3, errors.list().length);
        assertFalse(root.resolve("data/A102").toFile().exists(), "an accession naming another folder gets a key of its own");
        // Three entries: A100's two images plus errors.xml.
        assertEquals(3, new File(errors, "A100").list().length);
        ErrorData data = new ErrorData();
        data.load(new File(errors, "A100/errors.xml").getPath());
        assertEquals("No Patient ID found ** ", data.getErrorMessage());
        assertEquals("Doe", data.getLastName());
        ErrorData noDob = new ErrorData();
        noDob.load(new File(errors, "A101/errors.xml").getPath());
        assertEquals("No valid patient DOB! ** ", noDob.getErrorMessage());
        assertEquals("P101", noDob.getPatientID());
        assertEquals(0, new File(forward, "A100").list((d, n) -> n.endsWith(".dcm")).length);
        // The server's folder is never created, because no image passed the checks.
        assertFalse(root.resolve("mm").toFile().exists());
        List<String> lines = lines(root, "forward-success");
        assertEquals(3, lines.size());
        assertTrue(lines.stream().allMatch(l -> l.contains("Status=FAILURE|SOP=ct")));
    }

    @Test
    void anUnreachableServerLeavesTheImagesForTheNextRound() throws Exception {
        File image = makeImage(new File(forward, "A100/ct1.dcm"), "A100", "P100", "19700101");
        CompanyConnection connection = connection();
        // Stopping the server after login leaves a session ID but nothing to reach. The image must
        // stay put and be logged as RETRY.
        mediMatrix.stop();

        new ImageForward(connection).forwardImages();

        assertTrue(image.exists());
        assertTrue(lines(root, "forward-success").get(0).contains("Status=RETRY|SOP=ct1.dcm"));
    }

    @Test
    void aFailedLoginIsRetriedOnTheNextRound() throws Exception {
        // The settings are reloaded with a password the server refuses, so the scheduler's login
        // fails.
        ApplicationProperties.loadSettings(writeSettings(root, "http://127.0.0.1:" + mediMatrix.getPort() + "/mm", "wrong").getPath());
        ForwardScheduler scheduler = new ForwardScheduler();
        scheduler.start();
        try {
            // Polls every 100 ms for up to 20 s until the first round writes a forward-success
            // line.
            long end = System.currentTimeMillis() + 20000;
            while (lines(root, "forward-success").isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        } finally {
            scheduler.stop();
        }
        assertTrue(lines(root, "forward-success").get(0).contains("Status=RETRY|"));
        // The round's failure reason goes to the forward log, while forward-success records only
        // the RETRY status.
        assertTrue(lines(root, "forward").stream().anyMatch(l -> l.contains("Unable to log into server as: gateway")));
    }
}
