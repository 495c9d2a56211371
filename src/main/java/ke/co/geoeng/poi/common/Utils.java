/*
 * Static helpers used across the app. They cover five areas: settings and cached state kept in the
 * default SharedPreferences, distance formatting, conversion between two-letter POI codes, numeric
 * type ids and place-type strings, SQL WHERE fragments built from the stored selections, and Wear,
 * file and network I/O. Almost every preference helper fills the static mPrefs from the first
 * Context it receives and reuses that instance afterwards, so every later call shares it.
 * runUpdateTask fills an AttractionsModel from a Fusion Tables query; storeModel serialises a
 * model to JSON in preferences and getModel reads it back, both going through the static mModel
 * cache. The code-to-id switches in the type helpers must stay in step, or a type code will not
 * convert back to itself.
 */
package ke.co.geoeng.poi.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.fusiontables.Fusiontables;
import com.google.api.services.fusiontables.model.Sqlresponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.maps.android.SphericalUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods for reuse by the applications
 */
public class Utils {
    /**
     * Log tag for the helpers that log under this class's own name: intArrayFromVector,
     * saveBitmap, getImageContentUri and stringFromJson.
     */
    private static final String TAG = "Utils";

    // Preferences for latitude, longitude and height
    private static final String PREF_LATITUDE = "pref_lat";
    private static final String PREF_LONGITUDE = "pref_lng";
    /**
     * Height is stored the same way as the coordinates, as the raw long bits of a double, and is
     * cleared together with them by removeLocation.
     */
    private static final String PREF_HEIGHT = "pref_hgt";
    /**
     * Preference key under which storeModel writes the pretty-printed JSON of the model and from
     * which getModel reads it back.
     */
    private static final String MODEL = "attractions";
    /**
     * Keys for the chosen type, the filter mode ("S", "E", "C" or "Q") and the filter text.
     * generateFilterWhere reads the last two together and needs both to be non-empty.
     */
    private static final String PREF_SELECTED_TYPE = "pref_saved_selected_type";
    private static final String PREF_FILTER_TYPE = "pref_saved_filter_type";
    private static final String PREF_SELECTED_FILTER= "pref_saved_filter";


    /**
     * Filled on first use from whichever Context reaches a helper first, and never reassigned
     * after that. Every later call reads and writes this instance whatever context it passes.
     */
    private static SharedPreferences mPrefs;
    /**
     * In-memory copy of the model. Once storeModel or getModel sets it to a non-null value,
     * getModel returns it directly without parsing the stored JSON again.
     */
    private static AttractionsModel mModel;

