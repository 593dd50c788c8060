// Stand-in for the file servers pages name (files.example): it keeps the files posted to it (multipart form, each
// part under <path>/<file name>; the answer lists them as [{"name","url"}]) and serves a kept file on GET.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class FilesHost implements StubServer.Host {
    public static final String HOST = "files.example";
    /** Path → content. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public boolean handle(String path, HttpExchange exchange, byte[] body) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = files.get(path);
            if (file == null) return false;
            StubServer.send(exchange, 200, "application/octet-stream", file);
            return true;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) return false;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder answer = new StringBuilder("[");
        for (String part : text.split(Pattern.quote("--" + type.substring(at + 9)))) {
            int name = part.indexOf("filename=\"");
            int start = part.indexOf("\r\n\r\n");
            if (name < 0 || start < 0) continue;
            String file = path + "/" + part.substring(name + 10, part.indexOf('"', name + 10));
            byte[] all = part.getBytes(StandardCharsets.ISO_8859_1);
            files.put(file, Arrays.copyOfRange(all, start + 4, all.length - 2));
            answer.append(answer.length() == 1 ? "" : ",").append("{\"name\":\"").append(file)
                    .append("\",\"url\":\"https://").append(HOST).append(file).append("\"}");
        }
        StubServer.send(exchange, 200, "application/json", answer.append(']').toString());
        return true;
    }
}
