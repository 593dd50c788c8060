// Stand-in for the app's servers (its hosts are not reachable here): one small HTTP server on this machine.
// The app reaches it through ServerSetting (system property slitte.server = http://127.0.0.1:<port>), which
// turns https://<host>/<path> into /<host>/<path> here. Each host area is one handler class, registered below.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer implements AutoCloseable {

    /** Answers one request for one host; returns false when the path is not one of its own. */
    public interface Host {
        boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException;
    }

    private final HttpServer server;
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        // one line a host area
        register("licence.ble.example", new LicenceHost());
        register("qrcode.api.example", new QrCodeHost());
        register("backend.example", new CarSharingHost());
        LoggingHost logging = new LoggingHost(); register("logging.example", logging).register("logs.example", logging);
        register("bookings.company.example", new BookingHost());
        register("bookings.booking.example", new BookingHost());
        register("remotelock.example", new RemoteLockHost());
        LoginHost login = new LoginHost(); register("auth.appvendor.example", login).register("upload.appvendor.example", login);
        register(SiteHost.HOST, new SiteHost(login));
        register(SignInHost.HOST, new SignInHost(login));
        ArHost ar = new ArHost(); register("webapi.example", ar).register("models.example", ar);
        CodeScanHost scans = new CodeScanHost(); register("scan-api.example", scans).register("webapi.vendor.example", scans);
        register("beacon.backend.example", new BeaconHost());
        register(FilesHost.HOST, new FilesHost());
    }

    public StubServer register(String hostName, Host host) {
        hosts.put(hostName, host);
        return this;
    }

    public <T extends Host> T host(String hostName) {
        @SuppressWarnings("unchecked") T host = (T) hosts.get(hostName);
        return host;
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String full = exchange.getRequestURI().getRawPath();
            String rest = full.startsWith("/") ? full.substring(1) : full;
            int slash = rest.indexOf('/');
            String hostName = slash < 0 ? rest : rest.substring(0, slash);
            String path = slash < 0 ? "/" : rest.substring(slash);
            Host host = hosts.get(hostName);
            byte[] body = readAll(exchange.getRequestBody());
            System.out.println("stub server: " + exchange.getRequestMethod() + " " + full + " (" + body.length + " bytes)");
            if (host == null || !host.handle(path, exchange, body)) send(exchange, 404, "text/plain", "no such path");
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = new StubServer(port).start();
        System.out.println("stub server listening on " + s.base());
    }
}
