/*
 * Stand-in for the SDK's backend, which can't be had here: a small HTTP server (JDK only) that
 * serves the three paths the SDK posts to. Run from the repository root:
 *   java stubs/BackendStub.java 8095
 * POST /v2/api/config?appId=..   -> 200 {"details": <stubs/config.json with responding_time>}
 * POST /v2/api/chunks?appId=..   -> 200, prints the chunk's id and the counts of its event lists
 * POST /v1/api/apps/<appId>/logs -> 200, prints the counts of exceptions and internal events
 * A body that is not JSON gets 400.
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

public class BackendStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        Path configFile = Path.of(args.length > 1 ? args[1] : "stubs/config.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, configFile));
        server.start();
        System.out.println("backend stub listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange, Path configFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String appId = query != null && query.startsWith("appId=") ? query.substring(6) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object json;
        try {
            json = new Parser(body).parse();
        } catch (RuntimeException e) {
            log("bad request " + path + ": " + e.getMessage());
            reply(exchange, 400, "{\"error\":\"invalid JSON\"}");
            return;
        }
        if (path.equals("/v2/api/config")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> config = (Map<String, Object>) new Parser(Files.readString(configFile)).parse();
            config.put("responding_time", System.currentTimeMillis());
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("details", config);
            log("config app=" + appId + " answered");
            reply(exchange, 200, write(answer));
        } else if (path.equals("/v2/api/chunks")) {
            Map<?, ?> chunk = (Map<?, ?>) json;
            Map<?, ?> meta = (Map<?, ?>) chunk.get("chunk_meta");
            Map<?, ?> details = (Map<?, ?>) chunk.get("chunk_details");
            StringBuilder line = new StringBuilder("chunk app=" + appId + " id=" + (meta == null ? null : meta.get("id")));
            for (String list : new String[]{"app_events", "navigation_events", "system_events", "incidents"}) {
                line.append(' ').append(list).append('=').append(count(details == null ? null : details.get(list)));
            }
            log(line.toString());
            reply(exchange, 200, "{}");
        } else if (path.startsWith("/v1/api/apps/") && path.endsWith("/logs")) {
            Map<?, ?> report = (Map<?, ?>) json;
            log("logs app=" + path.split("/")[4] + " exceptions=" + count(report.get("exceptions"))
                    + " internal_events=" + count(report.get("internal_events")));
            reply(exchange, 200, "{}");
        } else {
            log("unknown path " + path);
            reply(exchange, 404, "{}");
        }
    }

    private static int count(Object list) {
        return list instanceof List ? ((List<?>) list).size() : 0;
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(write(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles or longs. */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        Object parse() {
            Object value = value();
            skip();
            if (pos != text.length()) throw new IllegalArgumentException("trailing text at " + pos);
            return value;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        private char next() {
            skip();
            if (pos >= text.length()) throw new IllegalArgumentException("unexpected end");
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + pos);
            pos++;
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                if (next() == '}') { pos++; return map; }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && pos++ >= 0);
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                if (next() == ']') { pos++; return list; }
                do {
                    list.add(value());
                } while (next() == ',' && pos++ >= 0);
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
            String number = text.substring(start, pos);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) throw new IllegalArgumentException("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }
    }
}
