// A plain stand-in for the ad server, which can't be had here: it serves on 127.0.0.1 the params
// file, the launch beacon and conversion URLs, the ad pages, an ad click's redirects to the store
// and an echo URL for the Http plugin, and logs each request. Not the real server.
// Start: java stubs/AdServer.java PORT (0 for a free one); tests start it with AdServer.start(0).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AdServer {

    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.example.game";

    /** "METHOD path?query" of each request, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in ad server on " + adServer.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The params file URL of an app, for Debug.setDebugUrls. */
    public String paramsUrl(String appId) {
        return url() + "/" + appId + ".params.xml";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String pathAndQuery = path + (query == null ? "" : "?" + query);
        String line = ex.getRequestMethod() + " " + pathAndQuery;
        requests.add(line);
        System.out.println("[ad server] " + line);

        if (path.endsWith(".params.xml")) {
            send(ex, 200, "text/xml", "<params>\n"
                    + "  <file-expiry-interval>3600</file-expiry-interval>\n"
                    + "  <base-server-url>" + url() + "</base-server-url>\n"
                    + "  <appwall-url>" + url() + "/appwall/{platform}</appwall-url>\n"
                    + "  <interstitial-url>" + url() + "/interstitial/{platform}</interstitial-url>\n"
                    + "  <launch-beacon-auid>5501</launch-beacon-auid>\n"
                    + "  <cvid>cv-install,cv-open</cvid>\n"
                    + "  <custom-request-arg>c.campaign=winter</custom-request-arg>\n"
                    + "</params>\n");
        } else if (path.equals("/ma/1.0/arx") || path.equals("/w/1.0/rai")) {
            send(ex, 200, "text/plain", "");
        } else if (path.startsWith("/appwall/") || path.startsWith("/interstitial/")) {
            String kind = path.endsWith("/banner") ? "banner"
                    : path.startsWith("/appwall/") ? "app wall" : "interstitial";
            send(ex, 200, "text/html", "<html><body><h1>" + kind + "</h1>\n<p>"
                    + pathAndQuery.replace("&", "&amp;") + "</p>\n"
                    + "<a id=\"ad\" href=\"" + url() + "/click?ad=7\">Play</a>\n</body></html>\n");
        } else if (path.equals("/click")) {
            redirect(ex, "/track?ad=7");
        } else if (path.equals("/track")) {
            redirect(ex, STORE_URL);
        } else if (path.equals("/echo")) {
            StringBuilder echo = new StringBuilder(ex.getRequestMethod()).append('\n');
            for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
                echo.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append('\n');
            }
            echo.append('\n').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "text/plain", echo.toString());
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    private void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String acceptEncoding = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip") && bytes.length > 0) {
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write(bytes);
            }
            bytes = gzipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
