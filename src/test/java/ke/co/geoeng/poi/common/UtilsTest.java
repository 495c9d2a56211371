/*
 * Checks the Utils helpers under Robolectric: the SQL where fragments built from saved
 * preferences, the maps between type codes, numeric ids and Places type names, distance text, the
 * sync interval, array joining and the network check. Utils reads the same preferences object the
 * tests hold. Each test therefore writes settings with commit and then reads back what Utils
 * derives from them.
 */
package ke.co.geoeng.poi.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;

/** The rules in Utils that the list, the searches and the settings rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Utils keeps one preferences object for the process, so each test starts it empty.
        prefs = Utils.getmSharedPrefs(context);
        // commit writes synchronously, so the cleared state is in place before the test's first
        // Utils call.
        prefs.edit().clear().commit();
    }

    /**
     * Stores the given codes as the saved type selection, under the key Utils reads; with no codes
     * it saves an empty set rather than removing the key.
     */
    private void select(String... types) {
        prefs.edit().putStringSet("pref_selected_places", new HashSet<>(Arrays.asList(types))).commit();
    }

    @Test
    public void typeWhereClausesFollowTheSelectedTypes() {
        select("RE");
        // With one code, the text clause quotes it, while the id clause maps it to its number, 79,
        // and leaves it unquoted.
        assertEquals(" type IN ('RE')", Utils.generateInWhere(context, "type"));
        assertEquals(" type_val IN (79)", Utils.generatePoiTypeWhere(context, "type_val"));

        select("RE", "BA");
        String in = Utils.generateInWhere(context, "type");
        // The selection is a HashSet, whose order is not fixed, so both orders of the two codes
        // are accepted.
        assertTrue(in, in.equals(" type IN ('RE','BA')") || in.equals(" type IN ('BA','RE')"));
        String ids = Utils.generatePoiTypeWhere(context, "type_val");
        assertTrue(ids, ids.equals(" type_val IN (79,8)") || ids.equals(" type_val IN (8,79)"));

        // "other" lists every place whatever else is selected.
        select("OT", "RE");
        assertEquals(" type_val >= 0", Utils.generatePoiTypeWhere(context, "type_val"));

        // A saved empty selection matches nothing.
        select();
        // The two fragments differ in shape: the text clause keeps one empty quoted item, the id
        // clause an empty list.
        assertEquals(" type IN ('')", Utils.generateInWhere(context, "type"));
        assertEquals(" type_val IN ()", Utils.generatePoiTypeWhere(context, "type_val"));
    }

    @Test
    public void filterWhereCoversFourColumnsAndEscapesQuotes() {
        // With nothing stored the result is an empty string, so appending it leaves a where clause
        // as it was.
        assertEquals("", Utils.generateFilterWhere(context));
        Utils.storeSelectedFilter(context, "Joe's");
        // Filter text alone is not enough; a filter type must also be stored before any condition
        // is built.
        assertEquals("", Utils.generateFilterWhere(context));

        Utils.storeSelectedFilterType(context, Constants.FILTER_STARTS_WITH);
        // Starts-with appends % to the text, and the single quote is doubled as SQL escaping
        // requires. The same test is joined with OR over four columns inside one AND group.
        assertEquals(" AND (name LIKE 'Joe''s%' OR desc LIKE 'Joe''s%' OR longdesc LIKE 'Joe''s%'"
                + " OR address LIKE 'Joe''s%')", Utils.generateFilterWhere(context));
        Utils.storeSelectedFilterType(context, Constants.FILTER_ENDS_WITH);
        // Ends-with puts % only in front of the text.
        assertTrue(Utils.generateFilterWhere(context).startsWith(" AND (name LIKE '%Joe''s' OR desc"));
        Utils.storeSelectedFilterType(context, Constants.FILTER_CONTAINS);
        // Contains puts % on both sides.
        assertTrue(Utils.generateFilterWhere(context).startsWith(" AND (name LIKE '%Joe''s%' OR desc"));
        Utils.storeSelectedFilterType(context, Constants.FILTER_EQUALS);
        // Equals uses = instead of LIKE, with no % at all.
        assertTrue(Utils.generateFilterWhere(context).endsWith(" OR address = 'Joe''s')"));
    }

    @Test
    public void typeMapsRoundTrip() {
        // Every code offered by default goes to a Places type, back to its id, and back to itself.
        Set<String> codes = Utils.getmPoiTypes(context);
        // The default code set has 31 entries; adding or removing a code makes this fail.
        assertEquals(31, codes.size());
        for (String code : codes) {
            // Each code must reach exactly one id through its Places type name, and both routes
            // back, to one code and to a set of codes, must return it.
            String googleType = Utils.typeFromPlaceType(code);
            List<Integer> ids = Utils.typesFromGoogleTypes(new String[]{googleType});
            assertEquals(code, 1, ids.size());
            assertEquals(code, Collections.singleton(ids.get(0)), Utils.determinePoiType(Collections.singleton(code)));
            assertEquals(code, Utils.typeFromTypes(ids));
            assertEquals(Collections.singleton(code), Utils.typesFromTypes(ids));
        }

        // "other" is -1 and has no Places type; unknown ids and names are dropped or become "other".
        assertEquals(Collections.singleton(-1), Utils.determinePoiType(Collections.singleton("OT")));
        assertEquals("OT", Utils.typeFromTypes(Collections.singletonList(-1)));
        assertEquals("", Utils.typeFromPlaceType("OT"));
        // An unknown id gives null from typeFromTypes but OT from typesFromTypes.
        assertNull(Utils.typeFromTypes(Collections.singletonList(999)));
        assertEquals(Collections.singleton("OT"), Utils.typesFromTypes(Collections.singletonList(999)));
        // Names with no id, such as point_of_interest, are dropped, while a repeated name keeps
        // both of its ids.
        assertEquals(Arrays.asList(9, 9), Utils.typesFromGoogleTypes(new String[]{"bar", "point_of_interest", "bar"}));
        // An unknown code gives an empty set, and a null set gives null rather than an empty one.
        assertEquals(Collections.emptySet(), Utils.determinePoiType(Collections.singleton("XX")));
        assertNull(Utils.determinePoiType(null));
        // A place with several types is stored under the last known one.
        assertEquals("BA", Utils.typeFromTypes(Arrays.asList(79, 999, 8)));
    }

    @Test
    public void distancesAreFormattedInMetresOrKilometres() {
        assertNull(Utils.formatDistance(null));
        // Zero is treated like a missing distance and also gives null.
        assertNull(Utils.formatDistance(0.0));
        // Below a kilometre the metres are rounded to a whole number: 850.6 becomes 851m.
        assertEquals("851m", Utils.formatDistance(850.6));
        // From a kilometre up the value is shown in km: 1534 becomes 1.5km with one decimal, while
        // 12000 shows as 12km.
        assertEquals("1.5km", Utils.formatDistance(1534.0));
        assertEquals("12km", Utils.formatDistance(12000.0));
    }

    @Test
    public void syncFrequencyKeepsPlacesTwoWeeksOrAMonth() {
        // With no sync_freq stored the interval is 30 days, returned in milliseconds.
        assertEquals(TimeUnit.DAYS.toMillis(30), Utils.getmSyncFrequency(context));
        prefs.edit().putString("sync_freq", "15").commit();
        assertEquals(TimeUnit.DAYS.toMillis(14), Utils.getmSyncFrequency(context));
        prefs.edit().putString("sync_freq", "7").commit();
        // A stored 7 also gives 30 days, so the stored text is not read as a plain count of days.
        assertEquals(TimeUnit.DAYS.toMillis(30), Utils.getmSyncFrequency(context));
    }

    @Test
    public void combineArraysRefusesNullAndMixedArrays() {
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(Utils.combineArrays(context, new String[]{"a"}, new String[]{"b", "c"})));
        try {
            Utils.combineArrays(context, new String[]{"a"}, null);
            fail("a null array was combined");
        } catch (IllegalArgumentException e) {
            assertEquals(context.getString(R.string.par_null), e.getMessage());
        }
        try {
            // An Object[] and a String[] differ in component type, so this is refused even though
            // its only item is a String.
            Utils.combineArrays(context, new Object[]{"a"}, new String[]{"b"});
            fail("arrays of two types were combined");
        } catch (IllegalArgumentException e) {
            assertEquals(context.getString(R.string.par_type), e.getMessage());
        }
    }

    @Test
    public void deviceWithoutARadioGoesOnlineOverTheOther() {
        // Robolectric's shadow of this service lets each network type's info be set directly,
        // including to null.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi-only tablet has no mobile network at all.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile info and Wi-Fi not set to connected, the check answers false instead of
        // failing on the null.
        assertFalse(Utils.checkNetworkConnection(context));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A connected Wi-Fi alone is enough; the null mobile info does not block it.
        assertTrue(Utils.checkNetworkConnection(context));
        // A phone without Wi-Fi goes online over its mobile network.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.checkNetworkConnection(context));
    }
}
