// Stand-in for the QR generator API (qrcode.api.example): GET /qrCodeGenerator/png?text=…&width=…&height=…&color=RRGGBB
// answers a PNG holding a real QR code (ZXing) of the text, its modules in the given colour.
package stubs.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class QrCodeHost implements StubServer.Host {
    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if (!path.equals("/qrCodeGenerator/png")) return false;
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String text = q.get("text");
        if (text == null || text.isEmpty()) {
            StubServer.send(exchange, 400, "text/plain", "text is missing");
            return true;
        }
        try {
            int width = Integer.parseInt(q.getOrDefault("width", "120"));
            int height = Integer.parseInt(q.getOrDefault("height", "120"));
            int color = 0xFF000000 | Integer.parseInt(q.getOrDefault("color", "000000"), 16);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? color : 0xFFFFFFFF);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            StubServer.send(exchange, 200, "image/png", png.toByteArray());
        } catch (NumberFormatException | WriterException e) {
            StubServer.send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
