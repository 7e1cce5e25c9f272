/*
 * STAND-IN backend (see StubServer): what the update detail screens call; here the recipients of a message.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class StubDetailRoutes {
    private StubDetailRoutes() {
    }

    /** The network's part this file serves, or null to let the other routes answer. */
    static StubServer.Reply network(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        if (path.length == 5 && path[2].equals("messages") && path[4].equals("recipients") && r.method.equals("GET")) {
            JsonObject message = message(s, network, path[3]);
            return message == null ? s.error(404, 1004, "No such message") : s.json(200, recipients(message, network));
        }
        return null;
    }

    static JsonObject message(StubServer s, JsonObject network, String eid) {
        JsonObject message = StubServer.find(s.state.getAsJsonArray("messages"), "eid", eid);
        return message == null || !message.get("networkEid").getAsString().equals(network.get("eid").getAsString()) ? null : message;
    }

    /** A message's recipient: its group, or the whole network. */
    private static JsonArray recipients(JsonObject message, JsonObject network) {
        JsonArray list = new JsonArray();
        JsonObject recipient = new JsonObject();
        boolean group = message.has("recipientType") && message.get("recipientType").getAsString().equals("group");
        recipient.addProperty("eid", group ? message.get("recipientEid").getAsString() : network.get("eid").getAsString());
        recipient.addProperty("name", group ? message.get("recipientName").getAsString() : network.get("name").getAsString());
        recipient.addProperty("type", group ? "group" : "network");
        list.add(recipient);
        return list;
    }
}
