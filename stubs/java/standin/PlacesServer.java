/*
 * Stand-in for the Google Places web API (maps.googleapis.com/maps/api/place/): nearby search with
 * pages, details, autocomplete and photos, answered from the made-up places around Nairobi in
 * stubs/data/places.json (loaded as /standin/places.json) and the JPEGs in stubs/data/photos/.
 * Errors come back as HTTP 200 with a non-OK "status", as the real API does.
 * Run alone: java -cp <classpath> standin.PlacesServer [port]   (default 8089)
 */
package standin;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The constructor loads every place and moves each photo's file name out of its JSON into
 * photoFiles, so that no reply carries it. Nearby search filters places, sorts them by distance
 * and sends PAGE_SIZE at a time. The remainder is stored in pages under a random token, and each
 * later page stores its own remainder under a new token.
 */
public class PlacesServer {
    public static final String BASE_PATH = "/maps/api/place/";
    static final int PAGE_SIZE = 20, MAX_RADIUS = 50000;
    // Nearby-search fields; details send every field of the data file except the photo "file".
    static final List<String> NEARBY_FIELDS = Arrays.asList("place_id", "reference", "name", "vicinity",
            "geometry", "types", "rating", "price_level", "opening_hours", "photos");

    private final List<JsonObject> places = new ArrayList<>();
    private final Map<String, String> photoFiles = new HashMap<>();     // photo_reference -> file
    private final Map<String, List<JsonObject>> pages = new ConcurrentHashMap<>(); // token -> rest
    private final StandinHttp http;

