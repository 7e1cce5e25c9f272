/*
 * STAND-IN backend (see StubServer): the custom pages of a network (an HTML body with the images and videos it
 * embeds) and the page of each journey page step, answering from the server's state; their seed data is
 * stubs/data/seed_pages.json, read into the state under "pages" on first use. A translation only marks the text.
 */
package com.vallelix.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class StubPageRoutes {
    private StubPageRoutes() {
    }

    /** The pages part of the state ("networks": pages by network, "steps": page eid by "journey/step"), seeded on first use. */
    public static synchronized JsonObject pages(StubServer s) {
        if (!s.state.has("pages")) {
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/data/seed_pages.json"), StandardCharsets.UTF_8)) {
                s.state.add("pages", JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return s.state.getAsJsonObject("pages");
    }

    /** GET networks/{n}/pages/{p} and networks/{n}/pages/{p}/translation: path[0..2] are "networks", n, "pages". */
    static synchronized StubServer.Reply route(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        JsonObject network = StubServer.find(s.state.getAsJsonArray("networks"), "eid", path[1]);
        if (network == null || !network.getAsJsonObject("members").has(user.get("eid").getAsString())) return s.error(404, 1004, "No such network");
        if (!r.method.equals("GET") || path.length < 4 || path.length > 5 || path.length == 5 && !path[4].equals("translation")) return null;
        JsonObject page = page(s, path[1], path[3]);
        if (page == null) return s.error(404, 1004, "No such page");
        if (path.length == 4) return s.json(200, page);
        JsonObject translation = new JsonObject();
        translation.addProperty("title", "[translated] " + page.get("title").getAsString());
        translation.addProperty("body", "<p>[translated]</p>" + page.get("body").getAsString());
        translation.addProperty("isHtml", true);
        return s.json(200, translation);
    }

    /** GET networks/{n}/journeys/{j}/steps/{s}/page: the page of a journey's page step, which is the step (its eid). */
    static synchronized StubServer.Reply stepPage(StubServer s, String networkEid, String journeyEid, String stepEid) {
        JsonObject steps = pages(s).getAsJsonObject("steps");
        String key = journeyEid + "/" + stepEid;
        JsonObject page = steps.has(key) ? page(s, networkEid, steps.get(key).getAsString()) : null;
        if (page == null) return s.error(404, 1004, "No such page");
        page = page.deepCopy();
        page.addProperty("eid", stepEid);
        return s.json(200, page);
    }

    private static JsonObject page(StubServer s, String networkEid, String pageEid) {
        JsonObject networks = pages(s).getAsJsonObject("networks");
        return networks.has(networkEid) ? StubServer.find(networks.getAsJsonArray(networkEid), "eid", pageEid) : null;
    }
}
