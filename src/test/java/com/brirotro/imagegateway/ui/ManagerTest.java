package com.brirotro.imagegateway.ui;

import static com.brirotro.imagegateway.GatewayTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.brirotro.client.ClientConnectionsMap;
import com.brirotro.imagegateway.ImageForward;
import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.CompanyConnection;
import com.brirotro.imagegateway.ui.handle.errors.Error;
import com.brirotro.imagegateway.ui.handle.errors.ErrorData;
import com.brirotro.imagegateway.ui.handle.errors.Errors;
import com.brirotro.imagegateway.ui.managers.ErrorManager;
import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.imagegateway.ui.view.ErrorsPanel;
import com.brirotro.imagegateway.ui.view.LogPanel;
import com.brirotro.imagegateway.ui.view.SendQueuePanel;
import com.brirotro.imagegateway.ui.view.SplashPanel;
import com.brirotro.imagegateway.ui.view.StoreQueuePanel;
import com.brirotro.imagegateway.ui.widget.GridHelper;
import com.brirotro.imagegateway.ui.widget.WebiComboBox;
import com.brirotro.logging.Logger;
import com.transfer.mm2.MediMatrixServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagerTest {

    @TempDir
    Path root;
    MediMatrixServer mediMatrix;
    File settings;
    File forward;

    @BeforeEach
    void startGateway() throws Exception {
        // Port 0 lets the system pick a free port. getPort reads the bound port only after start,
        // so the URL on the next lines is built after the server runs.
        mediMatrix = new MediMatrixServer(0, root.resolve("mm").toFile(), "gateway", "new-pass");
        mediMatrix.start();
        settings = writeSettings(root, "http://127.0.0.1:" + mediMatrix.getPort() + "/mm", "gateway-pass");
        // ApplicationProperties and PropertyManager each load the same file on their own. The
        // tests use the connections of the first and the settings save of the second.
        ApplicationProperties.loadSettings(settings.getPath());
        PropertyManager.loadSettings(settings.getPath());
        forward = root.resolve("data/forward").toFile();
    }

    @AfterEach
    void stopMediMatrix() {
        mediMatrix.stop();
    }

    /**
     * Looks up the connection named fwdconnect in the web_mgr map of the loaded properties and
     * logs it in. Any failure of mmLogin propagates, which the password test relies on to see a
     * refused login.
     */
    static CompanyConnection loggedIn() throws Exception {
        ClientConnectionsMap map = (ClientConnectionsMap) ApplicationProperties.getApplicationProperties().get("web_mgr");
        CompanyConnection connection = (CompanyConnection) map.getClientConnection("fwdconnect");
        connection.mmLogin();
        return connection;
    }

    /**
     * Depth-first walk that adds each matching component before descending into it. Siblings keep
     * getComponents order, so get(0) is the first match in that order, and nested panels are
     * searched as well.
     */
    static <T> List<T> find(Container parent, Class<T> type, List<T> found) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                find((Container) c, type, found);
            }
        }
        return found;
    }

    @Test
    void aChangedPasswordIsSavedEncryptedAndReachesTheServiceLogin() throws Exception {
        JPanel grid = new JPanel();
        GridHelper.populateGrid("img.server", grid, new JButton("Save Settings"));
        assertEquals("60", find(grid, WebiComboBox.class, new ArrayList<>()).get(0).getItemAt(0));
        JPasswordField password = find(grid, JPasswordField.class, new ArrayList<>()).get(0);
        // The settings still hold gateway-pass, so the server refuses the login and loggedIn
        // throws.
        assertThrows(Exception.class, ManagerTest::loggedIn);

        // The new password goes through the grid's password field and the manager's save. The
        // assertion after it shows that the plain text new-pass does not appear in the file.
        password.setText("new-pass");
        PropertyManager.getInstance().saveSettings();

        assertFalse(Files.readString(settings.toPath()).contains("new-pass"));
        // ApplicationProperties read the file before the save, so it is reloaded to build the
        // connection from the saved password, which now gets a session ID.
        ApplicationProperties.loadSettings(settings.getPath());
        assertNotNull(loggedIn().getServerSessionID());
    }

    @Test
    void refusedStudiesAreRepairedOrRemoved() throws Exception {
        // Reloads with the password the server accepts, so ImageForward can log in.
        ApplicationProperties.loadSettings(writeSettings(root, "http://127.0.0.1:" + mediMatrix.getPort() + "/mm", "new-pass").getPath());
        // A100 lacks a patient ID and A101 a birth date. The assertions below expect both to end
        // as errors after forwarding.
        makeImage(new File(forward, "A100/ct1.dcm"), "A100", null, "19700101");
        makeImage(new File(forward, "A101/ct1.dcm"), "A101", "P101", null);
        new ImageForward(loggedIn()).forwardImages();

        Errors errors = ErrorManager.getInstance().scan();
        Error refused = errors.getError("A100");
        assertEquals(2, errors.getArrayListErrors().size());
        assertEquals("0", refused.getPatientId());
        // Shows that clearChanges drops a pending name change. The repair below therefore keeps
        // the original last name Doe and only sets the new patient ID.
        refused.setNewLastName("Roe");
        refused.clearChanges();
        assertNull(refused.getNewLastName());

        refused.setNewPatientId("P100");
        // A successful repair is expected to remove the error folder and put the fixed image back
        // under forward. The next forward then stores it on the server as one file under mm/A100.
        assertFalse(refused.repairDICOMFiles().hasRepairErrors());
        assertFalse(root.resolve("data/errors/A100").toFile().exists());
        assertEquals("P100", read(new File(forward, "A100/ct1.dcm"), false).getString(0x00100020));
        assertEquals("Doe", read(new File(forward, "A100/ct1.dcm"), false).getString(0x00100010).split("\\^")[0]);
        new ImageForward(loggedIn()).forwardImages();
        assertEquals(1, root.resolve("mm/A100").toFile().list().length);

        // Removing through a fresh Errors instance deletes the A101 folder, so the next scan finds
        // no errors.
        new Errors().removeError("A101");
        assertFalse(root.resolve("data/errors/A101").toFile().exists());
        assertFalse(ErrorManager.getInstance().scan().hasErrors());

        // an image that cannot be repaired keeps the error folder with its images
        makeImage(new File(forward, "A102/ct1.dcm"), "A102", null, "19700101");
        new ImageForward(loggedIn()).forwardImages();
        Path broken = root.resolve("data/errors/A102/ct2.dcm");
        // Keeps only the first 300 bytes of the refused image as a second, truncated file, so the
        // repair of A102 fails and the folder stays.
        Files.write(broken, Arrays.copyOf(Files.readAllBytes(root.resolve("data/errors/A102/ct1.dcm")), 300));
        Error unrepairable = ErrorManager.getInstance().scan().getError("A102");
        unrepairable.setNewPatientId("P102");
        assertTrue(unrepairable.repairDICOMFiles().hasRepairErrors());
        assertTrue(Files.exists(broken));

        // more errors than fit the list's first height scroll
        for (int i = 0; i < 20; i++) {
            ErrorData data = new ErrorData();
            data.setAccessionNumber("A2" + i);
            // Creates error folders A20 to A29 and A210 to A219, each holding only an errors.xml,
            // to fill the panel's list.
            root.resolve("data/errors/A2" + i).toFile().mkdirs();
            data.save(root.resolve("data/errors/A2" + i + "/errors.xml").toString(), "");
        }
        // The panel's icons come from FontAwesome, which has to be registered with IconFontSwing
        // before the panel is built.
        IconFontSwing.register(FontAwesome.getIconFont());
        ErrorsPanel panel = new ErrorsPanel();
        panel.refreshErrors();
        JList<?> list = find(panel, JList.class, new ArrayList<>()).get(0);
        assertEquals(20, list.getModel().getSize());
        assertTrue(list.getPreferredSize().height > 100);
    }

    @Test
    void queuesListTheirAccessionsWithImageCounts() throws Exception {
        makeImage(root.resolve("data/store/A1/ct1.dcm").toFile(), "A1", "P1", "19700101");
        makeImage(root.resolve("data/store/A1/ct2.dcm").toFile(), "A1", "P1", "19700101");
        makeImage(new File(forward, "A2/ct1.dcm"), "A2", "P2", "19700101");
        // A2 also holds a lock.lok file, which must not count as an image: the send row below
        // expects A2 with 1.
        Files.createFile(forward.toPath().resolve("A2/lock.lok"));

        StoreQueuePanel storeQueue = new StoreQueuePanel();
        storeQueue.refreshStoreQueueList();
        SendQueuePanel sendQueue = new SendQueuePanel();
        sendQueue.refreshSendingQueueList();

        JTable store = find(storeQueue, JTable.class, new ArrayList<>()).get(0);
        JTable send = find(sendQueue, JTable.class, new ArrayList<>()).get(0);
        assertEquals(1, store.getRowCount());
        // Rows are HTML strings with the accession and the image count, so the checks match a
        // fragment of that markup; store/A1 has two images.
        assertTrue(store.getValueAt(0, 0).toString().contains("A1</b> containing <b style='color: blue;'>2</b>"));
        assertEquals(1, send.getRowCount());
        assertTrue(send.getValueAt(0, 0).toString().contains("A2</b> containing <b style='color: blue;'>1</b>"));
    }

    @Test
    void logsShowTheLastLinesTheServiceWrote() {
        Logger storeLogger = ApplicationProperties.getApplicationProperties().getAppStoreLogger();
        for (int i = 0; i < 450; i++) {
            storeLogger.fine("line " + i);
        }
        LogPanel log = new LogPanel();

        log.setFilter("store");

        JTable lines = find(log, JTable.class, new ArrayList<>()).get(0);
        assertEquals(400, lines.getRowCount());
        assertTrue(lines.getValueAt(0, 0).toString().endsWith("FINE line 50"));
        assertTrue(lines.getValueAt(399, 0).toString().endsWith("FINE line 449"));
    }

    @Test
    void splashShowsTheServiceAddress() {
        List<JLabel> labels = find(new SplashPanel(), JLabel.class, new ArrayList<>());
        assertTrue(labels.stream().anyMatch(l -> "127.0.0.1".equals(l.getText())));
        assertNotNull(labels.get(0).getIcon());
    }
}
