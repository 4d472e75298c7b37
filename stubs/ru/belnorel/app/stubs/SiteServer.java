/*
 * Replacement for the site's server, which can't be had here, on the JDK's own HTTP server. It
 * serves a folder: GET /app_update.php answers with app_update.json, GET /ajax.php?action=get_feed
 * with feed.json, and any other GET path with the file at that path (the APK that apkUrl names,
 * the uploads). POST /ajax.php with action=register_fcm_token stores the posted token;
 * action=upload_media stores the multipart "file" under uploads/ and answers with the URL it is
 * then served at. route() sends the app's https://social-app.example URLs to this server's port
 * on this machine, so the app's own code makes the requests.
 */
package ru.belnorel.app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteServer {
    public static final String HOST = "social-app.example";
    private static final String PORT_PROPERTY = "site.server.port";

    public final Path root;
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SiteServer(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        route();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sends https URLs of the site's host to the server's port; other hosts are not reachable. */
    private static void route() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equals(u.getHost())) throw new UnknownHostException(u.getHost());
                    return new URL("http", "localhost", Integer.getInteger(PORT_PROPERTY), u.getFile())
                            .openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set once per JVM; the handler reads the port of the latest server.
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                String form = new String(body, StandardCharsets.UTF_8);
                String action = param(query == null ? form : query, "action");
                if ("register_fcm_token".equals(action)) {
                    tokens.add(param(form, "token"));
                    send(ex, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
                } else if ("upload_media".equals(action)) {
                    String url = storeUpload(ex.getRequestHeaders().getFirst("Content-Type"), body);
                    send(ex, url == null ? 400 : 200, (url == null ? "{\"success\":false}"
                            : "{\"success\":true,\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 400, new byte[0]);
                }
                return;
            }
            Path file = "/app_update.php".equals(path) ? root.resolve("app_update.json")
                    : "get_feed".equals(param(query, "action")) ? root.resolve("feed.json")
                    : root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(ex, 200, Files.readAllBytes(file));
            } else {
                send(ex, 404, new byte[0]);
            }
        }
    }

    private String storeUpload(String contentType, byte[] body) throws IOException {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("filename=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) continue;
            String name = Path.of(part.substring(nameAt + 10, part.indexOf('"', nameAt + 10))).getFileName().toString();
            byte[] data = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Path out = root.resolve("uploads").resolve(name);
            Files.createDirectories(out.getParent());
            Files.write(out, data);
            return "https://" + HOST + "/uploads/" + name;
        }
        return null;
    }

    private static String param(String form, String name) {
        if (form == null) return null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void send(HttpExchange ex, int status, byte[] data) throws IOException {
        String line = ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status;
        requests.add(line);
        System.out.println("site: " + line);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
