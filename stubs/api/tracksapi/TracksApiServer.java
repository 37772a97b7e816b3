/*
 * Stand-in for the tracks web API, which can't be reached here: a small HTTP server on 127.0.0.1
 * that answers from the tracks of tracks.json beside it.
 *   GET /tracks?client_id=..&genres=..&q=..&limit=..&offset=..  one page, newest first, as
 *       {"collection": [...], "next_href": ...}, next_href null on the last page
 *   GET /artwork/<id>-large.jpg (and -t300x300.jpg, -crop.jpg, -t500x500.jpg)  a placeholder image
 * The paths in tracks.json are made absolute with this server's own address.
 */
package tracksapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TracksApiServer {

    private static final int DEFAULT_LIMIT = 50;
    private static final String[] ARTWORK_SIZES = {"large.jpg", "t300x300.jpg", "crop.jpg", "t500x500.jpg"};

    private final HttpServer mServer;
    private final List<JsonObject> mTracks = new ArrayList<>();
    private final byte[] mArtwork;

    public TracksApiServer() throws IOException {
        try (InputStream in = TracksApiServer.class.getResourceAsStream("tracks.json");
             InputStream art = TracksApiServer.class.getResourceAsStream("artwork.jpg")) {
            for (JsonElement e : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class)) {
                mTracks.add(e.getAsJsonObject());
            }
            mArtwork = art.readAllBytes();
        }
        mTracks.sort(Comparator.comparingLong(TracksApiServer::releaseKey).reversed());
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/tracks", this::tracks);
        mServer.createContext("/artwork/", this::artwork);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Each track's stream URL with its duration in ms. */
    public Map<String, Integer> streamDurations() {
        Map<String, Integer> durations = new LinkedHashMap<>();
        for (JsonObject t : mTracks) {
            durations.put(baseUrl() + t.get("stream_url").getAsString(), t.get("duration").getAsInt());
        }
        return durations;
    }

    private static long releaseKey(JsonObject t) {
        return ((t.get("release_year").getAsLong() * 100 + t.get("release_month").getAsLong()) * 100
                + t.get("release_day").getAsLong()) * 100000 + t.get("id").getAsLong();
    }

    private void tracks(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().equals("/tracks")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (query.get("client_id") == null || query.get("client_id").isEmpty()) {
            send(exchange, 401, "text/plain", "client_id required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String genre = query.get("genres");
        String q = query.get("q") == null ? null : query.get("q").toLowerCase(Locale.ROOT);
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : DEFAULT_LIMIT;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : mTracks) {
            boolean genreMatches = genre == null || genre.equalsIgnoreCase(t.get("genre").getAsString());
            boolean queryMatches = q == null
                    || t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q)
                    || t.getAsJsonObject("user").get("username").getAsString().toLowerCase(Locale.ROOT).contains(q);
            if (genreMatches && queryMatches) {
                found.add(t);
            }
        }

        JsonArray collection = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) {
            collection.add(absolute(found.get(i)));
        }
        JsonObject page = new JsonObject();
        page.add("collection", collection);
        if (offset + limit < found.size()) {
            query.put("offset", String.valueOf(offset + limit));
            page.addProperty("next_href", baseUrl() + "/tracks?" + formatQuery(query));
        } else {
            page.add("next_href", null);
        }
        send(exchange, 200, "application/json", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject absolute(JsonObject track) {
        JsonObject copy = track.deepCopy();
        for (String key : new String[]{"artwork_url", "stream_url"}) {
            if (!copy.get(key).isJsonNull()) {
                copy.addProperty(key, baseUrl() + copy.get(key).getAsString());
            }
        }
        return copy;
    }

    private void artwork(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (JsonObject t : mTracks) {
            if (t.get("artwork_url").isJsonNull()) {
                continue;
            }
            String large = t.get("artwork_url").getAsString();
            String stem = large.substring(0, large.length() - "large.jpg".length());
            for (String size : ARTWORK_SIZES) {
                if (path.equals(stem + size)) {
                    // Every listed size of every track answers with the same placeholder bytes,
                    // whereas the real service's artwork sizes are separate images with different
                    // dimensions.
                    send(exchange, 200, "image/jpeg", mArtwork);
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String formatQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
