/*
 * STAND-IN, not part of the project: the HTTP card manager of a card or
 * simulator, the peer the off-card installer (com.sun.javacard.offcardinstaller)
 * posts its commands to. The real one is an outside server; this one listens on
 * loopback and keeps, while it runs, the bundles loaded and the instances created.
 *
 * Each command is a multipart POST to <any path>/load, create, delete, unload or
 * list; the reply carries the header JC-Status and, as body, the lines the
 * installer puts into its message for that status:
 *   2000 done (body: the bundle or instance), 2010 the list (body: the listing);
 *   HTTP 400 with 4000 missing parameter, 4040 unknown bundle, 4041 applet not in
 *   the bundle, 4042 unknown instance, 4089 bundle still has instances (unload
 *   without force), 4090 bundle already loaded, 4091 instance already exists,
 *   4150 the bundle file is no CAP file;
 *   HTTP 401 with 4010 when -u is given and the request lacks that user and password.
 *
 * Usage: java cardmanager.CardManager [-p port] [-u user -w password]
 *        (port 8019; 0 picks a free one and prints it)
 */
package cardmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardManager {

    /** A loaded bundle: its type, size and the AIDs of the applets its CAP file declares. */
    private static final class Bundle {
        String type;
        int size;
        List<String> applets = new ArrayList<>();
    }

    private static final Map<String, Bundle> bundles = new LinkedHashMap<>();
    /** Instance AID -> { bundle name, applet AID }. */
    private static final Map<String, String[]> instances = new LinkedHashMap<>();
    private static String authorization;

    public static void main(String[] args) throws IOException {
        int port = 8019;
        String user = null;
        String password = "";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-p")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("-u")) {
                user = args[i + 1];
            } else if (args[i].equals("-w")) {
                password = args[i + 1];
            }
        }
        if (args.length % 2 != 0) {
            System.err.println("Usage: java cardmanager.CardManager [-p port] [-u user -w password]");
            System.exit(1);
        }
        HttpServer server = start(port, user, password);
        System.out.println("card manager listening on port " + server.getAddress().getPort());
    }

    /** Starts serving on the loopback port, asking for the user and password unless user is null. */
    public static HttpServer start(int port, String user, String password) throws IOException {
        authorization = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CardManager::handle);
        server.start();
        return server;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"card manager\"");
            reply(ex, 401, "4010");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        Map<String, byte[]> p = parts(ex.getRequestHeaders().getFirst("Content-Type"), body);
        switch (command) {
            case "load":
                load(ex, p);
                break;
            case "create":
                create(ex, p);
                break;
            case "delete":
                delete(ex, p);
                break;
            case "unload":
                unload(ex, p);
                break;
            case "list":
                list(ex, p);
                break;
            default:
                reply(ex, 404, null);
        }
    }

    private static void load(HttpExchange ex, Map<String, byte[]> p) throws IOException {
        if (missing(ex, p, "bundleFile", "bundleID", "signature", "certificate", "type")) {
            return;
        }
        String name = text(p, "bundleID");
        if (bundles.containsKey(name)) {
            reply(ex, 400, "4090", name);
            return;
        }
        Bundle b = new Bundle();
        b.type = text(p, "type");
        b.size = p.get("bundleFile").length;
        if (!readApplets(p.get("bundleFile"), b.applets)) {
            reply(ex, 400, "4150", name);
            return;
        }
        bundles.put(name, b);
        reply(ex, 200, "2000", name);
    }

    private static void create(HttpExchange ex, Map<String, byte[]> p) throws IOException {
        if (missing(ex, p, "bundleID")) {
            return;
        }
        String name = text(p, "bundleID");
        Bundle b = bundles.get(name);
        if (b == null) {
            reply(ex, 400, "4040", name);
            return;
        }
        String applet = p.containsKey("appletID") ? text(p, "appletID").toUpperCase()
                : b.applets.isEmpty() ? null : b.applets.get(0);
        if (applet == null || !b.applets.contains(applet)) {
            reply(ex, 400, "4041", name, String.valueOf(applet));
            return;
        }
        String instance = p.containsKey("instanceID") ? text(p, "instanceID").toUpperCase() : applet;
        if (instances.containsKey(instance)) {
            reply(ex, 400, "4091", instance);
            return;
        }
        instances.put(instance, new String[] {name, applet});
        reply(ex, 200, "2000", instance);
    }

    private static void delete(HttpExchange ex, Map<String, byte[]> p) throws IOException {
        if (missing(ex, p, "instanceID")) {
            return;
        }
        String instance = text(p, "instanceID").toUpperCase();
        if (instances.remove(instance) == null) {
            reply(ex, 400, "4042", instance);
            return;
        }
        reply(ex, 200, "2000", instance);
    }

    private static void unload(HttpExchange ex, Map<String, byte[]> p) throws IOException {
        if (missing(ex, p, "bundleID")) {
            return;
        }
        String name = text(p, "bundleID");
        if (!bundles.containsKey(name)) {
            reply(ex, 400, "4040", name);
            return;
        }
        boolean used = instances.values().stream().anyMatch(i -> i[0].equals(name));
        if (used && !"1".equals(text(p, "force"))) {
            reply(ex, 400, "4089", name);
            return;
        }
        instances.values().removeIf(i -> i[0].equals(name));
        bundles.remove(name);
        reply(ex, 200, "2000", name);
    }

    private static void list(HttpExchange ex, Map<String, byte[]> p) throws IOException {
        boolean detailed = "1".equals(text(p, "detailed"));
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Bundle> e : bundles.entrySet()) {
            s.append("bundle ").append(e.getKey());
            if (detailed) {
                s.append(" (type ").append(e.getValue().type).append(", ").append(e.getValue().size).append(" bytes)");
            }
            s.append("\n");
            for (Map.Entry<String, String[]> i : instances.entrySet()) {
                if (i.getValue()[0].equals(e.getKey())) {
                    s.append("  instance ").append(i.getKey()).append(" of applet ").append(i.getValue()[1]).append("\n");
                }
            }
        }
        reply(ex, 200, "2010", s.toString());
    }

    /** Replies 400/4000 naming the first parameter absent from the request. */
    private static boolean missing(HttpExchange ex, Map<String, byte[]> p, String... names) throws IOException {
        for (String n : names) {
            if (!p.containsKey(n)) {
                reply(ex, 400, "4000", n);
                return true;
            }
        }
        return false;
    }

    private static String text(Map<String, byte[]> p, String name) {
        byte[] v = p.get(name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8).trim();
    }

    private static void reply(HttpExchange ex, int code, String status, String... lines) throws IOException {
        if (status != null) {
            ex.getResponseHeaders().add("JC-Status", status);
        }
        byte[] body = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        byte[] delim = ("--" + contentType.substring(b + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataEnd = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - headersEnd - 4)];
                System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                parts.put(name, data);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] s, int from) {
        outer:
        for (int i = from; i <= a.length - s.length; i++) {
            for (int j = 0; j < s.length; j++) {
                if (a[i + j] != s[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Reads the applet AIDs (upper-case hex) from the Applet component of a CAP file; false when
     * the file is no CAP file (a zip with a Header component).
     */
    private static boolean readApplets(byte[] cap, List<String> applets) {
        boolean header = false;
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(cap))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.getName().endsWith("Header.cap")) {
                    header = true;
                } else if (e.getName().endsWith("Applet.cap")) {
                    byte[] c = z.readAllBytes();
                    // tag u1, size u2, count u1, then { AID_length u1, AID, install_method_offset u2 }
                    for (int i = 0, off = 4; i < (c[3] & 0xff); i++) {
                        int len = c[off] & 0xff;
                        StringBuilder aid = new StringBuilder();
                        for (int k = 0; k < len; k++) {
                            aid.append(String.format("%02X", c[off + 1 + k]));
                        }
                        applets.add(aid.toString());
                        off += 1 + len + 2;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return header;
    }
}
