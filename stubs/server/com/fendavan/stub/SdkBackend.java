/*
 * Stand-in for the in-app SDK's own HTTP backend (the server at Settings.apiUrl, which can't be had here).
 * A small HTTP server on 127.0.0.1 that implements the endpoints com.fendavan.sdk calls, keeping users, sessions,
 * events, event actions, links, promo codes and campaigns, push registrations, the referral program with its
 * discounts and rewards, share/invite settings, sticker packs and chat-bot conversations in memory, seeded from
 * stubs/data/sdk-backend.json. Every request under /v1 needs the API token in header X-Api-Token (else 401); a
 * user session (from setUserCmd or login) goes in header X-Session-Key. Answers are
 * {"apiStatusCode":"SUCCESS","data":...}; errors carry a 4xx code and {"apiStatusCode":<reason>,"apiStatusMessage":..}.
 * Placeholder images named in the seed are served as solid-colour PNGs under /files/ (no token).
 */
package com.fendavan.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SdkBackend {
    public static final String TOKEN_HEADER = "X-Api-Token", SESSION_HEADER = "X-Session-Key", SUCCESS = "SUCCESS";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    private final JsonObject seed;
    /** Every collection of the state (seed arrays plus sessions, events, promoUses, ...), by name. */
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private long nextId = 10000;
    private String[] g; // groups of the last route match

    public static SdkBackend start() {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            SdkBackend b = new SdkBackend(s, new String(Files.readAllBytes(Paths.get("stubs/data/sdk-backend.json")), UTF_8));
            s.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SdkBackend(HttpServer server, String seedText) {
        this.server = server;
        seed = gson.fromJson(seedText.replace("${files}", origin() + "/files"), JsonObject.class);
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement x : e.getValue().getAsJsonArray()) list(e.getKey()).add(x.getAsJsonObject());
            }
        }
        server.createContext("/", this::exchange);
    }

    /** The base to put in Settings.apiUrl (prefs "_RokoMobi" key "apiUrl"). */
    public String url() { return origin() + "/v1"; }

    /** The API token the server accepts (prefs "_RokoMobi" key "apiToken"). */
    public String token() { return seed.get("apiToken").getAsString(); }

    public void stop() { server.stop(0); }

    /** Events received by POST /events, each with applicationSessionUUID, userId (when known) and receivedDate. */
    public List<JsonObject> events() { return state("events"); }

    /** A copy of one collection: users, sessions, appSessions, events, links, channels, promoCodes, promoUses,
     *  pushRegistrations, discounts, rewards, conversationSends, ... */
    public synchronized List<JsonObject> state(String collection) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(collection)) out.add(o.deepCopy());
        return out;
    }

    private String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        JsonObject out;
        try {
            if (path.startsWith("/files/")) {
                image(ex, seed.getAsJsonObject("images"), path.substring(7));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            out = handle(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            code = 500;
            out = fail(500, "ServerError", String.valueOf(e)).body;
        }
        byte[] b = out.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private synchronized JsonObject handle(String method, String path, String rawQuery, Headers h, String text) {
        if (!path.startsWith("/v1/")) throw fail(404, "NotFound", "no such endpoint: " + path);
        if (!token().equals(h.getFirst(TOKEN_HEADER))) throw fail(401, "Unauthorized", "missing or wrong API token");
        Map<String, String> q = query(rawQuery);
        JsonObject body;
        try {
            body = text.trim().isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            throw fail(400, "ValidationError", "body is not a JSON object");
        }
        JsonObject user = sessionUser(h.getFirst(SESSION_HEADER));
        String app = q.containsKey("applicationSessionUUID") ? q.get("applicationSessionUUID") : str(body, "applicationSessionUUID");
        String who = user != null ? "user:" + str(user, "objectId") : "app:" + app;
        String r = method + " " + path.substring(3).replaceAll("(.)/+$", "$1");

        // account
        if (at(r, "POST /usersession/setUserCmd")) {
            String name = str(body, "UserName");
            if (empty(name)) throw fail(400, "ValidationError", "UserName is required");
            JsonObject u = find("users", "username", name);
            if (u == null) u = newUser(name, null, null);
            if (body.has("ReferralCode")) {
                try {
                    activate(u, str(body, "ReferralCode"), str(body, "RokoShareChannel"), true);
                } catch (Fail ignored) { // a stale or own code does not stop the sign-in
                }
            }
            return ok(login(u));
        }
        if (at(r, "POST /usersession")) {
            String login = str(body, "login"), pw = str(body, "password");
            for (JsonObject u : list("users")) {
                if (login != null && (login.equals(str(u, "username")) || login.equalsIgnoreCase(str(u, "email")))
                        && pw != null && pw.equals(str(u, "password"))) return ok(login(u));
            }
            throw fail(401, "WrongCredentials", "wrong login or password");
        }
        if (at(r, "POST /users/actions/register")) {
            String name = str(body, "username"), pw = str(body, "password"), mail = str(body, "email"), code = str(body, "referralCode");
            if (empty(name) || empty(pw)) throw fail(400, "ValidationError", "username and password are required");
            if (find("users", "username", name) != null) throw fail(409, "UserExists", "user name taken: " + name);
            if (mail != null && find("users", "email", mail) != null) throw fail(409, "EmailExists", "e-mail taken: " + mail);
            if (code != null && find("users", "referralCode", code) == null) throw fail(400, "InvalidReferralCode", "unknown referral code: " + code);
            JsonObject u = newUser(name, pw, mail);
            if (code != null) {
                try {
                    activate(u, code, null, true);
                } catch (Fail ignored) { // program off: the account still stands
                }
            }
            return ok(view(u));
        }
        if (at(r, "DELETE /usersession")) {
            signedIn(user);
            list("sessions").remove(find("sessions", "sessionKey", h.getFirst(SESSION_HEADER)));
            return ok(null);
        }
        if (at(r, "PUT /usersession/user")) {
            signedIn(user);
            if (!body.has("customProperties") || !body.get("customProperties").isJsonObject()) {
                throw fail(400, "ValidationError", "customProperties must be an object");
            }
            user.add("customProperties", body.get("customProperties").deepCopy());
            return ok(view(user));
        }
        if (at(r, "POST /usersession/actions/bindApplicationSession")) {
            signedIn(user);
            if (empty(app)) throw fail(400, "ValidationError", "applicationSessionUUID is required");
            JsonObject s = find("appSessions", "applicationSessionUUID", app);
            if (s == null) list("appSessions").add(s = obj("applicationSessionUUID", text(app)));
            s.add("userId", user.get("objectId"));
            return ok(null);
        }

        // analytics, event actions, in-app messages, chat bot
        if (at(r, "POST /events")) {
            if (!body.has("events") || !body.get("events").isJsonArray()) throw fail(400, "ValidationError", "events must be an array");
            for (JsonElement e : body.getAsJsonArray("events")) {
                if (!e.isJsonObject() || empty(str(e.getAsJsonObject(), "name"))) throw fail(400, "ValidationError", "every event needs a name");
            }
            JsonObject bound = find("appSessions", "applicationSessionUUID", app);
            JsonElement uid = user != null ? user.get("objectId") : bound != null ? bound.get("userId") : null;
            for (JsonElement e : body.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject().deepCopy();
                ev.addProperty("applicationSessionUUID", app);
                if (uid != null) ev.add("userId", uid);
                ev.addProperty("receivedDate", now());
                list("events").add(ev);
            }
            return ok(null);
        }
        if (at(r, "GET /eventactions")) {
            JsonArray a = new JsonArray();
            for (JsonObject ea : list("eventActions")) {
                JsonObject o = ea.deepCopy();
                if (ea.has("notification")) o.add("notification", obj("objectId", ea.get("notification")));
                if (ea.has("promoCampaign")) {
                    o.add("promoCampaign", pick(need("promoCampaigns", "objectId", str(ea, "promoCampaign"), "campaign"),
                            "objectId", "status", "promoCode", "refInfo"));
                }
                if (ea.has("conversation")) o.add("conversation", conversation(str(ea, "conversation"), who));
                a.add(o);
            }
            return ok(a);
        }
        if (at(r, "GET /notifications/(\\d+)")) {
            JsonObject n = find("notifications", "objectId", g[1]);
            if (n != null) {
                JsonObject o = pick(n, "objectId", "content");
                if (n.has("overlay")) o.add("overlay", obj("objectId", n.get("overlay")));
                return ok(o);
            }
            // an event action for a promo campaign asks for its notification by the campaign's id
            JsonObject c = need("promoCampaigns", "objectId", g[1], "notification");
            JsonObject o = pick(c, "objectId");
            o.addProperty("content", str(c, "name"));
            o.add("overlay", pick(c, "objectId"));
            return ok(o);
        }
        if (at(r, "GET /overlays/(\\d+)")) return ok(need("overlays", "objectId", g[1], "overlay"));
        if (at(r, "GET /instabot/conversations/(\\d+)")) return ok(conversation(g[1], who));
        if (at(r, "POST /instabot/conversations/(\\d+)/markAsSentCmd")) {
            need("conversations", "objectId", g[1], "conversation");
            JsonObject s = obj("conversationId", new JsonPrimitive(Long.valueOf(g[1])));
            s.addProperty("who", who);
            s.addProperty("eventActionId", q.get("eventActionId"));
            s.addProperty("sentDate", now());
            list("conversationSends").add(s);
            return ok(null);
        }

        // deep links
        if (at(r, "POST /deeplinking/links/generateLinkCmd")) {
            String type = str(body, "linkType"), channel = str(body, "channelName"), content = str(body, "contentUrl");
            if (!Arrays.asList("share", "referral", "promo").contains(type)) throw fail(400, "ValidationError", "unknown linkType: " + type);
            if (empty(channel)) throw fail(400, "ValidationError", "channelName is required");
            if (type.equals("referral") && find("users", "referralCode", str(body, "referralCode")) == null) {
                throw fail(400, "InvalidReferralCode", "unknown referral code: " + str(body, "referralCode"));
            }
            if (type.equals("promo") && find("promoCodes", "promoCode", str(body, "promoCode")) == null) {
                throw fail(400, "InvalidPromoCode", "unknown promo code: " + str(body, "promoCode"));
            }
            if (body.has("advancedSettings") && !body.get("advancedSettings").isJsonObject()) {
                throw fail(400, "ValidationError", "advancedSettings must be a JSON object");
            }
            JsonObject ch = find("channels", "name", channel);
            if (ch == null) {
                list("channels").add(ch = obj("objectId", newId()));
                ch.addProperty("name", channel);
                ch.addProperty("type", "custom");
            }
            String code;
            do {
                code = UUID.randomUUID().toString().substring(0, 8);
            } while (find("links", "vanityLink", code) != null);
            JsonObject l = pick(body, "linkType", "promoCode", "referralCode", "advancedSettings");
            l.add("objectId", newId());
            l.addProperty("vanityLink", code);
            if (body.has("Name")) l.add("name", body.get("Name"));
            if (content != null) l.addProperty("target", content);
            l.addProperty("isAutogenerated", content == null || "true".equals(str(body, "isAutogenerated")));
            l.add("channel", ch.get("objectId"));
            if (user != null) l.add("userId", user.get("objectId"));
            l.addProperty("createDate", now());
            l.addProperty("updateDate", now());
            list("links").add(l);
            JsonObject d = obj("objectId", text(str(l, "objectId")));
            d.addProperty("link", seed.get("linkBase").getAsString() + "/" + code);
            return ok(d);
        }
        if (at(r, "GET /deeplinking/links/getByVanityLinkCmd")) { // link=<vanity path>[?<query of the opened link>]
            return ok(link(need("links", "vanityLink", q.getOrDefault("link", "").split("\\?")[0], "link"), q));
        }
        if (at(r, "GET /deeplinking/links/(\\d+)")) return ok(link(need("links", "objectId", g[1], "link"), q));

        // promo
        if (at(r, "GET /promo/discounts/([^/]+)")) return ok(discount(need("promoCodes", "promoCode", g[1], "promo code"), who, user));
        if (at(r, "POST /promo/discounts/([^/]+)/setUsedCmd")) {
            JsonObject d = discount(need("promoCodes", "promoCode", g[1], "promo code"), who, user);
            if (!bool(d, "canBeUsed")) {
                Fail f = fail(400, "PromoCodeCannotBeUsed", str(d, "denyReason"));
                f.body.add("data", d);
                throw f;
            }
            JsonObject use = obj("promoCode", text(g[1]));
            use.addProperty("who", who);
            use.addProperty("usedDate", now());
            list("promoUses").add(use);
            return ok(null);
        }
        if (at(r, "GET /promo/promoCodes")) {
            signedIn(user);
            JsonArray a = new JsonArray();
            for (JsonObject pc : list("promoCodes")) {
                if (pc.has("users") && !pc.getAsJsonArray("users").contains(user.get("username"))) continue;
                JsonObject o = pick(pc, "promoCode");
                o.add("discount", discount(pc, who, user));
                a.add(o);
            }
            return ok(a);
        }
        if (at(r, "GET /promo/campaigns/(\\d+)")) return ok(need("promoCampaigns", "objectId", g[1], "promo campaign"));

        // push
        if (at(r, "POST /push/registrations/([^/]+)")) {
            if (empty(str(body, "deviceToken")) || empty(str(body, "platform"))) {
                throw fail(400, "ValidationError", "deviceToken and platform are required");
            }
            JsonObject reg = find("pushRegistrations", "deviceId", g[1]);
            if (reg == null) {
                list("pushRegistrations").add(reg = obj("objectId", newId()));
                reg.addProperty("deviceId", g[1]);
                reg.addProperty("createDate", now());
            }
            for (Map.Entry<String, JsonElement> e : pick(body, "deviceToken", "timeZoneName", "platform", "applicationSessionUUID").entrySet()) {
                reg.add(e.getKey(), e.getValue());
            }
            if (user != null) reg.add("userId", user.get("objectId"));
            reg.addProperty("updateDate", now());
            return ok(reg);
        }

        // referrals
        JsonObject p = seed.getAsJsonObject("referralProgram");
        boolean activeOnly = "true".equals(q.get("activeOnly")), unusedOnly = "true".equals(q.get("unusedOnly"));
        if (at(r, "GET /referrals/referralCodes/([^/]+)")) {
            JsonObject ref = need("users", "referralCode", g[1], "referral code");
            JsonObject o = new JsonObject();
            o.add("recipientDiscount", offer(p.getAsJsonObject("discount")));
            o.add("referralDiscount", offer(p.getAsJsonObject("reward")));
            o.add("isIncentiveActive", p.get("enabled"));
            o.add("incentiveName", p.get("name"));
            o.add("incentiveActivateDate", p.get("activateDate"));
            o.add("referrerUser", pick(ref, "objectId"));
            return ok(o);
        }
        if (at(r, "POST /referrals/referralCodes/([^/]+)/activateReferralCmd")) {
            signedIn(user);
            return ok(obj("discount", pick(activate(user, g[1], null, false), "objectId")));
        }
        if (at(r, "POST /referrals/referralCodes/([^/]+)/completeReferralCmd")) {
            signedIn(user);
            JsonObject ref = need("users", "referralCode", g[1], "referral code"), d = null;
            for (JsonObject x : mine("discounts", user)) if (g[1].equals(str(x, "referralCode"))) d = x;
            if (d == null) throw fail(400, "NotActivated", "referral code " + g[1] + " was not activated by this user");
            if (bool(d, "completed")) throw fail(400, "AlreadyCompleted", "referral already completed");
            d.addProperty("completed", true);
            d.addProperty("used", true);
            JsonObject o = obj("discount", pick(d, "objectId"));
            o.add("referrerUser", pick(ref, "objectId"));
            return ok(o);
        }
        if (at(r, "GET /referrals/discounts")) {
            signedIn(user);
            JsonArray a = new JsonArray();
            for (JsonObject d : mine("discounts", user)) {
                JsonObject o = pick(d, "objectId", "value", "type", "limit", "isRegistrationUser", "createDate");
                o.add("user", obj("objectId", d.get("userId")));
                if (d.has("ambassadorId")) o.add("ambassadorUser", obj("objectId", d.get("ambassadorId")));
                o.addProperty("canBeUsed", bool(p, "enabled") && !bool(d, "used"));
                a.add(o);
            }
            return ok(a);
        }
        if (at(r, "POST /referrals/discounts/(\\d+)/setUsedCmd")) {
            redeem(myDiscount(user, g[1]));
            return ok(null);
        }
        if (at(r, "POST /usersession/user/referral/getDiscountCmd")) {
            signedIn(user);
            JsonObject o = new JsonObject(), found = null;
            if (find("users", "referralCode", q.get("referralCode")) == null) {
                o.addProperty("errorMessage", "unknown referral code: " + q.get("referralCode"));
                return ok(o);
            }
            for (JsonObject d : mine("discounts", user)) {
                if (q.get("referralCode").equals(str(d, "referralCode")) && !(activeOnly && !bool(p, "enabled")) && !(unusedOnly && bool(d, "used"))) found = d;
            }
            if (found == null) o.addProperty("errorMessage", "no discount for this referral code");
            else o.add("referralProgram", program(found));
            return ok(o);
        }
        if (at(r, "POST /usersession/user/referral/discounts/(\\d+)/redeemDiscountCmd")) {
            JsonObject d = myDiscount(user, g[1]);
            boolean issue = "true".equals(q.get("issueReward"));
            if (issue && !bool(p.getAsJsonObject("reward"), "enabled")) throw fail(400, "ProgramInactive", "rewards are off");
            redeem(d);
            return ok(issue ? pick(issueReward(d), "objectId") : null);
        }
        if (at(r, "POST /usersession/user/referral/discounts/(\\d+)/issueRewardCmd")) {
            JsonObject d = myDiscount(user, g[1]);
            if (!bool(d, "used")) throw fail(400, "NotRedeemed", "the discount has not been redeemed");
            return ok(pick(issueReward(d), "objectId"));
        }
        if (at(r, "GET /usersession/user/referral/rewards")) {
            signedIn(user);
            JsonArray a = new JsonArray();
            for (JsonObject rw : mine("rewards", user)) {
                if (activeOnly && !bool(p, "enabled") || unusedOnly && bool(rw, "used")) continue;
                a.add(own(rw, p.getAsJsonObject("reward")));
            }
            return ok(a);
        }
        if (at(r, "POST /usersession/user/referral/rewards/(\\d+)/redeemRewardCmd")) {
            signedIn(user);
            JsonObject rw = null;
            for (JsonObject x : mine("rewards", user)) if (g[1].equals(str(x, "objectId"))) rw = x;
            if (rw == null) throw fail(404, "NotFound", "no such reward: " + g[1]);
            if (bool(rw, "used")) throw fail(400, "AlreadyRedeemed", "reward already redeemed");
            rw.addProperty("used", true);
            rw.addProperty("usedDate", now());
            return ok(null);
        }

        // settings, stickers
        if (at(r, "GET /share/settings")) return ok(seed.get("shareSettings"));
        if (at(r, "GET /referrals/settings/share")) return ok(seed.get("referralShareSettings"));
        if (at(r, "GET /referrals/settings/invite")) return ok(seed.get("inviteSettings"));
        if (at(r, "GET /stickers/stickerpacks")) return ok(page(list("stickerpacks"), q));
        if (at(r, "GET /stickers/stickerpacks/(\\d+)")) return ok(need("stickerpacks", "objectId", g[1], "sticker pack"));
        if (at(r, "GET /stickers(/(\\d+))?")) {
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject pack : list("stickerpacks")) {
                for (JsonElement s : pack.getAsJsonArray("stickers")) {
                    JsonObject o = s.getAsJsonObject().deepCopy();
                    o.add("stickerpackId", pack.get("objectId"));
                    if (g[2] == null) all.add(o);
                    else if (g[2].equals(str(o, "objectId"))) return ok(o);
                }
            }
            if (g[2] != null) throw fail(404, "NotFound", "no such sticker: " + g[2]);
            return ok(page(all, q));
        }
        throw fail(404, "NotFound", "no such endpoint: " + r);
    }

    // ---- the work behind the routes

    private JsonObject newUser(String name, String password, String email) {
        String base = name.toUpperCase().replaceAll("[^A-Z0-9]", ""), code;
        base = base.substring(0, Math.min(6, base.length()));
        do {
            code = base + (100 + random.nextInt(900));
        } while (find("users", "referralCode", code) != null);
        JsonObject u = obj("objectId", newId());
        u.addProperty("username", name);
        u.addProperty("password", password);
        u.addProperty("email", email);
        u.addProperty("referralCode", code);
        u.add("customProperties", new JsonObject());
        u.addProperty("createDate", now());
        list("users").add(u);
        return u;
    }

    /** Opens a session for u: LoginData.data. */
    private JsonObject login(JsonObject u) {
        JsonObject s = obj("sessionKey", text(UUID.randomUUID().toString()));
        s.add("userId", u.get("objectId"));
        s.addProperty("expires", ISO.format(Instant.now().plusSeconds(86400L * seed.get("sessionDays").getAsInt())));
        list("sessions").add(s);
        JsonObject d = obj("sessionKey", s.get("sessionKey"));
        d.add("user", view(u));
        d.addProperty("sessionExpirationDate", str(s, "expires"));
        JsonObject own = null;
        for (JsonObject x : mine("discounts", u)) if (!bool(x, "used")) own = x;
        d.add("referralProgram", program(own));
        return d;
    }

    private JsonObject sessionUser(String key) {
        JsonObject s = find("sessions", "sessionKey", key);
        if (s == null || Instant.parse(str(s, "expires")).isBefore(Instant.now())) return null;
        return find("users", "objectId", str(s, "userId"));
    }

    private void signedIn(JsonObject user) {
        if (user == null) throw fail(401, "SessionRequired", "no valid session (header " + SESSION_HEADER + ")");
    }

    /** u takes the referral code of another user: a discount for u, with that user as its ambassador. */
    private JsonObject activate(JsonObject u, String code, String channel, boolean registration) {
        JsonObject ref = need("users", "referralCode", code, "referral code"), p = seed.getAsJsonObject("referralProgram");
        if (ref == u) throw fail(400, "OwnReferralCode", "a user can't take their own referral code");
        if (!mine("discounts", u).isEmpty()) throw fail(400, "AlreadyReferred", "this user already took a referral code");
        if (!bool(p, "enabled") || !bool(p.getAsJsonObject("discount"), "enabled")) throw fail(400, "ProgramInactive", "the referral program is off");
        JsonObject d = pick(p.getAsJsonObject("discount"), "value", "type", "limit");
        d.add("objectId", newId());
        d.add("userId", u.get("objectId"));
        d.add("ambassadorId", ref.get("objectId"));
        d.addProperty("referralCode", code);
        d.addProperty("shareChannel", channel);
        d.addProperty("isRegistrationUser", registration);
        d.addProperty("createDate", now());
        list("discounts").add(d);
        return d;
    }

    private JsonObject myDiscount(JsonObject user, String id) {
        signedIn(user);
        for (JsonObject d : mine("discounts", user)) if (id.equals(str(d, "objectId"))) return d;
        throw fail(404, "NotFound", "no such discount: " + id);
    }

    private void redeem(JsonObject d) {
        if (bool(d, "used")) throw fail(400, "AlreadyRedeemed", "discount already redeemed");
        d.addProperty("used", true);
        d.addProperty("usedDate", now());
    }

    /** The ambassador of a redeemed discount gets the program's reward, once. */
    private JsonObject issueReward(JsonObject d) {
        JsonObject reward = seed.getAsJsonObject("referralProgram").getAsJsonObject("reward");
        if (bool(d, "rewardIssued")) throw fail(400, "RewardAlreadyIssued", "reward already issued for this discount");
        if (!bool(reward, "enabled") || !d.has("ambassadorId")) throw fail(400, "ProgramInactive", "no reward for this discount");
        JsonObject rw = pick(reward, "value", "type");
        rw.add("objectId", newId());
        rw.add("userId", d.get("ambassadorId"));
        rw.add("discountId", d.get("objectId"));
        rw.addProperty("createDate", now());
        list("rewards").add(rw);
        d.addProperty("rewardIssued", true);
        return rw;
    }

    /** ReferralProgram: info from the seed, discount = the given discount of the user (or none). */
    private JsonObject program(JsonObject discount) {
        JsonObject p = seed.getAsJsonObject("referralProgram");
        JsonObject info = pick(p, "name", "discount", "reward");
        JsonObject o = obj("info", info);
        if (discount != null) o.add("discount", own(discount, p.getAsJsonObject("discount")));
        return o;
    }

    /** A discount or reward of the user as referrals.Discount. */
    private JsonObject own(JsonObject d, JsonObject terms) {
        JsonObject o = pick(d, "objectId", "value", "type");
        o.add("isActive", seed.getAsJsonObject("referralProgram").get("enabled"));
        o.addProperty("canBeUsed", bool(seed.getAsJsonObject("referralProgram"), "enabled") && !bool(d, "used"));
        o.add("enabled", terms.get("enabled"));
        return o;
    }

    /** Program terms as ResponseDiscount.Data.Discount. */
    private JsonObject offer(JsonObject terms) {
        JsonObject o = new JsonObject();
        o.add("isDiscountEnabled", terms.get("enabled"));
        o.add("discountValue", terms.get("value"));
        o.add("discountType", terms.get("type"));
        if (terms.has("limit")) o.add("limit", terms.get("limit"));
        return o;
    }

    /** A promo code's discount (promo.Data) as it stands for this caller: canBeUsed and denyReason worked out. */
    private JsonObject discount(JsonObject pc, String who, JsonObject user) {
        JsonObject d = pick(pc, "type", "value", "startDate", "endDate", "isAlwaysActive", "isSingleUseOnly", "cannotBeCombined",
                "limit", "autoApplyOnOpen");
        int uses = 0, mine = 0;
        for (JsonObject u : list("promoUses")) {
            if (str(pc, "promoCode").equals(str(u, "promoCode"))) {
                uses++;
                if (who.equals(str(u, "who"))) mine++;
            }
        }
        boolean always = bool(pc, "isAlwaysActive");
        long now = System.currentTimeMillis(), limit = pc.has("limit") ? pc.get("limit").getAsLong() : 0;
        String deny = null;
        if (pc.has("users") && (user == null || !pc.getAsJsonArray("users").contains(user.get("username")))) deny = "notForThisUser";
        else if (!always && pc.has("startDate") && Instant.parse(str(pc, "startDate")).toEpochMilli() > now) deny = "notStarted";
        else if (!always && pc.has("endDate") && Instant.parse(str(pc, "endDate")).toEpochMilli() < now) deny = "expired";
        else if (limit > 0 && uses >= limit) deny = "limitReached";
        else if (bool(pc, "isSingleUseOnly") && mine > 0) deny = "alreadyUsed";
        d.addProperty("canBeUsed", deny == null);
        if (deny != null) d.addProperty("denyReason", deny);
        return d;
    }

    /** A conversation (InstabotResponse.Data) with isSentToUser/isSentLimitReached for this caller. */
    private JsonObject conversation(String id, String who) {
        JsonObject c = need("conversations", "objectId", id, "conversation").deepCopy();
        int sent = 0;
        for (JsonObject s : list("conversationSends")) if (id.equals(str(s, "conversationId")) && who.equals(str(s, "who"))) sent++;
        int limit = c.has("sendLimit") ? c.remove("sendLimit").getAsInt() : 0;
        c.addProperty("isSentToUser", sent > 0);
        c.addProperty("isSentLimitReached", limit > 0 && sent >= limit);
        return c;
    }

    /** A link as ResponseVanityLink.Data; resolve=channel puts the channel object in place of its id. */
    private JsonObject link(JsonObject l, Map<String, String> q) {
        JsonObject o = l.deepCopy();
        o.remove("userId");
        if (String.valueOf(q.get("resolve")).contains("channel")) o.add("channel", need("channels", "objectId", str(l, "channel"), "channel"));
        else o.add("channel", obj("objectId", l.get("channel")));
        return o;
    }

    private JsonArray page(List<JsonObject> all, Map<String, String> q) {
        JsonArray a = new JsonArray();
        try {
            int from = Integer.parseInt(q.getOrDefault("offset", "0")), n = Integer.parseInt(q.getOrDefault("limit", "" + all.size()));
            for (int i = Math.max(from, 0); i < all.size() && i < from + n; i++) a.add(all.get(i));
        } catch (NumberFormatException e) {
            throw fail(400, "ValidationError", "offset and limit must be numbers");
        }
        return a;
    }

    /** Answers a solid-colour 96x96 PNG in the colour IMAGES gives NAME (404 for a name it lacks). */
    public static void image(HttpExchange ex, JsonObject images, String name) throws IOException {
        if (!images.has(name)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D gr = img.createGraphics();
        gr.setColor(Color.decode(images.get(name).getAsString()));
        gr.fillRect(0, 0, 96, 96);
        gr.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.size());
        try (OutputStream os = ex.getResponseBody()) {
            b.writeTo(os);
        }
    }

    // ---- small helpers

    private boolean at(String r, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r);
        if (!m.matches()) return false;
        g = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) g[i] = m.group(i);
        return true;
    }

    private List<JsonObject> list(String name) { return db.computeIfAbsent(name, k -> new ArrayList<>()); }

    private JsonObject find(String coll, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list(coll)) if (value.equals(str(o, key))) return o;
        return null;
    }

    private JsonObject need(String coll, String key, String value, String what) {
        JsonObject o = find(coll, key, value);
        if (o == null) throw fail(404, "NotFound", "no such " + what + ": " + value);
        return o;
    }

    /** The entries of coll that belong to user (field userId). */
    private List<JsonObject> mine(String coll, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list(coll)) if (str(user, "objectId").equals(str(o, "userId"))) out.add(o);
        return out;
    }

    private static JsonObject view(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (from.has(k)) o.add(k, from.get(k).deepCopy());
        return o;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonElement text(String s) { return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) { return o.has(key) && o.get(key).getAsBoolean(); }

    private static boolean empty(String s) { return s == null || s.isEmpty(); }

    private JsonPrimitive newId() { return new JsonPrimitive(nextId++); }

    private static String now() { return ISO.format(Instant.now()); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return q;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("apiStatusCode", SUCCESS);
        if (data != null) o.add("data", data.deepCopy());
        return o;
    }

    private static Fail fail(int code, String status, String message) { return new Fail(code, status, message); }

    private static class Fail extends RuntimeException {
        final int code;
        final JsonObject body = new JsonObject();

        Fail(int code, String status, String message) {
            super(message);
            this.code = code;
            body.addProperty("apiStatusCode", status);
            body.addProperty("apiStatusMessage", message);
        }
    }
}
