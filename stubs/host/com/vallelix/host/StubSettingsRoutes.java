/*
 * STAND-IN backend (see StubServer): the settings endpoints (privacy, do not disturb, devices, feedback, menu items, roles), answering from the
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
        if (path.length >= 3 && path[2].equals("profile")) return profile(s, r, user, key, path);
        if (path.length >= 3 && path[2].equals("dnd")) return dnd(s, r, user, network, path);
        if (path.length == 3 && path[2].equals("menu-items") && r.method.equals("GET")) {
            JsonObject items = child(settings(s), "menuItems");
            String networkEid = network.get("eid").getAsString();
            return s.json(200, items.has(networkEid) ? items.get(networkEid) : new JsonArray());
        }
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

    /**
     * GET networks/{n}/dnd/{userEid}: a member's do-not-disturb state (off, 22:00-07:00, when never set); PUT
     * networks/{n}/dnd: changes the signed-in user's; PUT networks/{n}/dnd/timezone {timeZone}: the zone its
     * schedule runs in.
     */
    private static StubServer.Reply dnd(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        JsonObject all = child(settings(s), "dnd");
        String networkEid = network.get("eid").getAsString();
        if (path.length == 4 && r.method.equals("GET")) {
            if (!network.getAsJsonObject("members").has(path[3])) return s.error(404, 1004, "No such member");
            return s.json(200, dndOf(all, networkEid + "/" + path[3]));
        }
        String key = networkEid + "/" + user.get("eid").getAsString();
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        if (path.length == 4 && path[3].equals("timezone") && r.method.equals("PUT")) {
            dndOf(all, key).add("timeZone", body.get("timeZone"));
            return new StubServer.Reply(204, null, null, null);
        }
        if (path.length != 3 || !r.method.equals("PUT")) return null;
        JsonObject mine = dndOf(all, key);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!mine.has(e.getKey())) return s.error(422, 1005, "No such setting: " + e.getKey());
            mine.add(e.getKey(), e.getValue());
        }
        return s.json(200, mine);
    }

    private static final java.util.regex.Pattern PHONE = java.util.regex.Pattern.compile("[0-9 ()-]{4,20}");
    private static final java.util.regex.Pattern EMAIL = java.util.regex.Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /**
     * GET networks/{n}/profile: the signed-in user with the contact info; PUT networks/{n}/profile/contact
     * {address, telephoneNumbers, emailAddresses}: replaces it (422 for a malformed number or address).
     */
    private static StubServer.Reply profile(StubServer s, StubServer.Request r, JsonObject user, String key, String[] path) {
        JsonObject contacts = child(settings(s), "contacts");
        if (path.length == 4 && path[3].equals("contact") && r.method.equals("PUT")) {
            JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
            JsonObject contact = new JsonObject();
            contact.add("address", body.has("address") ? body.get("address") : new JsonObject());
            contact.add("telephoneNumbers", body.has("telephoneNumbers") ? body.get("telephoneNumbers") : new JsonArray());
            contact.add("emailAddresses", body.has("emailAddresses") ? body.get("emailAddresses") : new JsonArray());
            for (JsonElement e : contact.getAsJsonArray("telephoneNumbers")) {
                if (!PHONE.matcher(e.getAsJsonObject().get("value").getAsString()).matches()) return s.error(422, 1005, "Not a phone number");
            }
            for (JsonElement e : contact.getAsJsonArray("emailAddresses")) {
                if (!EMAIL.matcher(e.getAsJsonObject().get("value").getAsString()).matches()) return s.error(422, 1005, "Not an e-mail address");
            }
            contacts.add(key, contact);
        } else if (path.length != 3 || !r.method.equals("GET")) {
            return null;
        }
        JsonObject profile = new JsonObject();
        profile.add("eid", user.get("eid"));
        profile.addProperty("fullName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        if (contacts.has(key)) contacts.getAsJsonObject(key).entrySet().forEach(e -> profile.add(e.getKey(), e.getValue()));
        return s.json(200, profile);
    }

    private static JsonObject dndOf(JsonObject all, String key) {
        if (!all.has(key)) {
            JsonObject off = new JsonObject();
            off.addProperty("enabled", false);
            off.addProperty("schedule", false);
            off.addProperty("startTime", "22:00");
            off.addProperty("endTime", "07:00");
            all.add(key, off);
        }
        return all.getAsJsonObject(key);
    }

    /**
     * GET devices/{id}: the signed-in user's device registration (404 for another's or an unknown one); PUT
     * devices: registers or replaces it.
     */
    static StubServer.Reply devices(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        JsonObject devices = child(settings(s), "devices");
        String owner = user.get("eid").getAsString();
        if (path.length == 2 && r.method.equals("GET")) {
            JsonObject entry = devices.has(path[1]) ? devices.getAsJsonObject(path[1]) : null;
            if (entry == null || !entry.get("owner").getAsString().equals(owner)) return s.error(404, 1004, "No such device");
            return s.json(200, entry.get("device"));
        }
        if (path.length != 1 || !r.method.equals("PUT")) return null;
        JsonObject device = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String id = device.has("deviceId") ? device.get("deviceId").getAsString() : "";
        if (id.isEmpty()) return s.error(422, 1005, "deviceId is required");
        JsonObject old = devices.has(id) ? devices.getAsJsonObject(id) : null;
        if (old != null && !old.get("owner").getAsString().equals(owner)) return s.error(403, 1003, "Not your device");
        JsonObject entry = new JsonObject();
        entry.addProperty("owner", owner);
        entry.add("device", device);
        devices.add(id, entry);
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Device saved");
        return s.json(200, reply);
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
