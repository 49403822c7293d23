// A stand-in for the app's update and inquiry HTTP server, for tests and manual runs.
// Plain JDK only (com.sun.net.httpserver); runs alone with
//     java stubs/server/StubServer.java [port] [versionsFile] [inquiriesFile]
// (default port 18765, bound to 127.0.0.1 only), or from tests:
//     StubServer s = new StubServer(0); s.addVersion("1.2", url, note, fileName, message);
//     s.start(); ... s.getPort(); s.getInquiries(); ... s.stop();
//
// Both pages take a POST with a form-encoded (UTF-8) body and answer UTF-8 text/plain, one row
// per line, fields separated by '|'. A request path is matched by its ending, so the app's base
// URL may carry a prefix (http://127.0.0.1:18765/any/prefix/updateprogram.php works too).
//
// /updateprogram.php  with 0-action=scanversion (the app also sends 0-DeviceSystem, 0-Tag):
//     Y|version|url|note|f4|f5|f6|signature|f8|filename|message|f11
//   for the newest version held (highest by Float value, as the app compares; a tie goes to the
//   one added last), or "N|no version" when none is held. The server does not sign: the
//   signature field (7) and the signed values (4, 5, 6, 8, 11) are always empty, so the app's
//   signed-values check never passes against this server.
//   Any other 0-action gets "N|unknown action".
// /inquiry.php  with 0-action=inquiry&0-content=<text>:
//   stores the text (in memory, and appended as one line to the inquiries file when given,
//   backslashes and line breaks escaped) and answers "Y|<thank-you message>"; an empty or
//   missing 0-content gets "N|<message>" and stores nothing.
// Other paths answer 404, other methods 405.
//
// Versions file: one version per line, fields separated by '|':
//     version|url|note|filename|message
// Only version and url are required; blank lines and lines starting with '#' are skipped.
// A missing filename is taken from the url's last path segment, a missing message is the note.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final int DEFAULT_PORT = 18765;
    public static final String THANK_YOU = "感谢您的留言，我们已收到。";
    public static final String EMPTY_INQUIRY = "请输入留言内容。";

    /** One version the server holds. */
    public static final class Version {
        public final String version, url, note, fileName, message;

        public Version(String version, String url, String note, String fileName, String message) {
            if (version == null || version.isEmpty() || url == null || url.isEmpty())
                throw new IllegalArgumentException("version and url are required");
            this.version = version;
            this.url = url;
            this.note = note == null ? "" : note;
            this.fileName = fileName == null || fileName.isEmpty()
                    ? url.substring(url.lastIndexOf('/') + 1) : fileName;
            this.message = message == null || message.isEmpty() ? this.note : message;
        }

        /** The reply row: Y|version|url|note|f4|f5|f6|signature|f8|filename|message|f11. */
        public String row() {
            return String.join("|", "Y", clean(version), clean(url), clean(note), "", "", "", "", "",
                    clean(fileName), clean(message), "");
        }

        private static String clean(String s) {
            return s.replace('|', '/').replace('\r', ' ').replace('\n', ' ');
        }
    }

    private final int requestedPort;
    private final Path inquiriesFile;
    private final List<Version> versions = Collections.synchronizedList(new ArrayList<>());
    private final List<String> inquiries = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService executor;

    /** A server for 127.0.0.1:port (0 = any free port, see getPort()), holding no versions. */
    public StubServer(int port) {
        this(port, null, null);
    }

    /**
     * @param versionsFile  versions to load (may be null)
     * @param inquiriesFile file that each stored inquiry is appended to (may be null)
     */
    public StubServer(int port, Path versionsFile, Path inquiriesFile) {
        this.requestedPort = port;
        this.inquiriesFile = inquiriesFile;
        if (versionsFile != null) loadVersions(versionsFile);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path versionsFile = args.length > 1 ? Paths.get(args[1]) : null;
        Path inquiriesFile = args.length > 2 ? Paths.get(args[2]) : null;
        StubServer server = new StubServer(port, versionsFile, inquiriesFile);
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + server.getPort() + "/ holding "
                + server.getVersions().size() + " version(s)"
                + (inquiriesFile != null ? ", inquiries appended to " + inquiriesFile : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    // ---- lifecycle

    public synchronized StubServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        executor.shutdownNow();
        http = null;
        executor = null;
    }

    /** The bound port once started (useful with port 0), else the requested port. */
    public synchronized int getPort() {
        return http != null ? http.getAddress().getPort() : requestedPort;
    }

    // ---- data

    public Version addVersion(String version, String url, String note, String fileName, String message) {
        Version v = new Version(version, url, note, fileName, message);
        versions.add(v);
        return v;
    }

    /** Adds the versions of a file in the versions-file format; returns how many were added. */
    public int loadVersions(Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read versions file " + file, e);
        }
        int added = 0;
        for (String line : lines) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < 2) throw new IllegalArgumentException("version line needs version|url: " + line);
            addVersion(f[0].strip(), f[1].strip(), field(f, 2), field(f, 3), field(f, 4));
            added++;
        }
        return added;
    }

    public void clearVersions() {
        versions.clear();
    }

    public List<Version> getVersions() {
        synchronized (versions) {
            return new ArrayList<>(versions);
        }
    }

    /** The version served: highest Float value (as the app compares), the later added on a tie. */
    public Version newestVersion() {
        Version best = null;
        synchronized (versions) {
            for (Version v : versions)
                if (best == null || number(v.version) >= number(best.version)) best = v;
        }
        return best;
    }

    /** The inquiry texts stored so far, oldest first. */
    public List<String> getInquiries() {
        synchronized (inquiries) {
            return new ArrayList<>(inquiries);
        }
    }

    /** Every request handled, as "METHOD /path decoded-form-fields", oldest first. */
    public List<String> getRequestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            requestLog.add(ex.getRequestMethod() + " " + path + " " + form);
            boolean update = path.endsWith("/updateprogram.php");
            boolean inquiry = path.endsWith("/inquiry.php");
            if (!update && !inquiry) {
                reply(ex, 404, "N|not found");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                reply(ex, 405, "N|POST only");
            } else if (update) {
                reply(ex, 200, scanVersion(form));
            } else {
                reply(ex, 200, storeInquiry(form));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "N|" + e);
        } finally {
            ex.close();
        }
    }

    private String scanVersion(Map<String, String> form) {
        if (!"scanversion".equals(form.get("0-action"))) return "N|unknown action";
        Version v = newestVersion();
        return v == null ? "N|no version" : v.row();
    }

    private String storeInquiry(Map<String, String> form) throws IOException {
        String content = form.getOrDefault("0-content", "");
        if (content.strip().isEmpty()) return "N|" + EMPTY_INQUIRY;
        inquiries.add(content);
        if (inquiriesFile != null) {
            String line = content.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n") + "\n";
            synchronized (this) {
                Files.writeString(inquiriesFile, line, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        return "Y|" + THANK_YOU;
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Decodes a form-encoded (UTF-8) body; a repeated field keeps its last value. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return form;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i].strip() : null;
    }

    private static double number(String version) {
        try {
            return Float.parseFloat(version);
        } catch (NumberFormatException e) {
            return Double.NEGATIVE_INFINITY;
        }
    }
}
