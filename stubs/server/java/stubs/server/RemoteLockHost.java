// Stand-in for the remote-lock backend (host remotelock.example, ChaynsBleLockFactoryV2's address): it keeps the
// locks created through it and gives each new lock a random 6-digit unlock key and a 24-hex-digit auth key.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteLockHost implements StubServer.Host {
    private final Map<String, JsonObject> locks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty() || auth.endsWith("null")) {
            StubServer.send(exchange, 401, "text/plain", "no token");
            return true;
        }
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/v1/id/")) {
            JsonObject lock = locks.get(path.substring(7));
            if (lock == null) StubServer.send(exchange, 404, "text/plain", "unknown lock");
            else StubServer.send(exchange, 200, "application/json", lock.toString());
            return true;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/v1/create")) return false;
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String lockId = request.has("LockId") ? request.get("LockId").getAsString() : "";
        if (lockId.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "LockId missing");
            return true;
        }
        JsonObject lock = new JsonObject();
        lock.addProperty("lockId", lockId);
        lock.addProperty("unlockKey", String.format("%06d", random.nextInt(1_000_000)));
        lock.addProperty("authKey", String.format("%012X%012X", random.nextLong() & 0xFFFFFFFFFFFFL, random.nextLong() & 0xFFFFFFFFFFFFL));
        if (locks.putIfAbsent(lockId, lock) != null) StubServer.send(exchange, 409, "text/plain", "lock exists");
        else StubServer.send(exchange, 200, "application/json", lock.toString());
        return true;
    }
}
