/*
 * STAND-IN backend (see StubServer): a network's news. News items are kept with the other messages (type "news"),
 * so comments, reactions, settings, recipients and deleting are served by StubDetailRoutes; this file serves the
 * list (by status, paged, newest first; drafts and scheduled items only to their author), one item (reading it
 * marks it read), creating and editing (refused without a title), duplicating (a draft copy), acknowledging, the
 * groups one may post news to, and who read or acknowledged an item. Seeded from stubs/data/seed_news.json
 * (StubNewsRoutes.of) on first use.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class StubNewsItemRoutes {
    private StubNewsItemRoutes() {
    }

    /** networks/{n}/news/... (networks/{n}/news/recipients: the groups one may post news to); null for other paths. */
    static synchronized StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        seed(s, network);
        String userEid = user.get("eid").getAsString();
        if (!path[2].equals("news")) return null;
        if (path.length == 4 && path[3].equals("recipients") && r.method.equals("GET")) return s.json(200, recipients(s, network, userEid));
        if (path.length == 3 && r.method.equals("GET")) return list(s, r, network, userEid);
        if (path.length == 3 && r.method.equals("POST")) {
            if (!isAuthor(s, network, userEid)) return s.error(403, 1003, "You may not post news");
            JsonObject news = new JsonObject();
            news.addProperty("eid", "news-" + UUID.randomUUID());
            news.addProperty("networkEid", network.get("eid").getAsString());
            news.addProperty("type", "news");
            news.addProperty("authorEid", userEid);
            news.addProperty("createdAt", System.currentTimeMillis());
            String error = fill(s, news, r, network);
            if (error != null) return s.error(422, 1005, error);
            s.state.getAsJsonArray("messages").add(news);
            return s.json(201, view(s, news, network, userEid));
        }
        JsonObject news = path.length > 3 ? item(s, network, path[3], userEid) : null;
        if (news == null) return s.error(404, 1004, "No such news item");
        String action = (path.length == 5 ? path[4] + " " : "") + r.method;
        switch (action) {
            case "GET":
                add(news, "readers", userEid);
                return s.json(200, view(s, news, network, userEid));
            case "PUT": {
                if (!news.get("authorEid").getAsString().equals(userEid)) return s.error(403, 1003, "Only the author edits");
                String error = fill(s, news, r, network);
                return error != null ? s.error(422, 1005, error) : s.json(200, view(s, news, network, userEid));
            }
            case "duplicate POST": {
                JsonObject copy = news.deepCopy();
                copy.addProperty("eid", "news-" + UUID.randomUUID());
                copy.addProperty("authorEid", userEid);
                copy.addProperty("status", "DRAFT");
                copy.addProperty("createdAt", System.currentTimeMillis());
                for (String field : new String[]{"readers", "acknowledgers", "reactions", "history", "subscribers", "isPinned"}) copy.remove(field);
                s.state.getAsJsonArray("messages").add(copy);
                return s.json(201, view(s, copy, network, userEid));
            }
            case "acknowledge POST":
                if (!flag(news, "isAcknowledgeable")) return s.error(422, 1005, "Nothing to acknowledge");
                add(news, "readers", userEid);
                add(news, "acknowledgers", userEid);
                return s.json(200, view(s, news, network, userEid));
            default:
                return null;
        }
    }

    /** Moves the network's seeded news into the messages, once. */
    static void seed(StubServer s, JsonObject network) {
        JsonObject own = StubNewsRoutes.of(s, network.get("eid").getAsString());
        if (own.has("newsSeeded")) return;
        own.addProperty("newsSeeded", true);
        for (JsonElement element : own.getAsJsonArray("news")) {
            JsonObject news = element.getAsJsonObject().deepCopy();
            news.addProperty("networkEid", network.get("eid").getAsString());
            news.addProperty("type", "news");
            s.state.getAsJsonArray("messages").add(news);
        }
    }

    static boolean isAuthor(StubServer s, JsonObject network, String userEid) {
        JsonObject own = StubNewsRoutes.of(s, network.get("eid").getAsString());
        return own.has("newsAuthors") && own.getAsJsonArray("newsAuthors").contains(new JsonPrimitive(userEid));
    }

    /** The news item [eid] if [userEid] may see it: drafts and scheduled items only to their author. */
    private static JsonObject item(StubServer s, JsonObject network, String eid, String userEid) {
        JsonObject message = StubDetailRoutes.message(s, network, eid);
        if (message == null || !"news".equals(str(message, "type"))) return null;
        return visible(message, userEid) ? message : null;
    }

    private static boolean visible(JsonObject news, String userEid) {
        return str(news, "status").equals("PUBLISHED") || str(news, "authorEid").equals(userEid);
    }

    /** GET networks/{n}/news?status=A,B&offset=&limit=: a page, newest first, as {items, hasMore, total}. */
    private static StubServer.Reply list(StubServer s, StubServer.Request r, JsonObject network, String userEid) {
        Set<String> statuses = new HashSet<>(Arrays.asList(r.query.getOrDefault("status", "PUBLISHED").split(",")));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : s.state.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if (!"news".equals(str(message, "type")) || !str(message, "networkEid").equals(network.get("eid").getAsString())) continue;
            if (statuses.contains(str(message, "status")) && visible(message, userEid)) found.add(message);
        }
        found.sort(Comparator.comparingLong((JsonObject o) -> o.get("createdAt").getAsLong()).reversed());
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "10")));
        JsonArray items = new JsonArray();
        for (JsonObject news : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            items.add(view(s, news, network, userEid));
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        answer.addProperty("hasMore", offset + items.size() < found.size());
        answer.addProperty("total", found.size());
        return s.json(200, answer);
    }

    /** The item as [userEid] sees it (StubDetailRoutes' view) with whether they read and acknowledged it, and the counts. */
    private static JsonObject view(StubServer s, JsonObject news, JsonObject network, String userEid) {
        JsonObject view = StubDetailRoutes.view(s, news, network, userEid);
        view.addProperty("isRead", array(news, "readers").contains(new JsonPrimitive(userEid)));
        view.addProperty("isAcknowledgedByUser", array(news, "acknowledgers").contains(new JsonPrimitive(userEid)));
        view.addProperty("numReaders", array(news, "readers").size());
        view.addProperty("numAcknowledged", array(news, "acknowledgers").size());
        view.remove("readers");
        view.remove("acknowledgers");
        return view;
    }

    /** Copies a NewsRequest into [news]; the reason it is refused, or null. */
    private static String fill(StubServer s, JsonObject news, StubServer.Request r, JsonObject network) {
        JsonObject q = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String title = str(q, "title");
        if (title.isBlank()) return "A news item needs a title";
        JsonArray attachments = new JsonArray();
        if (q.has("attachmentEids")) {
            for (JsonElement eid : q.getAsJsonArray("attachmentEids")) {
                JsonObject upload = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid.getAsString());
                if (upload == null) return "No such file: " + eid.getAsString();
                attachments.add(upload);
            }
        }
        String recipient = str(q, "recipientEid");
        JsonObject group = recipient.isEmpty() ? null : StubServer.find(StubPeopleRoutes.groups(network), "eid", recipient);
        boolean toNetwork = recipient.equals(network.get("eid").getAsString());
        if (!toNetwork && group == null) return "No such recipient: " + recipient;
        if (q.has("headerBackgroundEid") && !q.get("headerBackgroundEid").isJsonNull()) {
            JsonObject cover = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", str(q, "headerBackgroundEid"));
            if (cover == null) news.remove("headerImage");
            else news.addProperty("headerImage", str(cover, "url"));
        }
        long publishAt = q.has("publishAt") && !q.get("publishAt").isJsonNull() ? q.get("publishAt").getAsLong() : System.currentTimeMillis();
        String status = str(q, "status").isEmpty() ? "PUBLISHED" : str(q, "status");
        if (status.equals("PUBLISHED") && publishAt > System.currentTimeMillis()) status = "SCHEDULED";
        news.addProperty("title", title);
        news.addProperty("body", str(q, "body"));
        news.add("attachments", attachments);
        news.addProperty("recipientEid", recipient);
        news.addProperty("recipientType", toNetwork ? "network" : "group");
        news.addProperty("recipientName", toNetwork ? network.get("name").getAsString() : group.get("name").getAsString());
        news.addProperty("isAcknowledgeable", flag(q, "isAcknowledgeable"));
        news.addProperty("isCommentable", !q.has("isCommentable") || flag(q, "isCommentable"));
        news.addProperty("isReactable", !q.has("isReactable") || flag(q, "isReactable"));
        news.addProperty("publishAt", publishAt);
        news.addProperty("status", status);
        return null;
    }

    /** The network (for its news authors) and the groups they admin. */
    private static JsonArray recipients(StubServer s, JsonObject network, String userEid) {
        JsonArray answer = new JsonArray();
        if (!isAuthor(s, network, userEid)) return answer;
        JsonObject self = new JsonObject();
        self.addProperty("eid", network.get("eid").getAsString());
        self.addProperty("name", network.get("name").getAsString());
        self.addProperty("type", "network");
        answer.add(self);
        for (JsonElement element : StubPeopleRoutes.groups(network)) {
            JsonObject group = element.getAsJsonObject();
            if (group.has("adminEids") && group.getAsJsonArray("adminEids").contains(new JsonPrimitive(userEid))) answer.add(group.deepCopy());
        }
        return answer;
    }

    /** The users who read ([type] READERS) or acknowledged (ACKNOWLEDGERS) the news item [eid]. */
    static synchronized Set<String> people(StubServer s, JsonObject network, String eid, String type) {
        seed(s, network);
        Set<String> eids = new HashSet<>();
        JsonObject news = eid == null ? null : StubDetailRoutes.message(s, network, eid);
        if (news != null) for (JsonElement e : array(news, type.equals("READERS") ? "readers" : "acknowledgers")) eids.add(e.getAsString());
        return eids;
    }

    private static void add(JsonObject news, String field, String userEid) {
        JsonArray list = array(news, field);
        if (!list.contains(new JsonPrimitive(userEid))) list.add(userEid);
    }

    private static JsonArray array(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonArray()) o.add(field, new JsonArray());
        return o.getAsJsonArray(field);
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }
}
