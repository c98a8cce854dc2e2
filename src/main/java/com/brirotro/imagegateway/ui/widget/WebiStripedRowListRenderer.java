/*
 * Renders list rows with white and pale blue backgrounds that alternate by row index. Selected
 * rows keep the default selection colour.
 */
package com.brirotro.imagegateway.ui.widget;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws list rows with alternating backgrounds
 */
public class WebiStripedRowListRenderer extends DefaultListCellRenderer {
    static final Color STRIPE = new Color(235, 241, 250);

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (!isSelected) {
            // Even rows (0, 2, …) are white and odd rows are striped; the colour is set on each
            // call because the same component is reused for every row.
            c.setBackground(index % 2 == 0 ? Color.WHITE : STRIPE);
        }
        return c;
    }
}
