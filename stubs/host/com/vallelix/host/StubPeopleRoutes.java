/*
 * STAND-IN backend (see StubServer): people, groups, scoped search and files: the network's lists of
 * groups (the user's, by kind, a group's local departments, searched, paged), one group, lists of users
 * (the network's, a group's members, the user's business units', searched, paged), pronouns, the
 * switches of group notifications, and the groups' folders and files (paged, searched). Groups are
 * seeded in stubs/data/seed.json with their kind, members and admins; the rest in
 * stubs/data/seed_people.json, read into the state under "people" on first use.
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class StubPeopleRoutes {
    private StubPeopleRoutes() {
    }

    /** The people part of the state, seeded on first use. */
    public static synchronized JsonObject people(StubServer s) {
        if (!s.state.has("people")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_people.json"), StandardCharsets.UTF_8)) {
                JsonObject seed = JsonParser.parseReader(reader).getAsJsonObject();
                seed.add("notifications", new JsonObject());
                s.state.add("people", seed);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("people");
    }

    /** networks/{n}/... of a member of network n; null for paths that are not people's, groups' or files'. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String kind = path[2];
        if (kind.equals("group-notifications") && path.length == 4) return notifications(s, r, user, network, path[3]);
        if (kind.equals("groups") && path.length == 5 && path[4].equals("notifications") && r.method.equals("PUT")) {
            if (StubServer.find(groups(network), "eid", path[3]) == null) return s.error(404, 1004, "No such group");
            people(s).getAsJsonObject("notifications").addProperty(key(network, user, path[3]), enabled(r));
            return new StubServer.Reply(204, null, null, null);
        }
        if (!r.method.equals("GET")) return null;
        if (path.length == 4 && kind.equals("group-lists")) return groupList(s, r, user, network, path[3]);
        if (path.length == 4 && kind.equals("groups")) {
            JsonObject group = StubServer.find(groups(network), "eid", path[3]);
            return group == null ? s.error(404, 1004, "No such group") : s.json(200, groupFor(s, group, network, user));
        }
        if (path.length == 4 && kind.equals("user-lists")) return userList(s, r, user, network, path[3]);
        if (path.length == 3 && kind.equals("pronouns")) {
            JsonObject answer = new JsonObject();
            answer.add("options", people(s).get("pronouns"));
            return s.json(200, answer);
        }
        if (path.length >= 4 && kind.equals("folders")) return folders(s, r, network, path);
        return null;
    }

    private static String key(JsonObject network, JsonObject user, String groupEid) {
        return network.get("eid").getAsString() + "/" + user.get("eid").getAsString() + "/" + groupEid;
    }

    private static boolean enabled(StubServer.Request r) {
        return r.json != null && r.json.getAsJsonObject().has("enabled") && r.json.getAsJsonObject().get("enabled").getAsBoolean();
    }

    /** A page of items as {items, hasMore, total}. */
    private static JsonObject pageObject(StubServer.Request r, List<JsonObject> items) {
        JsonArray page = page(r, items);
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        JsonObject answer = new JsonObject();
        answer.add("items", page);
        answer.addProperty("hasMore", offset + page.size() < items.size());
        answer.addProperty("total", items.size());
        return answer;
    }

    static JsonArray groups(JsonObject network) {
        return network.has("groups") ? network.getAsJsonArray("groups") : new JsonArray();
    }

    static boolean in(JsonObject group, String list, String userEid) {
        return group.has(list) && group.getAsJsonArray(list).toString().contains("\"" + userEid + "\"");
    }

    static String kind(JsonObject group) {
        return group.has("groupType") ? group.get("groupType").getAsString() : "basic";
    }

    /** A group as the app reads it: kind, the user's role, member count, whether it has children. */
    static JsonObject groupFor(StubServer s, JsonObject group, JsonObject network, JsonObject user) {
        String userEid = user.get("eid").getAsString();
        JsonObject answer = group.deepCopy();
        answer.remove("memberEids");
        answer.remove("adminEids");
        answer.addProperty("type", "group");
        answer.addProperty("groupType", kind(group));
        answer.addProperty("memberCount", group.has("memberEids") ? group.getAsJsonArray("memberEids").size() : 0);
        if (in(group, "adminEids", userEid)) answer.addProperty("role", "admin");
        else if (in(group, "memberEids", userEid)) answer.addProperty("role", "member");
        boolean children = false;
        for (JsonElement other : groups(network)) {
            JsonObject o = other.getAsJsonObject();
            children |= o.has("parentEid") && o.get("parentEid").getAsString().equals(group.get("eid").getAsString());
        }
        answer.addProperty("hasChildren", children);
        for (JsonElement folder : people(s).getAsJsonArray("folders")) {
            JsonObject f = folder.getAsJsonObject();
            if (f.has("groupEid") && f.get("groupEid").getAsString().equals(group.get("eid").getAsString())) answer.addProperty("rootFolderEid", f.get("eid").getAsString());
        }
        return answer;
    }

    /** A page (offset, limit) of the items, as a JSON array. */
    static JsonArray page(StubServer.Request r, List<JsonObject> items) {
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "20")));
        JsonArray answer = new JsonArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++) answer.add(items.get(i));
        return answer;
    }

    /** GET networks/{n}/group-lists/{type}?parentEid=&query=&offset=&limit=&all=: one list of groups, by name. */
    private static StubServer.Reply groupList(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String type) {
        String userEid = user.get("eid").getAsString();
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        String parent = r.query.get("parentEid");
        boolean all = "true".equals(r.query.get("all"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : groups(network)) {
            JsonObject group = element.getAsJsonObject();
            boolean member = in(group, "memberEids", userEid);
            String kind = kind(group);
            boolean listed;
            switch (type) {
                case "MY_GROUPS": listed = member; break;
                case "MY_BASIC_GROUPS": listed = member && kind.equals("basic"); break;
                case "NETWORK_GROUPS": listed = kind.equals("basic"); break;
                case "MY_BUSINESS_UNITS": listed = member && kind.equals("business_unit"); break;
                case "MY_DEPARTMENTS": listed = member && kind.equals("department"); break;
                case "LOCAL_DEPARTMENTS":
                    listed = kind.equals("department") && group.has("parentEid")
                            && group.get("parentEid").getAsString().equals(parent) && (all || member);
                    break;
                case "SEARCH": listed = true; break;
                default: return s.error(404, 1004, "No such list of groups");
            }
            if (listed && group.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) found.add(groupFor(s, group, network, user));
        }
        found.sort(Comparator.comparing(o -> o.get("name").getAsString()));
        return s.json(200, page(r, found));
    }

    /** The kind of group a notification list is of: MY_BASIC_GROUPS_STRUCTURED and _SEARCH are "basic"... */
    private static String notificationKind(String type) {
        if (type.startsWith("MY_BASIC_GROUPS_")) return "basic";
        if (type.startsWith("MY_BUSINESS_UNITS_")) return "business_unit";
        if (type.startsWith("MY_DEPARTMENTS_")) return "department";
        return null;
    }

    /**
     * GET networks/{n}/group-notifications/{type}?query=&offset=&limit=: the user's groups of the kind with
     * their switches (on unless turned off) and whether all are on; PUT {"enabled"} switches them all.
     */
    private static StubServer.Reply notifications(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String type) {
        String kind = notificationKind(type);
        if (kind == null) return s.error(404, 1004, "No such list of groups");
        JsonObject switches = people(s).getAsJsonObject("notifications");
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement element : groups(network)) {
            JsonObject group = element.getAsJsonObject();
            if (in(group, "memberEids", user.get("eid").getAsString()) && kind(group).equals(kind)) mine.add(group);
        }
        if (r.method.equals("PUT")) {
            for (JsonObject group : mine) switches.addProperty(key(network, user, group.get("eid").getAsString()), enabled(r));
            return new StubServer.Reply(204, null, null, null);
        }
        if (!r.method.equals("GET")) return null;
        boolean all = true;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject group : mine) {
            String k = key(network, user, group.get("eid").getAsString());
            boolean on = !switches.has(k) || switches.get(k).getAsBoolean();
            all &= on;
            if (!group.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) continue;
            JsonObject item = new JsonObject();
            item.addProperty("groupEid", group.get("eid").getAsString());
            item.addProperty("name", group.get("name").getAsString());
            item.addProperty("enabled", on);
            found.add(item);
        }
        found.sort(Comparator.comparing(o -> o.get("name").getAsString()));
        JsonObject answer = pageObject(r, found);
        answer.remove("total");
        answer.addProperty("allEnabled", all);
        return s.json(200, answer);
    }

    /**
     * GET networks/{n}/user-lists/{type}?groupEid=&query=&offset=&limit=: the network's members, a group's
     * (404 for an unknown group) or those of the user's business units, by name; lists of a message's people
     * (audience, reactors...) are not kept here and answer empty.
     */
    private static StubServer.Reply userList(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String type) {
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        JsonObject profiles = people(s).getAsJsonObject("profiles");
        java.util.Set<String> eids = new java.util.HashSet<>();
        switch (type) {
            case "NETWORK":
                eids.addAll(network.getAsJsonObject("members").keySet());
                break;
            case "GROUP_MEMBERS": {
                JsonObject group = StubServer.find(groups(network), "eid", r.query.getOrDefault("groupEid", ""));
                if (group == null) return s.error(404, 1004, "No such group");
                for (JsonElement eid : group.getAsJsonArray("memberEids")) eids.add(eid.getAsString());
                break;
            }
            case "BUSINESS_UNIT":
                for (JsonElement element : groups(network)) {
                    JsonObject group = element.getAsJsonObject();
                    if (kind(group).equals("business_unit") && in(group, "memberEids", user.get("eid").getAsString())) {
                        for (JsonElement eid : group.getAsJsonArray("memberEids")) eids.add(eid.getAsString());
                    }
                }
                break;
            case "AUDIENCE":
                eids.addAll(StubEventRoutes.audience(s, network, r.query.get("messageEid"), r.query.get("rsvp")));
                break;
            case "READERS": case "ACKNOWLEDGERS":
                eids.addAll(StubNewsItemRoutes.people(s, network, r.query.get("messageEid"), type));
                break;
            default:
                break;
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : s.state.getAsJsonArray("users")) {
            JsonObject u = element.getAsJsonObject();
            String eid = u.get("eid").getAsString();
            String name = u.get("firstName").getAsString() + " " + u.get("lastName").getAsString();
            if (!eids.contains(eid) || !name.toLowerCase(Locale.ROOT).contains(query)) continue;
            JsonObject item = profiles.has(eid) ? profiles.getAsJsonObject(eid).deepCopy() : new JsonObject();
            item.addProperty("eid", eid);
            item.addProperty("fullName", name);
            found.add(item);
        }
        found.sort(Comparator.comparing(o -> o.get("fullName").getAsString()));
        return s.json(200, pageObject(r, found));
    }

    /**
     * GET networks/{n}/folders/{f}: one folder of the network's groups; GET networks/{n}/folders/{f}/files?query=&offset=&limit=:
     * its subfolders, then its files, by name; a query searches the folder and all below it.
     */
    private static StubServer.Reply folders(StubServer s, StubServer.Request r, JsonObject network, String[] path) {
        JsonArray folders = people(s).getAsJsonArray("folders");
        JsonObject folder = StubServer.find(folders, "eid", path[3]);
        JsonObject root = folder;
        while (root != null && root.has("parentEid")) root = StubServer.find(folders, "eid", root.get("parentEid").getAsString());
        if (folder == null || root == null || !network.get("eid").getAsString().equals(root.get("networkEid").getAsString())) {
            return s.error(404, 1004, "No such folder");
        }
        if (path.length == 4) return s.json(200, fileFor(s, folder, true));
        if (path.length != 5 || !path[4].equals("files")) return null;
        String query = r.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        java.util.Set<String> scope = new java.util.HashSet<>(List.of(folder.get("eid").getAsString()));
        // a search looks below the folder too: every folder whose chain of parents reaches it
        if (!query.isEmpty()) {
            for (boolean grown = true; grown; ) {
                grown = false;
                for (JsonElement element : folders) {
                    JsonObject f = element.getAsJsonObject();
                    if (f.has("parentEid") && scope.contains(f.get("parentEid").getAsString())) grown |= scope.add(f.get("eid").getAsString());
                }
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (String list : new String[] {"folders", "files"}) {
            List<JsonObject> part = new ArrayList<>();
            for (JsonElement element : people(s).getAsJsonArray(list)) {
                JsonObject f = element.getAsJsonObject();
                if (f.has("parentEid") && scope.contains(f.get("parentEid").getAsString())
                        && f.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) part.add(fileFor(s, f, list.equals("folders")));
            }
            part.sort(Comparator.comparing(o -> o.get("name").getAsString()));
            found.addAll(part);
        }
        return s.json(200, pageObject(r, found));
    }

    private static JsonObject fileFor(StubServer s, JsonObject file, boolean isFolder) {
        JsonObject answer = file.deepCopy();
        answer.addProperty("isFolder", isFolder);
        if (!isFolder) answer.addProperty("url", s.baseUrl() + "files/" + file.get("eid").getAsString());
        return answer;
    }
}
