// Stand-in for the app's SOAP 1.1 backend (https://<host>.example:44381/<Service>.asmx), core part: HTTPS server,
// routing on (path, first element inside soap:Body), cookie sessions, the in-memory tables seeded from data.txt,
// and the files it stores and serves back. Services register their operations in S*.java.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Backend {
    /** Answers one operation with the XML of its response element, e.g. "<GetListResponse>…</GetListResponse>". */
    public interface Handler { String handle(Request r) throws Exception; }

    static final String FILE_HOST = "www.freight-service.example";
    static final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    static final Map<String, Map<String, String>> sessions = new HashMap<>();
    static final Map<String, byte[]> files = new HashMap<>();
    static int port, fileCount;
    final Map<String, Handler> routes = new HashMap<>();

    Backend() {
        SUser.register(this); STerminal.register(this); SVehicle.register(this); SVehicleImage.register(this);
        SBox.register(this); SShipment.register(this); SShipmentImage.register(this); SAppointment.register(this);
        SBooking.register(this); SHelpDesk.register(this); SVideo.register(this); SVehicleTransporter.register(this);
    }

    /** Registers the handler of operation op (body element local name) on path, e.g. ("/SUser.asmx", "TryLogin"). */
    public void on(String path, String op, Handler h) { routes.put(path + " " + op, h); }

    static Path dir(String name) { return Path.of(System.getProperty("backend.dir", "stubs"), name); }

    public static HttpsServer start(int port, Provider tls) throws Exception {
        reload();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir("tls/server.p12").toFile())) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = tls == null ? KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                : KeyManagerFactory.getInstance("PKIX", tls);
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = tls == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", tls);
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", new Backend()::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        Backend.port = port;
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : 44381;
        start(p, null);
        System.out.println("backend stand-in listening on https://127.0.0.1:" + p);
        Thread.currentThread().join();
    }

    /** Re-reads data.txt into memory and forgets sessions and stored files. */
    public static synchronized void reload() throws Exception {
        tables.clear(); sessions.clear(); files.clear();
        List<Map<String, String>> rows = null;
        String[] header = null;
        for (String line : Files.readAllLines(dir("backend/data.txt"), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) { rows = table(line.substring(1, line.length() - 1)); header = null; continue; }
            String[] cells = line.split("\\|", -1);
            if (header == null) { header = cells; for (int i = 0; i < cells.length; i++) header[i] = cells[i].trim(); continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < cells.length ? cells[i].trim() : "");
            rows.add(row);
        }
    }

    // ---- data helpers ----
    /** The rows of a table (created empty when unknown); mutable. */
    public static List<Map<String, String>> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    /** The first row of table whose column equals value, or null. */
    public static Map<String, String> row(String table, String column, Object value) {
        for (Map<String, String> r : table(table)) if (String.valueOf(value).equals(r.get(column))) return r;
        return null;
    }

    /** Max of the table's ID column + 1 (1 for an empty table). */
    public static int nextId(String table) {
        int max = 0;
        for (Map<String, String> r : table(table)) { String id = r.get("ID"); if (id != null && !id.isEmpty()) max = Math.max(max, Integer.parseInt(id)); }
        return max + 1;
    }

    // ---- XML helpers ----
    public static String esc(Object v) {
        return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** "<name>escaped value</name>", or "" when the value is null or empty (the app's parsers choke on empty ints). */
    public static String el(String name, Object value) {
        return value == null || value.toString().isEmpty() ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    /** el(column, row.get(column)) for each column, in the given order. */
    public static String els(Map<String, String> row, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String c : columns) sb.append(el(c, row.get(c)));
        return sb.toString();
    }

    // ---- files ----
    /** Keeps the bytes and returns their https URL on this server, e.g. https://www.freight-service.example:44381/files/7.jpg. */
    public static synchronized String storeFile(byte[] bytes, String extension) {
        String name = ++fileCount + "." + extension.replaceFirst("^\\.", "");
        files.put(name, bytes);
        return "https://" + FILE_HOST + ":" + port + "/files/" + name;
    }

    /** Decodes the app's base64 (android DEFAULT: line breaks every 76 chars); null gives no bytes. */
    public static byte[] base64(String s) { return s == null ? new byte[0] : Base64.getMimeDecoder().decode(s); }

    // ---- HTTP ----
    void serve(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!ex.getRequestMethod().equals("POST")) {
                byte[] f;
                synchronized (Backend.class) { f = path.startsWith("/files/") ? files.get(path.substring(7)) : null; }
                if (f == null) { reply(ex, 404, "text/plain", "not found".getBytes()); return; }
                String type = path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
                reply(ex, 200, type, f);
                return;
            }
            String answer, op = "?";
            int code = 200;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                Element body = null;
                NodeList all = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getElementsByTagName("*");
                for (int i = 0; i < all.getLength() && body == null; i++) if (local(all.item(i).getNodeName()).equals("Body")) body = (Element) all.item(i);
                Element opEl = null;
                for (org.w3c.dom.Node n = body == null ? null : body.getFirstChild(); n != null && opEl == null; n = n.getNextSibling())
                    if (n instanceof Element) opEl = (Element) n;
                if (opEl != null) op = local(opEl.getNodeName());
                Handler h = routes.get(path + " " + op);
                if (h == null) throw new IllegalArgumentException("no operation " + op + " on " + path);
                synchronized (Backend.class) { answer = h.handle(new Request(ex, opEl)); }
                answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                        + answer + "</soap:Body></soap:Envelope>";
            } catch (Exception e) {
                code = 500;
                answer = "backend stand-in: " + path + " " + op + ": " + e;
                System.err.println(answer);
            }
            reply(ex, code, code == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Adds a header under exactly this name. Headers.add would write "Set-cookie", and the app reads
     * headerFields["Set-Cookie"], a case-sensitive map under the JDK's HttpURLConnection (the tests' host),
     * so the name goes straight into the Headers' own map (JDK 17 field "map", reached through Unsafe).
     */
    @SuppressWarnings("unchecked")
    static void rawHeader(com.sun.net.httpserver.Headers h, String name, String value) {
        try {
            Class<?> c = Class.forName("sun.misc.Unsafe");
            java.lang.reflect.Field f = c.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object u = f.get(null);
            Object offset = c.getMethod("objectFieldOffset", java.lang.reflect.Field.class).invoke(u, com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) c.getMethod("getObject", Object.class, long.class).invoke(u, h, offset))
                    .computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        } catch (ReflectiveOperationException e) {
            h.add(name, value);
        }
    }

    static String local(String name) { return name.substring(name.indexOf(':') + 1); }

    /** One SOAP call as a handler sees it. */
    public static class Request {
        final HttpExchange ex;
        final Element op;

        Request(HttpExchange ex, Element op) { this.ex = ex; this.op = op; }

        /** The operation element (the first element inside soap:Body). */
        public Element op() { return op; }

        /** Text of the first descendant of the operation element with this local name, or null. */
        public String text(String localName) { List<String> t = texts(localName); return t.isEmpty() ? null : t.get(0); }

        /** Texts of all descendants of the operation element with this local name, in document order. */
        public List<String> texts(String localName) {
            List<String> out = new ArrayList<>();
            NodeList all = op.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) if (local(all.item(i).getNodeName()).equals(localName)) out.add(all.item(i).getTextContent());
            return out;
        }

        /** text(localName) as an int, or null when missing, empty or not a number. */
        public Integer integer(String localName) {
            try { return Integer.valueOf(text(localName).trim()); } catch (Exception e) { return null; }
        }

        String sessionId() {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("ASP.NET_SessionId=") && sessions.containsKey(part.substring(18))) return part.substring(18);
            }
            return null;
        }

        /** The logged-in user row (the live row of table "users") for this request's Cookie, or null. */
        public Map<String, String> user() { String id = sessionId(); return id == null ? null : sessions.get(id); }

        /** "<Logged>true</Logged>" with a session, else "<Logged>false</Logged>". */
        public String logged() { return el("Logged", user() != null); }

        /** Opens a session for user: answers Set-Cookie: ASP.NET_SessionId=<random>; path=/; HttpOnly. */
        public void login(Map<String, String> user) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, user);
            rawHeader(ex.getResponseHeaders(), "Set-Cookie", "ASP.NET_SessionId=" + id + "; path=/; HttpOnly");
        }

        /** Ends this request's session, if any. */
        public void logout() { sessions.remove(sessionId()); }
    }
}
