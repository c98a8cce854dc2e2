/*
 * Stand-in for the fr.apteryx.imageio.dicom library: a DICOM data set, an
 * ordered map tag -> element (VR + value), with the explicit/implicit VR
 * little endian parser and encoder used by the reader, writer and listener.
 */
package fr.apteryx.imageio.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DataSet {

    static final int ITEM = 0xFFFEE000;
    static final int ITEM_END = 0xFFFEE00D;
    static final int SEQ_END = 0xFFFEE0DD;
    static final int PIXEL_DATA = 0x7FE00010;

    private static final Set<String> LONG_VRS =
            Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV", "UC", "UN", "UR", "UT", "UV");
    private static final Set<String> TEXT_VRS = Set.of("AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO",
            "LT", "PN", "SH", "ST", "TM", "UC", "UI", "UR", "UT");
    /** VRs of the elements the gateway reads, repairs and converts; others stay UN in implicit VR. */
    private static final Map<Integer, String> DICTIONARY = Map.ofEntries(Map.entry(0x00100010, "PN"),
            Map.entry(0x00100020, "LO"), Map.entry(0x00100030, "DA"), Map.entry(0x00100040, "CS"),
            Map.entry(0x00080050, "SH"), Map.entry(0x00000900, "US"), Map.entry(0x00080016, "UI"),
            Map.entry(0x00080018, "UI"), Map.entry(0x0020000D, "UI"), Map.entry(0x0020000E, "UI"),
            Map.entry(0x00080020, "DA"), Map.entry(0x00200010, "SH"), Map.entry(0x00200013, "IS"),
            Map.entry(0x00280002, "US"), Map.entry(0x00280004, "CS"), Map.entry(0x00280006, "US"),
            Map.entry(0x00280008, "IS"), Map.entry(0x00280010, "US"), Map.entry(0x00280011, "US"),
            Map.entry(0x00280100, "US"), Map.entry(0x00280101, "US"), Map.entry(0x00280102, "US"),
            Map.entry(0x00280103, "US"), Map.entry(PIXEL_DATA, "OW"));

    /** One element: VR and value bytes, items for SQ, or raw encapsulated items. */
    static final class Element {
        final String vr;
        final byte[] bytes;
        final List<DataSet> items;
        final boolean encapsulated;

        Element(String vr, byte[] bytes, List<DataSet> items, boolean encapsulated) {
            this.vr = vr;
            this.bytes = bytes;
            this.items = items;
            this.encapsulated = encapsulated;
        }
    }

    private final TreeMap<Integer, Element> elements = new TreeMap<>(Integer::compareUnsigned);

    public DataSet() {
    }

    /** Sets a value (String, Integer, PersonName or LocalDate). */
    public void set(int tag, Object value) {
        Element old = elements.get(tag);
        String vr = old != null ? old.vr : DICTIONARY.get(tag);
        if (vr == null) {
            vr = value instanceof PersonName ? "PN" : value instanceof LocalDate ? "DA"
                    : value instanceof Integer ? "IS" : "LO";
        }
        set(tag, vr, value);
    }

    void set(int tag, String vr, Object value) {
        elements.put(tag, new Element(vr, encode(vr, value), null, false));
    }

    void put(int tag, Element e) {
        elements.put(tag, e);
    }

    Element element(int tag) {
        return elements.get(tag);
    }

    public Object remove(int tag) {
        Object value = getObject(tag);
        elements.remove(tag);
        return value;
    }

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    /** The tags in ascending order (a copy: elements may be removed while iterating). */
    public List<Integer> tags() {
        return new ArrayList<>(elements.keySet());
    }

    /** A shallow copy: same elements, own map. */
    public DataSet copy() {
        DataSet ds = new DataSet();
        ds.elements.putAll(elements);
        return ds;
    }

    public String getString(int tag) {
        Element e = elements.get(tag);
        if (e == null || e.bytes == null) {
            return null;
        }
        String s;
        if (TEXT_VRS.contains(e.vr)) {
            s = text(e.bytes);
        } else if (isInt(e.vr)) {
            s = e.bytes.length == 0 ? "" : String.valueOf(getInt(tag));
        } else {
            return null;
        }
        return s.isEmpty() ? null : s;
    }

    public Object getObject(int tag) {
        Element e = elements.get(tag);
        if (e == null) {
            return null;
        }
        if (e.items != null) {
            return e.items;
        }
        if (e.vr.equals("PN")) {
            String s = getString(tag);
            return s == null ? null : PersonName.parse(s);
        }
        if (isInt(e.vr) || e.vr.equals("IS")) {
            return getString(tag) == null ? null : getInt(tag);
        }
        if (TEXT_VRS.contains(e.vr)) {
            return getString(tag);
        }
        return e.bytes;
    }

    public LocalDate getLocalDate(int tag) {
        String s = getString(tag);
        try {
            return s == null ? null : LocalDate.parse(s.trim(), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public int getInt(int tag) {
        Element e = elements.get(tag);
        if (e == null || e.bytes == null) {
            return 0;
        }
        byte[] b = e.bytes;
        switch (e.vr) {
            case "US":
                return b.length < 2 ? 0 : u16(b, 0);
            case "SS":
                return b.length < 2 ? 0 : (short) u16(b, 0);
            case "UL":
            case "SL":
                return b.length < 4 ? 0 : i32(b, 0);
            default:
                try {
                    return (int) Double.parseDouble(text(b).split("\\\\")[0].trim());
                } catch (RuntimeException ex) {
                    return 0;
                }
        }
    }

    private static boolean isInt(String vr) {
        return vr.equals("US") || vr.equals("UL") || vr.equals("SS") || vr.equals("SL");
    }

    private static String text(byte[] b) {
        int n = b.length;
        while (n > 0 && (b[n - 1] == ' ' || b[n - 1] == 0)) {
            n--;
        }
        return new String(b, 0, n, StandardCharsets.ISO_8859_1);
    }

    private static byte[] encode(String vr, Object value) {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (isInt(vr)) {
            int v = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            int n = vr.equals("US") || vr.equals("SS") ? 2 : 4;
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) (v >>> (8 * i));
            }
            return b;
        }
        String s = value instanceof LocalDate
                ? ((LocalDate) value).format(DateTimeFormatter.BASIC_ISO_DATE) : value.toString();
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static int i32(byte[] b, int off) {
        return u16(b, off) | u16(b, off + 2) << 16;
    }

    // ---- encoding -------------------------------------------------------

    /** Encodes the elements in ascending tag order; group length elements are skipped. */
    void write(ByteArrayOutputStream out, boolean explicit, boolean skipMeta) throws IOException {
        for (Map.Entry<Integer, Element> en : elements.entrySet()) {
            int tag = en.getKey();
            if ((tag & 0xFFFF) == 0 || (skipMeta && tag >>> 16 == 2)) {
                continue;
            }
            Element e = en.getValue();
            if (e.items != null) {
                header(out, tag, "SQ", -1, explicit);
                for (DataSet item : e.items) {
                    tagLength(out, ITEM, -1);
                    item.write(out, explicit, false);
                    tagLength(out, ITEM_END, 0);
                }
                tagLength(out, SEQ_END, 0);
            } else if (e.encapsulated) {
                header(out, tag, e.vr, -1, explicit);
                out.write(e.bytes);
            } else {
                byte[] b = e.bytes;
                String vr = explicit && !LONG_VRS.contains(e.vr) && b.length > 0xFFFE ? "UN" : e.vr;
                header(out, tag, vr, b.length + (b.length & 1), explicit);
                out.write(b);
                if ((b.length & 1) != 0) {
                    out.write(e.vr.equals("UI") || !TEXT_VRS.contains(e.vr) ? 0 : ' ');
                }
            }
        }
    }

    static void header(ByteArrayOutputStream out, int tag, String vr, int length, boolean explicit) {
        if (!explicit) {
            tagLength(out, tag, length);
            return;
        }
        le(out, tag >>> 16, 2);
        le(out, tag, 2);
        out.write(vr.charAt(0));
        out.write(vr.charAt(1));
        if (LONG_VRS.contains(vr)) {
            le(out, 0, 2);
            le(out, length, 4);
        } else {
            le(out, length, 2);
        }
    }

    static void tagLength(ByteArrayOutputStream out, int tag, int length) {
        le(out, tag >>> 16, 2);
        le(out, tag, 2);
        le(out, length, 4);
    }

    static void le(ByteArrayOutputStream out, int v, int n) {
        for (int i = 0; i < n; i++) {
            out.write(v >>> (8 * i));
        }
    }

    // ---- parsing --------------------------------------------------------

    /** Parses little endian data sets from a byte array. */
    static final class Parser {
        private final byte[] b;
        int pos;

        Parser(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        private int tag() throws IOException {
            need(4);
            int t = u16(b, pos) << 16 | u16(b, pos + 2);
            pos += 4;
            return t;
        }

        private int u32() throws IOException {
            need(4);
            pos += 4;
            return i32(b, pos - 4);
        }

        private void need(int n) throws IOException {
            if (pos + n > b.length || n < 0) {
                throw new IOException("truncated DICOM data at offset " + pos);
            }
        }

        /**
         * Parses elements up to end or an item delimiter; with metaOnly, stops
         * at the first element outside group 0002.
         */
        DataSet parse(int end, boolean explicit, boolean metaOnly) throws IOException {
            DataSet ds = new DataSet();
            while (pos < end) {
                int start = pos;
                int tag = tag();
                if (tag == ITEM_END || tag == SEQ_END) {
                    u32();
                    break;
                }
                if (metaOnly && tag >>> 16 != 2) {
                    pos = start;
                    break;
                }
                String vr;
                int len;
                if (explicit) {
                    need(4);
                    vr = new String(b, pos, 2, StandardCharsets.ISO_8859_1);
                    if (!Character.isUpperCase(vr.charAt(0)) || !Character.isUpperCase(vr.charAt(1))) {
                        throw new IOException("bad VR at offset " + pos);
                    }
                    if (LONG_VRS.contains(vr)) {
                        pos += 4;
                        len = u32();
                    } else {
                        len = u16(b, pos + 2);
                        pos += 4;
                    }
                } else {
                    vr = implicitVR(tag);
                    len = u32();
                }
                if (len == -1) {
                    if (tag == PIXEL_DATA && explicit && !vr.equals("UN")) {
                        ds.put(tag, new Element(vr, fragments(), null, true));
                    } else if (vr.equals("SQ") || vr.equals("UN")) {
                        ds.put(tag, new Element("SQ", null, items(-1, explicit && vr.equals("SQ")), false));
                    } else {
                        throw new IOException("undefined length for VR " + vr);
                    }
                } else if (vr.equals("SQ")) {
                    need(len);
                    ds.put(tag, new Element(vr, null, items(pos + len, explicit), false));
                } else {
                    need(len);
                    byte[] v = new byte[len];
                    System.arraycopy(b, pos, v, 0, len);
                    pos += len;
                    ds.put(tag, new Element(vr, v, null, false));
                }
            }
            return ds;
        }

        private List<DataSet> items(int end, boolean explicit) throws IOException {
            List<DataSet> items = new ArrayList<>();
            while (end < 0 || pos < end) {
                int tag = tag();
                int len = u32();
                if (tag == SEQ_END) {
                    break;
                }
                if (tag != ITEM) {
                    throw new IOException("item expected at offset " + (pos - 8));
                }
                if (len == -1) {
                    items.add(parse(b.length, explicit, false));
                } else {
                    need(len);
                    items.add(parse(pos + len, explicit, false));
                }
            }
            return items;
        }

        /** Raw encapsulated pixel data items, up to and including the sequence delimiter. */
        private byte[] fragments() throws IOException {
            int start = pos;
            while (true) {
                int tag = tag();
                int len = u32();
                if (tag == SEQ_END) {
                    break;
                }
                if (tag != ITEM || len < 0) {
                    throw new IOException("bad pixel data item at offset " + (pos - 8));
                }
                need(len);
                pos += len;
            }
            byte[] v = new byte[pos - start];
            System.arraycopy(b, start, v, 0, v.length);
            return v;
        }
    }

    /** VR of an implicit VR element: command group elements, those of the dictionary, UN otherwise. */
    static String implicitVR(int tag) {
        if (tag >>> 16 != 0) {
            return DICTIONARY.getOrDefault(tag, "UN");
        }
        switch (tag) {
            case 0x00000000:
                return "UL";
            case 0x00000002:
            case 0x00000003:
            case 0x00001000:
            case 0x00001001:
                return "UI";
            case 0x00001030:
                return "AE";
            default:
                return "US";
        }
    }
}
