/*
 * Stand-in for the product API that the app talks to (the real server can't be had here).
 * Start it from the project's root with `java stubs/ProductApi.java PORT TOKEN`; it listens on
 * 127.0.0.1 and serves the data beside it in stubs/:
 *   POST /products    the request's filter JSON: pageNo and pageSize page through the products of
 *                     products.json whose fields equal the filter's other keys
 *                     -> {"products":{"list":[...]}}, each imageUrl on this server's /images/
 *   GET  /images/F    the file F from stubs/, 404 when there is none
 *   GET  /barcodes    barcodes.json
 *   POST /actions     records and prints the posted action ids, 200
 * /products and /barcodes answer 401 unless Authorization is "Bearer TOKEN".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("unchecked")
public class ProductApi {

    static final Path DATA = Path.of("stubs");
    static final List<String> uploads = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String bearer = "Bearer " + args[1];
        String base = "http://127.0.0.1:" + port;
        List<?> products = (List<?>) new Json(Files.readString(DATA.resolve("products.json"))).value();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/products", ex -> {
            if (!bearer.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            Map<String, Object> filter = (Map<String, Object>) new Json(body(ex)).value();
            int pageNo = ((Number) filter.getOrDefault("pageNo", 1.0)).intValue();
            int pageSize = ((Number) filter.getOrDefault("pageSize", 20.0)).intValue();
            List<Object> matching = new ArrayList<>();
            for (Object item : products) {
                Map<String, Object> product = new LinkedHashMap<>((Map<String, Object>) item);
                boolean match = true;
                for (Map.Entry<String, Object> e : filter.entrySet()) {
                    if (!e.getKey().equals("pageNo") && !e.getKey().equals("pageSize")) {
                        match &= Objects.equals(product.get(e.getKey()), e.getValue());
                    }
                }
                if (match) {
                    product.put("imageUrl", base + "/images/" + product.get("imageUrl"));
                    matching.add(product);
                }
            }
            int from = Math.max(0, Math.min(matching.size(), (pageNo - 1) * pageSize));
            int to = Math.min(matching.size(), from + Math.max(0, pageSize));
            Map<String, Object> page = Map.of("list", matching.subList(from, to));
            reply(ex, 200, Json.write(Map.of("products", page)));
        });
        server.createContext("/images/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/images/".length());
            Path file = DATA.resolve(name);
            if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !Files.isRegularFile(file)) {
                reply(ex, 404, "");
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/barcodes", ex -> {
            if (!bearer.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            reply(ex, 200, Files.readString(DATA.resolve("barcodes.json")));
        });
        server.createContext("/actions", ex -> {
            String ids = body(ex);
            synchronized (uploads) {
                uploads.add(ids);
                System.out.println("upload " + uploads.size() + ": " + ids);
            }
            reply(ex, 200, "");
        });
        server.start();
        System.out.println("Product API stand-in on " + base);
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers (as Double), true, false and null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    out.append(ch);
                }
                i++;
                return out.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object v) {
            if (v instanceof Map) {
                List<String> parts = new ArrayList<>();
                ((Map<?, ?>) v).forEach((k, x) -> parts.add(write(k) + ":" + write(x)));
                return "{" + String.join(",", parts) + "}";
            }
            if (v instanceof List) {
                List<String> parts = new ArrayList<>();
                ((List<?>) v).forEach(x -> parts.add(write(x)));
                return "[" + String.join(",", parts) + "]";
            }
            if (v instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char ch : ((String) v).toCharArray()) {
                    if (ch == '"' || ch == '\\') out.append('\\').append(ch);
                    else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
                return out.append('"').toString();
            }
            if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
                return Long.toString(((Double) v).longValue());
            }
            return String.valueOf(v);
        }
    }
}
