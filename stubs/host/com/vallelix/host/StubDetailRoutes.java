/*
 * STAND-IN backend (see StubServer): what the update detail screens call: one message as the signed-in user sees
 * it (author, counts, reactions, the options the user has), its comments and a comment's replies (paged), posting
 * and deleting comments, reactions and who reacted, settings (lock, pin...), reports, translations (the stand-in
 * only marks the text as translated), edit history, recipients and one user's profile.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StubDetailRoutes {
    private StubDetailRoutes() {
    }

    /** The network's part this file serves, or null to let the other routes answer. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String kind = path[2];
        if (kind.equals("users") && path.length == 4 && r.method.equals("GET")) return profile(s, network, path[3]);
        if (kind.equals("reports") && path.length == 3 && r.method.equals("POST")) return new StubServer.Reply(201, null, null, null);
        if (!kind.equals("messages")) return null;
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        if (path.length == 3) {
            boolean comment = r.method.equals("POST") && body.has("recipientType") && "message".equals(str(body, "recipientType"));
            return comment ? postComment(s, user, network, body) : null;
        }
        JsonObject message = message(s, network, path[3]);
        if (path.length == 4 && r.method.equals("PUT")) {
            // an edit (served by the composer's routes): the version it replaces goes to the history first
            if (message != null && str(message, "authorEid").equals(str(user, "eid")) && body.has("body")) {
                JsonObject version = new JsonObject();
                version.addProperty("body", str(message, "body"));
                version.addProperty("editedAt", System.currentTimeMillis());
                version.add("attachments", message.has("attachments") ? message.get("attachments").deepCopy() : new JsonArray());
                array(message, "history").add(version);
            }
            return null;
        }
        if (message == null) return s.error(404, 1004, "No such message");
        String userEid = str(user, "eid");
        if (path.length == 4) {
            switch (r.method) {
                case "GET": return s.json(200, view(s, message, network, userEid));
                case "DELETE": return delete(s, message, userEid);
                case "PATCH": return settings(s, message, network, user, body);
                default: return null;
            }
        }
        if (path.length != 5) return null;
        switch (path[4] + " " + r.method) {
            case "comments GET": return comments(s, r, message, network, userEid);
            case "reaction PUT": return react(s, message, userEid, body);
            case "reactions GET": return reactors(s, r, message);
            case "translation GET": return translation(s, message);
            case "history GET": return history(s, message);
            case "recipients GET": return s.json(200, recipients(message, network));
            default: return null;
        }
    }

    static JsonObject message(StubServer s, JsonObject network, String eid) {
        JsonObject message = StubServer.find(s.state.getAsJsonArray("messages"), "eid", eid);
        return message == null || !str(message, "networkEid").equals(str(network, "eid")) ? null : message;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonArray()) o.add(field, new JsonArray());
        return o.getAsJsonArray(field);
    }

    private static JsonObject object(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonObject()) o.add(field, new JsonObject());
        return o.getAsJsonObject(field);
    }

    private static String fullName(JsonObject user) {
        return str(user, "firstName") + " " + str(user, "lastName");
    }

    /** The comments on [message] (an update), or the replies when [message] is a comment. */
    private static List<JsonObject> children(StubServer s, JsonObject message) {
        boolean reply = str(message, "type").equals("comment");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.state.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (!str(m, "type").equals("comment")) continue;
            boolean match = reply ? str(m, "parentCommentEid").equals(str(message, "eid"))
                    : str(m, "parentEid").equals(str(message, "eid")) && str(m, "parentCommentEid").isEmpty();
            if (match) found.add(m);
        }
        found.sort(Comparator.comparingLong(m -> m.has("createdAt") ? m.get("createdAt").getAsLong() : 0));
        return found;
    }

    /** A message as [userEid] sees it: its author, counts, reactions and the options this user has. */
    static JsonObject view(StubServer s, JsonObject message, JsonObject network, String userEid) {
        JsonObject view = message.deepCopy();
        view.remove("reactions");
        view.remove("history");
        JsonObject author = StubServer.find(s.state.getAsJsonArray("users"), "eid", str(message, "authorEid"));
        JsonObject a = new JsonObject();
        a.addProperty("eid", str(message, "authorEid"));
        a.addProperty("fullName", author == null ? "" : fullName(author));
        a.addProperty("isAnonymized", author == null || flag(author, "anonymized"));
        view.add("author", a);
        boolean comment = str(message, "type").equals("comment");
        int count = children(s, message).size();
        view.addProperty(comment ? "numReplies" : "numComments", count);
        JsonObject reactions = object(message, "reactions");
        JsonArray stats = new JsonArray();
        for (String type : new String[]{"LIKE", "LOVE", "CELEBRATE", "LAUGH", "SURPRISED", "SAD"}) {
            int total = 0;
            for (Map.Entry<String, JsonElement> e : reactions.entrySet()) if (e.getValue().getAsString().equals(type)) total++;
            if (total == 0) continue;
            JsonObject stat = new JsonObject();
            stat.addProperty("total", total);
            stat.addProperty("type", type);
            stats.add(stat);
        }
        view.add("reactionStats", stats);
        view.addProperty("numReactions", reactions.size());
        JsonObject mine = new JsonObject();
        mine.addProperty("hasReacted", reactions.has(userEid));
        if (reactions.has(userEid)) mine.add("reactionType", reactions.get(userEid));
        view.add("endUserMetadata", mine);
        view.addProperty("isEdited", !array(message, "history").isEmpty());
        if (flag(message, "isPinned")) {
            JsonObject pinner = StubServer.find(s.state.getAsJsonArray("users"), "eid", str(message, "pinnedByEid"));
            view.addProperty("pinnedBy", pinner == null ? "" : fullName(pinner));
        }
        if (comment && !str(message, "parentCommentEid").isEmpty()) {
            JsonObject parent = message(s, network, str(message, "parentCommentEid"));
            view.addProperty("isParentCommentDeleted", parent == null || flag(parent, "isDeleted"));
        }
        JsonArray options = new JsonArray();
        boolean mineToo = str(message, "authorEid").equals(userEid);
        if (!flag(message, "isDeleted")) {
            if (mineToo) options.add("EDIT");
            if (!array(message, "history").isEmpty()) options.add("EDIT_HISTORY");
            if (mineToo) options.add("DELETE");
            if (!comment) {
                options.add(flag(message, "isPinned") ? "UNPIN" : "PIN");
                if (mineToo) options.add(flag(message, "isLocked") ? "UNLOCK" : "LOCK");
                options.add(array(message, "subscribers").contains(new com.google.gson.JsonPrimitive(userEid)) ? "NOTIFICATIONS_OFF" : "NOTIFICATIONS_ON");
            }
            options.add("TRANSLATE");
            options.add("REMOVE_TRANSLATION");
            if (!mineToo) {
                options.add("REPORT_MESSAGE");
                options.add("REPORT_USER");
                options.add("BLOCK_MESSAGE");
                options.add("BLOCK_USER");
            }
        }
        view.add("options", options);
        return view;
    }

    /** GET .../comments?parentCommentEid=&offset=&limit=: a page of the comments (or of one comment's replies). */
    private static StubServer.Reply comments(StubServer s, StubServer.Request r, JsonObject message, JsonObject network, String userEid) {
        JsonObject parent = message;
        String thread = r.query.get("parentCommentEid");
        if (thread != null && !thread.isEmpty()) {
            parent = message(s, network, thread);
            if (parent == null) return s.error(404, 1004, "No such comment");
        }
        List<JsonObject> all = children(s, parent);
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "10")));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.add(view(s, all.get(i), network, userEid));
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("hasMore", offset + limit < all.size());
        return s.json(200, page);
    }

    /** POST messages with recipientType "message": a comment on an update, or a reply to a comment. Empty: 422. */
    private static StubServer.Reply postComment(StubServer s, JsonObject user, JsonObject network, JsonObject body) {
        JsonObject target = message(s, network, str(body, "recipientEid"));
        if (target == null) return s.error(404, 1004, "No such message");
        if (flag(target, "isLocked")) return s.error(403, 1003, "Comments are turned off");
        JsonArray files = new JsonArray();
        if (body.has("attachmentEids")) {
            for (JsonElement eid : body.getAsJsonArray("attachmentEids")) {
                JsonObject upload = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid.getAsString());
                if (upload == null) return s.error(422, 1005, "No such file: " + eid.getAsString());
                files.add(upload);
            }
        }
        JsonArray gifs = body.has("giphyIds") ? body.getAsJsonArray("giphyIds") : new JsonArray();
        String text = str(body, "body");
        if (text.isBlank() && files.isEmpty() && gifs.isEmpty()) return s.error(422, 1005, "An empty comment");
        boolean reply = str(target, "type").equals("comment");
        JsonObject comment = new JsonObject();
        comment.addProperty("eid", "cmt-" + UUID.randomUUID());
        comment.addProperty("networkEid", str(network, "eid"));
        comment.addProperty("authorEid", str(user, "eid"));
        comment.addProperty("type", "comment");
        comment.addProperty("body", text);
        comment.addProperty("parentEid", reply ? str(target, "parentEid") : str(target, "eid"));
        if (reply) comment.addProperty("parentCommentEid", str(target, "eid"));
        comment.addProperty("recipientEid", str(target, "eid"));
        comment.addProperty("recipientType", "message");
        comment.addProperty("createdAt", System.currentTimeMillis());
        comment.add("attachments", files);
        comment.add("giphyIds", gifs);
        s.state.getAsJsonArray("messages").add(comment);
        return s.json(201, comment);
    }

    /** An update goes; a comment with replies stays as "deleted" so its thread can still be read. Only the author (403). */
    private static StubServer.Reply delete(StubServer s, JsonObject message, String userEid) {
        if (!str(message, "authorEid").equals(userEid)) return s.error(403, 1003, "Only the author deletes");
        if (str(message, "type").equals("comment") && !children(s, message).isEmpty()) {
            message.addProperty("isDeleted", true);
            message.addProperty("body", "");
        } else {
            s.state.getAsJsonArray("messages").remove(message);
        }
        return new StubServer.Reply(204, null, null, null);
    }

    /** PATCH: lock (the author only), pin, comments, reactions, notifications. */
    private static StubServer.Reply settings(StubServer s, JsonObject message, JsonObject network, JsonObject user, JsonObject body) {
        String userEid = str(user, "eid");
        if (body.has("isLocked") && !str(message, "authorEid").equals(userEid)) return s.error(403, 1003, "Only the author locks");
        for (String field : new String[]{"isLocked", "isCommentable", "isReactable", "isPinned"}) {
            if (body.has(field) && !body.get(field).isJsonNull()) message.addProperty(field, body.get(field).getAsBoolean());
        }
        if (body.has("isPinned")) message.addProperty("pinnedByEid", userEid);
        if (body.has("isSubscribed") && !body.get("isSubscribed").isJsonNull()) {
            JsonArray subscribers = array(message, "subscribers");
            subscribers.remove(new com.google.gson.JsonPrimitive(userEid));
            if (body.get("isSubscribed").getAsBoolean()) subscribers.add(userEid);
        }
        return s.json(200, view(s, message, network, userEid));
    }

    /** PUT .../reaction {"type": "LOVE"}, or {"type": null} to take it back. */
    private static StubServer.Reply react(StubServer s, JsonObject message, String userEid, JsonObject body) {
        if (flag(message, "isLocked")) return s.error(403, 1003, "Reactions are turned off");
        JsonObject reactions = object(message, "reactions");
        JsonElement type = body.get("type");
        if (type == null || type instanceof JsonNull) reactions.remove(userEid);
        else reactions.addProperty(userEid, type.getAsString());
        return new StubServer.Reply(204, null, null, null);
    }

    /** GET .../reactions?type=: who reacted (with that type). */
    private static StubServer.Reply reactors(StubServer s, StubServer.Request r, JsonObject message) {
        String type = r.query.get("type");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonElement> e : object(message, "reactions").entrySet()) {
            if (type != null && !type.equals(e.getValue().getAsString())) continue;
            JsonObject u = StubServer.find(s.state.getAsJsonArray("users"), "eid", e.getKey());
            JsonObject reactor = new JsonObject();
            reactor.addProperty("eid", e.getKey());
            reactor.addProperty("fullName", u == null ? "" : fullName(u));
            reactor.addProperty("type", e.getValue().getAsString());
            list.add(reactor);
        }
        return s.json(200, list);
    }

    /** No real translation: the text comes back marked as translated. */
    private static StubServer.Reply translation(StubServer s, JsonObject message) {
        JsonObject t = new JsonObject();
        t.addProperty("body", "[translated] " + str(message, "body"));
        t.addProperty("isHtml", false);
        return s.json(200, t);
    }

    /** The versions of a message, newest (the current one) first. */
    private static StubServer.Reply history(StubServer s, JsonObject message) {
        JsonArray list = new JsonArray();
        JsonObject current = new JsonObject();
        current.addProperty("body", str(message, "body"));
        JsonArray earlier = array(message, "history");
        current.addProperty("editedAt", earlier.isEmpty() ? (message.has("createdAt") ? message.get("createdAt").getAsLong() : 0)
                : earlier.get(earlier.size() - 1).getAsJsonObject().get("editedAt").getAsLong());
        current.add("attachments", message.has("attachments") ? message.get("attachments") : new JsonArray());
        list.add(current);
        for (int i = earlier.size() - 1; i >= 0; i--) list.add(earlier.get(i));
        return s.json(200, list);
    }

    /** A message's recipient: its group, or the whole network. */
    private static JsonArray recipients(JsonObject message, JsonObject network) {
        JsonArray list = new JsonArray();
        JsonObject recipient = new JsonObject();
        boolean group = str(message, "recipientType").equals("group");
        recipient.addProperty("eid", group ? str(message, "recipientEid") : str(network, "eid"));
        recipient.addProperty("name", group ? str(message, "recipientName") : str(network, "name"));
        recipient.addProperty("type", group ? "group" : "network");
        list.add(recipient);
        return list;
    }

    /** GET networks/{n}/users/{u}: a member's profile (name, birthday, languages, phones, e-mail, address). */
    private static StubServer.Reply profile(StubServer s, JsonObject network, String userEid) {
        JsonObject u = StubServer.find(s.state.getAsJsonArray("users"), "eid", userEid);
        if (u == null || !network.getAsJsonObject("members").has(userEid)) return s.error(404, 1004, "No such user");
        JsonObject answer = u.has("profile") ? u.getAsJsonObject("profile").deepCopy() : new JsonObject();
        answer.addProperty("eid", userEid);
        answer.addProperty("fullName", fullName(u));
        JsonObject name = new JsonObject();
        name.addProperty("firstName", str(u, "firstName"));
        name.addProperty("lastName", str(u, "lastName"));
        answer.add("name", name);
        JsonArray emails = new JsonArray();
        JsonObject email = new JsonObject();
        email.addProperty("value", str(u, "email"));
        email.addProperty("isPrimary", true);
        emails.add(email);
        answer.add("emailAddresses", emails);
        return s.json(200, answer);
    }
}
