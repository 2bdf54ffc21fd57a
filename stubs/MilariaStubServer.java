/*
 * Stand-in for the app's servers, which can't be reached here: mac_auth.php (MAC activation),
 * sync_history.php (playback positions), layout_config.php and the images that it names.
 * One small HTTP server on loopback, on the JDK's com.sun.net.httpserver; it logs each request.
 * mac_auth.php is an activation (licence) server: this stand-in always refuses.
 * Start it alone from the project root: java stubs/MilariaStubServer.java [port]
 */
package stubs;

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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every request goes through handle, which merges the query and, for POST, the form body into one
 * parameter map (body values win on duplicate keys), records and prints it, then picks a reply by
 * path suffix and action. Saved positions live only in memory, keyed username/stream_id, so a get
 * returns {} until a save for that pair. Layout replies reread layout_users.txt from dir on each
 * call and build image URLs from the request's Host header, and those images are then served from
 * that same dir.
 */
public class MilariaStubServer {

    /** Each request received, as "METHOD path {params}". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> progress = new ConcurrentHashMap<>();
    private final File dir;
    private final HttpServer server;

    public MilariaStubServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String line = ex.getRequestMethod() + " " + path + " " + params;
        requests.add(line);
        System.out.println("stub: " + line);

        String action = params.getOrDefault("action", "");
        String username = params.getOrDefault("username", "");
        if (path.endsWith("/mac_auth.php")) {
            send(ex, 200, "{\"status\": false, \"activated\": 0, \"message\": \"MAC "
                    + quote(params.getOrDefault("mac", "")) + " não ativado.\"}");
        } else if (path.endsWith("/sync_history.php") && action.equals("save")) {
            progress.put(username + "/" + params.get("stream_id"), params.get("position"));
            send(ex, 200, "{\"status\": \"success\"}");
        } else if (path.endsWith("/sync_history.php") && action.equals("get")) {
            String saved = progress.get(username + "/" + params.get("stream_id"));
            send(ex, 200, saved == null ? "{}" : "{\"position\": " + Long.parseLong(saved) + "}");
        } else if (path.endsWith("/layout_config.php") && action.equals("get")) {
            List<String> known = Files.readAllLines(new File(dir, "layout_users.txt").toPath());
            if (!known.contains(username) && !known.contains(params.getOrDefault("mac", ""))) {
                send(ex, 200, "{\"status\": \"not_found\"}");
                return;
            }
            String images = "http://" + ex.getRequestHeaders().getFirst("Host") + "/images/";
            send(ex, 200, "{\"status\": \"success\", \"banner_url\": \"" + images + "banner.png\", \"background_url\": \""
                    + images + "background.png\", \"icon_live\": \"" + images + "live.png\", \"icon_movies\": \""
                    + images + "movies.png\", \"icon_series\": \"" + images + "series.png\"}");
        } else if (path.startsWith("/images/") && new File(dir, path.substring(8)).isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(new File(dir, path.substring(8)).toPath()));
        } else {
            send(ex, 404, "{\"status\": \"error\"}");
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        MilariaStubServer stub = new MilariaStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs"));
        System.out.println("stub servers at " + stub.baseUrl()
                + " (-Dmilaria.mac_auth_url and -Dmilaria.media_sync_url point the app here)");
    }
}
