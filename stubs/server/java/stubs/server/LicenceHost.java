// Stand-in for the BLE library's licence server (licence.ble.example). It refuses every licence it is asked
// about, so BleManager.tryGet stays closed in every run.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public final class LicenceHost implements StubServer.Host {
    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!path.equals("/check")) return false;
        StubServer.send(exchange, 403, "application/json", "{\"granted\":false}");
        return true;
    }
}
