/*
 * Stand-in for the souvenir-ideas web API (https://souvenirs.example/api/public/...) that SouvinerIdeasFragment and
 * SouvinerSearchActivity call, which can't be had here. A small HTTP server on 127.0.0.1 over the ideas in
 * stubs/data/souvenir-ideas.json:
 *   POST /api/public/authenticate  form apiUsername, apiPassword -> {"error":false,"data":{"token":..}} (a new token each call)
 *   GET  /api/public/getIdeas      header "Authorization: bearer <token>" -> {"error":false,"data":[idea,..]}
 *   GET  /api/public/searchIdeas?keyword=<text>  same header and shape; ideas whose name, description, city or country
 *                                  hold the text (any case)
 * An idea is {name, price, address, country, city, description, img:[url]}. Every answer is HTTP 200 with JSON, as the
 * fragment reads it: wrong credentials -> {"error":true,"data":{}} (the list is not asked for); a wrong or missing
 * token -> {"error":true,"data":{}} (the app shows "something went wrong"); no idea to list or none matching ->
 * {"error":true,"data":[]} (the app shows "ideas not found"). Images are solid-colour PNGs under /img/ (no token).
 */
package com.talrivel.stub;

import com.fendavan.stub.SdkBackend;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SouvenirApi {
    private final HttpServer server;
    private final JsonObject seed;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static SouvenirApi start() {
        return start("stubs/data/souvenir-ideas.json");
    }

    /** Serves the credentials and ideas of SEED_FILE. */
    public static SouvenirApi start(String seedFile) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            SouvenirApi api = new SouvenirApi(s, new String(Files.readAllBytes(Paths.get(seedFile)), UTF_8));
            s.start();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SouvenirApi(HttpServer server, String seedText) {
        this.server = server;
        seed = new Gson().fromJson(seedText.replace("${base}", base()), JsonObject.class);
        server.createContext("/", this::exchange);
    }

    /** Scheme, host and port, e.g. "http://127.0.0.1:1234"; the app's URLs are base() + "/api/public/...". */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/img/")) {
            SdkBackend.image(ex, seed.getAsJsonObject("images"), path.substring(5));
            return;
        }
        int code = 200;
        JsonObject out;
        if (path.equals("/api/public/authenticate")) {
            out = authenticate(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        } else if (path.equals("/api/public/getIdeas") || path.equals("/api/public/searchIdeas")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean search = path.endsWith("searchIdeas");
            if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7) || !tokens.contains(auth.substring(7).trim())) {
                out = answer(true, "Invalid or missing token", new JsonObject());
            } else {
                out = ideas(search ? form(ex.getRequestURI().getRawQuery()).getOrDefault("keyword", "") : "");
            }
        } else {
            code = 404;
            out = answer(true, "No such endpoint: " + path, new JsonObject());
        }
        byte[] b = out.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private JsonObject authenticate(Map<String, String> p) {
        if (!seed.get("apiUsername").getAsString().equals(p.get("apiUsername"))
                || !seed.get("apiPassword").getAsString().equals(p.get("apiPassword"))) {
            return answer(true, "Invalid API credentials", new JsonObject());
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return answer(false, "Authenticated", data);
    }

    /** The ideas whose name, description, city or country hold the text (all of them for ""). */
    private JsonObject ideas(String text) {
        String q = text.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("ideas")) {
            JsonObject idea = e.getAsJsonObject();
            for (String key : new String[]{"name", "description", "city", "country"}) {
                if (idea.get(key).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(idea.deepCopy());
                    break;
                }
            }
        }
        return found.size() == 0 ? answer(true, "No ideas found", found) : answer(false, "Ideas found", found);
    }

    private static JsonObject answer(boolean error, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        o.add("data", data);
        return o;
    }

    /** Decodes "a=1&b=2" (a form body or a query string). */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return m;
    }
}
