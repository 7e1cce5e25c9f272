/*
 * STAND-IN backend (see StubServer): what the event screen calls besides create and edit (StubNewsRoutes): one
 * event as the user sees it (their answer, the invitees per answer, the first attendees, their reminder), answers,
 * cancel, reinstate, delete, reminders of one event and the user's default reminder, and an event's audience by
 * answer. Answers and reminders are seeded from stubs/data/seed_events.json into the state under "eventAnswers".
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

public final class StubEventRoutes {
    private StubEventRoutes() {
    }

    private static final String[] ANSWERS = {"YES", "MAYBE", "NO", "UNSPECIFIED"};

    /** The answers ("answers": event -> user -> answer), reminders ("reminders": event -> user -> minutes) and default reminders. */
    public static synchronized JsonObject answers(StubServer s) {
        if (!s.state.has("eventAnswers")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_events.json"), StandardCharsets.UTF_8)) {
                s.state.add("eventAnswers", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("eventAnswers");
    }

    private static JsonObject of(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /** Event [eid] of [network] as a message for the detail routes (comments, reactions, options), or null. */
    static synchronized JsonObject message(StubServer s, JsonObject network, String eid) {
        JsonObject event = StubServer.find(StubNewsRoutes.of(s, network.get("eid").getAsString()).getAsJsonArray("events"), "eid", eid);
        if (event == null) return null;
        event.addProperty("networkEid", network.get("eid").getAsString());
        event.addProperty("type", "event");
        return event;
    }

    /** The event options of its author: cancel, or reinstate once cancelled. */
    static void options(JsonObject event, String userEid, JsonArray options) {
        if (!event.get("authorEid").getAsString().equals(userEid)) return;
        options.add(event.has("isCancelled") && event.get("isCancelled").getAsBoolean() ? "REINSTATE_EVENT" : "CANCEL_EVENT");
    }

    /** Who is invited: the network's members, a group's, or the invited users and the author. */
    static Set<String> invitees(JsonObject event, JsonObject network) {
        Set<String> eids = new LinkedHashSet<>();
        String recipient = event.has("recipientEid") && !event.get("recipientEid").isJsonNull() ? event.get("recipientEid").getAsString() : "";
        JsonObject group = StubServer.find(network.getAsJsonArray("groups"), "eid", recipient);
        if (recipient.equals(network.get("eid").getAsString())) {
            eids.addAll(network.getAsJsonObject("members").keySet());
        } else if (group != null) {
            for (JsonElement e : group.getAsJsonArray("memberEids")) eids.add(e.getAsString());
        } else {
            eids.add(event.get("authorEid").getAsString());
            if (event.has("userEids")) for (JsonElement e : event.getAsJsonArray("userEids")) eids.add(e.getAsString());
        }
        return eids;
    }

    private static String answer(JsonObject answers, String userEid) {
        return answers.has(userEid) ? answers.get(userEid).getAsString() : "UNSPECIFIED";
    }

    /** The user ids of [event]'s invitees with answer [rsvp] (all invitees for null), for GET user-lists/AUDIENCE. */
    static synchronized Set<String> audience(StubServer s, JsonObject network, String eventEid, String rsvp) {
        JsonObject event = message(s, network, eventEid == null ? "" : eventEid);
        Set<String> eids = new LinkedHashSet<>();
        if (event == null) return eids;
        JsonObject answers = of(of(answers(s), "answers"), eventEid);
        for (String eid : invitees(event, network)) if (rsvp == null || answer(answers, eid).equals(rsvp)) eids.add(eid);
        return eids;
    }

    /** The event as [userEid] sees it. */
    private static JsonObject view(StubServer s, JsonObject event, JsonObject network, String userEid) {
        JsonObject view = event.deepCopy();
        JsonObject answers = of(of(answers(s), "answers"), event.get("eid").getAsString());
        Set<String> invitees = invitees(event, network);
        JsonObject counts = new JsonObject();
        for (String a : ANSWERS) counts.addProperty(a, 0);
        JsonArray attendees = new JsonArray();
        for (String eid : invitees) {
            String a = answer(answers, eid);
            counts.addProperty(a, counts.get(a).getAsInt() + 1);
            JsonObject user = StubServer.find(s.state.getAsJsonArray("users"), "eid", eid);
            if (!a.equals("YES") || user == null) continue;
            JsonObject attendee = new JsonObject();
            attendee.addProperty("eid", eid);
            attendee.addProperty("fullName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
            attendees.add(attendee);
        }
        view.addProperty("rsvp", invitees.contains(userEid) ? answer(answers, userEid) : null);
        view.add("rsvpCounts", counts);
        view.add("attendees", attendees);
        view.add("reminder", reminder(s, event.get("eid").getAsString(), userEid));
        return view;
    }

    /** The user's reminder of an event: their own choice, else their default. */
    private static JsonObject reminder(StubServer s, String eventEid, String userEid) {
        JsonObject mine = of(of(answers(s), "reminders"), eventEid);
        JsonObject defaults = of(answers(s), "defaultReminders");
        JsonElement minutes = mine.has(userEid) ? mine.get(userEid) : defaults.has(userEid) ? defaults.get(userEid) : JsonNull.INSTANCE;
        JsonObject reminder = new JsonObject();
        reminder.add("minutesBefore", minutes);
        reminder.addProperty("canSetReminder", true);
        reminder.addProperty("isReminderActive", !minutes.isJsonNull());
        return reminder;
    }

    private static JsonObject minutes(JsonElement minutes) {
        JsonObject reminder = new JsonObject();
        reminder.add("minutesBefore", minutes == null ? JsonNull.INSTANCE : minutes);
        return reminder;
    }

    /** The event routes beyond create and edit; null for those (and for unknown paths). */
    static synchronized StubServer.Reply route(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String userEid = user.get("eid").getAsString();
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        if (path.length == 4 && path[3].equals("default-reminder")) {
            JsonObject defaults = of(answers(s), "defaultReminders");
            if (r.method.equals("PUT")) defaults.add(userEid, body.has("minutesBefore") ? body.get("minutesBefore") : JsonNull.INSTANCE);
            return s.json(200, minutes(defaults.get(userEid)));
        }
        if (path.length < 4) return null;
        JsonArray events = StubNewsRoutes.of(s, network.get("eid").getAsString()).getAsJsonArray("events");
        JsonObject event = message(s, network, path[3]);
        if (event == null) return s.error(404, 1004, "No such event");
        String eventEid = event.get("eid").getAsString();
        boolean author = event.get("authorEid").getAsString().equals(userEid);
        String action = path.length == 5 ? path[4] + " " + r.method : r.method;
        switch (action) {
            case "GET":
                return s.json(200, view(s, event, network, userEid));
            case "PUT":
                // an edit (made by StubNewsRoutes): a changed place is marked edited
                if (body.has("location") && !String.valueOf(body.get("location")).equals(String.valueOf(event.get("location")))) {
                    event.addProperty("isLocationEdited", true);
                }
                return null;
            case "DELETE":
                if (!author) return s.error(403, 1003, "Only the author deletes");
                events.remove(event);
                return new StubServer.Reply(204, null, null, null);
            case "rsvp PUT": {
                if (!invitees(event, network).contains(userEid)) return s.error(403, 1003, "Not invited");
                if (event.has("isCancelled") && event.get("isCancelled").getAsBoolean()) return s.error(422, 1005, "The event is cancelled");
                of(of(answers(s), "answers"), eventEid).addProperty(userEid, body.get("rsvp").getAsString());
                return s.json(200, view(s, event, network, userEid));
            }
            case "cancel POST":
            case "reinstate POST":
                if (!author) return s.error(403, 1003, "Only the author cancels");
                event.addProperty("isCancelled", path[4].equals("cancel"));
                return s.json(200, view(s, event, network, userEid));
            case "reminder GET":
                return s.json(200, reminder(s, eventEid, userEid));
            case "reminder PUT":
                of(of(answers(s), "reminders"), eventEid).add(userEid, body.has("minutesBefore") ? body.get("minutesBefore") : JsonNull.INSTANCE);
                return s.json(200, reminder(s, eventEid, userEid));
            default:
                return null;
        }
    }
}
