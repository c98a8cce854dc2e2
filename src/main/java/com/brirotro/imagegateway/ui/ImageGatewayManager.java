/*
 * Builds the manager's single window. It has tabs for a home page, the store and send queues,
 * errors, one log view per entry of LOGS, a working panel, editable settings and read-only
 * installation values. main loads the properties and registers the icon font before it schedules
 * the window build, so both are in place when the panels are made. Edits to the settings go
 * through PropertyManager and are written out only by the Save button.
 */
package com.brirotro.imagegateway.ui;

import com.brirotro.imagegateway.ui.managers.PropertyManager;
import com.brirotro.imagegateway.ui.view.ErrorsPanel;
import com.brirotro.imagegateway.ui.view.LogPanel;
import com.brirotro.imagegateway.ui.view.SendQueuePanel;
import com.brirotro.imagegateway.ui.view.SplashPanel;
import com.brirotro.imagegateway.ui.view.StoreQueuePanel;
import com.brirotro.imagegateway.ui.view.WorkingPanel;
import com.brirotro.imagegateway.ui.widget.GridHelper;

import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

/**
 * Starts the manager: one window with the queues, errors, logs and settings of the gateway
 */
public class ImageGatewayManager {

    /** The logs the programs write, by the filter LogPanel shows them with */
    private static final String[] LOGS = {"store", "forward", "store-success", "forward-success", "ui"};

    public static void main(String[] args) throws IOException {
        // With no argument the manager reads the same default file name as the service.
        PropertyManager.loadSettings(args.length > 0 ? args[0] : "imagegateway.properties");
        IconFontSwing.register(FontAwesome.getIconFont());
        // The window is built and shown on the Swing event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> createWindow().setVisible(true));
    }

    static JFrame createWindow() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Home", new SplashPanel());

        StoreQueuePanel storeQueue = new StoreQueuePanel();
        // Each list panel is filled before it is added, so its tab shows data when it is first
        // opened.
        storeQueue.refreshStoreQueueList();
        tabs.addTab("Store Queue", storeQueue);
        SendQueuePanel sendQueue = new SendQueuePanel();
        sendQueue.refreshSendingQueueList();
        tabs.addTab("Send Queue", sendQueue);

        ErrorsPanel errors = new ErrorsPanel();
        errors.refreshErrors();
        tabs.addTab("Errors", errors);

        JTabbedPane logs = new JTabbedPane();
        // Each log name gets its own LogPanel, filtered to that name and used as the tab title.
        for (String log : LOGS) {
            LogPanel logPanel = new LogPanel();
            logPanel.setFilter(log);
            logs.addTab(log, logPanel);
        }
        tabs.addTab("Logs", logs);
        tabs.addTab("Working", new WorkingPanel());

        JPanel settings = new JPanel();
        JButton saveButton = new JButton("Save Settings");
        saveButton.addActionListener(evt -> {
            try {
                // The message says a restart is needed because the service reads its properties
                // only once, in its main method.
                PropertyManager.getInstance().saveSettings();
                JOptionPane.showMessageDialog(settings, "Settings saved. They take effect when the service starts again.");
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(settings, "Unable to save the settings " + ex.getMessage(), "Settings", JOptionPane.ERROR_MESSAGE);
            }
        });
        GridHelper.populateGrid("img.server", settings, saveButton);
        tabs.addTab("Settings", new JScrollPane(settings));

        JPanel installation = new JPanel();
        GridHelper.populateReadOnlyGrid("img.install", installation);
        tabs.addTab("Installation", installation);

        JFrame frame = new JFrame("Image Gateway Manager");
        // Closing the window ends the whole manager process.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(tabs);
        frame.setSize(900, 650);
        // A null argument centres the frame on the screen.
        frame.setLocationRelativeTo(null);
        return frame;
    }
}