    /**
     * Returns true only when ACCESS_FINE_LOCATION is granted. When it returns false, loadLocation,
     * loadLocationHeight and getModel all return null, even if data is stored.
     */
    public static boolean checkFineLocationPermission(Context context){
        int fineLocPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        return (fineLocPerm == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Same check as above, for READ_EXTERNAL_STORAGE.
     */
    public static boolean checkReadStoragePermission(Context context){
        int readStoragePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        return (readStoragePerm == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Same check as above, for WRITE_EXTERNAL_STORAGE.
     */
    public static boolean checkWriteStoragePermission(Context context){
        int writeStoragePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (writeStoragePerm == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Formats the distance between a and b. If the distance is more than
     * 1000m then it is converted into km, otherwise, calculated distance will
     * remain in metres.
     *
     * @param here - The origin
     * @param there - The destination
     * @return - formatted distance
     */

    public static String formatDistanceBetween(LatLng here, LatLng there) {
        // Either endpoint null gives null. The distance is rounded to whole metres before the
        // threshold test. For example, 987.6 becomes 988 and formats as "988m", while 12345.4
        // becomes 12345, and 12.345 with one fraction digit formats as "12.3km". The separators
        // follow the default locale.
        if(here == null || there == null)
            return null;
        // Rounding first means a value such as 999.6 becomes 1000 and takes the km branch, giving
        // "1km".
        double distance = Math.round(SphericalUtil.computeDistanceBetween(here, there));
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        if(distance >= 1000.0) {
            numberFormat.setMaximumFractionDigits(1);
            return numberFormat.format( distance / 1000) + "km";
        }
        else {
            return numberFormat.format(distance) + "m";
        }
    }

    /**
     * Rounds the distance to whole metres, so it is more of an estimation.
     * @param here - The origin
     * @param there - The destination
     * @return - The calculated distance
     */

    public static Double calculateDistanceBetween(LatLng here, LatLng there) {
        // Returns whole metres as a boxed Double, for example 1500.6 becomes 1501.0. Either
        // endpoint null gives null, which is why the return type is the boxed type.
        if(here == null || there == null)
            return null;
        return Double.valueOf(Math.round(SphericalUtil.computeDistanceBetween(here, there)));
    }

    /**
     * Both null and exactly 0.0 give null, so a zero distance shows no text at all. Unlike
     * formatDistanceBetween, the input is not rounded before the threshold test.
     */
    public static String formatDistance(Double distance) {
        if(distance == null)
            return null;
        if(distance == 0.0)
            return null;

        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        if(distance >= 1000.0) {
            numberFormat.setMaximumFractionDigits(1);
            return numberFormat.format( distance / 1000) + "km";
        }
        else {
            // With no fraction digits the formatter rounds for display only. In an English locale,
            // 999.6 stays in this branch yet prints as "1,000m".
            numberFormat.setMaximumFractionDigits(0);
            return numberFormat.format(distance) + "m";
        }
    }

    /**
     * Stores a non-null location
     * @param context - The calling context
     * @param location - The location to store
     */
    public static void storeLocation(Context context, LatLng location) {
        // Lazy fill of the shared mPrefs. The same three-line guard opens almost every helper
        // below, so whichever helper runs first decides the cached instance.
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
        // pattern in a long. loadLocation reverses this with longBitsToDouble, so the values come
        // back exactly as stored.
        edit.putLong(PREF_LATITUDE, Double.doubleToRawLongBits(location.latitude));
        edit.putLong(PREF_LONGITUDE, Double.doubleToRawLongBits(location.longitude));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load called right after sees the new value.
        edit.apply();
    }

    public static void storeSelectedType(Context context, String type) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // Passing null for type stores no value under the key, so loadSelectedType then returns
        // null.
        edit.putString(PREF_SELECTED_TYPE, type);
        edit.apply();
    }

    public static String loadSelectedType(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Returns null when no type has been stored.
        return mPrefs.getString(PREF_SELECTED_TYPE, null);
    }

    public static void storeSelectedFilterType(Context context, String type) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // Stores the filter mode that generateFilterWhere switches on. Any value other than "S",
        // "E" or "C" there produces an exact-match clause.
        edit.putString(PREF_FILTER_TYPE, type);
        edit.apply();
    }

    public static String loadSelectedFilterType(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mPrefs.getString(PREF_FILTER_TYPE, null);
    }
    public static void storeSelectedFilter(Context context, String filter) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // Filter text used verbatim by generateFilterWhere after it doubles any single quotes.
        edit.putString(PREF_SELECTED_FILTER, filter);
        edit.apply();
    }

    public static void removeSelectedFilter(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // After this, loadSelectedFilter returns null and generateFilterWhere returns an empty
        // string.
        edit.remove(PREF_SELECTED_FILTER);
        edit.apply();
    }

    public static String loadSelectedFilter(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mPrefs.getString(PREF_SELECTED_FILTER, null);
    }

    /**
     * Stores a non-null location height
     * @param context - The calling context
     * @param height - The location height to store
     */
    public static void storeLocationHeight(Context context, double height) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // Stored as raw long bits for the same reason as the coordinates, and read back by
        // loadLocationHeight.
        edit.putLong(PREF_HEIGHT, Double.doubleToRawLongBits(height));
        edit.apply();
    }

    /**
     * Removes any previously stored location
     */
    public static void removeLocation(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Editor edit = mPrefs.edit();
        // All three keys are removed in one edit, so the height does not outlive the coordinates
        // it belongs to.
        edit.remove(PREF_LATITUDE);
        edit.remove(PREF_LONGITUDE);
        edit.remove(PREF_HEIGHT);
        edit.apply();
    }

    /**
     * Loads the last previously stored location or returns null
     * @param context - The calling context
     * @return - The location or null if none previously stored
     *
     * @see #storeLocation(android.content.Context, com.google.android.gms.maps.model.LatLng)
     */
    public static LatLng loadLocation(Context context) {
        // The permission check comes before any preference access, so without fine-location
        // permission a stored location is never returned.
        if(!checkFineLocationPermission(context))
            return null;
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Long.MAX_VALUE serves as the "not stored" marker. As raw double bits it is a NaN
        // pattern, so no real coordinate can be stored as that long.
        Long latitude = mPrefs.getLong(PREF_LATITUDE, Long.MAX_VALUE);
        Long longitude = mPrefs.getLong(PREF_LONGITUDE, Long.MAX_VALUE);
        // Both coordinates must be present. If only one key exists, the result is null rather than
        // a half-filled LatLng.
        if (latitude != Long.MAX_VALUE && longitude != Long.MAX_VALUE) {
            Double lat = Double.longBitsToDouble(latitude);
            Double lng = Double.longBitsToDouble(longitude);
            return new LatLng(lat, lng);
        }
        // Location not found
        return null;
    }

    /**
     * Loads the last previously stored location height or returns null
     *
     * @param context
     * @return location height if found, or null
     */
    public static Double loadLocationHeight(Context context) {
        if(!checkFineLocationPermission(context))
            return null;
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Uses the same NaN-pattern sentinel as loadLocation. A missing key or a missing
        // permission both give null.
        Long height = mPrefs.getLong(PREF_HEIGHT, Long.MAX_VALUE);
        if (height != Long.MAX_VALUE) {
            return Double.longBitsToDouble(height);
        }

        // Height not found
        return null;
    }

    /**
     * The radius is kept as a string preference and parsed on every call. With nothing stored the
     * default "2000" gives 2000, and a stored non-numeric string makes parseInt throw
     * NumberFormatException.
     */
    public static int getmGeofenceRadius(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String radiusStr = mPrefs.getString("pref_geofence_radius", "2000");
        return Integer.parseInt(radiusStr);
    }

    /**
     * Same string-to-int pattern as the geofence radius. The default "5000" gives 5000.
     */
    public static int getmSearchRadius(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String radiusStr = mPrefs.getString("pref_search_radius", "5000");
        return Integer.parseInt(radiusStr);
    }
    /**
     * Same pattern. The default "10000" gives 10000.
     */
    public static int getmSpatialQueryRadius(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String radiusStr = mPrefs.getString("pref_spatial_query_radius", "10000");
        return Integer.parseInt(radiusStr);
    }

    /**
     * String preference parsed to int. The default "1" gives 1.
     */
    public static int getmLocationSettings(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String locationSettings = mPrefs.getString("pref_location_settings", "1");
        return Integer.parseInt(locationSettings);
    }

    /**
     * String preference parsed to int. The default "1" gives 1.
     */
    public static int getmMapsSettings(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String mapsSettings = mPrefs.getString("pref_maps_settings", "1");
        return Integer.parseInt(mapsSettings);
    }

    /**
     * String preference parsed to int. The default "100" gives 100.
     */
    public static int getmMaxPoi(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String maxPoi = mPrefs.getString("pref_max_poi", "100");
        return Integer.parseInt(maxPoi);
    }

    /**
     * String preference parsed to int. The default "0" gives 0.
     */
    public static int getmSortOrder(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String sortOrder = mPrefs.getString("pref_sortorder", "0");
        return Integer.parseInt(sortOrder);
    }

    /**
     * Starts from 30 days in milliseconds, which is 30 × 86,400,000 = 2,592,000,000. Only the
     * listed strings change it; any other stored value falls through the switch and keeps that
     * 30-day default.
     */
    public static long getmSyncFrequency(Context context) {
        long syncfreq = TimeUnit.DAYS.toMillis(30);
        String syncFreqStr = Utils.getmSyncFrequencyStr(context);
        switch (syncFreqStr) {
            case "30": syncfreq = TimeUnit.DAYS.toMillis(30);
                break;
            case "15": syncfreq = TimeUnit.DAYS.toMillis(14);
                break;
        }
        return syncfreq;
    }

    /**
     * Raw stored string that getmSyncFrequency switches on. The default is "30".
     */
    public static String getmSyncFrequencyStr(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs.getString("sync_freq", "30");
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public static boolean ismRing(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs.getBoolean("notifications_ring", true);
    }

    public static boolean ismBeep(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs.getBoolean("notifications_vibrate", true);
    }

    /**
     * An absent or empty ringtone preference gives null without touching RingtoneManager.
     * Otherwise the stored string is parsed as a Uri and RingtoneManager resolves it, and it may
     * itself return null.
     */
    public static Ringtone getmRingtone(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String ringtoneURI = mPrefs.getString("notifications_ringtone", "");
        if (!TextUtils.isEmpty(ringtoneURI)) {
            Uri ring_uri = Uri.parse(ringtoneURI);
            return RingtoneManager.getRingtone(context, ring_uri);
        }
        return null;
    }

    /**
     * Starts as silent and becomes not silent only when all three conditions hold: ringing is
     * enabled, a non-empty ringtone Uri is stored, and RingtoneManager resolves that Uri to a
     * Ringtone.
     */
    public static boolean ismSilent(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        boolean isSilent = true;
        if (mPrefs.getBoolean("notifications_ring", true)) {
            String ringtoneURI = mPrefs.getString("notifications_ringtone", "");
            if (!TextUtils.isEmpty(ringtoneURI)) {
                Uri ring_uri = Uri.parse(ringtoneURI);
                Ringtone ringtone = RingtoneManager.getRingtone(context, ring_uri);
                if (ringtone != null) {
                    isSilent = false;
                }
            }
        }
        return isSilent;
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public static boolean ismLocationUpdates(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs.getBoolean("pref_toggle_location_updates", true);
    }

    /**
     * Defaults to true when the preference has never been set.
     */
    public static boolean ismToggleGeofence(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs.getBoolean("pref_toggle_geofence", true);
    }

    /**
     * The rating is stored as a string and parsed to float. With nothing stored, the default
     * "-1.0" gives -1.0f, and a non-numeric string throws NumberFormatException.
     */
    public static float getmRating(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String rating = mPrefs.getString("pref_rating", "-1.0");

        return Float.parseFloat(rating);
    }

    /**
     * Exposes the shared cached instance, the same object every other helper here reads and
     * writes.
     */
    public static SharedPreferences getmSharedPrefs(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mPrefs;
    }

    /**
     * A null asset throws IllegalArgumentException with the text of R.string.asset_null. await()
     * blocks the calling thread until the file descriptor is ready. Returns null when there is no
     * stream, or when BitmapFactory cannot decode it.
     */
    public static Bitmap loadBitmapFromAsset(Context context, GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException(context.getResources().getString(R.string.asset_null));
        }
        // convert asset into a file descriptor and block until it's ready
        DataApi.GetFdForAssetResult result = Wearable.DataApi.getFdForAsset(apiClient, asset).await();
        InputStream assetInputStream = result.getInputStream();
        if (assetInputStream == null) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream);
        // Releasing the result closes its stream and file descriptor.
        result.release();
        return bitmap;
    }

    /**
     * PNG is lossless, so the quality argument of 100 does not change the output. A null bitmap
     * gives a null Asset.
     */
    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return Asset.createFromBytes(byteStream.toByteArray());
        }
        return null;
    }

