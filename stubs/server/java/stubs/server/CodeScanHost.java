// Stand-in for the scanner's upload hosts: the nearby-device scans (scan-api.example, protobuf bodies, kept as
// sent) and the user's own QR image (webapi.vendor.example, a plain SVG naming the bearer token's holder).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CodeScanHost implements StubServer.Host {
    /** The scan bodies received, in order. */
    public final List<byte[]> scans = new CopyOnWriteArrayList<>();

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean bearer = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
        if (path.equals("/data-dirt/api/Scan")) {
            if (!bearer) StubServer.send(exchange, 401, "text/plain", "no token");
            else {
                scans.add(body);
                StubServer.send(exchange, 200, "text/plain", "");
            }
            return true;
        }
        if (path.equals("/ChaynsCodeAdministration/v1.0/ChaynsCode/Person")) {
            if (!bearer) StubServer.send(exchange, 401, "text/plain", "no token");
            else StubServer.send(exchange, 200, "image/svg+xml", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"64\" "
                    + "height=\"64\"><rect width=\"64\" height=\"64\" fill=\"#000\"/><rect x=\"8\" y=\"8\" width=\"48\" "
                    + "height=\"48\" fill=\"#fff\"/></svg>");
            return true;
        }
        return false;
    }
}
