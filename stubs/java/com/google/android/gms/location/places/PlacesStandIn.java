// Part of the Google Play services client stand-in (no counterpart in the real library): the
// Places client, asking the Places stand-in server the Places web API way. Blocking: the work
// runs when the PendingResult is awaited (callers await off the main thread).
//
// Base URL: System.getProperty("poi.places.url"), read on every request, default
// https://maps.googleapis.com/maps/api/place/ ("/" is added when missing). Key:
// System.getProperty("poi.places.key", "YOUR_API_KEY"). Values are URL-encoded (UTF-8).
//
// Requests sent:
//   PlaceDetectionApi.getCurrentPlace: no request without a last known device location
//     (LocationManager, see LocationStandIn) - the result is then a failed Status. Otherwise
//       GET {base}nearbysearch/json?location=LAT,LNG&radius=R&key=K
//     (R = System.getProperty("poi.places.current_radius", "1000") metres; the first page only),
//     then for each result GET {base}details/json?placeid=ID&key=K to complete the address,
//     phone and website (a failed details call keeps the nearby data). Likelihood: weight
//     1 / (1 + distance / 50 m), normalised to a sum of 1, most likely first.
//   GeoDataApi.getPlaceById(ids...): GET {base}details/json?placeid=ID&key=K per id.
//   GeoDataApi.getAutocompletePredictions(query, bounds, filter):
//       GET {base}autocomplete/json?input=QUERY[&location=LAT,LNG&radius=R]&key=K
//     (location/radius from bounds: its centre and half its width); the filter is applied here.
//   GeoDataApi.getPlacePhotos(id): GET {base}details/json?placeid=ID&key=K, its photos.
//   PlacePhotoMetadata.getScaledPhoto(w, h) / getPhoto:
//       GET {base}photo?photoreference=REF&maxwidth=W&key=K (W at most 1600), decoded with
//     BitmapFactory and scaled down here to fit w x h.
// Web status OK is success; ZERO_RESULTS is success with nothing; NOT_FOUND drops that id from
// getPlaceById; anything else, an HTTP error or an unreachable server is a failed Status
// (CommonStatusCodes.ERROR / NETWORK_ERROR) with the web status and error_message as its message.
package com.google.android.gms.location.places;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.StandInPendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Serves the Places client interfaces by blocking HTTP calls that run when the PendingResult from
 * StandInPendingResult.of is awaited. Each API method wraps its work in a Callable, paired with a
 * FailureFactory that builds the empty result for a given failed Status. Requests go through get,
 * which reads the body or the error stream, and getJson, which turns HTTP errors that are not JSON
 * or have no status into IOException. Callers map an IOException to networkFailure and a web
 * status other than OK to webFailure. placeOf, Prediction and PhotoMetadata turn the JSON into
 * value objects, mapping web type names through TYPES.
 */
public final class PlacesStandIn {

    public static final String PROPERTY_URL = "poi.places.url";
    public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/place/";
    public static final String PROPERTY_KEY = "poi.places.key";
    public static final String DEFAULT_KEY = "YOUR_API_KEY";
    public static final String PROPERTY_CURRENT_RADIUS = "poi.places.current_radius";
    public static final int DEFAULT_CURRENT_RADIUS = 1000;

