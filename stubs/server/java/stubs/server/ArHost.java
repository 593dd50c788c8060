// Stand-in for the code API (webapi.example: a code's data, asked with the user's bearer token; the codes' tracking
// entries, kept as posted) and the model and reference-image downloads (models.example): answers from what it holds.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArHost implements StubServer.Host {
    private static final String CODE_PATH = "/ChaynsCodeAdministration/v1.0/ChaynsCode/";

    /** Code → its JSON (the fields of the app's ChaynsCode). */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The codes asked for, in order. */
    public final java.util.List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The tracking entries posted (JSON), in order. */
    public final java.util.List<String> tracking = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Path on models.example → file bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (path.startsWith(CODE_PATH)) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            asked.add(path.substring(CODE_PATH.length()));
            String code = codes.get(path.substring(CODE_PATH.length()));
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                StubServer.send(exchange, 401, "text/plain", "no token");
            } else if (code == null) {
                StubServer.send(exchange, 404, "text/plain", "no such code");
            } else {
                StubServer.send(exchange, 200, "application/json", code);
            }
            return true;
        }
        if (path.equals("/ChaynsCodeAdministration/v1.0/tracking")) {
            tracking.add(new String(body, java.nio.charset.StandardCharsets.UTF_8));
            StubServer.send(exchange, 200, "application/json", "{}");
            return true;
        }
        byte[] file = files.get(path);
        if (file == null) return false;
        StubServer.send(exchange, 200, "application/octet-stream", file);
        return true;
    }
}
