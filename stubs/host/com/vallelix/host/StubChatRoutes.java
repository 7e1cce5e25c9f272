/*
 * STAND-IN backend (see StubServer): the chat of a network, answering from the server's state; its seed data
 * is stubs/data/seed_chat.json, read into the state under "chat" on first use: the conversations (members,
 * those who left, who muted it, the messages), the users with do not disturb on and the deleted users.
 * A chat message is posted like an update (POST networks/{n}/messages, type "private") to a conversation or
 * to a user; the first message to a user starts their one-on-one conversation.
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class StubChatRoutes {
    private StubChatRoutes() {
    }

    /** The chat part of the state, seeded on first use. */
    public static synchronized JsonObject chat(StubServer s) {
        if (!s.state.has("chat")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_chat.json"), StandardCharsets.UTF_8)) {
                s.state.add("chat", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("chat");
    }

    /** networks/{n}/conversations/..., and POST networks/{n}/messages of type "private"; null for other paths. */
    static synchronized StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String me = user.get("eid").getAsString();
        String networkEid = network.get("eid").getAsString();
        if (path[2].equals("messages") && path.length == 3 && r.method.equals("POST")) {
            JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : null;
            if (body == null || !body.has("type") || !body.get("type").getAsString().equals("private")) return null;
            return send(s, body, me, network);
        }
        if (!path[2].equals("conversations")) return null;
        if (path.length == 3 && r.method.equals("GET")) {
            String with = r.query.get("userEids");
            return with != null ? lookUp(s, me, network, with) : list(s, r, me, networkEid);
        }
        if (path.length == 3 && r.method.equals("POST")) {
            JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
            List<String> users = new ArrayList<>();
            if (body.has("userEids")) body.getAsJsonArray("userEids").forEach(e -> users.add(e.getAsString()));
            if (users.isEmpty() || !network.getAsJsonObject("members").keySet().containsAll(users)) return s.error(422, 1005, "No such users");
            JsonObject found = find(s, me, networkEid, users);
            return s.json(found == null ? 201 : 200, forUser(s, found == null ? create(s, me, networkEid, users) : found, me));
        }
        JsonObject conversation = conversation(s, me, networkEid, path[3]);
        if (conversation == null) return s.error(404, 1004, "No such conversation");
        if (path.length == 4 && r.method.equals("GET")) return s.json(200, forUser(s, conversation, me));
        if (path.length != 5) return null;
        if (path[4].equals("messages") && r.method.equals("GET")) {
            List<JsonElement> messages = new ArrayList<>();
            conversation.getAsJsonArray("messages").forEach(messages::add);
            java.util.Collections.reverse(messages);
            return page(s, r, messages, m -> message(s, m.getAsJsonObject()));
        }
        if (path[4].equals("mute") && r.method.equals("PUT")) {
            boolean muted = r.json != null && r.json.getAsJsonObject().has("muted") && r.json.getAsJsonObject().get("muted").getAsBoolean();
            JsonArray mutedBy = conversation.getAsJsonArray("mutedBy");
            mutedBy.remove(new com.google.gson.JsonPrimitive(me));
            if (muted) mutedBy.add(me);
            return s.json(200, forUser(s, conversation, me));
        }
        if (path[4].equals("leave") && r.method.equals("POST")) {
            conversation.getAsJsonArray("left").add(me);
            JsonObject announcement = newMessage(me, "announcement", name(s, me) + " left the conversation");
            conversation.getAsJsonArray("messages").add(announcement);
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    /** GET conversations?page=&limit=: the user's conversations, latest activity first. */
    private static StubServer.Reply list(StubServer s, StubServer.Request r, String me, String networkEid) {
        List<JsonElement> mine = new ArrayList<>();
        for (JsonElement e : chat(s).getAsJsonArray("conversations")) {
            if (isMember(e.getAsJsonObject(), me, networkEid)) mine.add(e);
        }
        mine.sort(Comparator.comparing((JsonElement e) -> lastActivity(e.getAsJsonObject())).reversed());
        return page(s, r, mine, e -> forUser(s, e.getAsJsonObject(), me));
    }

    /** GET conversations?userEids=a,b: the conversation with exactly these users; for one user without one, an unsaved one (no eid). */
    private static StubServer.Reply lookUp(StubServer s, String me, JsonObject network, String with) {
        List<String> users = Arrays.asList(with.split(","));
        if (!network.getAsJsonObject("members").keySet().containsAll(users)) return s.error(422, 1005, "No such users");
        JsonObject found = find(s, me, network.get("eid").getAsString(), users);
        JsonArray items = new JsonArray();
        if (found != null) {
            items.add(forUser(s, found, me));
        } else if (users.size() == 1) {
            JsonObject unsaved = new JsonObject();
            unsaved.addProperty("eid", "");
            JsonArray participants = new JsonArray();
            participants.add(participant(s, users.get(0)));
            unsaved.add("participants", participants);
            items.add(unsaved);
        }
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("hasMore", false);
        return s.json(200, page);
    }

    /** A chat message to a conversation (recipientType "conversation") or to a user, who gets a one-on-one conversation. */
    private static StubServer.Reply send(StubServer s, JsonObject body, String me, JsonObject network) {
        JsonObject chat = chat(s);
        if (chat.has("refuseSends") && chat.get("refuseSends").getAsInt() > 0) {
            chat.addProperty("refuseSends", chat.get("refuseSends").getAsInt() - 1);
            return s.error(503, 1006, "Chat is unavailable, try again");
        }
        String networkEid = network.get("eid").getAsString();
        String recipient = body.has("recipientEid") && !body.get("recipientEid").isJsonNull() ? body.get("recipientEid").getAsString() : "";
        String type = body.has("recipientType") && !body.get("recipientType").isJsonNull() ? body.get("recipientType").getAsString() : "";
        String text = body.has("body") ? body.get("body").getAsString() : "";
        JsonArray fileEids = body.has("attachmentEids") ? body.getAsJsonArray("attachmentEids") : new JsonArray();
        if (text.isBlank() && fileEids.isEmpty()) return s.error(422, 1005, "An empty message");
        JsonArray attachments = new JsonArray();
        for (JsonElement eid : fileEids) {
            JsonObject upload = StubServer.find(s.state.getAsJsonArray("uploads"), "eid", eid.getAsString());
            if (upload == null) return s.error(422, 1005, "No such file: " + eid.getAsString());
            attachments.add(upload);
        }
        JsonObject conversation;
        if (type.equals("user")) {
            if (!network.getAsJsonObject("members").has(recipient)) return s.error(422, 1005, "No such recipient: " + recipient);
            conversation = find(s, me, networkEid, List.of(recipient));
            if (conversation == null) conversation = create(s, me, networkEid, List.of(recipient));
        } else {
            conversation = conversation(s, me, networkEid, recipient);
            if (conversation == null) return s.error(404, 1004, "No such conversation");
        }
        for (JsonElement member : conversation.getAsJsonArray("members")) {
            if (!member.getAsString().equals(me) && deleted(s, member.getAsString()) && conversation.getAsJsonArray("members").size() == 2) {
                return s.error(422, 1005, "This user was deleted");
            }
        }
        JsonObject message = newMessage(me, "private", text);
        message.add("attachments", attachments);
        conversation.getAsJsonArray("messages").add(message);
        JsonObject answer = message(s, message);
        answer.addProperty("recipientEid", conversation.get("eid").getAsString());
        answer.addProperty("recipientType", "conversation");
        return s.json(201, answer);
    }

    private static JsonObject newMessage(String author, String type, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("eid", "chat-msg-" + UUID.randomUUID());
        message.addProperty("type", type);
        message.addProperty("body", body);
        message.addProperty("authorEid", author);
        message.addProperty("createdAt", Instant.now().toString());
        message.add("attachments", new JsonArray());
        return message;
    }

    private static JsonObject create(StubServer s, String me, String networkEid, List<String> users) {
        JsonObject conversation = new JsonObject();
        conversation.addProperty("eid", "conv-" + UUID.randomUUID());
        conversation.addProperty("networkEid", networkEid);
        conversation.addProperty("createdAt", Instant.now().toString());
        JsonArray members = new JsonArray();
        members.add(me);
        users.forEach(members::add);
        conversation.add("members", members);
        conversation.add("left", new JsonArray());
        conversation.add("mutedBy", new JsonArray());
        conversation.add("messages", new JsonArray());
        chat(s).getAsJsonArray("conversations").add(conversation);
        return conversation;
    }

    /** The user's conversation (not left) with exactly these other members and no title, or null. */
    private static JsonObject find(StubServer s, String me, String networkEid, List<String> users) {
        Set<String> wanted = new HashSet<>(users);
        wanted.add(me);
        for (JsonElement e : chat(s).getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            Set<String> members = new HashSet<>();
            c.getAsJsonArray("members").forEach(m -> members.add(m.getAsString()));
            if (isMember(c, me, networkEid) && !c.has("title") && members.equals(wanted)) return c;
        }
        return null;
    }

    private static JsonObject conversation(StubServer s, String me, String networkEid, String eid) {
        JsonObject c = StubServer.find(chat(s).getAsJsonArray("conversations"), "eid", eid);
        return c != null && isMember(c, me, networkEid) ? c : null;
    }

    private static boolean isMember(JsonObject c, String me, String networkEid) {
        com.google.gson.JsonPrimitive user = new com.google.gson.JsonPrimitive(me);
        return c.get("networkEid").getAsString().equals(networkEid) && c.getAsJsonArray("members").contains(user)
                && !c.getAsJsonArray("left").contains(user);
    }

    private static String lastActivity(JsonObject c) {
        JsonArray messages = c.getAsJsonArray("messages");
        return messages.isEmpty() ? c.get("createdAt").getAsString()
                : messages.get(messages.size() - 1).getAsJsonObject().get("createdAt").getAsString();
    }

    private static JsonObject forUser(StubServer s, JsonObject c, String me) {
        JsonObject answer = new JsonObject();
        answer.addProperty("eid", c.get("eid").getAsString());
        if (c.has("title")) answer.addProperty("title", c.get("title").getAsString());
        JsonArray participants = new JsonArray();
        for (JsonElement m : c.getAsJsonArray("members")) {
            if (!m.getAsString().equals(me) && !c.getAsJsonArray("left").contains(m)) participants.add(participant(s, m.getAsString()));
        }
        answer.add("participants", participants);
        JsonArray messages = c.getAsJsonArray("messages");
        if (!messages.isEmpty()) answer.add("lastMessage", message(s, messages.get(messages.size() - 1).getAsJsonObject()));
        answer.addProperty("muted", c.getAsJsonArray("mutedBy").contains(new com.google.gson.JsonPrimitive(me)));
        return answer;
    }

    private static JsonObject participant(StubServer s, String eid) {
        JsonObject p = new JsonObject();
        p.addProperty("eid", eid);
        p.addProperty("fullName", name(s, eid));
        p.addProperty("isDndEnabled", chat(s).getAsJsonArray("dnd").contains(new com.google.gson.JsonPrimitive(eid)));
        p.addProperty("isDeleted", deleted(s, eid));
        return p;
    }

    private static boolean deleted(StubServer s, String eid) {
        return chat(s).getAsJsonArray("deleted").contains(new com.google.gson.JsonPrimitive(eid));
    }

    private static String name(StubServer s, String eid) {
        JsonObject u = StubServer.find(s.state.getAsJsonArray("users"), "eid", eid);
        return u == null ? eid : u.get("firstName").getAsString() + " " + u.get("lastName").getAsString();
    }

    /** A message with its author's name; attachments as uploaded (eid, url, name, size, type, mime). */
    private static JsonObject message(StubServer s, JsonObject m) {
        JsonObject answer = m.deepCopy();
        answer.addProperty("authorName", name(s, m.get("authorEid").getAsString()));
        return answer;
    }

    /** ?page= (from 1) &limit= of the items, each turned into its answer. */
    private static StubServer.Reply page(StubServer s, StubServer.Request r, List<JsonElement> all, java.util.function.Function<JsonElement, JsonObject> answer) {
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "20")));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(all.size(), page * limit); i++) items.add(answer.apply(all.get(i)));
        JsonObject result = new JsonObject();
        result.add("items", items);
        result.addProperty("hasMore", all.size() > page * limit);
        return s.json(200, result);
    }
}
