/*
 * STAND-IN backend (see StubServer): what the update composer calls: uploads (multipart, kept in memory
 * and served back at files/{eid}), posting and editing updates and comments, the network's users (search,
 * paged), its groups (search, children) and the GIF service (search, metadata).
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

final class StubComposeRoutes {
    private StubComposeRoutes() {
    }

    /** GET files/{eid}: an uploaded file's bytes (no token: image loaders fetch these like any address). */
    static StubServer.Reply file(StubServer s, String eid) {
        byte[] bytes = s.files.get(eid);
        JsonObject meta = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid);
        if (bytes == null || meta == null) return s.error(404, 1004, "No such file");
        StubServer.Reply reply = new StubServer.Reply(200, meta.get("mime").getAsString(), null, null);
        reply.bytes = bytes;
        return reply;
    }

    /** GET gifs?query=: the GIFs whose title holds the query; GET gifs/{id}: one GIF's metadata. */
    static StubServer.Reply gifs(StubServer s, StubServer.Request r, String[] path) {
        JsonArray gifs = s.state.getAsJsonArray("gifs");
        if (path.length == 2) {
            JsonObject gif = StubServer.find(gifs, "id", path[1]);
            return gif == null ? s.error(404, 1004, "No such GIF") : s.json(200, gif);
        }
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement gif : gifs) {
            if (gif.getAsJsonObject().get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) found.add(gif);
        }
        return s.json(200, found);
    }

    /** The network's part: uploads, messages, groups and the users list. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        switch (path[2]) {
            case "uploads": return r.method.equals("POST") && path.length == 3 ? upload(s, r, network) : null;
            case "messages": return messages(s, r, user, network, path);
            case "groups": return r.method.equals("GET") ? groups(s, r, network) : null;
            case "users": return r.method.equals("GET") && path.length == 3 ? users(s, r, network) : null;
            default: return null;
        }
    }

    /** POST networks/{n}/uploads, multipart with the parts "type" and "file"; an empty file is refused (422). */
    private static StubServer.Reply upload(StubServer s, StubServer.Request r, JsonObject network) {
        int b = r.contentType.indexOf("boundary=");
        if (!r.contentType.startsWith("multipart/") || b < 0) return s.error(400, 1002, "Multipart expected");
        String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "");
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        String type = null, name = null, mime = "application/octet-stream";
        byte[] content = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            if (headers.contains("name=\"type\"")) type = value;
            if (headers.contains("name=\"file\"")) {
                int f = headers.indexOf("filename=\"");
                name = f < 0 ? "file" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) mime = line.substring(13).trim();
                }
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (content == null || type == null) return s.error(422, 1005, "A file and its type are required");
        if (content.length == 0) return s.error(422, 1005, "The file is empty");
        String eid = "file-" + UUID.randomUUID();
        s.files.put(eid, content);
        JsonObject upload = new JsonObject();
        upload.addProperty("eid", eid);
        upload.addProperty("url", s.baseUrl() + "files/" + eid);
        upload.addProperty("name", name);
        upload.addProperty("size", content.length);
        upload.addProperty("type", type);
        upload.addProperty("mime", mime);
        upload.addProperty("networkEid", network.get("eid").getAsString());
        s.state.getAsJsonArray("uploads").add(upload);
        return s.json(201, upload);
    }

    /** GET/PUT networks/{n}/messages/{eid}; POST networks/{n}/messages. Only the author edits (403). */
    private static StubServer.Reply messages(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        JsonArray all = s.state.getAsJsonArray("messages");
        String networkEid = network.get("eid").getAsString();
        if (path.length == 3 && r.method.equals("POST")) {
            JsonObject message = new JsonObject();
            message.addProperty("eid", "msg-" + UUID.randomUUID());
            message.addProperty("networkEid", networkEid);
            message.addProperty("authorEid", user.get("eid").getAsString());
            message.addProperty("createdAt", System.currentTimeMillis());
            String error = fill(s, message, r, network);
            if (error != null) return s.error(422, 1005, error);
            all.add(message);
            return s.json(201, message);
        }
        if (path.length != 4) return null;
        JsonObject message = StubServer.find(all, "eid", path[3]);
        if (message == null || !message.get("networkEid").getAsString().equals(networkEid)) return s.error(404, 1004, "No such message");
        if (r.method.equals("GET")) return s.json(200, message);
        if (!r.method.equals("PUT")) return null;
        if (!message.get("authorEid").getAsString().equals(user.get("eid").getAsString())) return s.error(403, 1003, "Only the author edits");
        String error = fill(s, message, r, network);
        return error != null ? s.error(422, 1005, error) : s.json(200, message);
    }

    /** Sets a message's body, recipient, files and GIFs from the request; the error text, or null. */
    private static String fill(StubServer s, JsonObject message, StubServer.Request r, JsonObject network) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String text = body.has("body") ? body.get("body").getAsString() : "";
        JsonArray fileEids = body.has("attachmentEids") ? body.getAsJsonArray("attachmentEids") : new JsonArray();
        JsonArray gifs = body.has("giphyIds") ? body.getAsJsonArray("giphyIds") : new JsonArray();
        if (text.isBlank() && fileEids.isEmpty() && gifs.isEmpty()) return "An empty message";
        JsonArray attachments = new JsonArray();
        for (JsonElement eid : fileEids) {
            JsonObject upload = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid.getAsString());
            if (upload == null) return "No such file: " + eid.getAsString();
            attachments.add(upload);
        }
        if (!message.has("type")) message.addProperty("type", body.has("type") ? body.get("type").getAsString() : "update");
        message.addProperty("body", text);
        message.add("attachments", attachments);
        message.add("giphyIds", gifs);
        if (body.has("recipientEid") && !body.get("recipientEid").isJsonNull()) {
            String recipient = body.get("recipientEid").getAsString();
            JsonObject group = recipient.equals(network.get("eid").getAsString()) ? null : StubServer.find(network.getAsJsonArray("groups"), "eid", recipient);
            if (group == null && !recipient.equals(network.get("eid").getAsString())) return "No such recipient: " + recipient;
            message.addProperty("recipientEid", recipient);
            message.addProperty("recipientType", group == null ? "network" : "group");
            message.addProperty("recipientName", group == null ? network.get("name").getAsString() : group.get("name").getAsString());
        }
        return null;
    }

    /** GET networks/{n}/groups[?parentEid=][&query=]: the network and its top groups, or a group with its children. */
    private static StubServer.Reply groups(StubServer s, StubServer.Request r, JsonObject network) {
        JsonArray groups = network.has("groups") ? network.getAsJsonArray("groups") : new JsonArray();
        String parent = r.query.get("parentEid");
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonArray answer = new JsonArray();
        if (parent == null) {
            JsonObject self = new JsonObject();
            self.addProperty("eid", network.get("eid").getAsString());
            self.addProperty("name", network.get("name").getAsString());
            self.addProperty("type", "network");
            self.addProperty("hasChildren", false);
            if (network.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) answer.add(self);
        } else {
            JsonObject group = StubServer.find(groups, "eid", parent);
            if (group == null) return s.error(404, 1004, "No such group");
            answer.add(groupFor(group, groups));
        }
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            String groupParent = group.has("parentEid") ? group.get("parentEid").getAsString() : null;
            boolean level = query.isEmpty() ? java.util.Objects.equals(groupParent, parent) : parent == null || parent.equals(groupParent);
            if (level && group.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) answer.add(groupFor(group, groups));
        }
        return s.json(200, answer);
    }

    private static JsonObject groupFor(JsonObject group, JsonArray groups) {
        JsonObject answer = group.deepCopy();
        answer.addProperty("type", "group");
        boolean children = false;
        for (JsonElement other : groups) {
            JsonObject o = other.getAsJsonObject();
            children |= o.has("parentEid") && o.get("parentEid").getAsString().equals(group.get("eid").getAsString());
        }
        answer.addProperty("hasChildren", children);
        return answer;
    }

    /** GET networks/{n}/users?query=&page=&limit=: the members whose name holds the query, by name, a page at a time. */
    private static StubServer.Reply users(StubServer s, StubServer.Request r, JsonObject network) {
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "20")));
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonElement element : s.state.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            String name = u.get("firstName").getAsString() + " " + u.get("lastName").getAsString();
            if (network.getAsJsonObject("members").has(u.get("eid").getAsString()) && name.toLowerCase(Locale.ROOT).contains(query)) {
                JsonObject item = new JsonObject();
                item.addProperty("eid", u.get("eid").getAsString());
                item.addProperty("fullName", name);
                found.add(item);
            }
        }
        found.sort(java.util.Comparator.comparing(o -> o.get("fullName").getAsString()));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) items.add(found.get(i));
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        answer.addProperty("hasMore", page * limit < found.size());
        return s.json(200, answer);
    }
}
