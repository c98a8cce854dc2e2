/*
 * Fills a caller-supplied panel with rows built from the PropertyManager properties that match a
 * filter string. The read-only variant shows plain key and value labels. The editable variant
 * shows each key's UI label beside an input widget chosen from that key's settings, and adds the
 * caller's button to the same grid. In both variants, rows follow the iteration order of the
 * returned map.
 */
package com.brirotro.imagegateway.ui.widget;

import com.brirotro.imagegateway.ui.managers.PropertyManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class GridHelper {

    /**
     * Lays out each entry as a "key: " label in column 0 with its value label in column 1, one row
     * per entry.
     */
    public static void populateReadOnlyGrid(String filter, JPanel grid) {
        grid.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor  = GridBagConstraints.FIRST_LINE_START;
        c.weightx = 1.0;
        c.weighty = 1.0;
        Map<String, String> props = PropertyManager.getInstance().getProperties(filter);
        int row = 0;
        // One constraints object is reused for every cell, which works because GridBagLayout keeps
        // its own copy on each add.
        for (Iterator<String> it = props.keySet().iterator(); it.hasNext();) {
            String key   = it.next();
            String value = props.get(key);

            // An empty key gets no row, and row is not advanced, so the grid has no gap.
            if (key.isEmpty()) {
                continue;
            }
            JLabel labl  = new JLabel(key + ": ");
            JLabel lablv = new JLabel(value);

            c.fill=GridBagConstraints.BOTH;

            c.gridx=0;
            c.gridy=row;
            grid.add(labl, c);

            c.gridx=1;
            c.gridy=row;
            grid.add(lablv, c);
            row++;
        }
    }
    /**
     * The action button takes column 4 of row 0, so it shares row 0 with the first property's
     * label and field.
     */
    public static void populateGrid(String filter, JPanel grid, JButton actionBtn) {
        grid.setBorder(new EmptyBorder(10, 5, 5, 5));
        grid.setLayout(new BorderLayout());
        JPanel data = new JPanel();
        data.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets  = new Insets(2, 2, 2, 2);
        c.anchor  = GridBagConstraints.FIRST_LINE_START;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridx=4;
        c.gridy=0;
        data.add(actionBtn, c);
        Map<String, String> props = PropertyManager.getInstance().getProperties(filter);
        int row = 0;
        for (Iterator<String> it = props.keySet().iterator(); it.hasNext();) {
            String key             = it.next();
            boolean isMultiValued  = PropertyManager.getInstance().hasMultipleValues(key);
            boolean isSecured      = PropertyManager.getInstance().isSecured(key);
            String label           = PropertyManager.getInstance().getUIPropertyLabel(key);
            String value           = props.get(key);
            JComponent field       = null;

            // Secured takes precedence over multi-valued, so a key that is both gets a password
            // field, and that field is filled from the encrypted property instead of value.
            if (isSecured) {
                field = new WebiPasswordField(key, PropertyManager.getInstance().getEncryptedProperty(key));
            } else if (isMultiValued) {
                String values = PropertyManager.getInstance().getMultipleValues(key);
                // The choices come from a comma-separated string, so "a,b,c" gives three items;
                // any spaces stay inside the items.
                String[] list = values.split(",");
                field = new WebiComboBox(key, list);
            } else {
                field = new WebiTextField(key, value);
            }
            JLabel labl  = new JLabel(label + ": ");

            c.fill=GridBagConstraints.BOTH;

            c.gridx=0;
            c.gridy=row;
            data.add(labl, c);

            c.gridx=1;
            c.gridy=row;
            data.add(field, c);
            row++;
        }
        // In the NORTH position the form keeps its preferred height at the top instead of
        // stretching to fill the panel.
        grid.add(data, BorderLayout.NORTH);
    }
}