    static final GeoDataApi GEO_DATA = new GeoData();
    static final PlaceDetectionApi PLACE_DETECTION = new Detection();

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_PHOTO_WIDTH = 1600;

    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        TYPES.put("airport", Place.TYPE_AIRPORT);
        TYPES.put("amusement_park", Place.TYPE_AMUSEMENT_PARK);
        TYPES.put("atm", Place.TYPE_ATM);
        TYPES.put("bank", Place.TYPE_BANK);
        TYPES.put("bar", Place.TYPE_BAR);
        TYPES.put("beauty_salon", Place.TYPE_BEAUTY_SALON);
        TYPES.put("bus_station", Place.TYPE_BUS_STATION);
        TYPES.put("cafe", Place.TYPE_CAFE);
        TYPES.put("church", Place.TYPE_CHURCH);
        TYPES.put("embassy", Place.TYPE_EMBASSY);
        TYPES.put("establishment", Place.TYPE_ESTABLISHMENT);
        TYPES.put("finance", Place.TYPE_FINANCE);
        TYPES.put("food", Place.TYPE_FOOD);
        TYPES.put("gas_station", Place.TYPE_GAS_STATION);
        TYPES.put("grocery_or_supermarket", Place.TYPE_GROCERY_OR_SUPERMARKET);
        TYPES.put("gym", Place.TYPE_GYM);
        TYPES.put("hair_care", Place.TYPE_HAIR_CARE);
        TYPES.put("hospital", Place.TYPE_HOSPITAL);
        TYPES.put("library", Place.TYPE_LIBRARY);
        TYPES.put("lodging", Place.TYPE_LODGING);
        TYPES.put("mosque", Place.TYPE_MOSQUE);
        TYPES.put("night_club", Place.TYPE_NIGHT_CLUB);
        TYPES.put("parking", Place.TYPE_PARKING);
        TYPES.put("pharmacy", Place.TYPE_PHARMACY);
        TYPES.put("point_of_interest", Place.TYPE_POINT_OF_INTEREST);
        TYPES.put("police", Place.TYPE_POLICE);
        TYPES.put("restaurant", Place.TYPE_RESTAURANT);
        TYPES.put("school", Place.TYPE_SCHOOL);
        TYPES.put("shopping_mall", Place.TYPE_SHOPPING_MALL);
        TYPES.put("spa", Place.TYPE_SPA);
        TYPES.put("train_station", Place.TYPE_TRAIN_STATION);
        TYPES.put("travel_agency", Place.TYPE_TRAVEL_AGENCY);
        TYPES.put("university", Place.TYPE_UNIVERSITY);
    }

    /** Web type names that only describe addresses and areas (dropped by the establishment filter). */
    private static final List<String> GEOCODE_TYPES = java.util.Arrays.asList(
            "geocode", "street_address", "route", "premise", "subpremise", "intersection",
            "political", "country", "locality", "sublocality", "sublocality_level_1",
            "sublocality_level_2", "neighborhood", "postal_code", "administrative_area_level_1",
            "administrative_area_level_2", "administrative_area_level_3", "colloquial_area",
            "natural_feature", "plus_code");

    private static final List<String> REGION_TYPES = java.util.Arrays.asList(
            "locality", "sublocality", "postal_code", "country", "administrative_area_level_1",
            "administrative_area_level_2");

    private static final List<String> CITY_TYPES = java.util.Arrays.asList(
            "locality", "administrative_area_level_3");

    private static final List<String> ADDRESS_TYPES = java.util.Arrays.asList(
            "street_address", "route", "premise", "subpremise", "intersection");

    private PlacesStandIn() {
    }

    /** The Place.TYPE_* number of a web API type name; TYPE_OTHER for names the app does not use. */
    public static int typeOf(String webType) {
        Integer type = webType == null ? null : TYPES.get(webType);
        return type == null ? Place.TYPE_OTHER : type;
    }

    // ---------------------------------------------------------------- HTTP

    static String baseUrl() {
        String base = System.getProperty(PROPERTY_URL);
        if (base == null || base.trim().isEmpty()) {
            base = DEFAULT_URL;
        }
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    static String key() {
        String key = System.getProperty(PROPERTY_KEY);
        return key == null ? DEFAULT_KEY : key;
    }

    static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static final class Response {
        final int code;
        final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Response get(String pathAndQuery) throws IOException {
        URL url = new URL(baseUrl() + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            byte[] body = readAll(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return new Response(code, body);
        } finally {
            connection.disconnect();
        }
    }

    /** The JSON answer; an HTTP error whose body is not JSON with a status is an IOException. */
    static JSONObject getJson(String pathAndQuery) throws IOException {
        Response response = get(pathAndQuery);
        String text = new String(response.body, "UTF-8");
        try {
            JSONObject json = new JSONObject(text);
            if (response.code != HttpURLConnection.HTTP_OK && !json.has("status")) {
                throw new IOException("HTTP " + response.code + " from " + pathAndQuery);
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("HTTP " + response.code + ", not JSON, from " + pathAndQuery + ": " + e.getMessage());
        }
    }

    static byte[] getBytes(String pathAndQuery) throws IOException {
        Response response = get(pathAndQuery);
        if (response.code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + response.code + " from " + pathAndQuery);
        }
        return response.body;
    }

    private static Status webFailure(JSONObject json) {
        String status = json.optString("status", "NO_STATUS");
        String message = json.optString("error_message", null);
        return new Status(CommonStatusCodes.ERROR, message == null ? status : status + ": " + message);
    }

    private static Status networkFailure(Exception e) {
        return new Status(CommonStatusCodes.NETWORK_ERROR, String.valueOf(e));
    }

    // ---------------------------------------------------------------- JSON to objects

    private static String optString(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        String s = o.optString(key, null);
        return s == null || s.isEmpty() ? null : s;
    }

    private static CharSequence joinAttributions(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            String s = array.optString(i, "");
            if (s.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static List<Integer> typesOf(JSONArray types) {
        List<Integer> out = new ArrayList<>();
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                out.add(typeOf(types.optString(i, null)));
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static List<String> typeNames(JSONArray types) {
        List<String> out = new ArrayList<>();
        if (types != null) {
            for (int i = 0; i < types.length(); i++) {
                out.add(types.optString(i, ""));
            }
        }
        return out;
    }

    private static LatLng latLngOf(JSONObject result) {
        JSONObject geometry = result.optJSONObject("geometry");
        JSONObject location = geometry == null ? null : geometry.optJSONObject("location");
        if (location == null || !location.has("lat") || !location.has("lng")) {
            return null;
        }
        return new LatLng(location.optDouble("lat"), location.optDouble("lng"));
    }

    static Place placeOf(JSONObject r, CharSequence attributions) {
        String id = optString(r, "place_id");
        String name = optString(r, "name");
        String address = optString(r, "formatted_address");
        if (address == null) {
            address = optString(r, "vicinity");
        }
        String phone = optString(r, "international_phone_number");
        if (phone == null) {
            phone = optString(r, "formatted_phone_number");
        }
        String website = optString(r, "website");
        float rating = r.has("rating") && !r.isNull("rating") ? (float) r.optDouble("rating", -1) : -1f;
        int priceLevel = r.has("price_level") && !r.isNull("price_level") ? r.optInt("price_level", -1) : -1;
        return new StandInPlace(id, name == null ? "" : name, address, phone == null ? "" : phone,
                website == null ? null : Uri.parse(website), rating, priceLevel, latLngOf(r),
                typesOf(r.optJSONArray("types")), attributions);
    }

    private static CharSequence styled(String text, String query, CharacterStyle style) {
        if (text == null || style == null || query == null || query.isEmpty()) {
            return text;
        }
        int i = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (i < 0) {
            return text;
        }
        SpannableString s = new SpannableString(text);
        s.setSpan(CharacterStyle.wrap(style), i, i + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    // ---------------------------------------------------------------- value classes

    private static final class StandInPlace implements Place {
        private final String id;
        private final String name;
        private final String address;
        private final String phone;
        private final Uri website;
        private final float rating;
        private final int priceLevel;
        private final LatLng latLng;
        private final List<Integer> types;
        private final CharSequence attributions;

        StandInPlace(String id, String name, String address, String phone, Uri website, float rating,
                     int priceLevel, LatLng latLng, List<Integer> types, CharSequence attributions) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.phone = phone;
            this.website = website;
            this.rating = rating;
            this.priceLevel = priceLevel;
            this.latLng = latLng;
            this.types = types;
            this.attributions = attributions;
        }

        @Override public String getId() { return id; }
        @Override public List<Integer> getPlaceTypes() { return types; }
        @Override public CharSequence getAddress() { return address; }
        @Override public CharSequence getName() { return name; }
        @Override public LatLng getLatLng() { return latLng; }
        @Override public Uri getWebsiteUri() { return website; }
        @Override public CharSequence getPhoneNumber() { return phone; }
        @Override public float getRating() { return rating; }
        @Override public int getPriceLevel() { return priceLevel; }
        @Override public CharSequence getAttributions() { return attributions; }

        @Override
        public String toString() {
            return "Place{id=" + id + ", name=" + name + ", latLng=" + latLng + ", types=" + types + "}";
        }
    }

    private static final class Likelihood implements PlaceLikelihood {
        private final Place place;
        private final float likelihood;

        Likelihood(Place place, float likelihood) {
            this.place = place;
            this.likelihood = likelihood;
        }

        @Override public Place getPlace() { return place; }
        @Override public float getLikelihood() { return likelihood; }

        @Override
        public String toString() {
            return "PlaceLikelihood{" + place + ", likelihood=" + likelihood + "}";
        }
    }

    private static final class Prediction implements AutocompletePrediction {
        private final String placeId;
        private final String fullText;
        private final String primaryText;
        private final String secondaryText;
        private final List<Integer> types;
        private final String query;

        Prediction(JSONObject p, String query) {
            this.query = query;
            this.placeId = optString(p, "place_id");
            String description = optString(p, "description");
            JSONObject sf = p.optJSONObject("structured_formatting");
            String main = optString(sf, "main_text");
            String secondary = optString(sf, "secondary_text");
            if (main == null && description != null) {
                int comma = description.indexOf(", ");
                main = comma < 0 ? description : description.substring(0, comma);
                if (secondary == null && comma >= 0) {
                    secondary = description.substring(comma + 2);
                }
            }
            if (description == null && main != null) {
                description = secondary == null ? main : main + ", " + secondary;
            }
            this.fullText = description == null ? "" : description;
            this.primaryText = main == null ? "" : main;
            this.secondaryText = secondary;
            this.types = typesOf(p.optJSONArray("types"));
        }

        @Override public String getPlaceId() { return placeId; }
        @Override public List<Integer> getPlaceTypes() { return types; }
        @Override public CharSequence getFullText(CharacterStyle matchStyle) { return styled(fullText, query, matchStyle); }
        @Override public CharSequence getPrimaryText(CharacterStyle matchStyle) { return styled(primaryText, query, matchStyle); }
        @Override public CharSequence getSecondaryText(CharacterStyle matchStyle) { return styled(secondaryText, query, matchStyle); }

        @Override
        public String toString() {
            return "AutocompletePrediction{" + placeId + ", " + fullText + "}";
        }
    }

    private static final class PhotoMetadata implements PlacePhotoMetadata {
        private final String reference;
        private final int width;
        private final int height;
        private final CharSequence attributions;

        PhotoMetadata(JSONObject photo) {
            this.reference = optString(photo, "photo_reference");
            this.width = photo.optInt("width", 0);
            this.height = photo.optInt("height", 0);
            this.attributions = joinAttributions(photo.optJSONArray("html_attributions"));
        }

        @Override public CharSequence getAttributions() { return attributions; }
        @Override public int getMaxWidth() { return width; }
        @Override public int getMaxHeight() { return height; }

        @Override
        public PendingResult<PlacePhotoResult> getPhoto(GoogleApiClient client) {
            return fetch(width > 0 ? width : MAX_PHOTO_WIDTH, Integer.MAX_VALUE);
        }

        @Override
        public PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client, int maxWidth, int maxHeight) {
            return fetch(maxWidth, maxHeight);
        }

        private PendingResult<PlacePhotoResult> fetch(final int maxWidth, final int maxHeight) {
            return StandInPendingResult.of(new Callable<PlacePhotoResult>() {
                @Override
                public PlacePhotoResult call() throws Exception {
                    // The width asked of the server is kept between 1 and MAX_PHOTO_WIDTH, and fit
                    // then shrinks the decoded image to the requested box. For example,
                    // getScaledPhoto(2000, 500) sends maxwidth=1600. A 1600x1200 answer then gets
                    // scale min(1.25, 0.417) and comes back as 667x500. getPhoto passes
                    // Integer.MAX_VALUE as the height, so only the width can shrink it.
                    int requestWidth = Math.max(1, Math.min(maxWidth, MAX_PHOTO_WIDTH));
                    byte[] bytes = getBytes("photo?photoreference=" + enc(reference) + "&maxwidth=" + requestWidth
                            + "&key=" + enc(key()));
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        return new PlacePhotoResult(new Status(CommonStatusCodes.ERROR, "photo could not be decoded"), null);
                    }
                    return new PlacePhotoResult(Status.RESULT_SUCCESS, fit(bitmap, maxWidth, maxHeight));
                }
            }, new StandInPendingResult.FailureFactory<PlacePhotoResult>() {
                @Override
                public PlacePhotoResult create(Status status) {
                    return new PlacePhotoResult(status, null);
                }
            });
        }

        @Override
        public String toString() {
            return "PlacePhotoMetadata{" + reference + ", " + width + "x" + height + "}";
        }
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0 || maxWidth <= 0 || maxHeight <= 0 || (w <= maxWidth && h <= maxHeight)) {
            return bitmap;
        }
        double scale = Math.min((double) maxWidth / w, (double) maxHeight / h);
        int nw = Math.max(1, (int) Math.round(w * scale));
        int nh = Math.max(1, (int) Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }

    // ---------------------------------------------------------------- the APIs

    private static JSONObject details(String placeId) throws IOException {
        return getJson("details/json?placeid=" + enc(placeId) + "&key=" + enc(key()));
    }

    private static final class GeoData implements GeoDataApi {

        @Override
        public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
            // The ids are copied now because the Callable runs later, when the result is awaited,
            // and the caller could change its array in the meantime.
            final String[] ids = placeIds == null ? new String[0] : placeIds.clone();
            return StandInPendingResult.of(new Callable<PlaceBuffer>() {
                @Override
                public PlaceBuffer call() {
                    List<Place> places = new ArrayList<>();
                    for (String id : ids) {
                        JSONObject json;
                        try {
                            json = details(id);
                        } catch (IOException e) {
                            return new PlaceBuffer(networkFailure(e), null, null);
                        }
                        String status = json.optString("status");
                        if ("OK".equals(status) && json.optJSONObject("result") != null) {
                            places.add(placeOf(json.optJSONObject("result"),
                                    joinAttributions(json.optJSONArray("html_attributions"))));
                        } else if (!"NOT_FOUND".equals(status) && !"ZERO_RESULTS".equals(status)) {
                            return new PlaceBuffer(webFailure(json), null, null);
                        }
                    }
                    return new PlaceBuffer(Status.RESULT_SUCCESS, places, null);
                }
            }, new StandInPendingResult.FailureFactory<PlaceBuffer>() {
                @Override
                public PlaceBuffer create(Status status) {
                    return new PlaceBuffer(status, null, null);
                }
            });
        }

        @Override
        public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, final String query,
                                                                                      final LatLngBounds bounds, final AutocompleteFilter filter) {
            return StandInPendingResult.of(new Callable<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer call() {
                    StringBuilder url = new StringBuilder("autocomplete/json?input=").append(enc(query));
                    if (bounds != null) {
                        LatLng center = bounds.getCenter();
                        float[] width = new float[1];
                        Location.distanceBetween(center.latitude, bounds.southwest.longitude,
                                center.latitude, bounds.northeast.longitude, width);
                        // The radius is half the east-west span, measured along the centre
                        // latitude. For example, bounds 0.02 degrees of longitude wide at the
                        // equator measure about 2226 m, which gives radius 1113.
                        long radius = Math.max(1L, Math.round(width[0] / 2.0));
                        url.append("&location=").append(center.latitude).append(',').append(center.longitude)
                                .append("&radius=").append(radius);
                    }
                    url.append("&key=").append(enc(key()));
                    JSONObject json;
                    try {
                        json = getJson(url.toString());
                    } catch (IOException e) {
                        return new AutocompletePredictionBuffer(networkFailure(e), null);
                    }
                    String status = json.optString("status");
                    if ("ZERO_RESULTS".equals(status)) {
                        return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, null);
                    }
                    if (!"OK".equals(status)) {
                        return new AutocompletePredictionBuffer(webFailure(json), null);
                    }
                    List<AutocompletePrediction> predictions = new ArrayList<>();
                    JSONArray array = json.optJSONArray("predictions");
                    int typeFilter = filter == null ? AutocompleteFilter.TYPE_FILTER_NONE : filter.getTypeFilter();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject p = array.optJSONObject(i);
                        if (p != null && passes(typeNames(p.optJSONArray("types")), typeFilter)) {
                            predictions.add(new Prediction(p, query));
                        }
                    }
                    return new AutocompletePredictionBuffer(Status.RESULT_SUCCESS, predictions);
                }
            }, new StandInPendingResult.FailureFactory<AutocompletePredictionBuffer>() {
                @Override
                public AutocompletePredictionBuffer create(Status status) {
                    return new AutocompletePredictionBuffer(status, null);
                }
            });
        }

        @Override
        public PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client, final String placeId) {
            return StandInPendingResult.of(new Callable<PlacePhotoMetadataResult>() {
                @Override
                public PlacePhotoMetadataResult call() {
                    JSONObject json;
                    try {
                        json = details(placeId);
                    } catch (IOException e) {
                        return new PlacePhotoMetadataResult(networkFailure(e), new PlacePhotoMetadataBuffer(null));
                    }
                    String status = json.optString("status");
                    if ("ZERO_RESULTS".equals(status)) {
                        return new PlacePhotoMetadataResult(Status.RESULT_SUCCESS, new PlacePhotoMetadataBuffer(null));
                    }
                    JSONObject result = json.optJSONObject("result");
                    if (!"OK".equals(status) || result == null) {
                        return new PlacePhotoMetadataResult(webFailure(json), new PlacePhotoMetadataBuffer(null));
                    }
                    List<PlacePhotoMetadata> photos = new ArrayList<>();
                    JSONArray array = result.optJSONArray("photos");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject photo = array.optJSONObject(i);
                        if (photo != null && optString(photo, "photo_reference") != null) {
                            photos.add(new PhotoMetadata(photo));
                        }
                    }
                    return new PlacePhotoMetadataResult(Status.RESULT_SUCCESS, new PlacePhotoMetadataBuffer(photos));
                }
            }, new StandInPendingResult.FailureFactory<PlacePhotoMetadataResult>() {
                @Override
                public PlacePhotoMetadataResult create(Status status) {
                    return new PlacePhotoMetadataResult(status, new PlacePhotoMetadataBuffer(null));
                }
            });
        }
    }

    private static boolean passes(List<String> types, int typeFilter) {
        switch (typeFilter) {
            case AutocompleteFilter.TYPE_FILTER_NONE:
                return true;
            case AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT:
                // The service does not apply the filter here; this method does, using the raw web
                // type names. For establishments, a prediction passes if it names establishment or
                // point_of_interest, has any type outside GEOCODE_TYPES, or has no types at all.
                // So ["locality", "political", "geocode"] is dropped, while ["store", "geocode"]
                // is kept.
                if (types.contains("establishment") || types.contains("point_of_interest")) {
                    return true;
                }
                for (String t : types) {
                    if (!GEOCODE_TYPES.contains(t)) {
                        return true;
                    }
                }
                return types.isEmpty();
            case AutocompleteFilter.TYPE_FILTER_GEOCODE:
                return !types.contains("establishment");
            case AutocompleteFilter.TYPE_FILTER_ADDRESS:
                for (String t : types) {
                    if (ADDRESS_TYPES.contains(t)) {
                        return true;
                    }
                }
                return false;
            case AutocompleteFilter.TYPE_FILTER_REGIONS:
                for (String t : types) {
                    if (REGION_TYPES.contains(t)) {
                        return true;
                    }
                }
                return false;
            case AutocompleteFilter.TYPE_FILTER_CITIES:
                for (String t : types) {
                    if (CITY_TYPES.contains(t)) {
                        return true;
                    }
                }
                return false;
            default:
                return true;
        }
    }

    private static final class Detection implements PlaceDetectionApi {
        @Override
        public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(final GoogleApiClient client, PlaceFilter filter) {
            return StandInPendingResult.of(new Callable<PlaceLikelihoodBuffer>() {
                @Override
                public PlaceLikelihoodBuffer call() {
                    Location here = LocationServices.FusedLocationApi.getLastLocation(client);
                    if (here == null) {
                        return new PlaceLikelihoodBuffer(new Status(CommonStatusCodes.ERROR,
                                "no last known device location"), null, null);
                    }
                    int radius = Integer.getInteger(PROPERTY_CURRENT_RADIUS, DEFAULT_CURRENT_RADIUS);
                    JSONObject json;
                    try {
                        json = getJson("nearbysearch/json?location=" + here.getLatitude() + "," + here.getLongitude()
                                + "&radius=" + radius + "&key=" + enc(key()));
                    } catch (IOException e) {
                        return new PlaceLikelihoodBuffer(networkFailure(e), null, null);
                    }
                    String status = json.optString("status");
                    if ("ZERO_RESULTS".equals(status)) {
                        return new PlaceLikelihoodBuffer(Status.RESULT_SUCCESS, null, null);
                    }
                    if (!"OK".equals(status)) {
                        return new PlaceLikelihoodBuffer(webFailure(json), null, null);
                    }
                    JSONArray results = json.optJSONArray("results");
                    List<Place> places = new ArrayList<>();
                    List<Double> weights = new ArrayList<>();
                    double sum = 0;
                    for (int i = 0; results != null && i < results.length(); i++) {
                        JSONObject r = results.optJSONObject(i);
                        if (r == null) {
                            continue;
                        }
                        // Each nearby result costs one more details request, made one after
                        // another inside the blocking call. N results therefore mean N+1 requests
                        // in total.
                        JSONObject merged = completeWithDetails(r);
                        Place place = placeOf(merged, joinAttributions(json.optJSONArray("html_attributions")));
                        double weight = 1.0;
                        if (place.getLatLng() != null) {
                            float[] d = new float[1];
                            Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                                    place.getLatLng().latitude, place.getLatLng().longitude, d);
                            // Unlike the library's own detection, likelihood here depends only on
                            // distance. A place with no location gets weight 1.0, as if it were at
                            // the device. Places at 0, 50 and 150 m get weights 1, 0.5 and 0.25,
                            // which sum to 1.75. That gives likelihoods of about 0.571, 0.286 and
                            // 0.143.
                            weight = 1.0 / (1.0 + d[0] / 50.0);
                        }
                        places.add(place);
                        weights.add(weight);
                        sum += weight;
                    }
                    List<PlaceLikelihood> likelihoods = new ArrayList<>();
                    for (int i = 0; i < places.size(); i++) {
                        likelihoods.add(new Likelihood(places.get(i), (float) (weights.get(i) / sum)));
                    }
                    Collections.sort(likelihoods, new Comparator<PlaceLikelihood>() {
                        @Override
                        public int compare(PlaceLikelihood a, PlaceLikelihood b) {
                            return Float.compare(b.getLikelihood(), a.getLikelihood());
                        }
                    });
                    return new PlaceLikelihoodBuffer(Status.RESULT_SUCCESS, likelihoods,
                            joinAttributions(json.optJSONArray("html_attributions")));
                }
            }, new StandInPendingResult.FailureFactory<PlaceLikelihoodBuffer>() {
                @Override
                public PlaceLikelihoodBuffer create(Status status) {
                    return new PlaceLikelihoodBuffer(status, null, null);
                }
            });
        }
    }

    /** The nearby result with the fields of its details answer laid over it, when that works. */
    private static JSONObject completeWithDetails(JSONObject nearby) {
        String id = optString(nearby, "place_id");
        if (id == null) {
            return nearby;
        }
        try {
            JSONObject json = details(id);
            JSONObject result = json.optJSONObject("result");
            if (!"OK".equals(json.optString("status")) || result == null) {
                return nearby;
            }
            JSONObject merged = new JSONObject(nearby.toString());
            for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!"place_id".equals(k)) {
                    // The details fields overwrite the nearby fields of the same name, and nearby
                    // fields the details answer lacks are kept. The nearby place_id is never
                    // replaced.
                    merged.put(k, result.get(k));
                }
            }
            return merged;
        } catch (IOException | JSONException e) {
            return nearby;
        }
    }
}
