/*
 * The part that the HTTP stand-ins in stubs/ (resourceserver, updateserver, geocoderserver) share;
 * they stand in for servers that cannot be had. A server on 127.0.0.1 (port 0: a free one) that hands
 * each request to handle() and closes it after, with the reading and answering the three do alike.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LocalServer {
    private final HttpServer server;
    /** What each request asked, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    protected LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Starts answering; called once the subclass is set up. */
    protected void listen() {
        server.start();
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The name=value pairs of a query or form body, decoded. */
    protected static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    protected static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    protected static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "{}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    /** /files/<path>: the file of the folder, none outside it. */
    protected static void sendFolderFile(HttpExchange ex, File folder, String path) throws IOException {
        File f = new File(folder, path.substring("/files/".length()));
        if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(ex, 404, "{}");
        } else {
            sendFile(ex, f);
        }
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    protected static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", r = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && r.matches("\\d+")
                    ? Long.compare(Long.parseLong(p), Long.parseLong(r)) : p.compareTo(r);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
