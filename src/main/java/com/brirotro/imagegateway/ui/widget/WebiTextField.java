/*
 * A text field tied to a property id. Every change to its document copies the field's whole
 * current text into PropertyManager under that id, so the pending settings follow what is typed
 * until they are saved. setPropertyWhenEdited is shared with WebiPasswordField.
 */
package com.brirotro.imagegateway.ui.widget;

import com.brirotro.imagegateway.ui.managers.PropertyManager;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WebiTextField extends JTextField {
    WebiTextField(String id, String value) {
        super(value);
        setPropertyWhenEdited(this, id);
    }

    static void setPropertyWhenEdited(JTextComponent field, String id) {
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // The whole text is stored, not just the change, so typing "8" and then "0" stores
                // "8" and then "80".
                PropertyManager.getInstance().setProperty(id, field.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                PropertyManager.getInstance().setProperty(id, field.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                PropertyManager.getInstance().setProperty(id, field.getText());
            }
        });
    }
}
