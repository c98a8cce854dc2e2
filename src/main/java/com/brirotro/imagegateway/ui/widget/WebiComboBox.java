/*
 * A combo box tied to one property key: whenever its action fires, the selected item is written
 * back to PropertyManager under that key.
 */
package com.brirotro.imagegateway.ui.widget;

import com.brirotro.imagegateway.ui.managers.PropertyManager;

import javax.swing.JComboBox;

public class WebiComboBox extends JComboBox {
    private String id = "";
    WebiComboBox(String id, String[] list) {
        super(list);
        this.id = id;
        addActionListener(e -> {
                 String s = (String) getSelectedItem();
                 PropertyManager.getInstance().setProperty(id, s);
        });
    }
}
