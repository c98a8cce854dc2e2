/*
 * A panel holding one fixed text label and no other components.
 */
package com.brirotro.imagegateway.ui.view;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WorkingPanel extends JPanel {
    public WorkingPanel() {
        add(new JLabel("SEND PANEL"));
    }
}
