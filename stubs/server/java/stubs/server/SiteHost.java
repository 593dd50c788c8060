// Stand-in for the site server (sites.appvendor.example): it holds sites with their tapps and answers the app's
// requests from them: a site's settings (theme, tapp groups with each tapp's page on this host, forced login), the
// tapp pages, the user session for a bearer token the login host signed (with the persons that user looks after),
// and the push registrations and push actions (buttons, replies) the app posts (kept for a look).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SiteHost implements StubServer.Host {
    public static final String HOST = "sites.appvendor.example";

    /** The sites by id, each a list of tapps (id, text, name); a new host holds the app's site with three tapps, and the
     *  location-378 app's site (mvn -Plocation378) with the same three. */
    public final Map<String, List<Map<String, Object>>> sites = new ConcurrentHashMap<>();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    public final List<String> pushActions = new CopyOnWriteArrayList<>();
    /** The sites' settings demand a login before use. */
    public volatile boolean forceLogin;
    private final LoginHost login;

    public SiteHost(LoginHost login) {
        this.login = login;
        List<Map<String, Object>> tapps = new CopyOnWriteArrayList<>();
        tapps.add(tapp(1001, "News"));
        tapps.add(tapp(1002, "Events"));
        tapps.add(tapp(1003, "Contact"));
        sites.put("75508-12345", tapps);
        sites.put("60021-08989", new CopyOnWriteArrayList<>(tapps));
    }

    public static Map<String, Object> tapp(int id, String text) {
        Map<String, Object> tapp = new LinkedHashMap<>();
        tapp.put("tappID", id);
        tapp.put("text", text);
        tapp.put("name", text.toLowerCase());
        return tapp;
    }

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        String[] parts = path.split("/");
        // /v1/sites/<siteId>/<what...> and /v1/tapps/<tappId>
        if (parts.length < 4 || !"v1".equals(parts[1])) return false;
        if ("tapps".equals(parts[2])) {
            StubServer.send(exchange, 200, "text/html", "<html><body><h1>Tapp " + parts[3] + "</h1></body></html>");
            return true;
        }
        List<Map<String, Object>> site = sites.get(parts[3]);
        if (!"sites".equals(parts[2]) || site == null || parts.length < 5) return false;
        String what = String.join("/", java.util.Arrays.copyOfRange(parts, 4, parts.length));
        switch (what) {
            case "settings":
                String base = "https://" + HOST + "/v1/tapps/";
                List<Map<String, Object>> children = new ArrayList<>();
                for (Map<String, Object> t : site) {
                    Map<String, Object> child = new LinkedHashMap<>(t);
                    child.put("url", base + t.get("tappID"));
                    children.add(child);
                }
                Map<String, Object> settings = new LinkedHashMap<>();
                settings.put("themeColor", "#37913C");
                settings.put("gaIds", List.of());
                settings.put("groups", List.of(Map.of("children", children)));
                settings.put("forceLogin", forceLogin);
                settings.put("loginDialogUrl", "https://auth.appvendor.example/v2/dialog?siteId=" + parts[3]);
                StubServer.send(exchange, 200, "application/json", new Gson().toJson(settings));
                return true;
            case "user":
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                JsonObject person = auth == null || !auth.startsWith("Bearer ") ? null : login.verify(auth.substring(7));
                if (person == null) {
                    StubServer.send(exchange, 401, "text/plain", "");
                    return true;
                }
                List<Map<String, String>> guarded = new ArrayList<>();
                for (String id : login.guarded.getOrDefault(person.get("PersonID").getAsString(), List.of())) guarded.add(Map.of("personId", id));
                StubServer.send(exchange, 200, "application/json", new Gson().toJson(Map.of("uacGroups", List.of(), "guardedAccounts", guarded)));
                return true;
            case "push/registration":
            case "push/action":
                if (!"POST".equals(exchange.getRequestMethod())) return false;
                (what.equals("push/action") ? pushActions : registrations).add(new String(body, StandardCharsets.UTF_8));
                StubServer.send(exchange, 200, "application/json", "{}");
                return true;
            default:
                return false;
        }
    }
}
