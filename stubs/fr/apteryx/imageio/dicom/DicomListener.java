/*
 * Stand-in for the fr.apteryx.imageio.dicom library: a C-STORE / C-ECHO SCP
 * speaking the DICOM upper layer protocol (PS3.8); hands each received
 * object to a ReceivedObjectListener.
 */
package fr.apteryx.imageio.dicom;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DicomListener {

    private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
    private static final String VERIFICATION = "1.2.840.10008.1.1";
    private static final List<String> STORAGE_SYNTAXES = List.of(DicomWriter.IMPLICIT_LE, "1.2.840.10008.1.2.1",
            "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.90", "1.2.840.10008.1.2.5");
    private static final int MAX_RECEIVE = 65536;

    private final String address;
    private final int port;
    private final ReceivedObjectListener listener;
    private ServerSocket server;

    public DicomListener(String address, int port, ReceivedObjectListener listener) {
        this.address = address;
        this.port = port;
        this.listener = listener;
    }

    /** Binds address:port and accepts associations on a daemon thread. */
    public synchronized void start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        server = ss;
        Thread t = new Thread(() -> accept(ss), "DicomListener-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ex) {
                // closing anyway
            }
            server = null;
        }
    }

    /** The bound port (the one asked before start). */
    public synchronized int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Thread t = new Thread(() -> new Association(s).run(), "DicomAssociation-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // closed by stop(), or a failed accept: go on while open
            }
        }
    }

    private static String ascii(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1).trim().replace("\0", "");
    }

    private static int u16be(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    private static int u32be(byte[] b, int off) {
        return u16be(b, off) << 16 | u16be(b, off + 2);
    }

    private static void be(ByteArrayOutputStream out, int v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            out.write(v >>> (8 * i));
        }
    }

    private static void item(ByteArrayOutputStream out, int type, byte[] value) {
        out.write(type);
        out.write(0);
        be(out, value.length, 2);
        out.write(value, 0, value.length);
    }

    private static byte[] uid(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** One association, handled on its own thread. */
    private final class Association {
        private final Socket socket;
        private final Map<Integer, String> abstractSyntaxes = new HashMap<>();
        private final Map<Integer, String> transferSyntaxes = new HashMap<>();
        private final ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
        private final ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        private OutputStream out;
        private int peerMax;
        private DataSet command;

        Association(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                boolean associated = false;
                while (true) {
                    int type = in.read();
                    if (type < 0) {
                        return;
                    }
                    in.readByte();
                    int length = in.readInt();
                    if (length < 0 || length > 64 * 1024 * 1024) {
                        abort();
                        return;
                    }
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (type == 1 && !associated) {
                        associated = associate(body);
                        if (!associated) {
                            return;
                        }
                    } else if (type == 4 && associated) {
                        pData(body);
                    } else if (type == 5) {
                        pdu(6, new byte[4]);
                        return;
                    } else if (type == 7) {
                        return;
                    } else {
                        abort();
                        return;
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // the association ends; the listener goes on
            }
        }

        private void pdu(int type, byte[] body) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream(body.length + 6);
            b.write(type);
            b.write(0);
            be(b, body.length, 4);
            b.write(body, 0, body.length);
            b.writeTo(out);
            out.flush();
        }

        private void abort() throws IOException {
            pdu(7, new byte[4]);
        }

        private void reject(int reason) throws IOException {
            pdu(3, new byte[] {0, 1, 1, (byte) reason});
        }

        /** Parses an A-ASSOCIATE-RQ and answers AC or RJ; true when accepted. */
        private boolean associate(byte[] rq) throws IOException {
            String context = null;
            List<byte[]> results = new ArrayList<>();
            try {
                int pos = 68;
                while (pos < rq.length) {
                    int type = rq[pos] & 0xFF;
                    int len = u16be(rq, pos + 2);
                    int start = pos + 4;
                    int end = start + len;
                    if (end > rq.length) {
                        throw new IOException("bad item length");
                    }
                    if (type == 0x10) {
                        context = ascii(rq, start, len);
                    } else if (type == 0x20) {
                        results.add(presentationContext(rq, start, end));
                    } else if (type == 0x50) {
                        for (int p = start; p < end; p += 4 + u16be(rq, p + 2)) {
                            if ((rq[p] & 0xFF) == 0x51) {
                                peerMax = u32be(rq, p + 4);
                            }
                        }
                    }
                    pos = end;
                }
            } catch (IOException | RuntimeException ex) {
                reject(1);
                return false;
            }
            if (!APPLICATION_CONTEXT.equals(context)) {
                reject(2);
                return false;
            }
            ByteArrayOutputStream ac = new ByteArrayOutputStream();
            be(ac, 1, 2);
            ac.write(rq, 2, 66);
            item(ac, 0x10, uid(APPLICATION_CONTEXT));
            for (byte[] r : results) {
                ac.write(r, 0, r.length);
            }
            ByteArrayOutputStream user = new ByteArrayOutputStream();
            ByteArrayOutputStream max = new ByteArrayOutputStream();
            be(max, MAX_RECEIVE, 4);
            item(user, 0x51, max.toByteArray());
            item(user, 0x52, uid(DicomWriter.IMPLEMENTATION_UID));
            item(user, 0x55, uid(DicomWriter.IMPLEMENTATION_VERSION));
            item(ac, 0x50, user.toByteArray());
            pdu(2, ac.toByteArray());
            return true;
        }

        /** Chooses a transfer syntax for one proposed context; returns its 0x21 result item. */
        private byte[] presentationContext(byte[] rq, int start, int end) {
            int id = rq[start] & 0xFF;
            String abstractSyntax = null;
            List<String> proposed = new ArrayList<>();
            for (int p = start + 4; p < end; p += 4 + u16be(rq, p + 2)) {
                String s = ascii(rq, p + 4, u16be(rq, p + 2));
                if ((rq[p] & 0xFF) == 0x30) {
                    abstractSyntax = s;
                } else if ((rq[p] & 0xFF) == 0x40) {
                    proposed.add(s);
                }
            }
            String chosen = null;
            for (String ts : proposed) {
                if (chosen == null && (VERIFICATION.equals(abstractSyntax) || STORAGE_SYNTAXES.contains(ts))) {
                    chosen = ts;
                }
            }
            abstractSyntaxes.put(id, abstractSyntax);
            if (chosen != null) {
                transferSyntaxes.put(id, chosen);
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(id);
            r.write(0);
            r.write(chosen != null ? 0 : 4);
            r.write(0);
            String ts = chosen != null ? chosen : proposed.isEmpty() ? DicomWriter.IMPLICIT_LE : proposed.get(0);
            item(r, 0x40, uid(ts));
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            item(result, 0x21, r.toByteArray());
            return result.toByteArray();
        }

        /** Gathers PDV fragments; dispatches each complete message. */
        private void pData(byte[] body) throws IOException {
            int pos = 0;
            while (pos + 6 <= body.length) {
                int len = u32be(body, pos);
                int id = body[pos + 4] & 0xFF;
                int control = body[pos + 5];
                if (len < 2 || pos + 4 + len > body.length) {
                    throw new IOException("bad PDV length");
                }
                boolean last = (control & 2) != 0;
                if ((control & 1) != 0) {
                    commandBytes.write(body, pos + 6, len - 2);
                    if (last) {
                        byte[] c = commandBytes.toByteArray();
                        commandBytes.reset();
                        command = new DataSet.Parser(c, 0).parse(c.length, false, false);
                        if (command.getInt(0x00000800) == 0x0101) {
                            dispatch(id, null);
                        }
                    }
                } else {
                    dataBytes.write(body, pos + 6, len - 2);
                    if (last) {
                        byte[] d = dataBytes.toByteArray();
                        dataBytes.reset();
                        dispatch(id, d);
                    }
                }
                pos += 4 + len;
            }
        }

        private void dispatch(int id, byte[] data) throws IOException {
            if (command == null) {
                throw new IOException("data set without command");
            }
            int field = command.getInt(0x00000100);
            String sopClass = command.getString(0x00000002);
            String sopInstance = command.getString(0x00001000);
            int status = 0;
            if (field == 0x0001) {
                status = store(id, data, sopInstance);
            } else if (field != 0x0030) {
                status = 0x0211;
            }
            DataSet rsp = new DataSet();
            rsp.set(0x00000002, "UI", sopClass == null ? abstractSyntaxes.get(id) : sopClass);
            rsp.set(0x00000100, "US", field | 0x8000);
            rsp.set(0x00000120, "US", command.getInt(0x00000110));
            rsp.set(0x00000800, "US", 0x0101);
            rsp.set(0x00000900, "US", status);
            if (sopInstance != null) {
                rsp.set(0x00001000, "UI", sopInstance);
            }
            command = null;
            ByteArrayOutputStream elements = new ByteArrayOutputStream();
            rsp.write(elements, false, false);
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            DataSet.tagLength(cmd, 0x00000000, 4);
            DataSet.le(cmd, elements.size(), 4);
            elements.writeTo(cmd);
            send(id, cmd.toByteArray());
        }

        private int store(int id, byte[] data, String sopInstance) {
            String ts = transferSyntaxes.get(id);
            try {
                if (data == null || ts == null || !STORAGE_SYNTAXES.contains(ts)) {
                    return 0xC000;
                }
                DataSet ds = new DataSet.Parser(data, 0).parse(data.length, !DicomWriter.IMPLICIT_LE.equals(ts), false);
                DataSet response = new DataSet();
                listener.objectReceived(new ReceivedObject(new DicomMetadata(ds, ts), sopInstance), response);
                return response.getInt(0x00000900);
            } catch (Exception ex) {
                return 0xC000;
            }
        }

        /** Sends a command in P-DATA-TF PDUs no longer than the peer's maximum. */
        private void send(int id, byte[] message) throws IOException {
            int chunk = peerMax > 6 ? peerMax - 6 : message.length;
            int pos = 0;
            do {
                int n = Math.min(chunk, message.length - pos);
                boolean last = pos + n == message.length;
                ByteArrayOutputStream pdv = new ByteArrayOutputStream(n + 6);
                be(pdv, n + 2, 4);
                pdv.write(id);
                pdv.write(last ? 3 : 1);
                pdv.write(message, pos, n);
                pdu(4, pdv.toByteArray());
                pos += n;
            } while (pos < message.length);
        }
    }
}
