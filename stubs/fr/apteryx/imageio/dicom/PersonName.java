/*
 * Stand-in for the fr.apteryx.imageio.dicom library: a DICOM person name
 * (PN), component groups of family^given^middle^prefix^suffix separated by '='.
 */
package fr.apteryx.imageio.dicom;

import java.util.ArrayList;
import java.util.List;

public class PersonName {

    private final List<String[]> groups = new ArrayList<>();

    public PersonName() {
    }

    /** Adds one component group (alphabetic first, then ideographic, phonetic). */
    public void add(String[] components) {
        String[] g = new String[5];
        for (int i = 0; i < 5; i++) {
            g[i] = components != null && i < components.length && components[i] != null ? components[i] : "";
        }
        groups.add(g);
    }

    /** The 5 components of group i (a copy); empty components when the group is absent. */
    public String[] get(int i) {
        return i < groups.size() ? groups.get(i).clone() : new String[] {"", "", "", "", ""};
    }

    static PersonName parse(String s) {
        PersonName pn = new PersonName();
        for (String group : s.split("=", -1)) {
            pn.add(group.split("\\^", -1));
        }
        return pn;
    }

    /** The DICOM PN string, trailing empty components and groups dropped. */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (String[] g : groups) {
            int n = g.length;
            while (n > 0 && g[n - 1].isEmpty()) {
                n--;
            }
            parts.add(String.join("^", java.util.Arrays.copyOf(g, n)));
        }
        int n = parts.size();
        while (n > 0 && parts.get(n - 1).isEmpty()) {
            n--;
        }
        return String.join("=", parts.subList(0, n));
    }
}
