// Stand-in for the beacon backend (beacon.backend.example). It knows where beacons hang (locations: beacon id ->
// site id) and answers the beacons it is sent: each known beacon that is entered gets the action to open its site.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BeaconHost implements StubServer.Host {
    static final int ENTER = 0, OPEN_CHAYNS_LOCATION = 1;
    public final Map<String, String> locations = new ConcurrentHashMap<>();

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!path.equals("/v1/beacons/detected")) return false;
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray answers = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("beacons")) {
            JsonObject beacon = element.getAsJsonObject();
            String siteId = locations.get(beacon.get("beaconId").getAsString());
            if (siteId == null || beacon.get("eventType").getAsInt() != ENTER) continue;
            JsonObject action = new JsonObject();
            action.addProperty("type", OPEN_CHAYNS_LOCATION);
            action.addProperty("siteId", siteId);
            JsonObject answer = new JsonObject();
            answer.add("beaconId", beacon.get("beaconId"));
            answer.add("eventType", beacon.get("eventType"));
            answer.add("trigger", request.get("trigger"));
            answer.addProperty("actionType", OPEN_CHAYNS_LOCATION);
            answer.add("action", action);
            answers.add(answer);
        }
        StubServer.send(exchange, 200, "application/json", answers.toString());
        return true;
    }
}
