// Stand-in for the login, token and upload servers (auth.appvendor.example, upload.appvendor.example): it signs
// in the accounts it holds from the credentials it is sent (a login name or provider with its secret) and issues
// signed web tokens (JWT, HMAC with a key made at start) that it checks on validate, renew and guarded-account
// requests; it keeps the files uploaded to it, and serves the login dialog page (the site's loginDialogUrl).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LoginHost implements StubServer.Host {
    /** Login name or provider → {secret, person id}. */
    public final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    /** Person id → the person ids that person looks after. */
    public final Map<String, List<String>> guarded = new ConcurrentHashMap<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Lifetime of an issued token. */
    public long tokenSeconds = 3600;
    private final byte[] key = new byte[32];

    public LoginHost() {
        new SecureRandom().nextBytes(key);
    }

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (path.equals("/v2/upload")) return upload(exchange, body);
        if (path.equals("/v2/dialog")) {
            StubServer.send(exchange, 200, "text/html", "<html><body><h1>Login</h1></body></html>");
            return true;
        }
        if (path.equals("/v2/token") && "POST".equals(exchange.getRequestMethod())) {
            JsonObject sent = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String login = text(sent, "provider") != null ? text(sent, "provider") : text(sent, "username");
            String secret = text(sent, "authorizationCode") != null ? text(sent, "authorizationCode")
                    : text(sent, "token") != null ? text(sent, "token") : text(sent, "password");
            String[] account = login == null ? null : accounts.get(login);
            if (account == null || !account[0].equals(secret)) {
                StubServer.send(exchange, 401, "application/json", "{\"message\":\"wrong login name or password\"}");
            } else {
                sendToken(exchange, account[1]);
            }
            return true;
        }
        if (!path.startsWith("/v2/token/")) return false;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject payload = auth == null || !auth.startsWith("Bearer ") ? null : verify(auth.substring(7));
        boolean expired = payload == null || payload.get("exp").getAsLong() * 1000 < System.currentTimeMillis();
        String what = path.substring("/v2/token/".length());
        if (payload == null || (expired && !what.equals("renew"))) {
            StubServer.send(exchange, 401, "text/plain", "");
        } else if (what.equals("validate")) {
            StubServer.send(exchange, 200, "application/json", "{}");
        } else if (what.equals("renew")) {
            sendToken(exchange, payload.get("PersonID").getAsString());
        } else if (what.startsWith("guarded/")) {
            String person = what.substring("guarded/".length());
            List<String> own = guarded.get(payload.get("PersonID").getAsString());
            if (own == null || !own.contains(person)) StubServer.send(exchange, 403, "text/plain", "");
            else sendToken(exchange, person);
        } else {
            return false;
        }
        return true;
    }

    private static String text(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    private void sendToken(HttpExchange exchange, String personId) throws IOException {
        JsonObject payload = new JsonObject();
        payload.addProperty("PersonID", personId);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + tokenSeconds);
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        answer.addProperty("token", unsigned + "." + b64(sign(unsigned)));
        StubServer.send(exchange, 200, "application/json", answer.toString());
    }

    /** The token's payload when this host signed it, else null. */
    JsonObject verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !sameText(b64(sign(parts[0] + "." + parts[1])), parts[2])) return null;
        return new Gson().fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static boolean sameText(String a, String b) {
        return java.security.MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A multipart upload: each file part is kept under its file name; the answer names the stored files. */
    private boolean upload(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) return false;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9);
        StringBuilder names = new StringBuilder();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int name = part.indexOf("filename=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0) continue;
            String file = part.substring(name + 10, part.indexOf('"', name + 10));
            byte[] all = part.getBytes(StandardCharsets.ISO_8859_1);
            uploads.put(file, Arrays.copyOfRange(all, start + 4, all.length - 2));
            names.append(names.length() == 0 ? "" : ",").append('"').append(file).append('"');
        }
        StubServer.send(exchange, 200, "application/json", "{\"files\":[" + names + "]}");
        return true;
    }
}
