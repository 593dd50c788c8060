// Stand-in for the car-sharing backend (backend.example, OTAKeyDataBackend), a host:
// - accessDevice/authenticate: for the access device token the SDK gave this phone it issues the device token that
//   opens the SDK's session, "device:" + accessDeviceToken (the rule of the SDK stand-in), and the access device.
// - booking/check: a booking is accepted when the backend knows it (book(...)) for that vehicle and user token and its
//   times run forwards; any other is refused.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CarSharingHost implements StubServer.Host {
    private static final String BASE = "/OTAKeyDataBackend/v1.0/OTAKey/";
    private final Map<String, List<String>> bookings = new ConcurrentHashMap<>();
    private final AtomicLong nextDeviceId = new AtomicLong(1);

    /** A booking of the vehicle by the user with this access token. */
    public void book(String bookingId, long vehicleId, String userToken) {
        bookings.put(bookingId, List.of(String.valueOf(vehicleId), userToken));
    }

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return false;
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (path.equals(BASE + "accessDevice/authenticate")) {
            String token = request.has("accessDeviceToken") ? request.get("accessDeviceToken").getAsString() : "";
            if (token.isEmpty()) {
                StubServer.send(exchange, 400, "application/json", "{\"error\":\"no accessDeviceToken\"}");
                return true;
            }
            JsonObject device = new JsonObject();
            device.addProperty("id", nextDeviceId.getAndIncrement());
            device.addProperty("extId", token);
            device.addProperty("disconnected", false);
            answer.addProperty("deviceToken", "device:" + token);
            answer.add("accessDevice", device);
        } else if (path.equals(BASE + "booking/check")) {
            List<String> known = bookings.get(request.get("bookingId").getAsString());
            answer.addProperty("success", known != null
                    && known.equals(List.of(request.get("vehicleId").getAsString(), request.get("tobitAccessToken").getAsString()))
                    && request.get("beginTimestampMs").getAsLong() < request.get("endTimestampMs").getAsLong());
        } else {
            return false;
        }
        StubServer.send(exchange, 200, "application/json", answer.toString());
        return true;
    }
}
