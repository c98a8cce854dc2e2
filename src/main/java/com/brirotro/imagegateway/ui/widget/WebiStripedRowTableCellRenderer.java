/*
 * Paints each unselected row's background: white on even row indexes and
 * WebiStripedRowListRenderer.STRIPE on odd ones.
 */
package com.brirotro.imagegateway.ui.widget;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws table rows with alternating backgrounds
 */
public class WebiStripedRowTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected rows keep the selection colour set by super. Unselected rows are repainted on
        // every call because the component is reused.
        if (!isSelected) {
            c.setBackground(row % 2 == 0 ? Color.WHITE : WebiStripedRowListRenderer.STRIPE);
        }
        return c;
    }
}
