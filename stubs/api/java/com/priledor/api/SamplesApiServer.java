/*
 * Stand-in for the app's samples API (the backend that receives ring samples from RingSyncWorker),
 * which cannot be reached from here. A small HTTP server on 127.0.0.1 built on the JDK's own
 * com.sun.net.httpserver: POST /api/ring/samples with "Authorization: Bearer TOKEN" and a JSON body
 * {deviceId, kind, samples: [{sampleId, ...}, ...]}. It refuses a wrong token (401), keeps the
 * samples per device in memory, one row per sampleId (a repeat replaces the row), and answers
 * {"upserted": n} with the number of rows it stored (distinct sampleIds in the request); a body it
 * cannot use gets 400.
 * Runs alone (JDK 17 single-file launch): java stubs/api/java/com/priledor/api/SamplesApiServer.java PORT TOKEN
 */
package com.priledor.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SamplesApiServer {
    private final String token;
    private final HttpServer server;
    /** deviceId -> (sampleId -> sample). */
    private final Map<String, Map<String, Map<String, Object>>> rows = new HashMap<>();
    /** deviceId -> kind named by its last upload. */
    private final Map<String, String> kinds = new HashMap<>();
    /** Sample count of every accepted POST, in arrival order. */
    private final List<Integer> batches = new ArrayList<>();

    public SamplesApiServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/ring/samples", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stored rows of one device by sampleId (a copy), empty when it sent nothing. */
    public synchronized Map<String, Map<String, Object>> rows(String deviceId) {
        return new LinkedHashMap<>(rows.getOrDefault(deviceId, new LinkedHashMap<>()));
    }

    public synchronized String kind(String deviceId) {
        return kinds.get(deviceId);
    }

    public synchronized List<Integer> batches() {
        return new ArrayList<>(batches);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = "{\"error\":\"method\"}";
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = "{\"error\":\"unauthorized\"}";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Integer upserted = store(body);
                status = upserted == null ? 400 : 200;
                reply = upserted == null ? "{\"error\":\"bad body\"}" : "{\"upserted\":" + upserted + "}";
            }
        } catch (RuntimeException badJson) {
            status = 400;
            reply = "{\"error\":\"bad body\"}";
        }
        System.out.println("SamplesApiServer " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
            + " -> " + status + " " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Stores a request body and gives the number of rows written (its distinct sampleIds); null when
     * it lacks a deviceId, a samples array or a sampleId.
     */
    @SuppressWarnings("unchecked")
    private synchronized Integer store(String body) {
        Object parsed = new Json(body).document();
        if (!(parsed instanceof Map)) return null;
        Map<String, Object> request = (Map<String, Object>) parsed;
        Object deviceId = request.get("deviceId");
        Object samples = request.get("samples");
        if (!(deviceId instanceof String) || ((String) deviceId).isEmpty() || !(samples instanceof List)) return null;
        for (Object sample : (List<Object>) samples) {
            if (!(sample instanceof Map) || !(((Map<String, Object>) sample).get("sampleId") instanceof String)) return null;
        }
        Map<String, Map<String, Object>> deviceRows = rows.computeIfAbsent((String) deviceId, k -> new LinkedHashMap<>());
        Set<String> stored = new HashSet<>();
        for (Object sample : (List<Object>) samples) {
            Map<String, Object> row = (Map<String, Object>) sample;
            deviceRows.put((String) row.get("sampleId"), row);
            stored.add((String) row.get("sampleId"));
        }
        if (request.get("kind") instanceof String) kinds.put((String) deviceId, (String) request.get("kind"));
        batches.add(((List<Object>) samples).size());
        return stored.size();
    }

    /** A plain JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object document() {
            Object value = value();
            space();
            if (at != text.length()) throw new IllegalArgumentException("trailing text at " + at);
            return value;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("end of text");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                space();
                if (peek('}')) return map;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                space();
                if (peek(']')) return list;
                do {
                    list.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            return Double.parseDouble(text.substring(start, at));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(e);
                }
            }
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw new IllegalArgumentException("expected " + c + " at " + at);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java SamplesApiServer.java PORT TOKEN");
            System.exit(2);
        }
        SamplesApiServer server = new SamplesApiServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("SamplesApiServer listening on http://127.0.0.1:" + server.port() + "/api/ring/samples");
    }
}
