// Stand-in for the app's outside servers, for runs and tests on this machine (127.0.0.1 only):
// a content host (files of a served folder, HEAD and Range), the manifest transforming API
// (ManifestTransformer), a Widevine licence server that always refuses, a log/heartbeat collector
// and, over HTTPS on port 8443, a trusted-time host answering with the true Date header.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer {
    public static final int HTTP_PORT = 8089;
    public static final int HTTPS_PORT = 8443;
    /** The PKCS12 key store of the HTTPS host, also the trust store that runs and tests name. */
    public static final String KEYSTORE = "stubs/standin/standin.p12";
    public static final String KEYSTORE_PASSWORD = "standin";
    /** Where the collector appends each body it receives, one line each. */
    public static final Path COLLECTED_FILE = Paths.get("target", "standin", "collected.jsonl");

    /**
     * Names the running server's state in the system properties, where each class loader of this JVM
     * finds it (Robolectric loads this class once per sandbox): {served folder, collected bodies,
     * collector status, stop}.
     */
    private static final String RUNNING = "standin.LocalServer.running";

    private final Object[] state;
    private final AtomicReference<File> served;
    private final List<String> collected;
    private final AtomicInteger collectorStatus;

    @SuppressWarnings("unchecked")
    private LocalServer(Object[] state) {
        this.state = state;
        served = (AtomicReference<File>) state[0];
        collected = (List<String>) state[1];
        collectorStatus = (AtomicInteger) state[2];
    }

    /** Starts the servers once; a later call returns the running server and serves the given folder. */
    public static synchronized LocalServer start(File servedFolder) {
        Object[] state = (Object[]) System.getProperties().get(RUNNING);
        if (state != null) {
            LocalServer server = new LocalServer(state);
            if (servedFolder != null) {
                server.served.set(servedFolder);
            }
            return server;
        }
        LocalServer server = new LocalServer(new Object[]{new AtomicReference<>(servedFolder),
                Collections.synchronizedList(new ArrayList<String>()), new AtomicInteger(200), null});
        try {
            server.launch();
        } catch (Exception e) {
            throw new IllegalStateException("local stand-in server did not start", e);
        }
        System.getProperties().put(RUNNING, server.state);
        return server;
    }

    private void launch() throws Exception {
        Files.deleteIfExists(COLLECTED_FILE);
        HttpServer http = HttpServer.create(bind(HTTP_PORT), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(bind(HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> answer(exchange, 200, null, null));
        https.setExecutor(http.getExecutor());
        http.start();
        https.start();
        state[3] = (Runnable) () -> {
            http.stop(0);
            https.stop(0);
        };
    }

    public void stop() {
        ((Runnable) state[3]).run();
        System.getProperties().remove(RUNNING, state);
    }

    /** The bodies the collector has received, oldest first. */
    public List<String> collected() {
        synchronized (collected) {
            return new ArrayList<>(collected);
        }
    }

    /** The status the running collector answers from now on (200 unless told otherwise). */
    public static void setCollectorStatus(int status) {
        ((AtomicInteger) ((Object[]) System.getProperties().get(RUNNING))[2]).set(status);
    }

    public static void main(String[] args) {
        start(new File(args.length > 0 ? args[0] : "stubs/www"));
        System.out.println("standin.LocalServer on http://127.0.0.1:" + HTTP_PORT + "/ and https://127.0.0.1:" + HTTPS_PORT + "/");
    }

    /** Another worktree's server may hold the port for a while: wait for it, up to two minutes. */
    private static InetSocketAddress bind(int port) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        for (int i = 0; ; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.bind(address);
                return address;
            } catch (BindException e) {
                if (i >= 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", KEYSTORE))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own TLS fails.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        switch (path) {
            case "/api/transform":
                String s = query != null && query.startsWith("s=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
                try {
                    answer(exchange, 200, "application/json", ManifestTransformer.transform(s).getBytes(StandardCharsets.UTF_8));
                } catch (FileNotFoundException e) {
                    answer(exchange, 404, "application/json", ManifestTransformer.error("no manifest at " + s));
                } catch (Exception e) {
                    answer(exchange, 502, "application/json", ManifestTransformer.error(e.toString()));
                }
                break;
            case "/license":
                // The licence request body is read and discarded without being parsed, and every
                // request gets 403. A real Widevine licence server answers a valid licence request
                // with a licence.
                exchange.getRequestBody().readAllBytes();
                answer(exchange, 403, "text/plain", "licence refused (local stand-in)\n".getBytes(StandardCharsets.UTF_8));
                break;
            case "/collect":
                collect(exchange);
                break;
            case "/collect/status":
                collectorStatus.set(Integer.parseInt(query.replace("code=", "")));
                answer(exchange, 200, "text/plain", ("collector answers " + collectorStatus + "\n").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                serveFile(exchange, path);
        }
    }

    private void collect(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, null, null);
        } else if (auth == null || !auth.startsWith("Basic ")) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"collect\"");
            answer(exchange, 401, null, null);
        } else if (type == null || !type.startsWith("application/json")) {
            answer(exchange, 415, null, null);
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = body.replace('\r', ' ').replace('\n', ' ');
            collected.add(body);
            synchronized (collected) {
                Files.createDirectories(COLLECTED_FILE.getParent());
                Files.write(COLLECTED_FILE, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            answer(exchange, collectorStatus.get(), null, null);
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File root = served.get().getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            answer(exchange, 404, "text/plain", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty()) {
                to = Math.min(to, Long.parseLong(ends[1]));
            }
            if (from >= length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                answer(exchange, 416, null, null);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName(), path));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = to - from + 1;
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (int n; count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0; count -= n) {
                out.write(buffer, 0, n);
            }
        }
    }

    static String contentType(String name, String path) {
        if (path.endsWith(".ism/Manifest")) {
            return "application/vnd.ms-sstr+xml";
        }
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
            case "mp4": case "m4s": case "m4v": return "video/mp4";
            case "m4a": return "audio/mp4";
            case "mpd": return "application/dash+xml";
            case "m3u8": return "application/x-mpegURL";
            case "ts": return "video/mp2t";
            case "json": return "application/json";
            case "html": return "text/html; charset=utf-8";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "wsdcf": return "application/vnd.oma.drm.content";
            default: return "application/octet-stream";
        }
    }

    /** Answers with a status and an optional body; the server adds the Date header itself. */
    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
