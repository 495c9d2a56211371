/*
 * Checks that AttractionsModel survives a store and reload through Utils with every field intact,
 * and pins down how the model filters, sorts, groups and copies attractions by type and city. It
 * also checks the time window in which the model counts as valid. Each test starts from cleared
 * static state, so a model cached by one test is not seen by the next. The reload test clears the
 * in-memory model by hand, which forces Utils to read the stored copy instead of returning the one
 * it just stored.
 */
package ke.co.geoeng.poi.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ke.co.geoeng.poi.Host;

/** J15: the attractions model cache, and the model's type filters and validity window. */
@RunWith(RobolectricTestRunner.class)
public class ModelCacheTest {

    /**
     * Host.setUpDevice sets the static mModel and mPrefs in Utils to null, along with other
     * statics, so each test starts with no cached model or preferences.
     */
    @Before
    public void setUp() {
        Host.setUpDevice();
    }

    /**
     * Every attraction gets the same fixed location. The distance is set directly, and it is the
     * key toSortedArray orders by, as the expected orders below show.
     */
    private static Attraction place(String id, String name, String type, String city, double distance) {
        Attraction attraction = new Attraction();
        attraction.setId(id);
        attraction.setName(name);
        attraction.setType(type);
        attraction.setCity(city);
        attraction.setDistance(distance);
        attraction.setLocation(new LatLng(-1.28, 36.82));
        return attraction;
    }

    @Test
    public void storedModelWithImagesReadsBackEqual() {
        // Sets every field the round trip asserts, including both dates, the favourite flag, the
        // place-type codes and one image, so any field that storage drops or alters fails.
        Attraction museum = place("m1", "Nairobi Gallery", "MU", "NRB", 1534.0);
        museum.setDescription("Art in the old PC's office");
        museum.setAzimuth(45.5);
        museum.setDiscDesc("1.5km NE");
        museum.setDateAdd(new Date(1_600_000_000_000L));
        museum.setEndEffective(new Date(1_700_000_000_000L));
        museum.setRating(4.5f);
        museum.setPriceLevel(2);
        museum.setFavourite(true);
        museum.setPlaceTypes(Arrays.asList(56, 79));
        ImageHolder photo = new ImageHolder();
        photo.setImageUri(Uri.parse("content://media/external/images/media/7"));
        photo.setAttribution("Njeri W.");
        museum.setImages(Collections.singletonList(photo));
        AttractionsModel model = new AttractionsModel("Attractions", new Date(1_650_000_000_000L));
        model.add(museum);

        Utils.storeModel(Host.app(), model);
        // A new process keeps no model in memory and reads the stored one.
        ReflectionHelpers.setStaticField(Utils.class, "mModel", null);
        AttractionsModel back = Utils.getModel(Host.app());

        // The reloaded model must be a different object, which shows it was read from storage and
        // not taken from the cache cleared above.
        assertNotSame(model, back);
        assertEquals("Attractions", back.getName());
        assertEquals(model.getUpdateDate(), back.getUpdateDate());
        Attraction read = back.getAttractions().get(0);
        assertEquals("m1", read.getId());
        assertEquals("Nairobi Gallery", read.getName());
        assertEquals("Art in the old PC's office", read.getDescription());
        assertEquals("MU", read.getType());
        assertEquals("NRB", read.getCity());
        assertEquals(museum.getLocation(), read.getLocation());
        assertEquals(1534.0, read.getDistance(), 0.0);
        assertEquals(45.5, read.getAzimuth(), 0.0);
        assertEquals("1.5km NE", read.getDiscDesc());
        assertEquals(museum.getDateAdd(), read.getDateAdd());
        assertEquals(museum.getEndEffective(), read.getEndEffective());
        assertEquals(4.5f, read.getRating(), 0f);
        assertEquals(2, read.getPriceLevel());
        assertTrue(read.isFavourite());
        assertEquals(Arrays.asList(56, 79), read.getPlaceTypes());
        assertEquals(1, read.getImages().size());
        assertEquals(photo.getImageUri(), read.getImages().get(0).getImageUri());
        assertEquals("Njeri W.", read.getImages().get(0).getAttribution());
    }

    private static String[] names(List<Attraction> attractions) {
        String[] names = new String[attractions.size()];
        for (int i = 0; i < names.length; i++) names[i] = attractions.get(i).getName();
        return names;
    }

    @Test
    public void typeFiltersSortGroupAndCopy() {
        AttractionsModel model = new AttractionsModel();
        model.add(place("b", "Bomas", "MU", "NRB", 300));
        model.add(place("a", "Archives", "MU", null, 100));
        model.add(place("c", "Java House", "CA", "MSA", 200));

        // Sorted arrays are ordered by distance: Archives at 100 comes before Bomas at 300, even
        // though Bomas was added first.
        assertArrayEquals(new String[]{"Archives", "Bomas"}, names(Arrays.asList(model.toSortedArray("MU"))));
        // "*" matches every type, so Java House at 200 falls between the two museums.
        assertArrayEquals(new String[]{"Archives", "Java House", "Bomas"}, names(Arrays.asList(model.toSortedArray("*"))));
        // A null or empty filter also returns all three attractions.
        assertEquals(3, model.toSortedArray(null).length);
        assertEquals(3, model.toSortedArray("").length);
        // toList keeps insertion order, Bomas then Archives, without sorting.
        assertArrayEquals(new String[]{"Bomas", "Archives"}, names(model.toList("MU")));
        // Type matching is case-sensitive: "mu" matches nothing.
        assertEquals(0, model.toList("mu").size());

        Map<String, List<Attraction>> byCity = model.toMap("MU");
        // Both museums pass the filter, but Archives has a null city and adds no key, so NRB is
        // the only key.
        assertEquals(Collections.singleton("NRB"), byCity.keySet());
        // Without a filter, the attractions fall under two cities, NRB and MSA.
        assertEquals(2, model.toMap(null).size());

        // Renaming the item returned by toList leaves the model's own entry unchanged, so toList
        // hands out copies.
        model.toList("CA").get(0).setName("Changed");
        assertEquals("Java House", model.getAttractions().get(2).getName());
    }

    @Test
    public void isValidOnlyWithinTheWindowAfterTheUpdate() {
        AttractionsModel model = new AttractionsModel();
        // A model that has no update date is never valid.
        assertFalse(model.isValid(new Date(), 1000));
        model.setUpdateDate(new Date(10_000));
        // The window runs from the update time inclusive to update plus the given span exclusive:
        // 10000 and 10999 pass, while 11000 and 9999 fail.
        assertTrue(model.isValid(new Date(10_000), 1000));
        assertTrue(model.isValid(new Date(10_999), 1000));
        assertFalse(model.isValid(new Date(11_000), 1000));
        assertFalse(model.isValid(new Date(9_999), 1000));
        // A null current date is invalid even when an update date is set.
        assertFalse(model.isValid(null, 1000));
    }
}