    private PlacesServer(int port) throws IOException {
        JsonObject data = JsonParser.parseString(resource("places.json")).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            places.add(p);
            if (p.has("photos"))
                for (JsonElement ph : p.getAsJsonArray("photos")) {
                    JsonObject o = ph.getAsJsonObject();
                    photoFiles.put(o.get("photo_reference").getAsString(), o.remove("file").getAsString());
                }
        }
        http = new StandinHttp(port, this::handle);
    }

    public static PlacesServer start(int port) throws IOException { return new PlacesServer(port); }
    public int port() { return http.port(); }
    /** The base the app's URLs replace "https://maps.googleapis.com/" with, e.g. http://127.0.0.1:8089/ */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    public void stop() { http.stop(); }

    public static void main(String[] args) throws Exception {
        PlacesServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Places stand-in on " + s.baseUrl() + BASE_PATH.substring(1));
        Thread.currentThread().join();                       // server threads are daemons
    }

    /**
     * No key parameter is checked, whereas the real API answers REQUEST_DENIED without a valid
     * key.
     */
    private StandinHttp.Reply handle(StandinHttp.Request r) throws IOException {
        if (!r.path.startsWith(BASE_PATH)) return StandinHttp.Reply.json(404, "{\"error\":\"not found\"}");
        switch (r.path.substring(BASE_PATH.length())) {
            case "nearbysearch/json": return json(nearby(r));
            case "details/json":      return json(details(r));
            case "autocomplete/json": return json(autocomplete(r));
            case "photo":             return photo(r);
            default: return StandinHttp.Reply.json(404, "{\"error\":\"not found\"}");
        }
    }

    private JsonObject nearby(StandinHttp.Request r) {
        List<JsonObject> found;
        String token = r.param("pagetoken");
        if (token != null && !token.isEmpty()) {
            found = pages.get(token);   // tokens stay valid, so a retried page gives the same answer
            if (found == null) return status("INVALID_REQUEST");
        } else {
            double[] at = latLng(r.param("location"));
            Integer radius = intParam(r.param("radius"));
            if (at == null || radius == null || radius <= 0) return status("INVALID_REQUEST");
            double max = Math.min(radius, MAX_RADIUS);
            String typeParam = r.param("types") != null ? r.param("types") : r.param("type");
            Set<String> types = typeParam == null || typeParam.isEmpty() ? Collections.emptySet()
                    : new HashSet<>(Arrays.asList(typeParam.split("\\|")));
            // The keyword is matched only against the name here, whereas the real API also matches
            // it against other indexed content of a place.
            String keyword = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase(Locale.ROOT);
            boolean openNow = r.params.containsKey("opennow") && !"false".equalsIgnoreCase(r.param("opennow"));
            found = places.stream()
                    .filter(p -> distance(at, p) <= max)
                    .filter(p -> types.isEmpty() || strings(p.getAsJsonArray("types")).stream().anyMatch(types::contains))
                    .filter(p -> p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword))
                    .filter(p -> !openNow || isOpen(p))
                    .sorted(Comparator.comparingDouble(p -> distance(at, p)))
                    .collect(Collectors.toList());
            if (found.isEmpty()) return withResults(status("ZERO_RESULTS"), found);
        }
        JsonObject reply = withResults(status("OK"), found.subList(0, Math.min(PAGE_SIZE, found.size())));
        if (found.size() > PAGE_SIZE) {
            // The token works at once and pages go on without limit, whereas the real API needs a
            // short wait before a token is valid and stops after 60 results.
            String next = "page-" + UUID.randomUUID().toString().replace("-", "");
            pages.put(next, new ArrayList<>(found.subList(PAGE_SIZE, found.size())));
            reply.addProperty("next_page_token", next);
        }
        return reply;
    }

    /**
     * Any fields parameter is ignored and the whole record is sent.
     */
    private JsonObject details(StandinHttp.Request r) {
        String id = r.param("placeid") != null ? r.param("placeid") : r.param("place_id");
        if (id == null || id.isEmpty()) return status("INVALID_REQUEST");
        for (JsonObject p : places)
            if (p.get("place_id").getAsString().equals(id)) {
                JsonObject reply = status("OK");
                reply.add("result", p.deepCopy());
                return reply;
            }
        return status("NOT_FOUND");
    }

    private JsonObject autocomplete(StandinHttp.Request r) {
        String input = r.param("input");
        if (input == null || input.isEmpty()) return status("INVALID_REQUEST");
        String needle = input.toLowerCase(Locale.ROOT);
        double[] at = latLng(r.param("location"));
        Integer radius = intParam(r.param("radius"));
        boolean strict = r.params.containsKey("strictbounds") && at != null && radius != null;
        List<JsonObject> found = places.stream()
                .filter(p -> p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(needle)
                        || p.get("vicinity").getAsString().toLowerCase(Locale.ROOT).contains(needle))
                .filter(p -> !strict || distance(at, p) <= radius)
                .sorted(Comparator.comparingDouble(p -> at == null ? 0 : distance(at, p)))  // location only biases
                .limit(5).collect(Collectors.toList());
        JsonObject reply = status(found.isEmpty() ? "ZERO_RESULTS" : "OK");
        JsonArray predictions = new JsonArray();
        for (JsonObject p : found) {
            String name = p.get("name").getAsString(), vicinity = p.get("vicinity").getAsString();
            JsonObject o = new JsonObject(), sf = new JsonObject();
            o.add("place_id", p.get("place_id"));
            o.add("reference", p.get("reference"));
            o.addProperty("description", name + ", " + vicinity);
            sf.addProperty("main_text", name);
            sf.addProperty("secondary_text", vicinity);
            o.add("structured_formatting", sf);
            o.add("types", p.get("types"));
            predictions.add(o);
        }
        reply.add("predictions", predictions);
        return reply;
    }

    /**
     * maxwidth and maxheight are ignored and the JPEG bytes are sent directly, whereas the real
     * endpoint requires one of them and answers with a redirect to the image.
     */
    private StandinHttp.Reply photo(StandinHttp.Request r) throws IOException {
        String file = photoFiles.get(String.valueOf(r.param("photoreference")));
        InputStream in = file == null ? null : PlacesServer.class.getResourceAsStream("/standin/photos/" + file);
        if (in == null) return new StandinHttp.Reply(404, "text/plain", "photo not found".getBytes(StandardCharsets.UTF_8));
        try (InputStream i = in) { return new StandinHttp.Reply(200, "image/jpeg", i.readAllBytes()); }
    }

    // --- helpers ---

    private static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.add("html_attributions", new JsonArray());
        o.addProperty("status", status);
        return o;
    }

    private static JsonObject withResults(JsonObject reply, List<JsonObject> found) {
        JsonArray results = new JsonArray();
        for (JsonObject p : found) {
            JsonObject o = new JsonObject();
            for (String f : NEARBY_FIELDS) if (p.has(f)) o.add(f, p.get(f).deepCopy());
            results.add(o);
        }
        reply.add("results", results);
        return reply;
    }

    private static StandinHttp.Reply json(JsonObject o) { return StandinHttp.Reply.json(200, o.toString()); }

    private static boolean isOpen(JsonObject p) {
        JsonObject h = p.getAsJsonObject("opening_hours");
        return h != null && h.has("open_now") && h.get("open_now").getAsBoolean();
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        if (a != null) for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] v = s.split(",");
        try {
            double lat = Double.parseDouble(v[0].trim()), lng = Double.parseDouble(v[1].trim());
            return v.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer intParam(String s) {
        try { return s == null ? null : (int) Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    /** Haversine distance in metres from at to the place's geometry.location. */
    static double distance(double[] at, JsonObject p) {
        JsonObject loc = p.getAsJsonObject("geometry").getAsJsonObject("location");
        return haversine(at[0], at[1], loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble());
    }

    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    static String resource(String name) throws IOException {
        try (InputStream in = PlacesServer.class.getResourceAsStream("/standin/" + name)) {
            if (in == null) throw new FileNotFoundException("/standin/" + name + " is not on the class path");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
