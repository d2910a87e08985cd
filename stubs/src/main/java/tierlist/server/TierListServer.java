package tierlist.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tier-list web API, answering from a JSON file of profiles:
 * ?username=NAME gives {"data": profile} or 404, ?bulk=a,b gives an object of the profiles found
 * keyed by username. Every answer carries Cache-Control: max-age; past the per-minute limit (0 for
 * none) it answers 429 with Retry-After.
 * Usage: TierListServer PROFILES PORT [MAX_AGE_SECONDS] [REQUESTS_PER_MINUTE]
 */
public final class TierListServer implements HttpHandler {
    private final Map<String, JsonObject> profiles = new HashMap<>();
    private final int maxAgeSeconds;
    private final int requestsPerMinute;
    private long windowStartMillis;
    private int windowCount;

    public TierListServer(Path profilesFile, int maxAgeSeconds, int requestsPerMinute) throws IOException {
        for (JsonElement profile : JsonParser.parseString(Files.readString(profilesFile)).getAsJsonArray()) {
            profiles.put(profile.getAsJsonObject().get("username").getAsString(), profile.getAsJsonObject());
        }
        this.maxAgeSeconds = maxAgeSeconds;
        this.requestsPerMinute = requestsPerMinute;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[1]);
        TierListServer handler = new TierListServer(Path.of(args[0]),
                args.length > 2 ? Integer.parseInt(args[2]) : 60,
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        System.out.println("tier-list stand-in: " + handler.profiles.size() + " profiles on http://127.0.0.1:" + port + "/");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Cache-Control", "max-age=" + maxAgeSeconds);
        long now = System.currentTimeMillis();
        if (now - windowStartMillis >= 60_000L) {
            windowStartMillis = now;
            windowCount = 0;
        }
        if (requestsPerMinute > 0 && ++windowCount > requestsPerMinute) {
            long retryAfter = (windowStartMillis + 60_000L - now + 999) / 1000;
            exchange.getResponseHeaders().add("Retry-After", String.valueOf(retryAfter));
            send(exchange, 429, error("rate limited"));
            return;
        }

        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }

        if (query.containsKey("username")) {
            JsonObject profile = profiles.get(URLDecoder.decode(query.get("username"), StandardCharsets.UTF_8));
            if (profile == null) {
                send(exchange, 404, error("player not found"));
            } else {
                JsonObject answer = new JsonObject();
                answer.add("data", profile);
                send(exchange, 200, answer);
            }
        } else if (query.containsKey("bulk")) {
            JsonObject answer = new JsonObject();
            // Each name was encoded before the list was joined, so the raw commas split it.
            for (String name : query.get("bulk").split(",")) {
                JsonObject profile = profiles.get(URLDecoder.decode(name, StandardCharsets.UTF_8));
                if (profile != null) {
                    answer.add(profile.get("username").getAsString(), profile);
                }
            }
            send(exchange, 200, answer);
        } else {
            send(exchange, 400, error("expected username or bulk"));
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
