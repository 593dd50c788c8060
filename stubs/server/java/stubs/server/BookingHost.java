// Stand-in for the booking server that validates a device booking (the URL a page gives as validateBookingUrl,
// hosts bookings.company.example and bookings.booking.example): it answers from what is posted, the user's token and the booked time span.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class BookingHost implements StubServer.Host {
    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) return false;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            StubServer.send(exchange, 401, "text/plain", "no token");
            return true;
        }
        JsonObject booking = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        boolean valid = booking.has("device") && !booking.get("device").isJsonNull()
                && booking.get("beginTimestampMs").getAsLong() <= now && now <= booking.get("endTimestampMs").getAsLong();
        StubServer.send(exchange, valid ? 200 : 403, "application/json", "{\"valid\":" + valid + "}");
        return true;
    }
}
