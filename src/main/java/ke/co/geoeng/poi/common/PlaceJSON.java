/*
 * Turns Google Places JSON into lists of string-keyed maps, one per place. parse pulls the array
 * stored under a caller-chosen key, getPlaces walks it, and getPlace reads one place object into a
 * HashMap with fixed keys such as "name", "latlng", "rating" and "reviews". Errors are logged
 * rather than thrown. A missing array gives an empty list, and a place whose required fields fail
 * to read gives an empty map.
 */
package ke.co.geoeng.poi.common;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses Google Places search results.
 */
public class PlaceJSON {
    private static final String TAG = "PlaceJSON";

    public PlaceJSON() {
    }

    /**
     * Retrieves the array stored under the given key and parses its places.
     */
    public List<HashMap<String, Object>> parse(JSONObject jsonObject, String mode) {
        // Stays null if the key is missing or jsonObject is null; getPlaces then returns an empty
        // list.
        JSONArray jPlaces = null;
        try {
                /* Retrieve the array from the initial parsing of the jsonObject */
            jPlaces = jsonObject.getJSONArray(mode);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

        /* Invoke getPlaces with the array to create a List<HashMap<String, Object>> */
        return getPlaces(jPlaces);
    }

    /**
     * Returns one map per readable element, in array order. getPlace catches its own errors, so a
     * place that fails to parse still adds an empty map instead of being dropped.
     */
    public List<HashMap<String, Object>> getPlaces(JSONArray jPlaces) {
        List<HashMap<String, Object>> placeList = new ArrayList<>();
        /* Check if jSONArray is null */
        if (jPlaces == null) {
            return placeList;
        }

        int placesCount = jPlaces.length();

        /* Iterate through the JSONArray elements collecting place data */
        for (int i = 0; i < placesCount; i++) {
            try {
                /* Call getPlace with place JSON object to process the place */
                HashMap<String, Object> place = getPlace((JSONObject) jPlaces.get(i));
                placeList.add(place);
            } catch (JSONException | NullPointerException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
        return placeList;
    }

    /**
     * Parse the Place JSON object to return place information.
     */
    public HashMap<String, Object> getPlace(JSONObject jPlace) {
        // Every put happens at the end of the try block, so any exception before that point leaves
        // this map empty instead of partly filled.
        HashMap<String, Object> placeMap = new HashMap<>();
        String name = "";
        String vicinity = "";
        String lat;
        String lng;
        String placeId = "";
        String intlPhoneNumber = "";
        String website = "";
        String address = "";
        // Set to the string "true" or "false" from open_now. It stays "unknown" when opening_hours
        // is absent or is not an object.
        String openingHours = "unknown";
        List<Integer> typeList = null;
        Float rating = null;
        Integer priceLevel = null;
        List<Review> reviewList = null;

        // isNull is true both for absent keys and for JSON null, so each optional field keeps its
        // default in either case.
        try {

            if (!jPlace.isNull("rating")) {
                // getString also accepts a numeric value and returns its text, so a rating of 4.5
                // parses to 4.5f.
                rating = Float.parseFloat(jPlace.getString("rating"));
            }

            if (!jPlace.isNull("price_level")) {
                priceLevel = Integer.parseInt(jPlace.getString("price_level"));

            }
            if (!jPlace.isNull("name")) {
                name = jPlace.getString("name");
            }

            if (!jPlace.isNull("formatted_address")) {
                address = jPlace.getString("formatted_address");
            }

            if (!jPlace.isNull("website")) {
                website = jPlace.getString("website");
            }

            if (!jPlace.isNull("place_id")) {
                placeId = jPlace.getString("place_id");
            }

            if (!jPlace.isNull("international_phone_number")) {
                intlPhoneNumber = jPlace.getString("international_phone_number");
            }

            if (!jPlace.isNull("vicinity")) {
                vicinity = jPlace.getString("vicinity");
            }

            if (!jPlace.isNull("opening_hours")) {

                JSONObject oHours = jPlace.optJSONObject("opening_hours");
                if (oHours != null) {
                    // getBoolean throws when open_now is absent, which ends the whole place in the
                    // catch below with an empty map.
                    boolean openNow = oHours.getBoolean("open_now");
                    if (openNow) {
                        openingHours = "true";
                    } else {
                        openingHours = "false";
                    }
                }
            }

            if (!jPlace.isNull("types")) {
                JSONArray typeArray = jPlace.optJSONArray("types");
                if (typeArray != null) {
                    String[] types = new String[typeArray.length()];
                    for (int i = 0; i < typeArray.length(); i++) {
                        types[i] = typeArray.getString(i);
                    }

                    // Utils.typesFromGoogleTypes turns the collected type strings into a list of
                    // integers.
                    typeList = Utils.typesFromGoogleTypes(types);
                }
            }

            if (!jPlace.isNull("reviews")) {
                reviewList = new ArrayList<>();
                JSONArray reviewObjs = jPlace.optJSONArray("reviews");

                if (reviewObjs != null) {
                    int reviewsArraySize = reviewObjs.length();
                    for (int r = 0; r < reviewsArraySize; r++) {
                        // With more than ten reviews, every iteration is skipped and the list
                        // stays empty. For example, 11 entries yield 0 reviews, while 10 yield all
                        // 10.
                        if (reviewsArraySize > 10) {
                            continue;
                        }
                        String profilePhotoUrl = null;
                        String authorName = null;
                        String authorUrl = null;
                        String description = null;
                        String relativeTimeDescription = null;
                        long time = 0;
                        // -1 marks a review without a rating; time likewise stays 0 when absent.
                        float rev_rating = -1f;
                        String language = null;

                        JSONObject reviewObj = reviewObjs.getJSONObject(r);
                        if (!reviewObj.isNull("author_name")) {
                            authorName = reviewObj.getString("author_name");
                        }

                        if (!reviewObj.isNull("author_url")) {
                            authorUrl = reviewObj.getString("author_url");
                        }

                        if (!reviewObj.isNull("language")) {
                            language = reviewObj.getString("language");
                        }

                        if (!reviewObj.isNull("rating")) {
                            rev_rating = Float.parseFloat(reviewObj.getString("rating"));
                        }

                        if (!reviewObj.isNull("text")) {
                            description = reviewObj.getString("text");
                        }

                        if (!reviewObj.isNull("relative_time_description")) {
                            relativeTimeDescription = reviewObj.getString("relative_time_description");
                        }

                        if (!reviewObj.isNull("time")) {
                            time = reviewObj.getLong("time");
                        }

                        if (!reviewObj.isNull("profile_photo_url")) {
                            profilePhotoUrl = reviewObj.getString("profile_photo_url");
                        }

                        Review review = new Review();
                        review.setRating(rev_rating);
                        review.setAuthor(authorName);
                        review.setAuthorUrl(authorUrl);
                        review.setRelativeTime(relativeTimeDescription);
                        review.setDescription(description);
                        review.setTime(time);
                        // The review id is its index in the reviews array, so ids are unique only
                        // within one place.
                        review.setId(r);
                        review.setPlaceId(placeId);
                        review.setLanguage(language);
                        review.setPhotoUrl(profilePhotoUrl);
                        reviewList.add(review);
                    }
                }
            }

            /* Get the place's lat and lng */
            lat = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat");
            lng = jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng");

            // Coordinates are read as strings, kept as strings under "lat" and "lng", and also
            // parsed into a LatLng under "latlng". geometry.location has no isNull guard, so its
            // absence empties the map.
            LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

            // reference is read without an isNull check, so a place lacking it returns an empty
            // map.
            String reference = jPlace.getString("reference");

            /* Add values to the HashMap */
            placeMap.put("name", name);
            placeMap.put("vicinity", vicinity);
            placeMap.put("lat", lat);
            placeMap.put("lng", lng);
            placeMap.put("latlng", latLng);
            placeMap.put("reference", reference);
            placeMap.put("place_id", placeId);
            placeMap.put("international_phone_number", intlPhoneNumber);
            placeMap.put("website", website);
            placeMap.put("formatted_address", address);
            // price_level, types, rating and reviews are stored as null when absent, unlike the
            // string fields, which default to empty text.
            placeMap.put("price_level", priceLevel);
            placeMap.put("types", typeList);
            placeMap.put("rating", rating);
            placeMap.put("open_now", openingHours);
            placeMap.put("reviews", reviewList);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        return placeMap;
    }

}
