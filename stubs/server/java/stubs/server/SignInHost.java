// Stand-in for the sign-in providers of the login dialog (Instagram, PayPal, Apple, Twitter; sign-in services are not
// rebuilt): GET /<provider>?redirect_uri=<uri> is the provider's sign-in page of the person signed in there. It
// redirects to the app's redirect URI with a fresh authorization code (Twitter: oauth_token and oauth_verifier),
// which it hands to the login host so that the login host accepts that code for that provider; with nobody
// signed in there it redirects with error=access_denied.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SignInHost implements StubServer.Host {
    public static final String HOST = "signin.appvendor.example";

    /** Provider → the person id signed in at that provider. */
    public final Map<String, String> people = new ConcurrentHashMap<>();
    private final LoginHost login;

    public SignInHost(LoginHost login) {
        this.login = login;
    }

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String redirect = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("redirect_uri=")) redirect = URLDecoder.decode(pair.substring(13), StandardCharsets.UTF_8);
        }
        if (redirect == null) return false;
        String provider = path.substring(1);
        String person = people.get(provider);
        String code = UUID.randomUUID().toString();
        String answer = person == null ? "error=access_denied"
                : provider.equals("Twitter") ? "oauth_token=" + UUID.randomUUID() + "&oauth_verifier=" + code : "code=" + code;
        if (person != null) login.accounts.put(provider, new String[]{code, person});
        exchange.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
        StubServer.send(exchange, 302, "text/plain", "");
        return true;
    }
}
