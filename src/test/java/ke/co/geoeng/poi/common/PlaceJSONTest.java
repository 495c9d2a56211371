/*
 * Exercises PlaceJSON on two kinds of Places answers: parse, which reads a named array of search
 * results into one map per entry, and getPlace, which reads a single details object. The search
 * test checks which fields are required for an entry to keep its data. The details test checks how
 * opening state and reviews come out when present, missing or empty.
 */
package ke.co.geoeng.poi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Parsing of Places search and details results (J4, J5). */
@RunWith(RobolectricTestRunner.class)
public class PlaceJSONTest {

    /**
     * Builds a full search result. The extra argument is raw JSON text spliced in before the
     * closing brace, so it must start with a comma.
     */
    private static JSONObject place(String extra) throws Exception {
        return new JSONObject("{\"place_id\": \"p1\", \"name\": \"Nairobi Gallery\", \"reference\": \"r1\","
                + " \"rating\": 4.5, \"price_level\": 2, \"types\": [\"museum\", \"bar\", \"cafe\"],"
                + " \"geometry\": {\"location\": {\"lat\": -1.2864, \"lng\": 36.8172}}" + extra + "}");
    }

    @Test
    public void searchResultsNeedLocationAndReference() throws Exception {
        // The second entry has no reference, and the third has its geometry replaced by an object
        // with no location.
        JSONObject noReference = place("");
        noReference.remove("reference");
        JSONObject results = new JSONObject().put("results", new JSONArray()
                .put(place("")).put(noReference).put(place("").put("geometry", new JSONObject())));
        List<HashMap<String, Object>> places = new PlaceJSON().parse(results, "results");

        // Every input entry yields one list element, even a rejected one, so the indexes line up
        // with the input.
        assertEquals(3, places.size());
        HashMap<String, Object> first = places.get(0);
        assertEquals("Nairobi Gallery", first.get("name"));
        assertEquals(new LatLng(-1.2864, 36.8172), first.get("latlng"));
        // The rating comes back as a Float, not a Double.
        assertEquals(4.5f, (Float) first.get("rating"), 0.001);
        assertEquals(2, first.get("price_level"));
        // The three type names give two codes, so one name has no code and is dropped.
        assertEquals(Arrays.asList(9, 15), first.get("types"));
        assertEquals("r1", first.get("reference"));
        // A rejected entry is an empty map, not null.
        assertTrue(places.get(1).isEmpty());
        assertTrue(places.get(2).isEmpty());
        // An array key that is absent from the object gives an empty list.
        assertTrue(new PlaceJSON().parse(results, "candidates").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detailsGiveOpeningStateAndReviews() throws Exception {
        PlaceJSON parser = new PlaceJSON();
        HashMap<String, Object> plain = parser.getPlace(place(""));
        // Without opening_hours, open_now is the string "unknown", and an absent reviews key
        // leaves no entry.
        assertEquals("unknown", plain.get("open_now"));
        assertNull(plain.get("reviews"));

        // The boolean open_now is stored as the string "true" or "false".
        assertEquals("true", parser.getPlace(place(", \"opening_hours\": {\"open_now\": true}")).get("open_now"));
        assertEquals("false", parser.getPlace(place(", \"opening_hours\": {\"open_now\": false}")).get("open_now"));

        // Each review keeps only its own fields.
        List<Review> reviews = (List<Review>) parser.getPlace(place(", \"reviews\": ["
                + "{\"author_name\": \"Ann\", \"rating\": 5, \"text\": \"Lovely\", \"relative_time_description\": \"a week ago\"},"
                + "{\"text\": \"Quiet\"}]")).get("reviews");
        assertEquals(2, reviews.size());
        assertEquals("Ann", reviews.get(0).getAuthor());
        assertEquals(5f, reviews.get(0).getRating(), 0.001);
        assertEquals("a week ago", reviews.get(0).getRelativeTime());
        assertEquals("Quiet", reviews.get(1).getDescription());
        assertNull(reviews.get(1).getAuthor());
        // A review without a rating gets -1.
        assertEquals(-1f, reviews.get(1).getRating(), 0.001);
        assertNull(reviews.get(1).getRelativeTime());

        // An empty reviews array gives an empty list, unlike an absent one, which gives null.
        assertEquals(0, ((List<Review>) parser.getPlace(place(", \"reviews\": []")).get("reviews")).size());
    }
}
