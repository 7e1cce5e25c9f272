/*
 * STAND-IN backend (see StubServer): the tasks of a network and its tags, answering from the server's state;
 * their seed data is stubs/data/seed_tasks.json, read into the state under "tasks" on first use. A user's own
 * tasks ("my") are those assigned to them; "other" are those they gave others. Lists filter, sort and page as
 * asked; only a task's author or assignees see it and change its status, only its author edits or deletes it.
 * A task is also a message of type "task" (GET networks/{n}/messages/{eid}: what its options sheet offers).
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
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class StubTaskRoutes {
    private StubTaskRoutes() {
    }

    /** The tasks part of the state ({"networks": {n: [task...]}, "tags": {n: [tag...]}}), seeded on first use. */
    public static synchronized JsonObject tasks(StubServer s) {
        if (!s.state.has("tasks")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_tasks.json"), StandardCharsets.UTF_8)) {
                s.state.add("tasks", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("tasks");
    }

    /** Whether networks/{n}/messages/{eid} names a task. */
    static synchronized boolean isTask(StubServer s, String[] path) {
        JsonArray all = tasks(s).getAsJsonObject("networks").getAsJsonArray(path[1]);
        return all != null && StubServer.find(all, "eid", path[3]) != null;
    }

    /** networks/{n}/tasks[/...] and networks/{n}/tags: path[0..2] are "networks", n, "tasks" or "tags". */
    static synchronized StubServer.Reply route(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        JsonObject network = StubServer.find(s.state.getAsJsonArray("networks"), "eid", path[1]);
        String userEid = user.get("eid").getAsString();
        if (network == null || !network.getAsJsonObject("members").has(userEid)) return s.error(404, 1004, "No such network");
        JsonArray tags = tasks(s).getAsJsonObject("tags").has(path[1]) ? tasks(s).getAsJsonObject("tags").getAsJsonArray(path[1]) : new JsonArray();
        if (path[2].equals("messages")) return r.method.equals("GET") ? asMessage(s, StubServer.find(tasks(s).getAsJsonObject("networks").getAsJsonArray(path[1]), "eid", path[3]), userEid) : null;
        if (path[2].equals("tags")) return path.length == 3 && r.method.equals("GET") ? s.json(200, tags) : null;
        JsonObject networks = tasks(s).getAsJsonObject("networks");
        if (!networks.has(path[1])) networks.add(path[1], new JsonArray());
        JsonArray all = networks.getAsJsonArray(path[1]);
        if (path.length == 3 && r.method.equals("GET")) return list(s, r, all, userEid);
        if (path.length == 3 && r.method.equals("POST")) return write(s, r, all, null, userEid);
        if (path.length == 4 && path[3].equals("counts") && r.method.equals("GET")) return counts(s, all, userEid);
        JsonObject task = path.length > 3 ? StubServer.find(all, "eid", path[3]) : null;
        if (task == null || !(isAuthor(task, userEid) || isAssignee(task, userEid))) return s.error(404, 1004, "No such task");
        if (path.length == 4 && r.method.equals("GET")) return s.json(200, answer(s, task));
        if (path.length == 4 && r.method.equals("PUT")) {
            return isAuthor(task, userEid) ? write(s, r, all, task, userEid) : s.error(403, 1003, "Only the author edits a task");
        }
        if (path.length == 4 && r.method.equals("DELETE")) {
            if (!isAuthor(task, userEid)) return s.error(403, 1003, "Only the author deletes a task");
            all.remove(task);
            return new StubServer.Reply(204, null, null, null);
        }
        if (path.length == 5 && path[4].equals("status") && r.method.equals("PUT")) {
            JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : null;
            if (body == null || !body.has("completed")) return s.error(422, 1005, "completed is required");
            task.addProperty("completed", body.get("completed").getAsBoolean());
            return s.json(200, answer(s, task));
        }
        return null;
    }

    /**
     * GET networks/{n}/tasks?collection=my|other&offset=&limit=&sort=&order=&status=&tags=&authors=&assignees=
     * &assignedByMe=&dueFrom=&dueTo=: one page of the list, as {"items": [...], "hasMore": bool}.
     */
    private static StubServer.Reply list(StubServer s, StubServer.Request r, JsonArray all, String userEid) {
        boolean my = !"other".equals(r.query.get("collection"));
        String status = r.query.getOrDefault("status", "ALL");
        List<String> tags = split(r.query.get("tags"));
        List<String> authors = split(r.query.get("authors"));
        List<String> assignees = split(r.query.get("assignees"));
        Instant from = instant(r.query.get("dueFrom"));
        Instant to = instant(r.query.get("dueTo"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : all) {
            JsonObject task = element.getAsJsonObject();
            if (my ? !isAssignee(task, userEid) : !isAuthor(task, userEid) || onlyAssignee(task, userEid)) continue;
            boolean completed = task.get("completed").getAsBoolean();
            if (status.equals("UNCOMPLETED") && completed || status.equals("COMPLETED") && !completed) continue;
            if (!tags.isEmpty() && !intersects(task.getAsJsonArray("tags"), tags)) continue;
            if (!authors.isEmpty() && !authors.contains(task.get("authorEid").getAsString())) continue;
            if (!assignees.isEmpty() && !intersects(task.getAsJsonArray("assigneeEids"), assignees)
                    && !(task.has("groupEid") && assignees.contains(task.get("groupEid").getAsString()))) continue;
            if ("true".equals(r.query.get("assignedByMe")) && !isAuthor(task, userEid)) continue;
            Instant due = instant(task.has("dueDate") ? task.get("dueDate").getAsString() : null);
            if ((from != null || to != null) && (due == null || from != null && due.isBefore(from) || to != null && due.isAfter(to))) continue;
            found.add(task);
        }
        String sort = r.query.getOrDefault("sort", "DUE_DATE");
        Comparator<JsonObject> order = sort.equals("TASK_NAME")
                ? Comparator.comparing(t -> t.get("title").getAsString().toLowerCase(Locale.ROOT))
                : Comparator.comparing(t -> t.has(sort.equals("DUE_DATE") ? "dueDate" : "createdAt")
                        ? instant(t.get(sort.equals("DUE_DATE") ? "dueDate" : "createdAt").getAsString()) : Instant.MAX);
        if ("DESCENDING".equals(r.query.get("order"))) order = order.reversed();
        found.sort(order);
        int offset = Math.max(0, Integer.parseInt(r.query.getOrDefault("offset", "0")));
        int limit = Math.max(1, Integer.parseInt(r.query.getOrDefault("limit", "20")));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) items.add(answer(s, found.get(i)));
        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("hasMore", offset + limit < found.size());
        return s.json(200, page);
    }

    /** GET networks/{n}/tasks/counts: the open tasks of each list. */
    private static StubServer.Reply counts(StubServer s, JsonArray all, String userEid) {
        int my = 0, other = 0;
        for (JsonElement element : all) {
            JsonObject task = element.getAsJsonObject();
            if (task.get("completed").getAsBoolean()) continue;
            if (isAssignee(task, userEid)) my++;
            if (isAuthor(task, userEid) && !onlyAssignee(task, userEid)) other++;
        }
        JsonObject body = new JsonObject();
        body.addProperty("myTasks", my);
        body.addProperty("otherTasks", other);
        return s.json(200, body);
    }

    /** POST networks/{n}/tasks (task null) or PUT networks/{n}/tasks/{eid}: title (required), description, dueDate, assigneeEids. */
    private static StubServer.Reply write(StubServer s, StubServer.Request r, JsonArray all, JsonObject task, String userEid) {
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String title = body.has("title") ? body.get("title").getAsString().trim() : "";
        if (title.isEmpty()) return s.error(422, 1005, "A task needs a title");
        if (task == null) {
            task = new JsonObject();
            task.addProperty("eid", "t-" + UUID.randomUUID());
            task.addProperty("authorEid", userEid);
            task.addProperty("createdAt", Instant.now().toString());
            task.addProperty("completed", false);
            task.add("tags", new JsonArray());
            all.add(task);
        }
        task.addProperty("title", title);
        if (body.has("description") && !body.get("description").isJsonNull()) task.add("description", body.get("description"));
        else task.remove("description");
        if (body.has("dueDate") && !body.get("dueDate").isJsonNull()) task.add("dueDate", body.get("dueDate"));
        else task.remove("dueDate");
        JsonArray assignees = body.has("assigneeEids") ? body.getAsJsonArray("assigneeEids") : new JsonArray();
        if (assignees.isEmpty()) assignees.add(userEid);
        task.add("assigneeEids", assignees);
        return s.json(200, answer(s, task));
    }

    /** A task as a message: its author, and the options its author has (edit, delete). */
    private static StubServer.Reply asMessage(StubServer s, JsonObject task, String userEid) {
        if (!(isAuthor(task, userEid) || isAssignee(task, userEid))) return s.error(404, 1004, "No such message");
        JsonObject message = new JsonObject();
        message.addProperty("eid", task.get("eid").getAsString());
        message.addProperty("type", "task");
        message.addProperty("body", task.get("title").getAsString());
        message.add("author", person(s, task.get("authorEid").getAsString()));
        JsonArray options = new JsonArray();
        if (isAuthor(task, userEid)) {
            options.add("EDIT");
            options.add("DELETE");
        }
        message.add("options", options);
        return s.json(200, message);
    }

    /** A task as the app reads it: author and assignees as users with their names. */
    private static JsonObject answer(StubServer s, JsonObject task) {
        JsonObject answer = task.deepCopy();
        answer.remove("authorEid");
        answer.remove("assigneeEids");
        answer.remove("groupEid");
        answer.add("author", person(s, task.get("authorEid").getAsString()));
        JsonArray assignees = new JsonArray();
        for (JsonElement eid : task.getAsJsonArray("assigneeEids")) assignees.add(person(s, eid.getAsString()));
        answer.add("assignees", assignees);
        if (!answer.has("attachments")) answer.add("attachments", new JsonArray());
        return answer;
    }

    private static JsonObject person(StubServer s, String eid) {
        JsonObject user = StubServer.find(s.state.getAsJsonArray("users"), "eid", eid);
        JsonObject person = new JsonObject();
        person.addProperty("eid", eid);
        if (user != null) person.addProperty("fullName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        return person;
    }

    private static boolean isAuthor(JsonObject task, String userEid) {
        return task.get("authorEid").getAsString().equals(userEid);
    }

    private static boolean isAssignee(JsonObject task, String userEid) {
        return intersects(task.getAsJsonArray("assigneeEids"), List.of(userEid));
    }

    /** A task the user gave only themselves (it is in "my" tasks, not in "other"). */
    private static boolean onlyAssignee(JsonObject task, String userEid) {
        JsonArray assignees = task.getAsJsonArray("assigneeEids");
        return assignees.size() == 1 && assignees.get(0).getAsString().equals(userEid);
    }

    private static boolean intersects(JsonArray values, List<String> wanted) {
        for (JsonElement value : values) if (wanted.contains(value.getAsString())) return true;
        return false;
    }

    private static List<String> split(String value) {
        return value == null || value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    private static Instant instant(String value) {
        return value == null || value.isEmpty() ? null : OffsetDateTime.parse(value).toInstant();
    }
}
