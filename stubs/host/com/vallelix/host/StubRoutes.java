/*
 * STAND-IN backend (see StubServer): the endpoints, each answering from the server's state.
 */
package com.vallelix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class StubRoutes {
    /** Failed password attempts in a row after which sign-in is refused for a while. */
    static final int MAX_ATTEMPTS = 3;
    static final int BACKOFF_SECONDS = 30;
    static final int TOKEN_LIFETIME_SECONDS = 3600;
    static final int MIN_PASSWORD_LENGTH = 8;

    private StubRoutes() {
    }

    static StubServer.Reply route(StubServer s, StubServer.Request r) {
        String p = r.path;
        if (p.startsWith("/auth/")) return auth(s, r, p.substring("/auth/".length()));
        if (p.startsWith("/files/") && r.method.equals("GET")) return StubComposeRoutes.file(s, p.substring("/files/".length()));
        if (!p.startsWith("/api/")) return null;
        // the GIF service takes no token (the Giphy stand-in calls it like the real one, with a key)
        if (p.startsWith("/api/gifs") && r.method.equals("GET")) return StubComposeRoutes.gifs(s, r, p.substring(5).split("/"));
        JsonObject user = s.user(r);
        if (user == null) return s.error(401, 1001, "Invalid or expired token");
        String[] path = p.substring("/api/".length()).split("/");
        if (path.length > 2 && path[0].equals("networks") && path[2].equals("journeys")) return StubJourneyRoutes.route(s, r, user, path);
        if (path.length > 2 && path[0].equals("networks") && path[2].equals("pages")) return StubPageRoutes.route(s, r, user, path);
        if (path.length > 2 && path[0].equals("networks") && (path[2].equals("tasks") || path[2].equals("tags") || path.length == 4 && path[2].equals("messages") && StubTaskRoutes.isTask(s, path))) return StubTaskRoutes.route(s, r, user, path);
        if (path[0].equals("networks")) return networks(s, r, user, path);
        if (path[0].equals("me")) return me(s, r, user, path);
        if (path[0].equals("devices")) return StubSettingsRoutes.devices(s, r, user, path);
        return null;
    }

    // ---- networks ----

    private static StubServer.Reply networks(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        String userEid = user.get("eid").getAsString();
        if (path.length == 1 && r.method.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonElement network : s.state.getAsJsonArray("networks")) {
                JsonObject member = membership(network.getAsJsonObject(), userEid);
                if (member != null) list.add(networkFor(network.getAsJsonObject(), member));
            }
            return s.json(200, list);
        }
        JsonObject network = StubServer.find(s.state.getAsJsonArray("networks"), "eid", path[1]);
        JsonObject member = network == null ? null : membership(network, userEid);
        if (member == null) return s.error(404, 1004, "No such network");
        if (path.length == 2 && r.method.equals("GET")) return s.json(200, networkFor(network, member));
        StubServer.Reply timeline = path.length >= 3 ? StubTimelineRoutes.network(s, r, user, network, path) : null;
        if (timeline != null) return timeline;
        StubServer.Reply detail = path.length >= 3 ? StubDetailRoutes.network(s, r, user, network, path) : null;
        if (detail != null) return detail;
        if (path.length > 2 && path[2].equals("terms")) return terms(s, r, network, member, path);
        if (path.length > 2 && path[2].equals("privacy-statement")) return privacyStatement(s, r, network, member, path);
        if (path.length >= 4 && path[2].equals("users")) return users(s, r, user, network, path);
        if (path.length >= 3 && (path[2].equals("news") || path[2].equals("events"))) return StubNewsRoutes.network(s, r, user, network, path);
        StubServer.Reply people = path.length >= 3 ? StubPeopleRoutes.network(s, r, user, network, path) : null;
        if (people != null) return people;
        StubServer.Reply chat = path.length >= 3 ? StubChatRoutes.network(s, r, user, network, path) : null;
        if (chat != null) return chat;
        StubServer.Reply compose = path.length >= 3 ? StubComposeRoutes.network(s, r, user, network, path) : null;
        if (compose != null) return compose;
        return StubSettingsRoutes.network(s, r, user, network, path);
    }

    // ---- preconditions: what a member must accept or do before the network opens ----

    /** GET networks/{eid}/terms; POST networks/{eid}/terms/{termsEid}/acceptance. */
    private static StubServer.Reply terms(StubServer s, StubServer.Request r, JsonObject network, JsonObject member, String[] path) {
        JsonObject terms = network.getAsJsonObject("terms");
        if (terms == null) return s.error(404, 1004, "This network has no terms");
        if (path.length == 3 && r.method.equals("GET")) return s.json(200, terms);
        if (path.length == 5 && path[4].equals("acceptance") && r.method.equals("POST")) {
            if (!path[3].equals(terms.get("eid").getAsString())) return s.error(422, 1005, "These terms are no longer in force");
            member.remove("pendingTermsAndConditionsPrecondition");
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    /** GET networks/{eid}/privacy-statement; POST networks/{eid}/privacy-statement/acceptance {"version": n}. */
    private static StubServer.Reply privacyStatement(StubServer s, StubServer.Request r, JsonObject network, JsonObject member, String[] path) {
        JsonObject statement = network.getAsJsonObject("privacyStatement");
        if (statement == null) return s.error(404, 1004, "This network has no privacy statement");
        if (path.length == 3 && r.method.equals("GET")) return s.json(200, statement);
        if (path.length == 4 && path[3].equals("acceptance") && r.method.equals("POST")) {
            int version = r.json == null || !r.json.getAsJsonObject().has("version") ? -1 : r.json.getAsJsonObject().get("version").getAsInt();
            if (version != statement.get("version").getAsInt()) return s.error(422, 1005, "This privacy statement is no longer in force");
            member.remove("pendingPrivacyStatementPrecondition");
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    /**
     * GET me: the signed-in user {eid, login, fullName, primaryEmail}. PUT me/password {"password": "..."}: replaces
     * the user's password, which ends a temporary one in every network.
     */
    private static StubServer.Reply me(StubServer s, StubServer.Request r, JsonObject user, String[] path) {
        if (path.length == 1 && r.method.equals("GET")) return s.json(200, me(user));
        if (path.length == 2 && path[1].equals("password") && r.method.equals("PUT")) {
            String password = r.json == null || !r.json.getAsJsonObject().has("password") ? "" : r.json.getAsJsonObject().get("password").getAsString();
            if (password.length() < MIN_PASSWORD_LENGTH) return s.error(422, 1005, "The password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
            user.addProperty("password", password);
            String userEid = user.get("eid").getAsString();
            for (JsonElement network : s.state.getAsJsonArray("networks")) {
                JsonObject member = membership(network.getAsJsonObject(), userEid);
                if (member != null) member.remove("resetTemporaryPasswordPrecondition");
            }
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    // ---- the signed-in user and e-mail confirmation ----

    private static final java.util.regex.Pattern EMAIL = java.util.regex.Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /**
     * The user's own addresses under networks/{n}/users/{u}/emails: adding one
     * records a pending confirmation whose token the link (the mail itself is not sent) carries; confirming
     * needs that token; a confirmed address stays confirmed and may become the primary one.
     */
    private static StubServer.Reply users(StubServer s, StubServer.Request r, JsonObject user, JsonObject network, String[] path) {
        String userEid = user.get("eid").getAsString();
        if (!path[3].equals(userEid)) return s.error(403, 1003, "Only your own addresses");
        if (path.length < 5 || !path[4].equals("emails")) return null;
        JsonObject body = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject() : new JsonObject();
        String email = body.has("email") ? body.get("email").getAsString().trim() : "";
        JsonArray addresses = addresses(user);
        JsonObject address = StubServer.find(addresses, "value", email);
        String networkEid = network.get("eid").getAsString();
        if (path.length == 5 && r.method.equals("POST")) {
            if (!EMAIL.matcher(email).matches()) return s.error(422, 1005, "Not an e-mail address");
            JsonObject pending = new JsonObject();
            pending.addProperty("userEid", userEid);
            pending.addProperty("networkEid", networkEid);
            pending.addProperty("email", email);
            pending.addProperty("token", s.newToken());
            confirmations(s).add(pending);
            return new StubServer.Reply(204, null, null, null);
        }
        if (path.length == 6 && path[5].equals("confirm") && r.method.equals("POST")) {
            String token = body.has("token") ? body.get("token").getAsString() : "";
            JsonObject match = null;
            for (JsonElement e : confirmations(s)) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("userEid").getAsString().equals(userEid) && c.get("networkEid").getAsString().equals(networkEid)
                        && c.get("email").getAsString().equalsIgnoreCase(email) && c.get("token").getAsString().equals(token)) {
                    match = c;
                }
            }
            if (match == null) return s.error(422, 1005, "The confirmation link is not valid for this address");
            if (address == null) {
                address = new JsonObject();
                address.addProperty("value", email);
                address.addProperty("primary", false);
                addresses.add(address);
            }
            address.addProperty("confirmed", true);
            return new StubServer.Reply(204, null, null, null);
        }
        if (path.length == 6 && path[5].equals("primary") && r.method.equals("PUT")) {
            if (address == null || !address.has("confirmed") || !address.get("confirmed").getAsBoolean()) return s.error(422, 1005, "The address is not confirmed");
            for (JsonElement e : addresses) e.getAsJsonObject().addProperty("primary", e == address);
            return new StubServer.Reply(204, null, null, null);
        }
        return null;
    }

    /** The user as the app sees it: eid, the sign-in name, full name, and the primary address when there is one. */
    private static JsonObject me(JsonObject user) {
        JsonObject answer = new JsonObject();
        answer.add("eid", user.get("eid"));
        answer.add("login", user.get("email"));
        answer.addProperty("fullName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
        for (JsonElement e : addresses(user)) {
            if (e.getAsJsonObject().has("primary") && e.getAsJsonObject().get("primary").getAsBoolean()) answer.add("primaryEmail", e.getAsJsonObject().get("value"));
        }
        return answer;
    }

    private static JsonArray addresses(JsonObject user) {
        if (!user.has("emailAddresses")) user.add("emailAddresses", new JsonArray());
        return user.getAsJsonArray("emailAddresses");
    }

    private static JsonArray confirmations(StubServer s) {
        if (!s.state.has("emailConfirmations")) s.state.add("emailConfirmations", new JsonArray());
        return s.state.getAsJsonArray("emailConfirmations");
    }

    private static JsonObject membership(JsonObject network, String userEid) {
        JsonObject members = network.getAsJsonObject("members");
        return members.has(userEid) ? members.getAsJsonObject(userEid) : null;
    }

    /** The network as the user sees it: its data and the user's standing in it. */
    private static JsonObject networkFor(JsonObject network, JsonObject member) {
        JsonObject answer = network.deepCopy();
        answer.remove("members");
        answer.remove("terms");
        answer.add("endUserMetaData", member.deepCopy());
        return answer;
    }

    // ---- sign-in ----

    private static StubServer.Reply auth(StubServer s, StubServer.Request r, String p) {
        if (p.equals("oauth/token") && r.method.equals("POST")) return token(s, r);
        if (p.equals("login-info") && r.method.equals("GET")) return loginInfo(s, r);
        if (p.equals("saml") && r.method.equals("POST")) return samlIdentityProvider(s, r);
        if (p.equals("password-reset") && r.method.equals("POST")) return passwordReset(s, r);
        return null;
    }

    private static StubServer.Reply token(StubServer s, StubServer.Request r) {
        String grant = r.form.getOrDefault("grant_type", "");
        String email;
        if (grant.equals("password")) {
            email = r.form.getOrDefault("username", "");
            JsonObject user = StubServer.find(s.state.getAsJsonArray("users"), "email", email);
            int failed = s.failedAttempts.getOrDefault(email.toLowerCase(), 0);
            if (failed >= MAX_ATTEMPTS) return refusal(s, 429, "rate_limited", BACKOFF_SECONDS);
            if (user == null || !user.get("password").getAsString().equals(r.form.get("password"))) {
                s.failedAttempts.put(email.toLowerCase(), failed + 1);
                return refusal(s, 400, "invalid_grant", failed + 1 >= MAX_ATTEMPTS ? BACKOFF_SECONDS : 0);
            }
            s.failedAttempts.remove(email.toLowerCase());
            email = user.get("email").getAsString();
        } else if (grant.equals("refresh_token")) {
            email = s.refreshTokens.remove(r.form.getOrDefault("refresh_token", ""));
            if (email == null) return refusal(s, 400, "invalid_grant", 0);
        } else {
            return refusal(s, 400, "unsupported_grant_type", 0);
        }
        return s.json(200, issueTokens(s, email));
    }

    public static JsonObject issueTokens(StubServer s, String email) {
        JsonObject tokens = new JsonObject();
        String access = s.newToken();
        String refresh = s.newToken();
        s.accessTokens.put(access, email);
        s.refreshTokens.put(refresh, email);
        tokens.addProperty("access_token", access);
        tokens.addProperty("refresh_token", refresh);
        tokens.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return tokens;
    }

    private static StubServer.Reply refusal(StubServer s, int status, String error, int backoff) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("backoff", backoff);
        return s.json(status, body);
    }

    /** Records the request; the answer is the same for unknown addresses, which it does not reveal. */
    private static StubServer.Reply passwordReset(StubServer s, StubServer.Request r) {
        String username = r.form.getOrDefault("username", "");
        if (username.isBlank()) return s.error(422, 1005, "username is required");
        if (!s.state.has("passwordResets")) s.state.add("passwordResets", new JsonArray());
        s.state.getAsJsonArray("passwordResets").add(username);
        return new StubServer.Reply(204, null, null, null);
    }

    /** How a user signs in: by password, or at the identity provider of the user's domain. */
    private static StubServer.Reply loginInfo(StubServer s, StubServer.Request r) {
        String username = r.query.getOrDefault("username", "");
        JsonObject user = StubServer.find(s.state.getAsJsonArray("users"), "email", username);
        JsonObject info = new JsonObject();
        String provider = user == null || !user.has("identityProvider") ? "DEFAULT" : user.get("identityProvider").getAsString();
        info.addProperty("identityProvider", provider);
        if (provider.equals("SAML2")) {
            info.addProperty("idpUrl", s.baseUrl() + "auth/saml");
            JsonObject form = new JsonObject();
            form.addProperty("SAMLRequest", username);
            info.add("form", form);
        }
        return s.json(200, info);
    }

    /**
     * STAND-IN identity provider: accepts the SAML request of a known SAML user and sends the
     * browser back to the app with tokens in the fragment, or with an error code.
     */
    private static StubServer.Reply samlIdentityProvider(StubServer s, StubServer.Request r) {
        // Unlike a SAML 2.0 identity provider, which expects SAMLRequest to hold a base64-encoded
        // authentication request and checks the user's credentials before answering, this stub
        // reads the field as the plain e-mail address that loginInfo put there and issues tokens
        // for any known user without asking for credentials.
        String email = r.form.getOrDefault("SAMLRequest", "");
        JsonObject user = StubServer.find(s.state.getAsJsonArray("users"), "email", email);
        String target;
        if (user == null) {
            target = "vallelix://login/#error_code=1002";
        } else {
            JsonObject tokens = issueTokens(s, user.get("email").getAsString());
            target = "vallelix://login/#at=" + tokens.get("access_token").getAsString()
                    + "&rt=" + tokens.get("refresh_token").getAsString()
                    + "&xi=" + tokens.get("expires_in").getAsInt();
        }
        return new StubServer.Reply(302, "text/html", "<a href=\"" + target + "\">Continue</a>", target);
    }
}
