/*
 * STAND-IN for the backend server, which can't be had here: a small HTTP server (the JDK's) on
 * 127.0.0.1 and a free port, keeping its state in memory, seeded from stubs/data/seed.json. Each
 * endpoint that the app's Retrofit services declare computes its answer from that state; what the
 * app posts shows in what it reads next. Sign-in by password is real; the SAML identity provider
 * is a plain page that redirects back with tokens.
 */
package com.vallelix.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer implements AutoCloseable {
    public static final Path SEED = Paths.get("stubs/data/seed.json");

    private final HttpServer server;
    private final Gson gson = new Gson();
    /** The seed data, changed in place by what the app sends. */
    public final JsonObject state;
    /** access token -> user e-mail; refresh token -> user e-mail. */
    final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** e-mail -> failed password attempts in a row. */
    final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();
    /** Uploaded files by eid: their bytes, kept in memory and served at files/{eid}. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private StubServer(JsonObject state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start() throws IOException {
        try (Reader reader = Files.newBufferedReader(SEED, StandardCharsets.UTF_8)) {
            return new StubServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** The base URL to give the app as its custom environment. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // ---- plumbing ----

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final JsonElement json;
        final String bearer;
        /** The body as sent, and its Content-Type (multipart uploads read these). */
        byte[] raw = new byte[0];
        String contentType = "";

        Request(String method, String path, Map<String, String> query, Map<String, String> form, JsonElement json, String bearer) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.json = json;
            this.bearer = bearer;
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final String body;
        final String location;
        /** A binary body (a served file) instead of [body]. */
        byte[] bytes;

        Reply(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    Reply json(int status, Object body) {
        return new Reply(status, "application/json", body instanceof JsonElement ? body.toString() : gson.toJson(body), null);
    }

    Reply error(int status, int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("message", message);
        return json(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = StubRoutes.route(this, read(exchange));
        } catch (RuntimeException e) {
            reply = error(500, 0, String.valueOf(e));
        }
        if (reply == null) reply = error(404, 1004, "Not found: " + exchange.getRequestURI().getPath());
        byte[] bytes = reply.bytes != null ? reply.bytes : reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        if (reply.contentType != null) exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? reply.contentType : reply.contentType + "; charset=utf-8");
        if (reply.location != null) exchange.getResponseHeaders().set("Location", reply.location);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request read(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = type.startsWith("application/x-www-form-urlencoded") ? decode(body) : Map.of();
        JsonElement json = type.startsWith("application/json") && !body.isEmpty() ? JsonParser.parseString(body) : null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                decode(exchange.getRequestURI().getRawQuery()), form, json, bearer);
        request.raw = raw;
        request.contentType = type;
        return request;
    }

    static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    String newToken() {
        return UUID.randomUUID().toString();
    }

    /** The signed-in user of a request, or null when its token is unknown. */
    JsonObject user(Request request) {
        String email = request.bearer == null ? null : accessTokens.get(request.bearer);
        return email == null ? null : find(state.getAsJsonArray("users"), "email", email);
    }

    static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(field) && value.equalsIgnoreCase(object.get(field).getAsString())) return object;
        }
        return null;
    }
}
