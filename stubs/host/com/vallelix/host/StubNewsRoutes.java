/*
 * STAND-IN backend (see StubServer): a network's news and events, answering from the server's state; their
 * seed data is stubs/data/seed_news.json, read into the state under "newsEvents" on first use.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.UUID;

public final class StubNewsRoutes {
    private StubNewsRoutes() {
    }

    /** The news and events of network [networkEid] ("news", "events"), seeded on first use. */
    public static synchronized JsonObject of(StubServer s, String networkEid) {
        if (!s.state.has("newsEvents")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_news.json"), StandardCharsets.UTF_8)) {
                s.state.add("newsEvents", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        JsonObject all = s.state.getAsJsonObject("newsEvents");
        if (!all.has(networkEid)) {
            JsonObject empty = new JsonObject();
            empty.add("news", new JsonArray());
            empty.add("events", new JsonArray());
            all.add(networkEid, empty);
        }
        return all.getAsJsonObject(networkEid);
    }

    /** networks/{n}/events/... and networks/{n}/news/...; null for other paths. */
    static synchronized StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        if (path[2].equals("events")) return events(s, r, user, network, path);
        if (path[2].equals("news")) return StubNewsItemRoutes.network(s, r, user, network, path);
        return null;
    }

    // ---- events ----

    /** GET/PUT networks/{n}/events/{eid}; POST networks/{n}/events. */
    private static StubServer.Reply events(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        StubServer.Reply more = StubEventRoutes.route(s, r, user, network, path);
        if (more != null) return more;
        JsonArray all = of(s, network.get("eid").getAsString()).getAsJsonArray("events");
        if (path.length == 3 && r.method.equals("POST")) {
            JsonObject event = new JsonObject();
            event.addProperty("eid", "evt-" + UUID.randomUUID());
            event.addProperty("authorEid", user.get("eid").getAsString());
            event.addProperty("createdAt", System.currentTimeMillis());
            String error = fillEvent(s, event, r, network);
            if (error != null) return s.error(422, 1005, error);
            all.add(event);
            return s.json(201, event);
        }
        JsonObject event = path.length > 3 ? StubServer.find(all, "eid", path[3]) : null;
        if (event == null) return s.error(404, 1004, "No such event");
        if (path.length == 4 && r.method.equals("GET")) return s.json(200, event);
        if (path.length == 4 && r.method.equals("PUT")) {
            String error = fillEvent(s, event, r, network);
            return error != null ? s.error(422, 1005, error) : s.json(200, event);
        }
        return null;
    }

    /** Copies an EventRequest into [event]; the reason it is refused, or null. */
    private static String fillEvent(StubServer s, JsonObject event, StubServer.Request r, JsonObject network) {
        JsonObject q = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String title = string(q, "title");
        String start = string(q, "startDate");
        String end = string(q, "endDate");
        if (title == null || title.isBlank()) return "An event needs a title";
        if (start == null) return "An event needs a start";
        if (end != null && LocalDateTime.parse(end).isBefore(LocalDateTime.parse(start))) return "An event can't end before it starts";
        for (String key : new String[] {"title", "body", "location", "startDate", "endDate", "recipientType"}) {
            event.add(key, q.get(key));
        }
        event.addProperty("isAllDay", q.has("isAllDay") && q.get("isAllDay").getAsBoolean());
        recipient(event, q, network);
        if (q.has("headerBackgroundEid")) event.add("headerBackgroundUrl", fileUrl(s, string(q, "headerBackgroundEid")));
        return null;
    }

    /** The recipient's eid and name: the network, one of its groups, or the invited users. */
    private static void recipient(JsonObject message, JsonObject q, JsonObject network) {
        String eid = string(q, "recipientEid");
        JsonObject group = eid == null ? null : StubServer.find(network.getAsJsonArray("groups"), "eid", eid);
        if (eid != null && eid.equals(network.get("eid").getAsString())) {
            message.addProperty("recipientName", network.get("name").getAsString());
        } else if (group != null) {
            message.addProperty("recipientName", group.get("name").getAsString());
        }
        message.addProperty("recipientEid", eid);
        if (q.has("userEids")) message.add("userEids", q.get("userEids"));
    }

    /** The address of uploaded file [eid], or JSON null. */
    private static JsonElement fileUrl(StubServer s, String eid) {
        JsonObject upload = eid == null ? null : StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid);
        return upload == null ? com.google.gson.JsonNull.INSTANCE : upload.get("url");
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
