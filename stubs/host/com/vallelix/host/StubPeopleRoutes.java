/*
 * STAND-IN backend (see StubServer): people, groups, scoped search and files: the network's lists of
 * groups (the user's, by kind, a group's local departments, searched, paged) and one group. Groups are
 * seeded in stubs/data/seed.json with their kind, members and admins.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class StubPeopleRoutes {
    private StubPeopleRoutes() {
    }

    /** networks/{n}/... of a member of network n; null for paths that are not people's, groups' or files'. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        if (!r.method.equals("GET")) return null;
        if (path.length == 4 && path[2].equals("group-lists")) return groupList(s, r, user, network, path[3]);
        if (path.length == 4 && path[2].equals("groups")) {
            JsonObject group = StubServer.find(groups(network), "eid", path[3]);
            return group == null ? s.error(404, 1004, "No such group") : s.json(200, groupFor(group, network, user));
        }
        return null;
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
    static JsonObject groupFor(JsonObject group, JsonObject network, JsonObject user) {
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
            if (listed && group.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) found.add(groupFor(group, network, user));
        }
        found.sort(Comparator.comparing(o -> o.get("name").getAsString()));
        return s.json(200, page(r, found));
    }
}
