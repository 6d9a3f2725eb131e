// Stand-in for the live-update server. Serves a folder <root>/<channel>/<version>.zip on 127.0.0.1:
// POST /updates {device_id, version_name, channel} -> the channel's newest bundle; GET /channel -> the
// channels; POST /channel {device_id, channel} -> switches the device; GET /channel?device_id=… -> its
// channel; GET /download/<channel>/<version>.zip -> the zip. Start: UpdateServer <folder> [port].
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateServer {
    static final String DEFAULT_CHANNEL = "production";

    private final File root;
    private final HttpServer server;
    private final Map<String, String> deviceChannels = new ConcurrentHashMap<>();

    public UpdateServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updates", this::updates);
        server.createContext("/channel", this::channel);
        server.createContext("/download/", this::download);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Update server on http://127.0.0.1:" + server.port() + "/updates and /channel");
    }

    private void updates(HttpExchange exchange) throws IOException {
        JSONObject request = body(exchange);
        String device = request.optString("device_id");
        String channel = request.optString("channel", "");
        if (channel.isEmpty()) channel = deviceChannels.getOrDefault(device, DEFAULT_CHANNEL);
        String newest = null;
        File[] zips = new File(root, channel).listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            String version = zip.getName().substring(0, zip.getName().length() - 4);
            if (newest == null || compareVersions(version, newest) > 0) newest = version;
        }
        JSONObject answer = new JSONObject();
        if (newest == null) {
            error(answer, "no_bundle", "No bundle in channel " + channel);
        } else if (newest.equals(request.optString("version_name"))) {
            error(answer, "no_new_version_available", "Version " + newest + " is the newest");
        } else {
            put(answer, "version", newest);
            put(answer, "url", "http://127.0.0.1:" + port() + "/download/" + channel + "/" + newest + ".zip");
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void channel(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            JSONObject request = body(exchange);
            String channel = request.optString("channel");
            if (!channel.isEmpty() && new File(root, channel).isDirectory()) {
                deviceChannels.put(request.optString("device_id"), channel);
                put(answer, "status", "ok");
                put(answer, "channel", channel);
            } else {
                error(answer, "channel_not_found", "Channel " + channel + " does not exist");
            }
        } else if (query != null && query.startsWith("device_id=")) {
            String device = URLDecoder.decode(query.substring("device_id=".length()), StandardCharsets.UTF_8);
            put(answer, "channel", deviceChannels.getOrDefault(device, DEFAULT_CHANNEL));
        } else {
            TreeSet<String> names = new TreeSet<>();
            File[] dirs = root.listFiles(File::isDirectory);
            for (File dir : dirs == null ? new File[0] : dirs) names.add(dir.getName());
            put(answer, "channels", new JSONArray(names));
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File zip = parts.length == 4 ? new File(new File(root, parts[2]), parts[3]) : null;
        if (zip == null || !zip.isFile() || parts[2].startsWith(".")) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(zip.toPath()));
        }
    }

    /** Dotted versions compare number by number ("1.10.0" after "1.9.2"). */
    static int compareVersions(String a, String b) {
        int[] x = Arrays.stream(a.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        int[] y = Arrays.stream(b.split("\\D+")).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
        int order = Arrays.compare(x, y);
        return order != 0 ? order : a.compareTo(b);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void error(JSONObject answer, String error, String message) {
        put(answer, "error", error);
        put(answer, "message", message);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] == '{' ? "application/json" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
