// Stand-in for the app's web servers (software-support, updates, portal, intra.portal): a small HTTP server on 127.0.0.1, not the real ones.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the files of stubs/server under their URL paths, answers the installer login from its own
 * user list in the form satellitedata.LoginResponse reads, and keeps the bodies of the log POSTs.
 * start() runs it once per JVM and sets the property app.update.HttpFetcher reads.
 */
public final class UpdateServer {
    public static final String ADMIN_USER = "installer";
    public static final String ADMIN_PASSWORD = "telecohub-2024";
    public static final String DEALER_USER = "dealer";
    public static final String DEALER_PASSWORD = "dealer-2024";
    static final String LOGIN_PATH = "/index.php";
    static final String LOG_PATH = "/app/REST/aftersale/AppLogRESTService.php";

    /** user -> {password, id, name, group id, group name} */
    private static final String[][] USERS = {
            {ADMIN_USER, ADMIN_PASSWORD, "7", "Test Installer", "16", "Admin"},
            {DEALER_USER, DEALER_PASSWORD, "8", "Test Dealer", "13", "Installer"}};

    private static UpdateServer running;

    private final File root;
    private final HttpServer server;
    private final List<String> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private volatile String lastUserAgent;

    private UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port (once) and points the app's HTTP client at it. */
    public static synchronized UpdateServer start() throws IOException {
        if (running == null) {
            running = new UpdateServer(new File(System.getProperty("basedir", "."), "stubs/server"));
        }
        System.setProperty("telecohub.server", "127.0.0.1:" + running.server.getAddress().getPort());
        return running;
    }

    public static synchronized UpdateServer get() {
        return running;
    }

    public File root() {
        return root;
    }

    public List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The User-Agent header of the last request; null if it had none. */
    public String lastUserAgent() {
        return lastUserAgent;
    }

    /** The n-th log body received (1-based), waiting in small steps up to 10 s; null if none came. */
    public String awaitLog(int n) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (logs) {
                if (logs.size() >= n) {
                    return logs.get(n - 1);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(method + " " + path);
        }
        lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(method) && LOG_PATH.equals(path)) {
            synchronized (logs) {
                logs.add(new String(body, StandardCharsets.UTF_8));
            }
            reply(exchange, 200, "{\"message\":\"SUCCESS\"}".getBytes(StandardCharsets.UTF_8));
        } else if (LOGIN_PATH.equals(path)) {
            reply(exchange, 200, login(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        }
    }

    private static String login(Map<String, String> query) {
        for (String[] user : USERS) {
            if (user[0].equals(query.get("username")) && user[1].equals(query.get("pass"))) {
                return "{\"message\":\"SUCCESS\",\"id\":\"" + user[2] + "\",\"username\":\"" + user[0]
                        + "\",\"name\":\"" + user[3] + "\",\"email\":\"" + user[0] + "@example.com\",\"group\":{\""
                        + user[4] + "\":\"" + user[5] + "\"}}";
            }
        }
        return "{\"message\":\"DENIED\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
