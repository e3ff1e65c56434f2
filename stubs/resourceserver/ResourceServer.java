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

import localserver.LocalServer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ResourceServer extends LocalServer {
    private final File folder;

    public static ResourceServer start(File folder) throws IOException {
        return start(folder, 0);
    }

    public static ResourceServer start(File folder, int port) throws IOException {
        ResourceServer s = new ResourceServer(folder, port);
        s.listen();
        return s;
    }

    private ResourceServer(File folder, int port) throws IOException {
        super(port);
        this.folder = folder;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestURI().toString());
        if (path.endsWith("/client/widget/verify")) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String id = query.get("appletId");
            if (id == null || id.isEmpty()) {
                id = query.get("resourceId");
            }
            String host = "http://" + ex.getRequestHeaders().getFirst("Host");
            send(ex, 200, verify(id, query.get("version"), host));
        } else if (path.startsWith("/files/")) {
            sendFolderFile(ex, folder, path);
        } else {
            send(ex, 404, "{}");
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

    public static void main(String[] args) throws IOException {
        ResourceServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("resource server at " + s.url() + " serving " + new File(args[0]).getAbsolutePath());
    }
}
