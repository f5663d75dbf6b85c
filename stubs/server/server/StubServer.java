/*
 * Stand-in for the product server that the app calls; the real one can't be had here. A small HTTP
 * server on this machine that does the work on its own data folder: users.txt (name:password),
 * products.txt (code, title, images, open or login, Property=value pairs), images/ (the product
 * images), and what it stores: codes.txt (reported codes) and reports/ (uploaded reports and photos).
 *
 * Start: java stubs/server/server/StubServer.java [port, default 8080] [data folder, default stubs/server/data]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    private final Path data;
    private final HttpServer http;
    /** session id -> user name */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("Server stand-in on http://localhost:" + port + "/ with data in " + data.toAbsolutePath());
    }

    public static StubServer start(int port, Path data) throws IOException {
        return new StubServer(port, data);
    }

    private StubServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/login", this::login);
        http.createContext("/codes", this::codes);
        http.createContext("/product", this::product);
        http.createContext("/images/", this::image);
        http.createContext("/feedback", this::feedback);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get("username");
        boolean known = user != null && Files.readAllLines(data.resolve("users.txt")).contains(user + ":" + form.get("password"));
        if (!known) {
            send(ex, 200, "application/json", "{\"status\":\"1\"}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        send(ex, 200, "application/json", "{\"status\":\"0\",\"date\":" + System.currentTimeMillis() / 1000 + "}");
    }

    /** The user of the request's session cookie, or null. */
    private String user(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";\\s*"))
                if (cookie.startsWith("session=") && sessions.containsKey(cookie.substring(8)))
                    return sessions.get(cookie.substring(8));
        return null;
    }

    private void codes(HttpExchange ex) throws IOException {
        String codes = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("codes");
        String user = user(ex);
        if (user == null || codes == null || !codes.startsWith("[")) {
            send(ex, 200, "application/json", "{\"status\":\"1\"}");
            return;
        }
        Files.writeString(data.resolve("codes.txt"), user + "\t" + codes + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(ex, 200, "application/json", "{\"status\":\"0\"}");
    }

    private void product(HttpExchange ex) throws IOException {
        String code = parseQuery(ex.getRequestURI().getRawQuery()).get("code");
        for (String line : Files.readAllLines(data.resolve("products.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length < 4 || !f[0].equals(code))
                continue;
            if (f[3].equals("login") && user(ex) == null) {
                send(ex, 200, "application/json", "[{\"status\":\"1\"}]");
                return;
            }
            String[] images = f[2].split(",");
            StringBuilder json = new StringBuilder("[{\"status\":\"0\"},{\"image\":" + quote(images[0]) + "},{\"image\":[");
            for (int i = 0; i < images.length; i++)
                json.append(i > 0 ? "," : "").append(quote(images[i]));
            json.append("]},{\"productType\":").append(quote(f[1])).append("}");
            for (int i = 4; i < f.length; i++) {
                String[] property = f[i].split("=", 2);
                json.append(",{").append(quote(property[0])).append(":").append(quote(property[1])).append("}");
            }
            send(ex, 200, "application/json", json.append("]").toString());
            return;
        }
        send(ex, 200, "application/json", "[{\"status\":\"2\"}]");
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/images/".length());
        Path file = data.resolve("images").resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such image");
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    /** Stores a multipart report: its fields in report.txt and its photo, if any, beside it. */
    private void feedback(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            send(ex, 400, "application/json", "{\"status\":\"1\"}");
            return;
        }
        // a line break in front makes the first boundary look like the others
        byte[] body = ("\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] boundary = ("\r\n--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        // each part: boundary, line break, headers, blank line, content; "--" after a boundary ends the body
        while (start >= 0 && start + boundary.length + 2 <= body.length && body[start + boundary.length] != '-') {
            int from = start + boundary.length + 2;
            int end = indexOf(body, boundary, from);
            int contentAt = indexOf(body, headersEnd, from);
            if (end < 0 || contentAt < 0 || contentAt > end)
                break;
            String headers = new String(body, from, contentAt - from, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, contentAt + 4, end);
            String fileName = attribute(headers, "filename");
            if (fileName != null)
                files.put(Paths.get(fileName).getFileName().toString(), content);
            else if (attribute(headers, "name") != null)
                fields.put(attribute(headers, "name"), new String(content, StandardCharsets.UTF_8));
            start = end;
        }
        if (!fields.containsKey("json")) {
            send(ex, 400, "application/json", "{\"status\":\"1\"}");
            return;
        }
        try {
            Path report = Files.createDirectories(data.resolve("reports").resolve(System.currentTimeMillis() + "-" + UUID.randomUUID()));
            StringBuilder text = new StringBuilder();
            fields.forEach((k, v) -> text.append(k).append('=').append(v.replace("\n", "\\n")).append('\n'));
            Files.writeString(report.resolve("report.txt"), text, StandardCharsets.UTF_8);
            for (Map.Entry<String, byte[]> file : files.entrySet())
                Files.write(report.resolve(file.getKey()), file.getValue());
        } catch (IOException e) {
            send(ex, 500, "application/json", "{\"status\":\"1\"}");
            return;
        }
        send(ex, 200, "application/json", "{\"status\":\"0\"}");
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (haystack[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0)
            at = headers.indexOf(";" + key + "=\"");
        if (at < 0)
            return null;
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null)
            return values;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