    /**
     * Blocks until the connected-node list arrives and returns the node ids as a set. With nothing
     * connected the set is empty.
     */
    public static Collection<String> getNodes(GoogleApiClient client) {
        HashSet<String> results = new HashSet<String>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();

        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }

        return results;
    }

    /**
     * Assumes a circular shape, and returns the insets for a bottom action box inside a rectangle.
     * <p/>
     * The inset calculation uses the follow properties:
     * <ul>
     * <li>Circle radius = content width / 2
     * <li>Circle center = content width / 2, content height / 2
     * <li>Chord length = content width = rectangle height
     * <li>h = 8% of content height, at least the bottom window inset
     * <p/>
     * The right inset is computed as follows:
     * <pre>x = radius - sqrt(radius^2 - ((radius - h)^2))</pre>
     */
    public static Rect calculateBottomInsetsOnRoundDevice(Display display, Rect windowInsets) {
        // Worked example with a 320×320 display, zero insets and h = 32. Then r = 160 and x =
        // sqrt(160² − 128²) = 96. wInset = (320 − 192) / 2 = 64, giving Rect(64, 0, 64, 32).
        Point size = new Point();
        display.getSize(size);
        // The display size excludes the window insets, so they are added back to work on the full
        // screen.
        size.x += windowInsets.left + windowInsets.right;
        size.y += windowInsets.top + windowInsets.bottom;

        int l = size.x;
        int w = size.x;
        int h = (int) (Constants.WEAR_ROUND_MIN_INSET_PERCENT * size.y);
        // h is the larger of the percentage-based height and the bottom window inset.
        h = h > windowInsets.bottom ? h : windowInsets.bottom;

        // l / 2 is integer division performed before widening to double, so for an odd width such
        // as 321 the radius is 160, not 160.5.
        double r = l / 2;
        double x = Math.sqrt(Math.pow(r, 2) - Math.pow(r - h, 2));

        // x is half the chord at height h. The side inset is what remains of the width on each
        // side of that chord.
        int wInset = (int) ((w - 2 * x) / 2);
        int hInset = h;

        // Left and right insets are equal, the top inset is zero, and the bottom inset is the
        // strip height h.
        return new Rect(wInset, 0, wInset, hInset);
    }

    /**
     * Log an exception as well as display an error to the user.
     *
     * @param activity
     * @param tag
     * @param t
     */
    public static void logAndShow(Activity activity, String tag, Throwable t) {
        // Logs the throwable with its stack trace. For a GoogleJsonResponseException that carries
        // details, the message from the JSON error body is shown instead of the exception message.
        // A null message ends up as the generic error text in getErrorMessage.
        Log.e(tag, "Error", t);
        t.printStackTrace();
        String msg = t.getMessage();
        if (t instanceof GoogleJsonResponseException) {
            GoogleJsonResponseException e = (GoogleJsonResponseException) t;
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                msg = error.getMessage();
            }
        } else {
            msg = t.getMessage();
        }
        showError(activity, msg);

    }

    /**
     * Display an error to the user through a toast.
     *
     */
    public static void showError(final Activity activity, String message) {
        // Formats the message first, then hands it to the UI thread. A null message becomes the
        // plain R.string.error text.
        final String errorMessage = getErrorMessage(activity, message);
        showErrorInternal(activity, errorMessage);
    }
    private static void showErrorInternal(final Activity activity, final String errorMessage) {
        // Posting through runOnUiThread lets background callers such as runUpdateTask show the
        // toast. A Toast must be created on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * A null message gives R.string.error. Otherwise the message is inserted into the
     * R.string.error_format template.
     */
    private static String getErrorMessage(Context context, String message) {
        Resources res = context.getResources();
        String msg = null;
        if (message == null) {
            msg = res.getString(R.string.error);
        } else {
            msg = res.getString(R.string.error_format, message);
        }
        return msg;
    }

    /**
     * Sets the in-memory cache before writing, so getModel returns this object immediately, even
     * before apply has reached the disk. Custom serializers are registered for the model,
     * Attraction and ImageHolder, and getModel must register the matching deserializers to read
     * the JSON back.
     */
    public static void storeModel(Context context, AttractionsModel model) {
        mModel = model;
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        Gson gson = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(AttractionsModel.class, new ModelSerializer());
        gsonBuilder.registerTypeAdapter(Attraction.class, new AttractionSerializer());
        gsonBuilder.registerTypeAdapter(ImageHolder.class, new ImageHolderSerializer());
        gsonBuilder.setPrettyPrinting();
        gson = gsonBuilder.create();

        String json = gson.toJson(model);
        if (mPrefs.contains(MODEL)) {
            editor.remove(MODEL);
        }
        editor.putString(MODEL, json);
        editor.apply();

    }

    /**
     * Returns null without fine-location permission, even when a model is cached. A non-null cache
     * is returned as is. Otherwise the stored JSON is parsed and cached. When no JSON is stored,
     * the result is null and the next call checks preferences again.
     */
    public static AttractionsModel getModel(Context context) {
        if(!checkFineLocationPermission(context))
            return null;
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        AttractionsModel model = null;
        if (mModel == null) {
            if (mPrefs.contains(MODEL)) {
                String json = mPrefs.getString(MODEL, null);
                Gson gson = null;
                GsonBuilder gsonBuilder = new GsonBuilder();
                // These deserializers must match the serializers registered in storeModel, or the
                // stored JSON will not rebuild the same model.
                gsonBuilder.registerTypeAdapter(AttractionsModel.class, new ModelDeserializer());
                gsonBuilder.registerTypeAdapter(Attraction.class, new AttractionDeserializer());
                gsonBuilder.registerTypeAdapter(ImageHolder.class, new ImageHolderDeserializer());
                gson = gsonBuilder.create();

                model = gson.fromJson(json, AttractionsModel.class);

                mModel = model;
            } else {
                mModel = null; // Ensure it is always null
                model = mModel;
            }
        }
        else {
            model = mModel;
        }
        return model;
    }
    /**
     * Copies the stream to a file named credential.p12 inside a "keyholder" folder under the app's
     * external files directory, replacing any earlier file. Both streams are closed on success. On
     * IOException the stack trace is printed and null is returned.
     */
    public static File createFileFromInputStream(InputStream inputStream, Context context){

        File file = new File(context.getExternalFilesDir(null), "keyholder");
        if(!file.exists()) {
            try {
                file.mkdirs();
            }
            catch (SecurityException se) {
                se.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        String path = file.getAbsolutePath();
        try{
            File f = new File(path + "/credential.p12");
            OutputStream outputStream = new FileOutputStream(f);
            // The buffer is sized from inputStream.available(). The loop keeps writing chunks of
            // at most that size until read returns zero or less.
            byte buffer[] = new byte[inputStream.available()];
            int length = 0;

            while((length=inputStream.read(buffer)) > 0) {
                outputStream.write(buffer,0,length);
            }

            outputStream.close();
            inputStream.close();

            return f;
        }catch (IOException e) {
            // Logging exception
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Builds a new model named after mapsKey and fills it from a Fusion Tables SQL query,
     * reporting progress through listener.fireUpdated. Each report is a two-element array: a
     * status message and "done,total". For example, after the third of ten rows the second element
     * is "3,10", and the phase messages send "0,0". If the response has no rows the method returns
     * null rather than an empty model.
     */
    public static AttractionsModel runUpdateTask(UpdateListener listener, Activity activity, GoogleCredential credential,
                                                 String tag, String mapsKey ) {
        AttractionsModel model = new AttractionsModel();
        model.setName(mapsKey);

        try {
            String name = null;
            LatLng location = null;
            String desc = null;
            String longdesc = null;
            Object lat = null;
            String city = null;
            Object lng = null;
            String id = null;
            String source = null;
            Date dateadd = null;
            Date dateedit = null;
            String type = null;
            Date starteffective = null;
            Date endeffective = null;

            listener.fireUpdated(new String[]{"Connecting to Google, please wait .... ", 0+","+0});
            // The client is built from the passed credential with a root URL from Constants.
            // execute() below is a blocking network call, so this runs on the calling thread.
            Fusiontables fusiontables = new  Fusiontables.Builder(AndroidHttp.newCompatibleTransport(),
                    GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("PlacesOfInterest/1.0")
                    .setRootUrl(Constants.FUSION_TABLES_URL)
                    .build();
            Fusiontables.Query.Sql query = fusiontables.query().sql("SELECT id, name, description, longdesc, imageurl, secimageurl, city, lat, " +
                    "lng, dateadd, dateedit, source, type, videourl, secvideourl, starteffective, endeffective "
                    + "FROM " + "1voPfdZAMYknCerQYCNy5hFhWfdmTxoG_0TTeavtJ");

            listener.fireUpdated(new String[]{"Retrieving data, please wait .... ", 0+","+0});
            // Blocking request. IOExceptions from here are handled by the catch blocks below,
            // which leave the model empty but still return it.
            Sqlresponse response = query.execute();
            List<List<Object>> rows = response.getRows();
            if (rows == null) {
                return null;
            }
            int i = 0;
            int size = rows.size();
            // Each row's indexes follow the order of the SELECT list: id 0, name 1, description 2,
            // longdesc 3, city 6, lat 7, lng 8, dateadd 9, dateedit 10, source 11, type 12,
            // starteffective 15, endeffective 16. Changing the column order in the query shifts
            // every get.
            for (List<Object> row : rows) {
                // A null cell makes toString throw a NullPointerException. No catch block here
                // handles it, so it leaves the method and discards the partly filled model.
                id = row.get(0).toString();
                name = row.get(1).toString();
                desc = row.get(2).toString();
                longdesc = row.get(3).toString();
                city = row.get(6).toString();
                lat = row.get(7);
                lng = row.get(8);
                Object dateaddValue = row.get(9);
                Object dateeditValue = row.get(10);
                source = row.get(11).toString();
                type = row.get(12).toString();
                Object starteffectiveValue = row.get(15);
                Object endeffectiveValue = row.get(16);
                // Dates must be day/month/four-digit-year separated by slashes. A fresh formatter
                // is made for each row, and SimpleDateFormat is lenient by default, so
                // out-of-range parts roll over instead of failing.
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                // A date that fails to parse leaves it and all following dates null
                dateadd = null;
                dateedit = null;
                starteffective = null;
                endeffective = null;
                try {
                    dateadd = format.parse(dateaddValue.toString());
                    dateedit = format.parse(dateeditValue.toString());
                    starteffective = format.parse(starteffectiveValue.toString());
                    endeffective = format.parse(endeffectiveValue.toString());
                } catch (ParseException | NullPointerException e) {
                }
                // The coordinates arrive as Objects and go through their string form. A value that
                // is not numeric throws NumberFormatException, which none of the catch blocks
                // handle.
                double latD = Double.parseDouble(lat.toString());
                double lngD = Double.parseDouble(lng.toString());
                location = new LatLng(latD, lngD);

                Attraction attraction = new Attraction();
                attraction.setName(name);
                attraction.setId(id);
                attraction.setDescription(desc);
                attraction.setLongDescription(longdesc);
                attraction.setLocation(location);
                attraction.setCity(city);
                attraction.setSource(source);
                attraction.setDateAdd(dateadd);
                attraction.setDateEdit(dateedit);
                attraction.setType(type);
                attraction.setStartEffective(starteffective);
                attraction.setEndEffective(endeffective);
                model.add(attraction);

                // i counts the rows added so far, so the last report of the loop carries
                // "size,size".
                i++;

                listener.fireUpdated(new String[]{"Updating .... ", i+","+size});
            }
            // This status is sent before returning. Nothing here saves the model.
            listener.fireUpdated(new String[]{"Saving, please wait .... ", 0+","+0});

        }

        catch(GooglePlayServicesAvailabilityIOException availabilityException) {

            // GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException,
            // which is an IOException. So these catches must stay ordered from most to least
            // specific, or the code will not compile. The error is shown to the user only when an
            // activity was passed.
            Log.e(tag, availabilityException.getMessage());
            availabilityException.printStackTrace();
            if(activity != null)
                Utils.logAndShow(activity, tag, availabilityException);

        }

        catch (UserRecoverableAuthIOException userRecoverableException) {
            Log.e(tag, userRecoverableException.getMessage());
            userRecoverableException.printStackTrace();
            if(activity != null)
                Utils.logAndShow(activity, tag, userRecoverableException);

        }

        catch (IOException e) {

            Log.e(tag, e.getMessage());
            e.printStackTrace();
            if(activity != null)
                Utils.logAndShow(activity, tag, e);

        }

        // Reached after success and after any caught IOException, so callers get whatever rows
        // were added before a failure.
        return model;

    }

    /**
     * Corners are placed at r·√2 from the centre at headings 225 (southwest) and 45 (northeast),
     * so each side of the box lies about r from the centre. For r = 1000 each corner is about
     * 1414.2 away, giving roughly a 2000-wide square that encloses the circle.
     */
    public static LatLngBounds toBounds(LatLng center, double radius){
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Linear scan that returns the first attraction whose id equals the given id, or null if none
     * matches. An attraction with a null id makes equals throw.
     */
    private Attraction getById(List<Attraction> attractions, String id) {
        for (Attraction attraction : attractions) {
            if(attraction.getId().equals(id))
                return attraction;
        }
        return null;

    }


    /**
     * From the Poi types, populate the attractions types
     *
     * @param poiTypes - The Poi types
     */
    public static Set<Integer> determinePoiType(Set<String> poiTypes) {
        // Maps each two-letter code to its numeric id. Unknown codes are skipped, duplicates
        // collapse, and a null set gives null. These pairs must match typeFromTypes,
        // typesFromTypes, typeArrayFromTypes and typesFromGoogleTypes, or a code will not survive a
        // round trip.
        if(poiTypes == null) {
            return null;
        }
        Set<Integer> types = new HashSet<Integer>();

        for (String type :
                poiTypes) {
            switch (type) {
                case "AI":
                    types.add(2);
                    break;
                case "AP":
                    types.add(3);
                    break;
                case "AT":
                    types.add(6);
                    break;
                case "BA":
                    types.add(8);
                    break;
                case "BS":
                    types.add(14);
                    break;
                case "CA":
                    types.add(15);
                    break;
                case "CH":
                    types.add(23);
                    break;
                case "EM":
                    types.add(33);
                    break;
                case "FD":
                    types.add(38);
                    break;
                case "FI":
                    types.add(35);
                    break;
                case "GA":
                    types.add(41);
                    break;
                case "GY":
                    types.add(44);
                    break;
                case "HC":
                    types.add(45);
                    break;
                case "HO":
                    types.add(50);
                    break;
                case "LI":
                    types.add(55);
                    break;
                case "LO":
                    types.add(59);
                    break;
                case "MA":
                    types.add(84);
                    break;
                case "MO":
                    types.add(62);
                    break;
                case "NC":
                    types.add(67);
                    break;
                case "PA":
                    types.add(70);
                    break;
                case "PH":
                    types.add(72);
                    break;
                case "PO":
                    types.add(76);
                    break;
                case "PU":
                    types.add(9);
                    break;
                case "RE":
                    types.add(79);
                    break;
                case "RS":
                    types.add(92);
                    break;
                case "SA":
                    types.add(10);
                    break;
                case "SC":
                    types.add(82);
                    break;
                case "SG":
                    types.add(43);
                    break;
                case "SP":
                    types.add(85);
                    break;
                case "TA":
                    types.add(93);
                    break;
                case "UN":
                    types.add(94);
                    break;
                case "OT":
                    types.add(Constants.TYPE_OT_CODE);
                    break;
            }
        }

        return types;
    }

    /**
     * Used as the default when no selection has been stored. It holds every code that
     * determinePoiType maps except "OT". Because "OT" is absent, generatePoiTypeWhere builds an
     * explicit IN list for the defaults rather than the catch-all ">= 0".
     */
    private static Set<String> defaultPoiSet() {
        Set<String> poiTypes = new HashSet<String>();
        poiTypes.add("RE");
        poiTypes.add("FD");
        poiTypes.add("HO");
        poiTypes.add("SC");
        poiTypes.add("CH");
        poiTypes.add("MO");
        poiTypes.add("UN");
        poiTypes.add("AP");
        poiTypes.add("PA");
        poiTypes.add("MA");
        poiTypes.add("EM");
        poiTypes.add("SG");
        poiTypes.add("PU");
        poiTypes.add("LO");
        poiTypes.add("NC");
        poiTypes.add("BS");
        poiTypes.add("RS");
        poiTypes.add("BA");
        poiTypes.add("AT");
        poiTypes.add("GY");
        poiTypes.add("HC");
        poiTypes.add("SA");
        poiTypes.add("SP");
        poiTypes.add("TA");
        poiTypes.add("GA");
        poiTypes.add("CA");
        poiTypes.add("AI");
        poiTypes.add("FI");
        poiTypes.add("PO");
        poiTypes.add("PH");
        poiTypes.add("LI");

        return poiTypes;
    }

    /**
     * Walks the whole list, and each recognised id overwrites the previous code, so the last
     * recognised id wins. For example, [79, 38, 999] gives "FD". An empty list, or one with no
     * recognised id, gives null. A null list throws when iterated.
     */
    public static String typeFromTypes(List<Integer> types) {
        String code = null;

        for (int type : types) {
            switch (type) {
                case 2:
                    code = "AI";
                    break;
                case 3:
                    code = "AP";
                    break;
                case 6:
                    code = "AT";
                    break;
                case 8:
                    code = "BA";
                    break;
                case 14:
                    code = "BS";
                    break;
                case 15:
                    code = "CA";
                    break;
                case 23:
                    code = "CH";
                    break;
                case 33:
                    code = "EM";
                    break;
                case 35:
                    code = "FI";
                    break;
                case 38:
                    code = "FD";
                    break;
                case 41:
                    code = "GA";
                    break;
                case 44:
                    code = "GY";
                    break;
                case 45:
                    code = "HC";
                    break;
                case 50:
                    code = "HO";
                    break;
                case 55:
                    code = "LI";
                    break;
                case 59:
                    code = "LO";
                    break;
                case 62:
                    code = "MO";
                    break;
                case 67:
                    code = "NC";
                    break;
                case 70:
                    code = "PA";
                    break;
                case 72:
                    code = "PH";
                    break;
                case 76:
                    code = "PO";
                    break;
                case 9:
                    code = "PU";
                    break;
                case 92:
                    code = "RS";
                    break;
                case 79:
                    code = "RE";
                    break;
                case 10:
                    code = "SA";
                    break;
                case 82:
                    code = "SC";
                    break;
                case 84:
                    code = "MA";
                    break;
                case 85:
                    code = "SP";
                    break;
                case 43:
                    code = "SG";
                    break;
                case 93:
                    code = "TA";
                    break;
                case 94:
                    code = "UN";
                    break;
                case Constants.TYPE_OT_CODE:
                    code = "OT";
                    break;
            }
        }

        return code;
    }

    /**
     * Maps a two-letter code to a place-type string such as "restaurant". "OT" and unknown codes
     * give an empty string. A null code throws, because switching on a null String fails.
     */
    public static String typeFromPlaceType(String poiType) {
        String googleType = "";
        switch (poiType) {
            case "AI": googleType = "airport";
                break;
            case "AP": googleType = "amusement_park";
                break;
            case "AT": googleType = "atm";
                break;
            case "BA": googleType = "bank";
                break;
            case "PU": googleType = "bar";
                break;
            case "SA": googleType = "beauty_salon";
                break;
            case "BS": googleType = "bus_station";
                break;
            case "CA": googleType = "cafe";
                break;
            case "CH": googleType = "church";
                break;
            case "EM": googleType = "embassy";
                break;
            case "FI": googleType = "finance";
                break;
            case "FD": googleType = "food";
                break;
            case "GA": googleType = "gas_station";
                break;
            case "GY": googleType = "gym";
                break;
            case "HC": googleType = "hair_care";
                break;
            case "HO": googleType = "hospital";
                break;
            case "LI": googleType = "library";
                break;
            case "LO": googleType = "lodging";
                break;
            case "MO": googleType = "mosque";
                break;
            case "NC": googleType = "night_club";
                break;
            case "PA": googleType = "parking";
                break;
            case "PH": googleType = "pharmacy";
                break;
            case "PO": googleType = "police";
                break;
            case "RE": googleType = "restaurant";
                break;
            case "SC": googleType = "school";
                break;
            case "MA": googleType = "shopping_mall";
                break;
            case "SP": googleType = "spa";
                break;
            case "SG": googleType = "grocery_or_supermarket";
                break;
            case "TA": googleType = "travel_agency";
                break;
            case "RS": googleType = "train_station";
                break;
            case "UN": googleType = "university";
                break;

        }
        return googleType;
    }


    /**
     * Reverse direction: each recognised place-type string adds its numeric id, in input order,
     * and unrecognised strings are skipped. For example, {"restaurant", "food",
     * "point_of_interest"} gives [79, 38], and typeFromTypes on that list returns "FD". No string
     * here maps to the "OT" id.
     */
    public static List<Integer> typesFromGoogleTypes(String[] types) {
        List<Integer> nTypes = new ArrayList<Integer>();
        for (String type : types) {
            switch(type) {
                case "airport": nTypes.add(2);
                    break;
                case "amusement_park": nTypes.add(3);
                    break;
                case "atm": nTypes.add(6);
                    break;
                case "bank": nTypes.add(8);
                    break;
                case "bar": nTypes.add(9);
                    break;
                case "beauty_salon": nTypes.add(10);
                    break;
                case "bus_station": nTypes.add(14);
                    break;
                case "cafe": nTypes.add(15);
                    break;
                case "church": nTypes.add(23);
                    break;
                case "embassy": nTypes.add(33);
                    break;
                case "finance": nTypes.add(35);
                    break;
                case "food": nTypes.add(38);
                    break;
                case "gas_station": nTypes.add(41);
                    break;
                case "gym": nTypes.add(44);
                    break;
                case "hair_care": nTypes.add(45);
                    break;
                case "hospital": nTypes.add(50);
                    break;
                case "library": nTypes.add(55);
                    break;
                case "lodging": nTypes.add(59);
                    break;
                case "mosque": nTypes.add(62);
                    break;
                case "night_club": nTypes.add(67);
                    break;
                case "parking": nTypes.add(70);
                    break;
                case "pharmacy": nTypes.add(72);
                    break;
                case "police": nTypes.add(76);
                    break;
                case "restaurant": nTypes.add(79);
                    break;
                case "school": nTypes.add(82);
                    break;
                case "shopping_mall": nTypes.add(84);
                    break;
                case "spa": nTypes.add(85);
                    break;
                case "grocery_or_supermarket": nTypes.add(43);
                    break;
                case "travel_agency": nTypes.add(93);
                    break;
                case "train_station": nTypes.add(92);
                    break;
                case "university": nTypes.add(94);
                    break;
            }

        }
        return nTypes;
    }
    /**
     * Gives one code per input position, so the array is the same length as the list. Unlike
     * typeFromTypes, an unrecognised id becomes "OT" instead of being skipped. For example, [79,
     * 1] gives ["RE", "OT"].
     */
    private static String[] typeArrayFromTypes(List<Integer> types) {
        String[] codes = new String[types.size()];
        int index = 0;

        for (int type : types) {
            switch (type) {
                case 2:
                    codes[index] = "AI";
                    break;
                case 3:
                    codes[index] = "AP";
                    break;
                case 6:
                    codes[index] = "AT";
                    break;
                case 8:
                    codes[index] = "BA";
                    break;
                case 14:
                    codes[index] = "BS";
                    break;
                case 15:
                    codes[index] = "CA";
                    break;
                case 23:
                    codes[index] = "CH";
                    break;
                case 33:
                    codes[index] = "EM";
                    break;
                case 35:
                    codes[index] = "FI";
                    break;
                case 38:
                    codes[index] = "FD";
                    break;
                case 41:
                    codes[index] = "GA";
                    break;
                case 44:
                    codes[index] = "GY";
                    break;
                case 45:
                    codes[index] = "HC";
                    break;
                case 50:
                    codes[index] = "HO";
                    break;
                case 55:
                    codes[index] = "LI";
                    break;
                case 59:
                    codes[index] = "LO";
                    break;
                case 62:
                    codes[index] = "MO";
                    break;
                case 67:
                    codes[index] = "NC";
                    break;
                case 70:
                    codes[index] = "PA";
                    break;
                case 72:
                    codes[index] = "PH";
                    break;
                case 76:
                    codes[index] = "PO";
                    break;
                case 9:
                    codes[index] = "PU";
                    break;
                case 92:
                    codes[index] = "RS";
                    break;
                case 79:
                    codes[index] = "RE";
                    break;
                case 10:
                    codes[index] = "SA";
                    break;
                case 82:
                    codes[index] = "SC";
                    break;
                case 84:
                    codes[index] = "MA";
                    break;
                case 85:
                    codes[index] = "SP";
                    break;
                case 43:
                    codes[index] = "SG";
                    break;
                case 93:
                    codes[index] = "TA";
                    break;
                case 94:
                    codes[index] = "UN";
                    break;
                default:
                    codes[index] = "OT";
                    break;
            }

            index++;
        }

        return codes;
    }

    /**
     * Works like typeArrayFromTypes but returns a set, so repeats collapse. Any id without a case
     * becomes "OT".
     */
    public static Set<String> typesFromTypes(List<Integer> types) {
        // For example, [79, 79, 500] gives {"RE", "OT"}. An empty list gives an empty set.
        Set<String> codes = new HashSet<String>();

        for (int type : types) {
            switch (type) {
                case 2:
                    codes.add("AI");
                    break;
                case 3:
                    codes.add("AP");
                    break;
                case 6:
                    codes.add("AT");
                    break;
                case 8:
                    codes.add("BA");
                    break;
                case 14:
                    codes.add("BS");
                    break;
                case 15:
                    codes.add("CA");
                    break;
                case 23:
                    codes.add("CH");
                    break;
                case 33:
                    codes.add("EM");
                    break;
                case 35:
                    codes.add("FI");
                    break;
                case 38:
                    codes.add("FD");
                    break;
                case 41:
                    codes.add("GA");
                    break;
                case 44:
                    codes.add("GY");
                    break;
                case 45:
                    codes.add("HC");
                    break;
                case 50:
                    codes.add("HO");
                    break;
                case 55:
                    codes.add("LI");
                    break;
                case 59:
                    codes.add("LO");
                    break;
                case 62:
                    codes.add("MO");
                    break;
                case 67:
                    codes.add("NC");
                    break;
                case 70:
                    codes.add("PA");
                    break;
                case 72:
                    codes.add("PH");
                    break;
                case 76:
                    codes.add("PO");
                    break;
                case 9:
                    codes.add("PU");
                    break;
                case 92:
                    codes.add("RS");
                    break;
                case 79:
                    codes.add("RE");
                    break;
                case 10:
                    codes.add("SA");
                    break;
                case 82:
                    codes.add("SC");
                    break;
                case 84:
                    codes.add("MA");
                    break;
                case 85:
                    codes.add("SP");
                    break;
                case 43:
                    codes.add("SG");
                    break;
                case 93:
                    codes.add("TA");
                    break;
                case 94:
                    codes.add("UN");
                    break;
                default:
                    codes.add("OT");
                    break;
            }

        }

        return codes;
    }



    /**
     * Builds a text IN clause over the stored codes, each quoted. For example, {"RE", "FD"} with
     * column "type" gives " type IN ('RE','FD') " in the set's iteration order. An empty selection
     * gives IN (''), which keeps the clause complete and matches only an empty value.
     */
    public static String generateInWhere(Context context, String columnName) {
        Set<String> types = getmPoiTypes(context);
        StringBuilder builder = new StringBuilder();
        builder.append( " " + columnName + " " + "IN" + " ");
        if (types == null || types.isEmpty()) {
            builder.append("(");
            builder.append("\'");
            builder.append("");
            builder.append("\'");
            builder.append(")");
        }
        else {

            int index = 0;
            int len = types.size();
            for (String type : types) {
                // The opening parenthesis goes before the first element and the closing one after
                // the last. A single code, index 0 = len − 1, gets both, for example ('RE').
                if(index == 0) {
                    builder.append("(");
                }
                builder.append("\'");
                builder.append(type);
                builder.append("\'");
                if(index < len - 1) {
                    builder.append(",");
                }
                if(index == len - 1) {
                    builder.append(")");
                }

                index++;
            }
        }
        return builder.toString();
    }
    /**
     * Builds a numeric clause from the ids of the selected codes. If "OT" is selected, the id list
     * is replaced by ">= 0" so any non-negative id matches. For example, {"RE", "FD"} gives " type
     * IN (79,38)" in the set's iteration order. An empty or null selection gives an empty IN list.
     */
    public static String generatePoiTypeWhere(Context context, String columnName) {
        Set<String> types = getmPoiTypes(context);
        Set<Integer> typeIds = determinePoiType(types);
        StringBuilder builder = new StringBuilder();
        builder.append(" " + columnName);
        if (types == null || types.isEmpty()) {
            builder.append( " " +  "IN" + " ");
            builder.append("(");
            builder.append("");
            builder.append(")");
        }
        else {
            if(types.contains("OT")) {
                builder.append( " " +  ">=" + " ");
                builder.append("0");
            }
            else {
                builder.append( " " +  "IN" + " ");

                int index = 0;
                int len = typeIds.size();
                // Same parenthesis and comma placement as generateInWhere, but the ids are numbers
                // and go in unquoted.
                for (int type : typeIds) {
                    if(index == 0) {
                        builder.append("(");
                    }
                    builder.append(type);
                    if(index < len - 1) {
                        builder.append(",");
                    }
                    if(index == len - 1) {
                        builder.append(")");
                    }
                    index++;
                }

            }

        }
        return builder.toString();
    }

    /**
     * Returns an empty string unless both a filter mode and filter text are stored. Otherwise it
     * returns " AND (...)" testing the four columns joined by OR. For mode "C" and text o'k the
     * first term is name LIKE '%o''k%'. "S" matches a prefix, "E" a suffix, and "Q" or any other
     * mode an exact value.
     */
    public static String generateFilterWhere(Context context) {
        String filterType = loadSelectedFilterType(context);
        String filter = loadSelectedFilter(context);
        if(filter == null || TextUtils.isEmpty(filter)) {
            return "";
        }
        if(filterType == null || TextUtils.isEmpty(filterType)) {
            return "";
        }
        // Double single quotes so the filter stays inside the SQL string literal
        String escapedFilter = filter.replace("'", "''");
        // The same comparison is applied to each of these column names, in this order.
        String[] columnNames = new String[] {"name", "desc", "longdesc", "address"};
        int len = columnNames.length;
        int count = 1;
        StringBuilder builder = new StringBuilder();
        builder.append(" AND ");
        builder.append("(");
        for (String columnName : columnNames) {
            builder.append(columnName);
            switch (filterType) {
                case "S":
                    builder.append(" LIKE ");
                    builder.append("\'");
                    builder.append(escapedFilter);
                    builder.append('%');
                    builder.append("\'");
                    break;
                case "E":
                    builder.append(" LIKE ");
                    builder.append("\'");
                    builder.append('%');
                    builder.append(escapedFilter);
                    builder.append("\'");
                    break;
                case "C":
                    builder.append(" LIKE ");
                    builder.append("\'");
                    builder.append('%');
                    builder.append(escapedFilter);
                    builder.append('%');
                    builder.append("\'");
                    break;
                case "Q":
                default:
                    builder.append(" = ");
                    builder.append("\'");
                    builder.append(escapedFilter);
                    builder.append("\'");
                    break;
            }
            // count runs from 1 to 4, so OR follows the first three terms but not the last.
            if(count < len) {
                builder.append(" OR ");
            }
            count++;
        }
        builder.append(")");

        return builder.toString();
    }
    /**
     * Reads the stored code set. When the key is absent it returns a freshly built default set
     * holding every code but "OT".
     */
    public  static Set<String> getmPoiTypes(Context context) {
        if (null == mPrefs) {
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        Set<String> defSet = defaultPoiSet();
        return mPrefs.getStringSet("pref_selected_places", defSet);
    }


    public static boolean isNullOrEmpty(String string) {
        if(string == null)
            return true;
        return string.isEmpty();
    }

    /**
     * Both arrays null-checked, then their component types must be exactly equal, so a String[]
     * paired with an Object[] is rejected although the assignment would be legal. The result keeps
     * that component type, with a's elements first: lengths 2 and 3 give a 5-element array.
     */
    public static <E> E[] combineArrays(Context context, E[] a, E[] b) throws IllegalArgumentException {
        if (a == null || b == null) {
            throw new IllegalArgumentException(context.getResources().getString(R.string.par_null));
        }
        // Component types are taken from the runtime array classes, which is why Array.newInstance
        // can build an array of the right element type despite erasure.
        Class<?> c1 = a.getClass().getComponentType();
        Class<?> c2 = b.getClass().getComponentType();
        if (!(c1.equals(c2))) {
            throw new IllegalArgumentException(context.getResources().getString(R.string.par_type));
        }
        E[] combined = (E[]) Array.newInstance(c1, a.length + b.length);
        System.arraycopy(a, 0, combined, 0, a.length);
        System.arraycopy(b, 0, combined, a.length, b.length);

        return combined;
    }

    /**
     * Sorts in place, nearest first. A null list or null location returns without changing
     * anything. Each comparison recomputes both great-circle distances, so a large list repeats
     * that work many times.
     */
    public static void sortAttractions(List<Attraction> attractionList, final LatLng curLatLng) {
        if (curLatLng == null) return;
        if (attractionList == null) return;
        if (curLatLng != null) {
            Collections.sort(attractionList, new Comparator<Attraction>() {
                @Override
                public int compare(Attraction lhs, Attraction rhs) {
                    // Nearest first; only equal distances keep their list order, because
                    // Collections.sort is stable.
                    return Double.compare(SphericalUtil.computeDistanceBetween(lhs.getLocation(), curLatLng),
                            SphericalUtil.computeDistanceBetween(rhs.getLocation(), curLatLng));
                }
            });
        }
    }
    /**
     * Formats the current time plus an offset in milliseconds, in the default locale and time
     * zone. A negative offset gives a past moment: passing the negation of getmSyncFrequency gives
     * the moment 30 days ago with the default setting.
     */
    public static String formatToSQLDate(long time) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        long millis = calendar.getTimeInMillis() + time;
        calendar.setTimeInMillis(millis);

        return sdf.format(calendar.getTime());
    }
    /**
     * Current local time of day, down to milliseconds, with no date part.
     */
    public static String formatTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        long millis = calendar.getTimeInMillis();
        calendar.setTimeInMillis(millis);

        return sdf.format(calendar.getTime());
    }
    /**
     * Parses the pattern that formatToSQLDate writes. Null or unparsable input gives null. A round
     * trip holds only while the default time zone stays the same, since neither side stores a
     * zone.
     */
    public static Date dateFromSQLString(String sqlDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        Date date = null;
        try {
            date = format.parse(sqlDate);
        } catch (ParseException | NullPointerException e) {
        }
        return date;
    }

    /**
     * Null or empty input gives an empty array. Each element's string form is parsed as an int,
     * and an element that does not parse becomes -1 after a log line, so ["7", "x"] gives [7, -1].
     * A stored "-1" looks the same in the result. A null element throws.
     */
    public static int[] intArrayFromVector(Vector vector) {
        if(vector == null || vector.size() < 1)
            return new int[0];

        int[] intArray = new int[vector.size()];
        int  count = 0;

        for (Object element : vector) {
            String text = element.toString();
            int item = -1;
            try {
                item = Integer.parseInt(text);
            }
            catch(NumberFormatException e) {
                Log.i(TAG, e.getMessage());
            }
            intArray[count] = item;
            count++;
        }

        return intArray;
    }

    /**
     * Null or empty input gives an empty array. Otherwise each element's toString fills the same
     * position, and a null element throws.
     */
    public static String[] stringArrayFromVector(Vector vector) {
        if(vector == null || vector.size() < 1)
            return new String[0];

        String[] stringArray = new String[vector.size()];
        int  count = 0;

        for (Object element : vector) {
            stringArray[count] = element.toString();
            count++;
        }

        return stringArray;
    }
    /**
     * Writes the bitmap as a JPEG at quality 95 to images/<name>.jpeg under the app's external
     * files directory, creating the folder if needed. An existing file is never overwritten; it
     * returns null just like an I/O or permission failure.
     */
    public static File saveBitmap(Context context, String name, Bitmap bitmap) {
        File photo = null;
        try {
            File file = new File(context.getExternalFilesDir(null), "images");
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = file.getAbsolutePath();
            photo = new File(path + "/" + name + ".jpeg");
            if (!photo.exists()) {
                OutputStream out = new FileOutputStream(photo);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                out.close();
            } else {
                photo = null;
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, e.getMessage());
            photo = null;
        }
        return photo;
    }
    /**
     * Looks for a MediaStore row whose DATA column equals the file's absolute path. If one is
     * found, its _ID is appended to the external images URI. If none is found but the file exists,
     * a new row is inserted and the insert's URI is returned. Otherwise null is returned. The
     * cursor is closed on each of these paths, and a SecurityException gives null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        if(imageFile == null)
            return null;
        try {
            String filePath = imageFile.getAbsolutePath();
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    if(cursor != null) {
                        cursor.close();
                    }
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    if(cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
        /**
         * Gets the details for the place with the provided placeId
         *
         * @param placeId - The id of the place used to get place details
         * @return - URL to get the place details
         */
        public static String sbDetailSearch(String placeId){
            // Builds the parameter string first, then prefixes it with the details endpoint. The
            // result has the form PLACES_API_URL + "details/json?placeid=<id>&key=<key>". The
            // place id is inserted as given, without encoding.
            String key = "YOUR_API_KEY";
            StringBuilder sbMethod = new StringBuilder();

            sbMethod.append("placeid=");
            sbMethod.append(placeId);

            String strParameter = sbMethod.toString();

            sbMethod = new StringBuilder();

            // Create request url to get place details
            sbMethod.append(Constants.PLACES_API_URL + "details/json?");
            sbMethod.append(strParameter);
            sbMethod.append("&key=" + key);

            return sbMethod.toString();
        }

    /**
     * Performs a GET with the connect and read timeouts from Constants and returns the body. Lines
     * are joined without separators, so a body of "a" newline "b" comes back as "ab". The stream
     * and connection are released in the finally block even when reading fails. HTTP error
     * statuses make getInputStream throw an IOException that reaches the caller.
     */
    public static String downloadUrl(String strUrl) throws IOException, NullPointerException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.setConnectTimeout(Constants.URL_CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(Constants.URL_READ_TIMEOUT);
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuilder sb = new StringBuilder();

            String line = "";
            while( (line = br.readLine()) != null){
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }finally{
            if(iStream != null) {
                iStream.close();
            }
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Parses source as a JSON object and returns the named member as a string. Numbers are
     * converted, so {"a":5} with member "a" gives "5". A missing member, malformed JSON or null
     * source is logged and gives null.
     */
    public static String stringFromJson(String source, String member){
        String value = null;
        try {
            JSONObject origObject = new JSONObject(source);
            value = origObject.getString(member);
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return value;

    }
    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without Wi-Fi or a mobile radio has no NetworkInfo for that type.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // && binds tighter than ||, so this is true when either Wi-Fi or mobile reports CONNECTED.
        // Other transports are not consulted.
        return (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED
                || mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED);

    }
}
