/*
 * STAND-IN backend (see StubServer): the journeys of a network and each user's progress in them,
 * answering from the server's state; their seed data is stubs/data/seed_journeys.json, read into
 * the state under "journeys" on first use. A journey is completed when its last step is done.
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
import java.util.Comparator;
import java.util.List;

public final class StubJourneyRoutes {
    private StubJourneyRoutes() {
    }

    /** The journeys part of the state, seeded on first use. */
    public static synchronized JsonObject journeys(StubServer s) {
        if (!s.state.has("journeys")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_journeys.json"), StandardCharsets.UTF_8)) {
                s.state.add("journeys", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("journeys");
    }

    /** networks/{n}/journeys/...: path[0..2] are "networks", n, "journeys". */
    static synchronized StubServer.Reply route(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        JsonObject network = StubServer.find(s.state.getAsJsonArray("networks"), "eid", path[1]);
        String userEid = user.get("eid").getAsString();
        if (network == null || !network.getAsJsonObject("members").has(userEid)) return s.error(404, 1004, "No such network");
        JsonObject networks = journeys(s).getAsJsonObject("networks");
        JsonArray all = networks.has(path[1]) ? networks.getAsJsonArray(path[1]) : new JsonArray();
        if (path.length == 3 && r.method.equals("GET")) return list(s, r, all, userEid);
        JsonObject journey = path.length > 3 ? StubServer.find(all, "eid", path[3]) : null;
        if (journey == null) return s.error(404, 1004, "No such journey");
        JsonObject progress = progress(s, userEid, journey);
        if (path.length == 4 && r.method.equals("GET")) return s.json(200, forUser(journey, progress));
        if (path.length == 5 && path[4].equals("viewed") && r.method.equals("POST")) {
            progress.addProperty("viewed", true);
            return new StubServer.Reply(204, null, null, null);
        }
        if (path.length == 7 && path[4].equals("steps") && path[6].equals("page") && r.method.equals("GET")) {
            return StubPageRoutes.stepPage(s, path[1], path[3], path[5]);
        }
        if (path.length != 7 || !path[4].equals("steps") || !r.method.equals("POST")) return null;
        JsonObject step = StubServer.find(journey.getAsJsonArray("steps"), "eid", path[5]);
        if (step == null) return s.error(404, 1004, "No such step");
        boolean question = step.get("type").getAsString().equals("QUESTION");
        if (path[6].equals("done")) {
            if (question) return s.error(422, 1005, "A question is done by answering it");
        } else if (path[6].equals("answer")) {
            if (!question) return s.error(422, 1005, "This step is no question");
            String choice = r.json != null && r.json.getAsJsonObject().has("choiceEid") ? r.json.getAsJsonObject().get("choiceEid").getAsString() : "";
            if (StubServer.find(step.getAsJsonArray("choices"), "eid", choice) == null) return s.error(422, 1005, "No such choice");
            JsonObject answers = child(progress, "answers");
            if (answers.has(step.get("eid").getAsString())) return s.error(422, 1005, "This question is already answered");
            answers.addProperty(step.get("eid").getAsString(), choice);
        } else {
            return null;
        }
        JsonArray done = progress.getAsJsonArray("done");
        if (!done.contains(step.get("eid"))) done.add(step.get("eid"));
        if (done.size() == journey.getAsJsonArray("steps").size() && !progress.has("completedAt")) {
            progress.addProperty("completedAt", Instant.now().toString());
        }
        return s.json(200, forUser(journey, progress));
    }

    /** GET networks/{n}/journeys?status=&order=ASCENDING|DESCENDING&page=&limit=: by start date, a page of them. */
    private static StubServer.Reply list(StubServer s, StubServer.Request r, JsonArray all, String userEid) {
        String status = r.query.get("status");
        int page = Integer.parseInt(r.query.getOrDefault("page", "0"));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : all) {
            JsonObject journey = forUser(e.getAsJsonObject(), progress(s, userEid, e.getAsJsonObject()));
            if (status == null || status.equals(journey.get("status").getAsString())) mine.add(journey);
        }
        Comparator<JsonObject> byStart = Comparator.comparing(j -> j.get("startedAt").getAsString());
        mine.sort("DESCENDING".equals(r.query.get("order")) ? byStart.reversed() : byStart);
        JsonArray pageOf = new JsonArray();
        for (int i = page * limit; i < Math.min(mine.size(), (page + 1) * limit); i++) pageOf.add(mine.get(i));
        JsonObject body = new JsonObject();
        body.add("journeys", pageOf);
        body.addProperty("hasMore", (page + 1) * limit < mine.size());
        return s.json(200, body);
    }

    private static JsonObject progress(StubServer s, String userEid, JsonObject journey) {
        JsonObject all = child(journeys(s), "progress");
        JsonObject mine = child(all, userEid + "/" + journey.get("eid").getAsString());
        if (!mine.has("done")) mine.add("done", new JsonArray());
        return mine;
    }

    /** The journey as the user sees it: status, steps done, answers given and (once answered) the right one. */
    private static JsonObject forUser(JsonObject journey, JsonObject progress) {
        JsonObject out = journey.deepCopy();
        JsonArray done = progress.getAsJsonArray("done");
        JsonObject answers = progress.has("answers") ? progress.getAsJsonObject("answers") : new JsonObject();
        for (JsonElement e : out.getAsJsonArray("steps")) {
            JsonObject step = e.getAsJsonObject();
            String eid = step.get("eid").getAsString();
            step.addProperty("isDone", done.contains(step.get("eid")));
            JsonElement correct = step.remove("correctChoiceEid");
            if (answers.has(eid)) {
                step.add("chosenChoiceEid", answers.get(eid));
                step.add("correctChoiceEid", correct);
            }
        }
        out.addProperty("status", progress.has("completedAt") ? "COMPLETED" : "TO_COMPLETE");
        out.addProperty("isNew", !progress.has("viewed") || !progress.get("viewed").getAsBoolean());
        if (progress.has("completedAt")) out.add("completedAt", progress.get("completedAt"));
        return out;
    }

    private static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name)) parent.add(name, new JsonObject());
        return parent.getAsJsonObject(name);
    }
}
