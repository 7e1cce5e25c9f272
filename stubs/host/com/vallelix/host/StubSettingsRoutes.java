/*
 * STAND-IN backend (see StubServer): the settings endpoints (privacy, feedback, roles...), answering from the
 * server's state; their seed data is stubs/data/seed_settings.json, read into the state under
 * "settings" on first use.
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
import java.util.Map;

public final class StubSettingsRoutes {
    private StubSettingsRoutes() {
    }

    /** The settings part of the state, seeded on first use. */
    public static synchronized JsonObject settings(StubServer s) {
        if (!s.state.has("settings")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_settings.json"), StandardCharsets.UTF_8)) {
                s.state.add("settings", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("settings");
    }

    /** networks/{n}/... of a member of network n; null for paths that are not settings. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String key = network.get("eid").getAsString() + "/" + user.get("eid").getAsString();
        if (path.length == 3 && path[2].equals("privacy-settings")) return privacy(s, r, key);
        if (path.length == 3 && path[2].equals("roles") && r.method.equals("GET")) {
            JsonObject roles = child(settings(s), "roles");
            String networkEid = network.get("eid").getAsString();
            return s.json(200, roles.has(networkEid) ? roles.get(networkEid) : new JsonArray());
        }
        if (path.length == 3 && path[2].equals("feedback") && r.method.equals("POST")) return feedback(s, r, key);
        return null;
    }

    /** GET/PUT networks/{n}/privacy-settings: shareEmail, and shareUsageData where the network asks for it. */
    private static StubServer.Reply privacy(StubServer s, StubServer.Request r, String key) {
        JsonObject all = child(settings(s), "privacySettings");
        JsonObject mine = all.has(key) ? all.getAsJsonObject(key) : new JsonObject();
        if (!mine.has("shareEmail")) mine.addProperty("shareEmail", false);
        all.add(key, mine);
        if (r.method.equals("GET")) return s.json(200, mine);
        if (!r.method.equals("PUT")) return null;
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!mine.has(e.getKey())) return s.error(422, 1005, "No such setting: " + e.getKey());
            mine.add(e.getKey(), e.getValue());
        }
        return s.json(200, mine);
    }

    /** POST networks/{n}/feedback {type, accepted}: records the answer; an accepted one gets the survey's form. */
    private static StubServer.Reply feedback(StubServer s, StubServer.Request r, String key) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        JsonObject forms = child(settings(s), "feedbackForms");
        String type = body.has("type") ? body.get("type").getAsString() : "";
        if (!forms.has(type) || !body.has("accepted")) return s.error(422, 1005, "Unknown survey: " + type);
        JsonObject answer = body.deepCopy();
        answer.addProperty("member", key);
        if (!settings(s).has("feedbackAnswers")) settings(s).add("feedbackAnswers", new JsonArray());
        settings(s).getAsJsonArray("feedbackAnswers").add(answer);
        JsonObject reply = new JsonObject();
        if (body.get("accepted").getAsBoolean()) reply.add("formUrl", forms.get(type));
        return s.json(200, reply);
    }

    static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name)) parent.add(name, new JsonObject());
        return parent.getAsJsonObject(name);
    }
}
