/*
 * Stand-in for com.transfer.mm2.PersonMoniker of the MediMatrix client library
 * (not served by any registry): a person's name as last, first, middle, ... parts.
 */
package com.transfer.mm2;

import java.io.Serializable;

public class PersonMoniker implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] name = {"", "", ""};

    public void setPersonName(String[] parts) {
        int size = parts == null ? 0 : parts.length;
        this.name = new String[Math.max(3, size)];
        for (int i = 0; i < this.name.length; i++) {
            this.name[i] = i < size && parts[i] != null ? parts[i] : "";
        }
    }

    public String[] getPersonName() {
        return this.name.clone();
    }

    public String getPersonLastName() {
        return this.name[0];
    }

    public void setPersonLastName(String lastName) {
        this.name[0] = lastName == null ? "" : lastName;
    }

    public String getPersonFirstName() {
        return this.name[1];
    }

    public void setPersonFirstName(String firstName) {
        this.name[1] = firstName == null ? "" : firstName;
    }

    public String getPersonMiddleName() {
        return this.name[2];
    }

    public void setPersonMiddleName(String middleName) {
        this.name[2] = middleName == null ? "" : middleName;
    }
}
