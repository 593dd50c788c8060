// Stand-in for the Logstash HTTP input behind https://logging.example and https://logs.example (LogstashLog's
// POSTs): checks the Basic authorization header, keeps each received log entry in memory and prints it.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoggingHost implements StubServer.Host {
    private final List<String> entries = new CopyOnWriteArrayList<>();

    /** The entries received so far, each one JSON object, in arrival order. */
    public List<String> entries() {
        return entries;
    }

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return false;
        if (!wellFormed(exchange.getRequestHeaders().getFirst("Authorization"))) {
            StubServer.send(exchange, 401, "text/plain", "missing or malformed Basic authorization");
            return true;
        }
        JsonArray batch;
        try {
            batch = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (RuntimeException e) {
            StubServer.send(exchange, 400, "text/plain", "not a JSON array: " + e.getMessage());
            return true;
        }
        for (JsonElement entry : batch) {
            entries.add(entry.toString());
            System.out.println("logging: " + entry);
        }
        StubServer.send(exchange, 200, "text/plain", "");
        return true;
    }

    /** "Basic " and the Base64 of user:password with a user. */
    private static boolean wellFormed(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            return new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).indexOf(':') > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
