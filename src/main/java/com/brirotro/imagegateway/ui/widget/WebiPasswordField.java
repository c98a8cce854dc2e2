/*
 * A password field that writes every edit to its property, the same way WebiTextField does.
 */
package com.brirotro.imagegateway.ui.widget;

import javax.swing.JPasswordField;

public class WebiPasswordField extends JPasswordField {
    WebiPasswordField(String id, String value) {
        super(value);
        WebiTextField.setPropertyWhenEdited(this, id);
    }
}
