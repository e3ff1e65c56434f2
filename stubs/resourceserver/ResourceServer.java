/*
 * Stand-in for the micro-app resource server, which cannot be had. A small HTTP server on
 * 127.0.0.1 that answers from a folder of published resource zips:
 *   <version>.zip              the main resource package (widget_main), e.g. 1.0.2.zip
 *   <id>/<version>.zip         the packages of the micro-app <id> (appletId, else resourceId)
 * It answers:
 *   /client/widget/verify?appletId&resourceId&version&...
 *       {code:"0", errors:"", data:{upgradeFlag, versionInfo:{version, loadType:1, url, fileSize,
 *       forceUpgrade:false}}}; upgradeFlag is true, with versionInfo, when the newest zip it holds
 *       for that id is newer than the version asked about (dotted numbers; none asked = 0.0.0)
 *   /files/<path>              a file of the folder
 * Zips are looked up when asked, so a test may publish one after the start. The app reaches it
 * through microAppConfig.url (config.json or BuildConfig microAppConfig).
 * Run: java -cp <classes> resourceserver.ResourceServer <folder> [port]; in tests start(folder).
 */
package resourceserver;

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

public class ResourceServer {
    private final File folder;
    private final HttpServer server;
    /** Request lines (path and query) in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static ResourceServer start(File folder) throws IOException {
        return start(folder, 0);
    }

    public static ResourceServer start(File folder, int port) throws IOException {
        ResourceServer s = new ResourceServer(folder, port);
        s.server.start();
        return s;
    }

    private ResourceServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    /** http://127.0.0.1:port */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        try {
            if (path.endsWith("/client/widget/verify")) {
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                String id = query.get("appletId");
                if (id == null || id.isEmpty()) {
                    id = query.get("resourceId");
                }
                String host = "http://" + ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, verify(id, query.get("version"), host), "application/json; charset=utf-8");
            } else if (path.startsWith("/files/")) {
                File f = new File(folder, path.substring("/files/".length()));
                if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !f.isFile()) {
                    send(ex, 404, "{}", "application/json");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/zip");
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream os = ex.getResponseBody()) {
                    Files.copy(f.toPath(), os);
                }
            } else {
                send(ex, 404, "{}", "application/json");
            }
        } finally {
            ex.close();
        }
    }

    private String verify(String id, String asked, String host) {
        File dir = id == null || id.isEmpty() ? folder : new File(folder, id);
        String newest = null;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (!name.endsWith(".zip") || !new File(dir, name).isFile()) {
                    continue;
                }
                String v = name.substring(0, name.length() - ".zip".length());
                if (v.matches("\\d+(\\.\\d+)*") && (newest == null || compare(v, newest) > 0)) {
                    newest = v;
                }
            }
        }
        boolean upgrade = newest != null && compare(newest, asked == null || asked.isEmpty() ? "0.0.0" : asked) > 0;
        StringBuilder sb = new StringBuilder("{\"code\":\"0\",\"errors\":\"\",\"data\":{\"upgradeFlag\":").append(upgrade);
        if (upgrade) {
            File zip = new File(dir, newest + ".zip");
            String rel = (dir == folder ? "" : id + "/") + newest + ".zip";
            sb.append(",\"versionInfo\":{\"version\":\"").append(newest)
                    .append("\",\"loadType\":1,\"url\":\"").append(host).append("/files/").append(rel)
                    .append("\",\"fileSize\":").append(zip.length())
                    .append(",\"forceUpgrade\":false}");
        }
        return sb.append("}}").toString();
    }

    /** Compares dotted version numbers; a part that is missing or not a number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ResourceServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("resource server at " + s.url() + " serving " + new File(args[0]).getAbsolutePath());
    }
}
