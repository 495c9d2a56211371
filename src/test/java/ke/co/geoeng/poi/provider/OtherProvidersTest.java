/*
 * Registers the favourites and place-details providers with Robolectric in setUp, then drives
 * insert, query, update and delete on them through the application resolver. It also checks that a
 * favourite id cannot be stored twice and that a path the favourites provider does not know is
 * refused.
 */
package ke.co.geoeng.poi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: the favourites and place-details providers through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class OtherProvidersTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Each provider class is registered under its authority so resolver calls on its uris
        // reach it.
        Robolectric.setupContentProvider(FavouritePlacesCP.class, "ke.co.geoeng.provider.fav");
        Robolectric.setupContentProvider(PlaceDetailsCP.class, "ke.co.geoeng.poi.placedetails");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Only id and name vary; type and coordinates are the same for every favourite.
     */
    private static ContentValues fav(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("type", "museum");
        values.put("latitude", -1.28);
        values.put("longitude", 36.82);
        return values;
    }

    /**
     * Counts the rows and closes the cursor, so a query can be passed straight in.
     */
    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void favouritesInsertQueryUpdateDelete() {
        Uri first = resolver.insert(FavouritePlacesCP.FAV_CONTENT_URI, fav("p1", "Zebra Museum"));
        resolver.insert(FavouritePlacesCP.FAV_CONTENT_URI, fav("p2", "Antelope Park"));

        Cursor cursor = resolver.query(FavouritePlacesCP.FAV_CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // With no sort order given, Antelope Park still comes first, though it was inserted
        // second.
        assertEquals("Antelope Park", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals(2, count(cursor));

        ContentValues rename = new ContentValues();
        rename.put("name", "Giraffe Museum");
        // An item uri with no selection updates just its own row.
        assertEquals(1, resolver.update(first, rename, null, null));
        // The selection on an item uri only narrows that row.
        assertEquals(0, resolver.update(first, rename, "id = ?", new String[]{"p2"}));
        cursor = resolver.query(first, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Giraffe Museum", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        // Deleting through the item uri removes one row and leaves the other.
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, count(resolver.query(FavouritePlacesCP.FAV_CONTENT_URI, null, null, null, null)));
    }

    @Test
    public void favouriteIdIsUniqueAndUnknownUrisAreRefused() {
        resolver.insert(FavouritePlacesCP.FAV_CONTENT_URI, fav("p1", "Zebra Museum"));
        try {
            // The duplicate id reaches the caller as an SQLException.
            resolver.insert(FavouritePlacesCP.FAV_CONTENT_URI, fav("p1", "Again"));
            fail("a second favourite with the same id was stored");
        } catch (SQLException expected) {
        }
        try {
            // The path other matches no uri the provider accepts.
            resolver.delete(Uri.parse("content://ke.co.geoeng.provider.fav/other"), null, null);
            fail("an unknown uri was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void placeDetailsInsertQueryUpdateDelete() {
        ContentValues values = new ContentValues();
        // The key here is text, and insert returns an item uri for it.
        values.put("_id", "ChIJ1");
        values.put("name", "Nairobi Gallery");
        values.put("rating", 4.5f);
        Uri item = resolver.insert(PlaceDetailsCP.CONTENT_URI, values);

        ContentValues phone = new ContentValues();
        phone.put("phone", "+254 20 000000");
        // The update changes only phone; name keeps its inserted value.
        assertEquals(1, resolver.update(item, phone, null, null));
        Cursor cursor = resolver.query(item, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Nairobi Gallery", cursor.getString(cursor.getColumnIndex("name")));
        assertEquals("+254 20 000000", cursor.getString(cursor.getColumnIndex("phone")));
        cursor.close();

        // A selection on the collection uri deletes by column value, and no rows are left
        // afterwards.
        assertEquals(1, resolver.delete(PlaceDetailsCP.CONTENT_URI, "name = ?", new String[]{"Nairobi Gallery"}));
        assertEquals(0, count(resolver.query(PlaceDetailsCP.CONTENT_URI, null, null, null, null)));
    }
}
