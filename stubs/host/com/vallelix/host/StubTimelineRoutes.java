/*
 * STAND-IN backend (see StubServer): the timeline's part: the feeds (network, group, user; newest first, paged by
 * date), pinned messages, announcements, banners, polls (one, vote, retract, create, edit, end) and the global
 * search with its suggestions. Polls are messages of type "poll" (so comments and reactions are the detail routes');
 * stubs/data/seed_timeline.json adds them, the announcements and the banners on first use.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class StubTimelineRoutes {
    /** The result types the global search knows, in the order its sections come. */
    private static final String[] TYPES = {"USER", "GROUP", "BUSINESS_UNIT", "DEPARTMENT", "UPDATE", "POLL", "COMMENT"};

    private StubTimelineRoutes() {
    }

    /** The timeline's state ("announcements", "banners", "dismissed", "searches"), seeded on first use. */
    public static synchronized JsonObject of(StubServer s) {
        if (!s.state.has("timeline")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_timeline.json"), StandardCharsets.UTF_8)) {
                JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement poll : seed.remove("polls").getAsJsonArray()) s.state.getAsJsonArray("messages").add(poll);
                for (JsonElement message : seed.remove("messages").getAsJsonArray()) s.state.getAsJsonArray("messages").add(message);
                seed.add("dismissed", new JsonObject());
                seed.add("searches", new JsonObject());
                s.state.add("timeline", seed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("timeline");
    }

    /** The network paths this file serves, or null to let the other routes answer. */
    static synchronized StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        JsonObject timeline = of(s);
        String kind = path[2];
        String last = path[path.length - 1];
        boolean feed = last.equals("timeline") && r.method.equals("GET")
                && (path.length == 3 || path.length == 5 && (kind.equals("groups") || kind.equals("users")));
        if (feed) {
            if (timeline.has("failFeeds") && timeline.get("failFeeds").getAsInt() > 0) {
                timeline.addProperty("failFeeds", timeline.get("failFeeds").getAsInt() - 1);
                return s.error(503, 1006, "The timeline is not available");
            }
            return feed(s, r, user, network, path.length == 5 ? kind : null, path.length == 5 ? path[3] : null);
        }
        if (kind.equals("pinned") && path.length == 3 && r.method.equals("GET")) return pinned(s, user, network);
        if (kind.equals("postable-types") && path.length == 3 && r.method.equals("GET")) return postableTypes(s, r, user, network);
        if (kind.equals("announcements")) return announcements(s, r, user, network, path);
        if (kind.equals("banners") && path.length == 3 && r.method.equals("GET")) {
            JsonObject banners = timeline.getAsJsonObject("banners");
            return s.json(200, banners.has(str(network, "eid")) ? banners.get(str(network, "eid")) : new JsonObject());
        }
        if (kind.equals("polls")) return polls(s, r, user, network, path);
        if (kind.equals("search")) return search(s, r, user, network, path);
        return null;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static long time(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsLong() : 0;
    }

    private static JsonObject body(StubServer.Request r) {
        return r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
    }

    private static int number(StubServer.Request r, String name, int fallback) {
        String value = r.query.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    // ---- feeds ----

    /** A message that shows on a feed: an update, poll, event or published news item, not deleted, not a comment or chat. */
    private static boolean onFeed(JsonObject m, String networkEid) {
        String type = str(m, "type");
        return str(m, "networkEid").equals(networkEid) && !m.has("isDeleted")
                && (type.equals("update") || type.equals("poll") || type.equals("event")
                || type.equals("news") && (str(m, "status").isEmpty() || str(m, "status").equals("PUBLISHED")));
    }

    /** The network's messages and its events (as messages). */
    private static List<JsonObject> messages(StubServer s, JsonObject network) {
        StubNewsItemRoutes.seed(s, network);
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : s.state.getAsJsonArray("messages")) all.add(e.getAsJsonObject());
        for (JsonElement e : StubNewsRoutes.of(s, str(network, "eid")).getAsJsonArray("events")) {
            all.add(StubEventRoutes.message(s, network, str(e.getAsJsonObject(), "eid")));
        }
        return all;
    }

    /**
     * GET networks/{n}/postable-types?groupEid=&userEid=: what the user may post there: updates, polls and events to
     * the network (and news for its news authors) or to a group; to another user a private message.
     */
    private static StubServer.Reply postableTypes(StubServer s, StubServer.Request r, JsonObject user, JsonObject network) {
        JsonArray types = new JsonArray();
        String other = r.query.get("userEid");
        if (other != null && !other.isEmpty() && !other.equals(str(user, "eid"))) {
            types.add("private");
            return s.json(200, types);
        }
        types.add("update");
        types.add("poll");
        types.add("event");
        String group = r.query.get("groupEid");
        if ((group == null || group.isEmpty()) && StubNewsItemRoutes.isAuthor(s, network, str(user, "eid"))) types.add("news");
        return s.json(200, types);
    }

    /**
     * GET networks/{n}/timeline, .../groups/{g}/timeline, .../users/{u}/timeline ?before=millis&limit=: the
     * messages posted before [before] (all when absent), newest first; a group's are those sent to it, a user's
     * those they wrote. 404 for an unknown group or user, 410 for an anonymised user.
     */
    private static StubServer.Reply feed(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String kind, String eid) {
        if ("groups".equals(kind) && StubServer.find(network.getAsJsonArray("groups"), "eid", eid) == null) return s.error(404, 1004, "No such group");
        if ("users".equals(kind) && !network.getAsJsonObject("members").has(eid)) return s.error(404, 1004, "No such user");
        JsonObject profiles = StubPeopleRoutes.people(s).getAsJsonObject("profiles");
        if ("users".equals(kind) && profiles.has(eid) && profiles.getAsJsonObject(eid).has("isAnonymized")) return s.error(410, 1004, "This profile was removed");
        long before = r.query.containsKey("before") ? Long.parseLong(r.query.get("before")) : Long.MAX_VALUE;
        int limit = Math.max(1, number(r, "limit", 20));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : messages(s, network)) {
            if (!onFeed(m, str(network, "eid")) || time(m, "createdAt") >= before) continue;
            if ("groups".equals(kind) && !str(m, "recipientEid").equals(eid)) continue;
            if ("users".equals(kind) && !str(m, "authorEid").equals(eid)) continue;
            found.add(m);
        }
        found.sort((a, b) -> Long.compare(time(b, "createdAt"), time(a, "createdAt")));
        JsonArray items = new JsonArray();
        for (int i = 0; i < Math.min(limit, found.size()); i++) items.add(view(s, found.get(i), network, str(user, "eid")));
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("hasMore", found.size() > limit);
        return s.json(200, page);
    }

    /** A message as the user sees it (see StubDetailRoutes), with a poll's answers, votes and end. */
    static JsonObject view(StubServer s, JsonObject message, JsonObject network, String userEid) {
        JsonObject view = StubDetailRoutes.view(s, message, network, userEid);
        if (!str(message, "type").equals("poll")) return view;
        JsonArray answers = new JsonArray();
        int votes = 0;
        boolean voted = false;
        for (JsonElement e : message.getAsJsonArray("answers")) {
            JsonObject answer = e.getAsJsonObject();
            JsonArray voters = answer.getAsJsonArray("voters");
            JsonObject a = new JsonObject();
            a.addProperty("eid", str(answer, "eid"));
            a.addProperty("text", str(answer, "text"));
            a.addProperty("numVotes", voters.size());
            a.addProperty("isVoted", voters.contains(new JsonPrimitive(userEid)));
            votes += voters.size();
            voted |= voters.contains(new JsonPrimitive(userEid));
            answers.add(a);
        }
        view.add("answers", answers);
        view.addProperty("numVotes", votes);
        view.addProperty("hasVoted", voted);
        view.addProperty("isEnded", ended(message));
        if (str(message, "authorEid").equals(userEid) && !ended(message)) view.getAsJsonArray("options").add("END_POLL");
        return view;
    }

    private static boolean ended(JsonObject poll) {
        return poll.has("isEnded") && poll.get("isEnded").getAsBoolean()
                || poll.has("endsAt") && !poll.get("endsAt").isJsonNull() && time(poll, "endsAt") < System.currentTimeMillis();
    }

    /** GET networks/{n}/pinned: the pinned messages, newest first. */
    private static StubServer.Reply pinned(StubServer s, JsonObject user, JsonObject network) {
        JsonArray items = new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.state.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (onFeed(m, str(network, "eid")) && m.has("isPinned") && m.get("isPinned").getAsBoolean()) found.add(m);
        }
        found.sort((a, b) -> Long.compare(time(b, "createdAt"), time(a, "createdAt")));
        for (JsonObject m : found) items.add(view(s, m, network, str(user, "eid")));
        return s.json(200, items);
    }

    /** GET networks/{n}/announcements: those the user hasn't dismissed; POST .../announcements/{eid}/dismiss. */
    private static StubServer.Reply announcements(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        JsonObject timeline = of(s);
        JsonObject dismissed = timeline.getAsJsonObject("dismissed");
        if (!dismissed.has(str(user, "eid"))) dismissed.add(str(user, "eid"), new JsonArray());
        JsonArray mine = dismissed.getAsJsonArray(str(user, "eid"));
        JsonArray all = timeline.getAsJsonArray("announcements");
        if (path.length == 3 && r.method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (JsonElement e : all) {
                JsonObject a = e.getAsJsonObject();
                if (str(a, "networkEid").equals(str(network, "eid")) && !mine.contains(a.get("eid"))) items.add(a);
            }
            return s.json(200, items);
        }
        if (path.length == 5 && path[4].equals("dismiss") && r.method.equals("POST")) {
            JsonObject a = StubServer.find(all, "eid", path[3]);
            if (a == null || !str(a, "networkEid").equals(str(network, "eid"))) return s.error(404, 1004, "No such announcement");
            if (!mine.contains(a.get("eid"))) mine.add(a.get("eid"));
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    // ---- polls ----

    /**
     * GET/PUT networks/{n}/polls/{eid}; POST networks/{n}/polls; PUT/DELETE networks/{n}/polls/{eid}/vote;
     * POST networks/{n}/polls/{eid}/end. A poll needs a question, two answers or more and no end in the past (422).
     */
    private static StubServer.Reply polls(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String userEid = str(user, "eid");
        JsonObject body = body(r);
        if (path.length == 3 && r.method.equals("POST")) {
            JsonObject poll = new JsonObject();
            poll.addProperty("eid", "poll-" + UUID.randomUUID());
            poll.addProperty("networkEid", str(network, "eid"));
            poll.addProperty("authorEid", userEid);
            poll.addProperty("type", "poll");
            poll.addProperty("createdAt", System.currentTimeMillis());
            poll.add("answers", new JsonArray());
            String recipient = str(body, "recipientEid");
            JsonObject group = StubServer.find(network.getAsJsonArray("groups"), "eid", recipient);
            poll.addProperty("recipientEid", group == null ? str(network, "eid") : recipient);
            poll.addProperty("recipientType", group == null ? "network" : "group");
            poll.addProperty("recipientName", group == null ? str(network, "name") : str(group, "name"));
            String error = fill(poll, body);
            if (error != null) return s.error(422, 1005, error);
            s.state.getAsJsonArray("messages").add(poll);
            return s.json(201, view(s, poll, network, userEid));
        }
        if (path.length < 4) return null;
        JsonObject poll = StubDetailRoutes.message(s, network, path[3]);
        if (poll == null || !str(poll, "type").equals("poll") || poll.has("isDeleted")) return s.error(404, 1004, "No such poll");
        boolean author = str(poll, "authorEid").equals(userEid);
        String action = (path.length == 5 ? path[4] : "") + " " + r.method;
        switch (action) {
            case " GET":
                break;
            case " PUT": {
                if (!author) return s.error(403, 1003, "Only its author edits a poll");
                String error = fill(poll, body);
                if (error != null) return s.error(422, 1005, error);
                break;
            }
            case "vote PUT":
            case "vote DELETE": {
                if (ended(poll)) return s.error(403, 1003, "The poll has ended");
                String answerEid = str(body, "answerEid");
                if (action.startsWith("vote PUT") && StubServer.find(poll.getAsJsonArray("answers"), "eid", answerEid) == null) {
                    return s.error(404, 1004, "No such answer");
                }
                for (JsonElement e : poll.getAsJsonArray("answers")) {
                    JsonObject answer = e.getAsJsonObject();
                    JsonArray voters = answer.getAsJsonArray("voters");
                    voters.remove(new JsonPrimitive(userEid));
                    if (action.startsWith("vote PUT") && str(answer, "eid").equals(answerEid)) voters.add(userEid);
                }
                break;
            }
            case "end POST":
                if (!author) return s.error(403, 1003, "Only its author ends a poll");
                poll.addProperty("isEnded", true);
                break;
            default:
                return null;
        }
        return s.json(200, view(s, poll, network, userEid));
    }

    /** Sets a poll's question ("body"), answers (texts; an answer kept by its text keeps its votes) and end date. */
    private static String fill(JsonObject poll, JsonObject body) {
        String question = str(body, "body").trim();
        List<String> texts = new ArrayList<>();
        if (body.has("answers")) for (JsonElement e : body.getAsJsonArray("answers")) if (!e.getAsString().isBlank()) texts.add(e.getAsString().trim());
        Long end = body.has("endDate") && !body.get("endDate").isJsonNull() ? body.get("endDate").getAsLong() : null;
        if (question.isEmpty()) return "A poll needs a question";
        if (texts.size() < 2) return "A poll needs two answers or more";
        if (end != null && end < System.currentTimeMillis()) return "The end date has passed";
        Map<String, JsonObject> old = new LinkedHashMap<>();
        for (JsonElement e : poll.getAsJsonArray("answers")) old.put(str(e.getAsJsonObject(), "text"), e.getAsJsonObject());
        JsonArray answers = new JsonArray();
        for (String text : texts) {
            JsonObject answer = old.get(text);
            if (answer == null) {
                answer = new JsonObject();
                answer.addProperty("eid", "ans-" + UUID.randomUUID());
                answer.addProperty("text", text);
                answer.add("voters", new JsonArray());
            }
            answers.add(answer);
        }
        if (!old.isEmpty()) {
            // an edit: the version it replaces goes to the history (which marks it edited)
            JsonObject version = new JsonObject();
            version.addProperty("body", str(poll, "body"));
            version.addProperty("editedAt", System.currentTimeMillis());
            if (!poll.has("history")) poll.add("history", new JsonArray());
            poll.getAsJsonArray("history").add(version);
        }
        poll.addProperty("body", question);
        poll.add("answers", answers);
        if (end == null) poll.remove("endsAt"); else poll.addProperty("endsAt", end);
        return null;
    }

    // ---- global search ----

    /**
     * GET networks/{n}/search?q=&type=&offset=&limit=: the hits for [q] (case-insensitive, in names and texts) with
     * the count per type; without a type the first [limit] (3) of each type, with one a page of that type. Only a search
 * without a limit is remembered as the user's query; "failSearches" in the state makes the next searches fail (503).
     * GET networks/{n}/search/suggestions?q=: the user's earlier queries starting with [q], newest first.
     */
    private static StubServer.Reply search(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        if (!r.method.equals("GET")) return null;
        JsonObject searches = of(s).getAsJsonObject("searches");
        String userEid = str(user, "eid");
        if (!searches.has(userEid)) searches.add(userEid, new JsonArray());
        JsonArray earlier = searches.getAsJsonArray(userEid);
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (path.length == 4 && path[3].equals("suggestions")) {
            JsonArray items = new JsonArray();
            for (int i = earlier.size() - 1; i >= 0; i--) {
                if (earlier.get(i).getAsString().toLowerCase(Locale.ROOT).startsWith(q)) items.add(earlier.get(i));
            }
            return s.json(200, items);
        }
        if (path.length != 3) return null;
        if (q.isEmpty()) return s.error(422, 1005, "Nothing to search for");
        JsonObject timeline = of(s);
        if (timeline.has("failSearches") && timeline.get("failSearches").getAsInt() > 0) {
            timeline.addProperty("failSearches", timeline.get("failSearches").getAsInt() - 1);
            return s.error(503, 1006, "The search is not available");
        }
        if (!r.query.containsKey("limit")) {
            earlier.remove(new JsonPrimitive(r.query.get("q").trim()));
            earlier.add(r.query.get("q").trim());
        }
        Map<String, List<JsonObject>> hits = new LinkedHashMap<>();
        for (String type : TYPES) hits.put(type, new ArrayList<>());
        JsonObject members = network.getAsJsonObject("members");
        for (JsonElement e : s.state.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            String name = str(u, "firstName") + " " + str(u, "lastName");
            if (!members.has(str(u, "eid")) || !name.toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("eid", str(u, "eid"));
            hit.addProperty("fullName", name);
            hit.addProperty("jobTitle", str(u, "jobTitle"));
            hit.addProperty("avatarUrl", str(u, "avatarUrl"));
            hits.get("USER").add(hit);
        }
        for (JsonElement e : network.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (!str(g, "name").toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject hit = new JsonObject();
            hit.addProperty("eid", str(g, "eid"));
            hit.addProperty("name", str(g, "name"));
            hit.addProperty("numberOfMembers", g.has("memberEids") ? g.getAsJsonArray("memberEids").size() : 0);
            String kind = str(g, "groupType");
            hits.get(kind.equals("business_unit") ? "BUSINESS_UNIT" : kind.endsWith("department") ? "DEPARTMENT" : "GROUP").add(hit);
        }
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement e : s.state.getAsJsonArray("messages")) messages.add(e.getAsJsonObject());
        messages.sort((a, b) -> Long.compare(time(b, "createdAt"), time(a, "createdAt")));
        for (JsonObject m : messages) {
            String type = str(m, "type").toUpperCase(Locale.ROOT);
            if (!hits.containsKey(type) || !str(m, "networkEid").equals(str(network, "eid")) || m.has("isDeleted")) continue;
            if (!str(m, "body").toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject hit = view(s, m, network, userEid);
            if (type.equals("COMMENT")) {
                JsonObject parent = StubDetailRoutes.message(s, network, str(m, "parentEid"));
                hit.addProperty("parentMessageType", parent == null ? "update" : str(parent, "type"));
            }
            hits.get(type).add(hit);
        }
        String only = r.query.get("type");
        int offset = Math.max(0, number(r, "offset", 0));
        int limit = Math.max(1, number(r, "limit", only == null ? 3 : 20));
        JsonArray items = new JsonArray();
        JsonObject counts = new JsonObject();
        boolean more = false;
        for (Map.Entry<String, List<JsonObject>> e : hits.entrySet()) {
            counts.addProperty(e.getKey(), e.getValue().size());
            if (only != null && !only.equals(e.getKey())) continue;
            List<JsonObject> list = e.getValue();
            for (int i = only == null ? 0 : offset; i < Math.min(list.size(), (only == null ? 0 : offset) + limit); i++) {
                JsonObject item = new JsonObject();
                item.addProperty("type", e.getKey());
                item.add("data", list.get(i));
                items.add(item);
            }
            more |= only != null && offset + limit < list.size();
        }
        JsonObject page = new JsonObject();
        page.add("counts", counts);
        page.add("items", items);
        page.addProperty("hasMore", more);
        return s.json(200, page);
    }
}
