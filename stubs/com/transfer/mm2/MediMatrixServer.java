/*
 * Stand-in for the MediMatrix server (not available outside the vendor): an HTTP server on
 * 127.0.0.1 that takes the messages WebGateway sends (message name, user and session ID in
 * headers, Java-serialized body) and answers with a serialized GeneralServerResponse, or
 * refuses with HTTP 403/400 and the reason as text. It takes "login", "ping" and
 * "dicom_store_V2", the last keeping the image as <folder>/<accession>/<SOP instance UID>.dcm.
 */
package com.transfer.mm2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MediMatrixServer {

    private final int port;
    private final File folder;
    private final String user;
    private final String password;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();
    private HttpServer server;

    public MediMatrixServer(int port, File folder, String user, String password) {
        this.port = port;
        this.folder = folder;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: MediMatrixServer <port> <folder> <user> <password>");
            System.exit(2);
        }
        MediMatrixServer mm = new MediMatrixServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        mm.start();
        System.out.println("MediMatrix stand-in listening on http://127.0.0.1:" + mm.getPort() + "/mm, storing under " + mm.folder.getAbsolutePath());
    }

    public void start() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public void stop() {
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    public int getPort() {
        return this.server == null ? this.port : this.server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String message = exchange.getRequestHeaders().getFirst("X-MM-Message");
        String from = exchange.getRequestHeaders().getFirst("X-MM-User");
        String session = exchange.getRequestHeaders().getFirst("X-MM-Session");
        int code = 200;
        byte[] answer;
        String outcome;
        try {
            GeneralServerResponse rsp = new GeneralServerResponse();
            rsp.setInfoMessage(answer(message, from, session, readBody(exchange)));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(rsp);
            }
            answer = bytes.toByteArray();
            outcome = "login".equals(message) ? "OK" : "OK " + rsp.getInfoMessage();
        } catch (Refusal ex) {
            code = ex.code;
            answer = ex.getMessage().getBytes(StandardCharsets.UTF_8);
            outcome = "refused (" + code + "): " + ex.getMessage();
        } catch (IOException ex) {
            code = 500;
            answer = ("Unable to store the image: " + ex.getMessage()).getBytes(StandardCharsets.UTF_8);
            outcome = "failed (500): " + ex.getMessage();
        }
        System.out.println("MediMatrix " + message + " user=" + from + " -> " + outcome);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/x-java-serialized-object" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Object readBody(HttpExchange exchange) throws Refusal {
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new Refusal(400, "Unreadable request: " + ex);
        }
    }

    private String answer(String message, String from, String session, Object body) throws Refusal, IOException {
        if ("login".equals(message)) {
            if (!this.user.equals(from) || !this.password.equals(body)) {
                throw new Refusal(403, "Wrong user or password");
            }
            String id = UUID.randomUUID().toString();
            this.sessions.add(id);
            return id;
        }
        if (!"ping".equals(message) && !"dicom_store_V2".equals(message)) {
            throw new Refusal(403, "Unknown message " + message);
        }
        if (session == null || !this.sessions.contains(session)) {
            throw new Refusal(403, "Unknown session");
        }
        if ("ping".equals(message)) {
            return "Session alive";
        }
        if (!(body instanceof StoreDicomV2Request)) {
            throw new Refusal(400, "Expected a StoreDicomV2Request");
        }
        StoreDicomV2Request request = (StoreDicomV2Request) body;
        if (blank(request.getPatientID())) {
            throw new Refusal(403, "No patient ID");
        }
        if (blank(request.getAccessionNumber())) {
            throw new Refusal(403, "No accession number");
        }
        byte[] data = request.getDicomImageData();
        if (data == null || data.length == 0) {
            throw new Refusal(403, "No image data");
        }
        Object sop = request.getExtraInfo().get(2);
        String name = sop instanceof String && !blank((String) sop) ? (String) sop : "image-" + this.counter.incrementAndGet();
        Path dir = this.folder.toPath().resolve(safeName(request.getAccessionNumber()));
        Files.createDirectories(dir);
        Files.write(dir.resolve(safeName(name) + ".dcm"), data);
        return "Stored " + data.length + " bytes for accession " + request.getAccessionNumber();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    // Keeps letters, digits, '.', '-' and '_' so the name is a single folder or file name.
    private static String safeName(String value) {
        String name = value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        return name.matches("\\.*") ? name.replace('.', '_') + "_" : name;
    }

    private static final class Refusal extends Exception {

        private static final long serialVersionUID = 1L;
        private final int code;

        Refusal(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }
}
