/*
 * Exposes a SpatiaLite database of places, their images and types, and favourite places through
 * Android content URIs. A static UriMatcher maps each URI to an integer code, and insert, update,
 * delete, query and bulkInsert switch on that code to pick a table and build SQL that the inner
 * SpatialDBHelper runs. Every operation goes through the one dbHelper that onCreate builds, and
 * shutdown closes its connection. The places query adds distance, bearing and bounding-box
 * filtering around the user's stored location, then folds joined type and image rows into one row
 * per place. applyBatch applies ContentProviderOperations through these same methods and notifies
 * each affected URI once, after the whole batch.
 */
package ke.co.geoeng.poi.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.database.SpatialiteJDBCOpenHelper;

/**
 * Places Content Provider that implements INSERT, UPDATE, BULK INSERT, QUERY & DELETE URI patterns.
 *
 * URIs handled:
 * 1                - places URI
 * 2                - places id URI
 * 3                - images attached to place
 * 4                - images id URI
 * 5                - image url URI
 * 6                - image attribution URI
 * 7                - types attached to place
 * 8                - types id URI
 * 9                - Favourite places URI
 * 10                - Favourite places id URI
 *
 * Adapted for use with SpatialiteJDBC
 *
 * @see android.content.ContentProvider
 */
public class GooglePlacesCPJDBC extends ContentProvider {
    private static final String TAG = GooglePlacesCPJDBC.class.getSimpleName();
    /**
     * Built once in onCreate and left null if construction threw; query returns a null cursor in
     * that case.
     */
    private SpatialDBHelper dbHelper;

    // General
    private static final String GOOGLE_PLACES_DATABASE_NAME = "poiplaces.db";
    private static final int DATABASE_VERSION = 4;
    // Version 3 adds places_idx_type & places_idx_rating, version 4 adds images & types indexes

    // URIs
    public static final Uri PLACES_URI = Uri.parse("content://ke.co.geoeng.provider.place/places");
    public static final Uri PLACES_ID_URI = Uri.parse("content://ke.co.geoeng.provider.place/places/*");
    public static final Uri FAV_URI = Uri.parse("content://ke.co.geoeng.provider.place/favplaces");
    public static final Uri IMAGE_URL_URI = Uri.parse("content://ke.co.geoeng.provider.place/imagesurl");
    public static final Uri IMAGE_ATTR_URI = Uri.parse("content://ke.co.geoeng.provider.place/imagesattr");

    // Paths
    private static final String places = "places";
    /**
     * In UriMatcher patterns an asterisk matches any text in one path segment, so places/42 and
     * places/abc both match PLACES_ID.
     */
    private static final String places_id = "places/*";
    private static final String images = "places/*/images";
    private static final String images_id = "places/*/images/*";
    private static final String images_url = "imagesurl";
    private static final String images_attr = "imagesattr";
    private static final String types = "places/*/types";
    private static final String types_id = "places/*/types/*";
    private static final String fav = "favplaces"; // path for favourite places table
    private static final String fav_id = "favplaces/*"; // path for favourite places id

    // UriMatcher
    private static final int PLACES = 1;
    private static final int PLACES_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGES_ID = 4;
    private static final int IMAGES_URL = 5;
    private static final int IMAGES_ATTR = 6;
    private static final int TYPES = 7;
    private static final int TYPES_ID = 8;
    private static final int FAV = 9;
    private static final int FAV_ID = 10;

    // Table Names
    private static final String PLACES_TABLE = "placestbl";
    private static final String IMAGES_TABLE = "placesimg";
    private static final String TYPES_TABLE = "placestyp";
    private static final String FAV_TABLE = "favtbl";

    // Table Indexes
    private static final String PLACES_IDX = "places_idx_id";
    private static final String PLACES_TYPEX = "places_idx_type";
    private static final String PLACES_RATINGX = "places_idx_rating";
    private static final String IMAGES_IDX = "images_idx_id";
    private static final String TYPES_IDX = "types_idx_id";
    private static final String FAV_IDX = "fav_idx_id"; // Used in onUpgrade

    /**
     * Built once in the static block and shared by every instance of the provider.
     */
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("ke.co.geoeng.provider.place", places, PLACES);
        uriMatcher.addURI("ke.co.geoeng.provider.place", places_id, PLACES_ID);
        uriMatcher.addURI("ke.co.geoeng.provider.place", images, IMAGES);
        uriMatcher.addURI("ke.co.geoeng.provider.place", images_id, IMAGES_ID);
        uriMatcher.addURI("ke.co.geoeng.provider.place", images_url, IMAGES_URL);
        uriMatcher.addURI("ke.co.geoeng.provider.place", images_attr, IMAGES_ATTR);
        uriMatcher.addURI("ke.co.geoeng.provider.place", types, TYPES);
        uriMatcher.addURI("ke.co.geoeng.provider.place", types_id, TYPES_ID);
        uriMatcher.addURI("ke.co.geoeng.provider.place", fav, FAV);
        uriMatcher.addURI("ke.co.geoeng.provider.place", fav_id, FAV_ID);

    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Returns the registered path pattern for the matched code rather than a MIME type string;
        // an unmatched URI throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case PLACES:
                return places;
            case PLACES_ID:
                return places_id;
            case IMAGES:
                return images;
            case IMAGES_ID:
                return images_id;
            case IMAGES_URL:
                return images_url;
            case IMAGES_ATTR:
                return images_attr;
            case TYPES:
                return types;
            case TYPES_ID:
                return types_id;
            case FAV:
                return fav;
            case FAV_ID:
                return fav_id;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Construct the underlying database.
        Context context = getContext();
        try {
            // A thrown exception is logged and leaves dbHelper null, so this method returns false.
            dbHelper = new SpatialDBHelper(context, GOOGLE_PLACES_DATABASE_NAME, DATABASE_VERSION);
        } catch (SQLiteException | IOException | jsqlite.Exception e) {
            Log.d(TAG, "Database Opening exception.");
            e.printStackTrace();
        }
        return dbHelper != null;
    }

    @Override
    public void shutdown() {
        // Closes the helper's connection before the framework's own shutdown runs.
        dbHelper.onDestroy(); // Close db connection
        super.shutdown();
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long id;

        // Only collection URIs accept inserts: PLACES, IMAGES, TYPES and FAV. Id URIs and the
        // image url and attribution URIs throw IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case PLACES: // Places table
                // Get lat and lng
                double lat = contentValues.getAsDouble("latitude");
                double lng = contentValues.getAsDouble("longitude");
                LatLng newLoc = new LatLng(lat,lng);
                // The helper gets the geometry column name and a point built from the row's own
                // latitude and longitude.
                id = dbHelper.insert(PLACES_TABLE, "nullhack", contentValues, "geom", newLoc);
                if( id > 0 ) {
                    // withAppendedId keeps the request URI and adds the new id, e.g. id 57 gives
                    // .../places/57; an id of 0 or less falls through to return null.
                    return ContentUris.withAppendedId(uri, id);
                }
                break;
            case IMAGES: // Images table
                // Image and type rows have no geometry, so null is passed for both the column name
                // and the point.
                id = dbHelper.insert(IMAGES_TABLE, "nullhack", contentValues, null, null);
                if( id > 0 ) {
                    return ContentUris.withAppendedId(uri, id);
                }
                break;
            case TYPES: // Types table
                id = dbHelper.insert(TYPES_TABLE, "nullhack", contentValues, null, null);
                if( id > 0 ) {
                    return ContentUris.withAppendedId(uri, id);
                }
                break;
            case FAV: // Favourites table
                // Get lat and lng
                double lat2 = contentValues.getAsDouble("latitude");
                double lng2 = contentValues.getAsDouble("longitude");
                LatLng newLoc2 = new LatLng(lat2,lng2);
                id = dbHelper.insert(FAV_TABLE, "nullhack", contentValues, "geom", newLoc2);
                if( id > 0 ) {
                    return ContentUris.withAppendedId(uri, id);
                }
                break;
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Reached only when the helper returned an id of 0 or less.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        int count = 0;
        String idValue = null;

        // one selectionArgs value is bound for each '?', selectionArgs[1] an optional id value
        String[] key = boundArgs(selection, selectionArgs);
        if (selectionArgs != null && selectionArgs.length > 1)
        {
            idValue = selectionArgs[1];
        }

        // Only PLACES, PLACES_ID and FAV are updatable; PLACES_ID updates by the caller's
        // selection, not by the id segment of the path.
        switch (uriMatcher.match(uri)) {
            case PLACES: // Update all places
                long lid = 0;
                try
                {
                    // A null idValue or non-numeric text is caught and leaves lid at 0.
                    lid = Long.parseLong(idValue);
                } catch (NumberFormatException | NullPointerException nfe) {} // Number or null value
                count = lid > 0 ? dbHelper.update( PLACES_TABLE, contentValues, selection, key )
                        : dbHelper.update( PLACES_TABLE, contentValues, selection, key );
                break;
            case PLACES_ID: // Update single place
                String id = uri.getPathSegments().get(1);
                long lid2 = 0;
                try
                {
                    lid2 = Long.parseLong(idValue);
                } catch (NumberFormatException | NullPointerException nfe) {} // Number or null value
                count = dbHelper.update( PLACES_TABLE, contentValues, selection, key );
                int sign = lid2 < 0 ? -1 : (lid2 == 0 ? 0 : 1);
                break;
            case FAV: // Update Favourites table
                // Favourites are updated by the caller's selection and its bound arguments alone.
                count = dbHelper.update( FAV_TABLE, contentValues, selection, key );
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri );
        }
        return count;
    }

    @Override
    public int delete(Uri uri,  String selection, String[] selectionArgs) {
        int count = 0;
        String idValue = null;

        // one selectionArgs value is bound for each '?', selectionArgs[1] an optional id value
        String[] key = boundArgs(selection, selectionArgs);
        if (selectionArgs != null && selectionArgs.length > 1)
        {
            idValue = selectionArgs[1];
        }

        // FAV and PLACES delete whatever rows the caller's selection matches; only PLACES_ID adds
        // its own condition.
        switch (uriMatcher.match(uri)){
            case FAV: // Delete Favourites table
                count = dbHelper.delete( FAV_TABLE, selection, key );
                break;
            case PLACES: // Delete all places
                long lid = 0;
                try
                {
                    lid = Long.parseLong(idValue);
                } catch (NumberFormatException | NullPointerException nfe) {} // Number or null value
                count = dbHelper.delete( PLACES_TABLE, selection, key );
                int sign = lid < 0 ? -1 : (lid == 0 ? 0 : 1);
                break;
            case PLACES_ID: // Delete single place
                String id = uri.getPathSegments().get(1);
                // Path segment 1 is the text after "places/". Example: .../places/15 with
                // selection "name = ?" and ["Cafe"] gives "rowid=? AND (name = ?)" bound to ["15",
                // "Cafe"]; an empty selection leaves just "rowid=?" with ["15"].
                count = dbHelper.delete(PLACES_TABLE,
                        "rowid=?" + (!TextUtils.isEmpty(selection) ? " AND (" +
                                selection + ')' : ""),
                        prependArg(id, key));
                break;
            default: throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return count;
    }


    /**
     * Here we query the underlying database and return a Cursor with the results.
     * We can return a list of all places, details of a single place or just favourites
     * We also return lists of image urls and attributions
     */
    @Nullable
    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortCol) {

        // Clause fragments start as empty strings so the concatenated SQL stays valid when the
        // user has no stored location.
        String columnsView, spatialIndexSQL = "", searchFrameBounds = "";
        String groupClause = "", distCol = "", azCol = "", dist = "", az_from_att = "";
        String orderBy, limit = "", sql = null, currentLoc = "", distCurLoc = "", boundsTable = "";
        Cursor resultCursor = null;

        // Without a helper there is no database, so every query returns null.
        if (dbHelper == null) {
            return null;
        }

        // Used to de-dupe URIs so we only update each once
        Set<Uri> notifyUris = new LinkedHashSet<>();

        switch (uriMatcher.match(uri)) {
            case PLACES:
                notifyUris.add(uri);
                // If user has geolocated
                LatLng userLocation = Utils.loadLocation(getContext());
                int mDesiredDistance = Utils.getmSpatialQueryRadius(getContext());
                boolean geoLocated = userLocation != null;
                // Add distance and bearing columns only if geo-located
                if (geoLocated) {
                    // MakePoint takes X before Y, so longitude comes first, with SRID 4326
                    // matching the geom columns created in SpatialDBHelper.
                    currentLoc = "MakePoint(" + userLocation.longitude + ", "
                            + userLocation.latitude + ", 4326)";
                    // A one-row derived table t exposes the point as t.current_loc, so the
                    // distance and azimuth columns reuse it without repeating MakePoint.
                    distCurLoc = ", (SELECT " + currentLoc + " AS current_loc) t ";
                    // Handles the distance function. Add as column if geo-located.
                    distCol = ", ST_Distance(" + "t" + "." + "current_loc" + ", " + "geom" +
                            ", " + 1 + ") As " + "dist" + " ";
                    // Handles the azimuth function. Add as column if geo-located.
                    azCol = ", Degrees(ST_Azimuth(" + "t" + "." + "current_loc" +
                            ", " + "geom" + ")) As " + "az_from_att" + " ";
                    // Handles the search frame bounds. Use current location.
                    // Radius in metres converted to km, then to degrees (about 111.045 km per degree)
                    double radius_deg = ((mDesiredDistance / 1000.0)
                            / 111.045);
                    // MakeCircle around the user with the degree radius, boxed by ST_Envelope into
                    // b.bounds. Example: a 5000 m preference gives 5 / 111.045 ≈ 0.04503 degrees,
                    // so the box is about 0.09 degrees across.
                    boundsTable = ", (SELECT ST_Envelope(MakeCircle(" + userLocation.longitude +
                            ", " + userLocation.latitude + ", " + radius_deg + ", " + Constants.CRS_GEO
                            + ")) AS bounds) b ";
                    // These aliases go into GROUP BY so the computed dist and az_from_att columns
                    // are grouped along with the plain columns.
                    dist = ", dist"; // append dist and bearing to the queried results
                    az_from_att = ", az_from_att";
                    // Handles the frame bounds.  Use current location.
                    searchFrameBounds = " AND " + "ST_Contains(" + "b" + "." + "bounds"
                            + ", " + "geom" + ") ";
                    // Restrict rows to those the spatial index finds within the bounds
                    spatialIndexSQL = " AND " + "_id" + " IN " + "(SELECT rowid FROM SpatialIndex where f_table_name = 'placestbl' AND search_frame = " + "b" + "." + "bounds" + ") ";

                    // Get best sort order based on user preference and conditions
                    switch (Utils.getmSortOrder(getContext())) {
                        case -1: // No sort
                            orderBy = "";
                            break;
                        case 0: // Distance
                            orderBy = geoLocated ? " ORDER BY dist ASC"
                                    : "";
                            break;
                        case 1: // Name
                            orderBy = " ORDER BY name ASC";
                            break;
                        case 2: // Rating
                            orderBy = " ORDER BY rating DESC";
                            break;
                        case 3: // Price level
                            orderBy = " ORDER BY pricelevel ASC";
                            break;
                        default:
                            orderBy = "";
                    }
                } else {
                    // No location so query without distance or sort by distance
                    switch (Utils.getmSortOrder(getContext())) {
                        case -1: // No sort
                            orderBy = "";
                            break;
                        case 0: // Distance
                            // A distance sort needs the dist column, which exists only when
                            // located, so it becomes no ordering here.
                            orderBy = "";
                            break;
                        case 1: // Name
                            orderBy = " ORDER BY name ASC";
                            break;
                        case 2: // Rating
                            orderBy = " ORDER BY rating DESC";
                            break;
                        case 3: // Price level
                            orderBy = " ORDER BY pricelevel ASC";
                            break;
                        default:
                            orderBy = "";
                    }
                }

                // Handle max POI
                int mMaxPoi = Utils.getmMaxPoi(getContext());
                // A negative maximum leaves out LIMIT altogether; 0 is kept as LIMIT 0 and returns
                // no rows.
                if (mMaxPoi >= 0) {
                    limit = " LIMIT " + mMaxPoi;
                }

                // Columns to return as a cursor
                columnsView = PLACES_TABLE + ".rowid AS _id, " + PLACES_TABLE + "." + "id AS id,"
                        + " source, dateadded, dateedited, starteffective, endeffective, name, "
                        + "city, desc, longdesc, rating, telephone, types, address, attributions, "
                        + "pricelevel, website, latitude, longitude, type, favourite, "
                        + "image_fetch" + distCol + azCol;

                // Group columns for the GROUP_CONCAT aggregates
                groupClause = "_id, " + PLACES_TABLE + "." + "id,"
                        + " source, dateadded, dateedited, starteffective, endeffective, name, "
                        + "city, desc, longdesc, rating, telephone, types, address, attributions, "
                        + "pricelevel, website, latitude, longitude, type, favourite, "
                        + "image_fetch" + dist + az_from_att;

                // Places with their types and images, filtered by the spatial bounds when geo-located
                sql = "SELECT " + columnsView + ", GROUP_CONCAT( DISTINCT " + TYPES_TABLE + "."
                        + "type_val" + " ) AS " + "type_val" + ", GROUP_CONCAT( DISTINCT "
                        + IMAGES_TABLE + "." + "image_val" + " ) AS " + "image_val"
                        + " FROM " + PLACES_TABLE + " LEFT OUTER JOIN " + TYPES_TABLE + " ON "
                        + PLACES_TABLE + "." + "id" + " = " + TYPES_TABLE + "." + "id"
                        + " LEFT OUTER JOIN " + IMAGES_TABLE + " ON " + PLACES_TABLE
                        + "." + "id" + " = " + IMAGES_TABLE + "." + "id" + boundsTable
                        + distCurLoc + " WHERE " + (TextUtils.isEmpty(selection) ? "1" : selection) + searchFrameBounds
                        + spatialIndexSQL + " GROUP BY " + groupClause + orderBy + limit + ";";

                // The SQL just built joins each place to its types and images, which multiplies
                // rows: a place with 2 types and 3 images yields 6 joined rows. GROUP BY on every
                // place column folds them back into one row, and GROUP_CONCAT(DISTINCT ...) turns
                // the 2 types and the 3 image values into comma-separated strings. An empty
                // selection becomes WHERE 1 so the spatial AND clauses still attach.
                if (geoLocated) {
                    // Only the selection's own '?' placeholders are bound; the spatial fragments
                    // carry their values inline and add none.
                    resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), false);
                } else {
                    resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), true);
                }
                break;
            case PLACES_ID: // Place id

                // If user has geolocated
                LatLng userLocation2 = Utils.loadLocation(getContext());
                boolean geoLocated2 = userLocation2 != null;
                // Add distance column only if geo-located
                if (geoLocated2) {
                    currentLoc = "MakePoint(" + userLocation2.longitude + ", "
                            + userLocation2.latitude + ", 4326)";
                    distCurLoc = ", (SELECT " + currentLoc + " AS current_loc) t ";
                    // Handles the distance function. Add as column if geo-located.
                    distCol = ", ST_Distance(" + "t" + "." + "current_loc" + ", " + "geom"
                            + ", " + 0 + ") As " + "dist" + " ";
                }

                // Columns to return as a cursor
                columnsView = PLACES_TABLE + ".rowid AS _id, " + PLACES_TABLE + "." + "id AS id,"
                        + " source, dateadded, dateedited, starteffective, endeffective, name, "
                        + "city, desc, longdesc, rating, telephone, types, address, attributions, "
                        + "pricelevel, website, latitude, longitude, type, favourite, "
                        + "image_fetch" + distCol;

                // selection is appended right after "placestbl.", so it has to begin with a
                // placestbl column, e.g. "id = ?" becomes "WHERE placestbl.id = ?". Types and
                // images are folded into comma-separated strings as in the list query.
                sql = "SELECT DISTINCT " + columnsView + ", GROUP_CONCAT( DISTINCT " + TYPES_TABLE
                        + "." + "type_val" + ") AS " + "type_val" + ", GROUP_CONCAT( DISTINCT "
                        + IMAGES_TABLE + "." + "image_val" + ") AS " + "image_val" + " FROM "
                        + PLACES_TABLE + " LEFT OUTER JOIN " + TYPES_TABLE + " ON " + PLACES_TABLE
                        + "." + "id" + " = " + TYPES_TABLE + "." + "id" + " LEFT OUTER JOIN "
                        + IMAGES_TABLE + " ON " + PLACES_TABLE + "." + "id" + " = " + IMAGES_TABLE
                        + "." + "id" + distCurLoc + " WHERE " + PLACES_TABLE + "." + selection
                        + " GROUP BY _id, placestbl.id, source, dateadded, dateedited,"
                        + " starteffective, endeffective, name, "
                        + "city, desc, longdesc, rating, telephone, types, address, attributions, "
                        + "pricelevel, website, latitude, longitude, type, favourite, image_fetch;";
                resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), false);
                break;
            case FAV: // Favourites

                boolean hasSortOrder = !TextUtils.isEmpty(sortCol);

                // Columns to return as a cursor
                columnsView = "favtbl.rowid AS _id, " + "id, "
                        + "name, type, latitude, longitude";
                // The caller's columns and sortCol do not shape this SQL; the column list is fixed
                // and there is no ORDER BY.
                sql = "SELECT DISTINCT " + columnsView + " FROM " + FAV_TABLE
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ";";
                resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), false);
                break;
            case IMAGES_URL: // Images url
                columnsView = "placesimg." + "image_val";
                // The join to placestbl lets the selection name place columns; DISTINCT collapses
                // repeats of the same url.
                sql = "SELECT DISTINCT " + columnsView + " FROM " + IMAGES_TABLE
                        + " LEFT OUTER JOIN " + PLACES_TABLE + " ON " + IMAGES_TABLE + "."
                        + "id" + " = " + PLACES_TABLE + "." + "id"
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ";";
                resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), false);
                break;
            case IMAGES_ATTR: // Image attributions
                columnsView = "placesimg." + "image_attr";
                // Reads placesimg alone without DISTINCT, so an attribution comes back once per
                // image row that carries it.
                sql = "SELECT " + columnsView + " FROM " + IMAGES_TABLE
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ";";
                resultCursor = dbHelper.execSelectSql(sql, boundArgs(selection, selectionArgs), false);
                break;
            // Any other code, matched or not, returns a null cursor instead of throwing.
            default: break;
        }

        // Registers each collected URI on the cursor, so a later notifyChange on it, as applyBatch
        // and bulkInsert send, reaches observers of that cursor.
        for (Uri notifyUri : notifyUris) {
            if(resultCursor != null) {
                resultCursor.setNotificationUri(getContext()
                        .getContentResolver(), notifyUri);
            }
        }

        return resultCursor;
    }


    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Return array
        int numOps = operations.size();
        // One result per operation, index-aligned with the operations list.
        ContentProviderResult[] results = new ContentProviderResult[numOps];

        // All URIs that have been affected & will thus require notification
        Set<Uri> affectedUris = new LinkedHashSet<>();
        int returnCounter = 0;
        /*
         * Pre-generate ContentProviderResult requests to support back-references
         * to other results generated in the same operations batch
         * Add dummy data to results array so we can assign backRefs
         */
        for (int i = 0; i < numOps ; i++)
        {
            // Placeholder results hold PLACES_URI with the operation index appended, e.g.
            // .../places/0, so a back reference finds a non-null entry before its target operation
            // has run.
            Uri rowUri = Uri.withAppendedPath(PLACES_URI, String.valueOf(i));
            results[i] = new ContentProviderResult( rowUri );
        }

        for (int i = 0; i < numOps ; i++)
        {
                /*
                 * Retrieve the current operation and resolve the old back references to existing
                 * results
                 */
            ContentProviderOperation operation = operations.get(i);
            // Back references are resolved against the placeholder array, with i as the
            // operation's own index.
            operation.resolveValueBackReferences(results, i);
            operation.resolveSelectionArgsBackReferences(results, i);
        }

            /*
             * Apply the operations and signal each affected URI once
             */

        if (operations.size() > 0)
        {
            for (ContentProviderOperation operation : operations)
            {
                // apply calls back into this provider's insert, update or delete; the returned
                // result replaces the placeholder at the same index, so later back references read
                // real ids or counts.
                try
                {
                    // Find the UriIds for everything affected by the operation.
                    // for ex. PLACES ID AND PARENT PLACES
                    Uri uri = operation.getUri();
                    if( uri != null ) {
                        if (uri.toString().contains("/places/*")) {
                            affectedUris.add(PLACES_URI);
                        } else {
                            affectedUris.add(uri);
                        }
                    }

                    // Resolve operations with a prior back-reference result.
                    operation.resolveValueBackReferences(results, returnCounter);
                    // Apply the operations.
                    results[returnCounter] = operation.apply(this, results, returnCounter);
                } catch (OperationApplicationException e) {
                    // A failing operation is logged and rethrown; operations already applied stay
                    // applied, since no transaction wraps the loop, and no notifications are sent
                    // for any of them.
                    Log.e(TAG, e.getMessage());
                    throw e;
                }
                returnCounter++;
            }
            // Notify all the uris that have changed.
            for (Uri affectedUri : affectedUris) {
                // Notification happens once per URI after the whole batch rather than after each
                // operation.
                if(affectedUri != null ) {
                    getContext().getContentResolver()
                            .notifyChange(affectedUri, null);
                }
            }
        }
        return results;
    }


    /**
     * Insert array of locations into places table.
     * @param uri places URI
     * @param values rows to insert, each with latitude and longitude
     * @return number of rows inserted
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // An empty array returns 0 before the URI is matched and without sending a notification.
        if( values.length == 0 )
        {
            return 0;
        }
        long id;

        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case PLACES: // Handle Places table
                int count = 0;
                // Rows are inserted one at a time and need latitude and longitude just as insert
                // does; a row whose insert returns 0 or less is left out of the count but does not
                // stop the loop.
                for (ContentValues contentValues : values) {
                    // Get lat and lng
                    double lat = contentValues.getAsDouble("latitude");
                    double lng = contentValues.getAsDouble("longitude");
                    LatLng newLoc = new LatLng(lat,lng);
                    id = dbHelper.insert(PLACES_TABLE, "nullhack", contentValues, "geom", newLoc);
                    if( id > 0 ) {
                        count++;
                    }
                }
                // One notification covers the whole array and is sent even when count is 0.
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }
    }

    // UTILS GENERAL ///////////////////////////////////////////////////////////////////////////////

    /**
     * The leading selection arguments, one for each '?' of the selection. Callers of "id = ?"
     * pass the place id and then its row id, which no placeholder takes.
     */
    private static String[] boundArgs(String selection, String[] selectionArgs) {
        if (selection == null || selectionArgs == null) {
            // Either null means nothing to bind, and null is passed on to the helper.
            return null;
        }
        // Counts '?' by how much the length drops once they are removed: "name = ? AND city = ?"
        // loses 2 characters, so 2. A '?' inside a quoted literal counts too. The copy never
        // exceeds selectionArgs, so fewer args than placeholders gives a shorter array.
        int placeholders = selection.length() - selection.replace("?", "").length();
        return Arrays.copyOf(selectionArgs, Math.min(placeholders, selectionArgs.length));
    }

    private static String[] prependArg(String first, String[] rest) {
        // Example: prependArg("15", ["Cafe"]) gives ["15", "Cafe"]; a null or empty rest gives
        // ["15"].
        int restLen = rest == null ? 0 : rest.length;
        String[] args = new String[restLen + 1];
        args[0] = first;
        if (restLen > 0) {
            System.arraycopy(rest, 0, args, 1, restLen);
        }
        return args;
    }

    private <E> E[] getArray(Class<E> c, int size) {
        // Reflection builds an array whose runtime component type is c, which new E[size] cannot
        // do; the cast is unchecked.
        return (E[]) Array.newInstance(c, size);
    }

    private void printArray(Object[] array) {
        // Prints elements separated by ", " to standard output, with no trailing newline.
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                System.out.print(", ");
            System.out.print(array[i]);
        }
    }

    /**
     * Each element has to be a Collection of strings; anything else fails the cast with
     * ClassCastException.
     */
    private static String[] stringArray( Object[] types ) {
        // Each element is a collection of values, joined into one comma separated string
        String[] columnValues = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                Collection<String> typeVals = (Collection<String>) types[i];
                // Can only get String[] by calling Collection.toArray(new String[]
                String[] values = typeVals.toArray(new String[typeVals.size()]);
                // A single value is stored as it is, null included; an empty collection stores
                // null.
                if (values.length == 1) {
                    columnValues[i] = values[0] != null ? values[0].toString() : null;
                } else if (values.length < 1) {
                    columnValues[i] = null;
                } else {
                    // Two or more values are joined by commas, and null or comma-containing values
                    // are written as empty slots so positions stay aligned. Example: values "a",
                    // null, "b,c", "d" give "a,,,d".
                    int len = values.length;
                    StringBuilder sb = new StringBuilder();
                    for (int ii = 0; ii < len; ii++) {
                        if( values[ii] == null){
                            sb.append(""); // No need to save null values
                        } else if (values[ii].toString().contains(",")) {
                            sb.append(""); // No need to save values that include ,
                        } else {
                            sb.append(values[ii].toString());
                        }
                        if(ii < (len - 1))
                            sb.append(",");
                    }
                    columnValues[i] = sb.toString();
                }
            }
        return columnValues;
    }

    //////////////////////////// GENERAL ///////////////////////////////////////////////////////////

    private void testSRSDist() {
        // Testing Spatial_ref_sys table ///////////////////////////////////////////////////////////
        String testSQL = "SELECT srid, auth_name, auth_srid FROM spatial_ref_sys;";
        // Reads every spatial_ref_sys row; the values land only in locals and are not kept.
        Cursor testResultCursor2 = dbHelper.execSelectSql(testSQL, false);
        if (testResultCursor2 != null) {
            while (testResultCursor2.moveToNext()) {
                String srid = testResultCursor2.getString(testResultCursor2.getColumnIndex("srid"));
                String auth_name = testResultCursor2.getString(testResultCursor2.getColumnIndex("auth_name"));
                String auth_srid = testResultCursor2.getString(testResultCursor2.getColumnIndex("auth_srid"));
            }
            testResultCursor2.close();
        }

        // Ensure correct SRS is used and distance supported ///////////////////////////////////////
        String testSQL2 = "SELECT ST_Distance(geom, l.current_loc, 1) AS dist"
                + " FROM placestbl, (SELECT MakePoint(121.506, 25.0421, 4326) AS current_loc) l;";
        // Computes the distance from one fixed point to every place's geom and logs each value; a
        // failure to read a row is logged and the loop moves on.
        Cursor testResultCursor3 = dbHelper.execSelectSql(testSQL2, false);
        if (testResultCursor3 != null) {
            while (testResultCursor3.moveToNext()) {
                try {
                    String dist = testResultCursor3.getString(testResultCursor3.getColumnIndex("dist"));
                    Log.i(TAG, "dist: " + dist);
                } catch (NullPointerException | NumberFormatException npe) {
                    Log.e(TAG, npe.getMessage());
                }
            }
            testResultCursor3.close();
        }
    }

    ////////////////////////////DBHELPER CLASS//////////////////////////////////////////////////////
    private class SpatialDBHelper extends SpatialiteJDBCOpenHelper {
        // Favourites geometry column
        private static final String SQL_FAV_ADD_GEOM_COLUMN = "SELECT AddGeometryColumn ('favtbl', 'geom', 4326,  'POINT',  'XY'); ";
        /**
         * InitSpatialMetaData creates SpatiaLite's metadata tables, including geometry_columns and
         * spatial_ref_sys, which AddGeometryColumn and CreateSpatialIndex depend on.
         */
        private static final String SQL_DATABASE_INIT_SPATIAL  = "SELECT InitSpatialMetaData(1)";
        // Schema: POINT defines geom type; SRID 4326
        private static final String SQL_PLACES_ADD_GEOM_COLUMN = "SELECT AddGeometryColumn ('placestbl', 'geom', 4326,  'POINT',  'XY'); ";
        // Spatial Index
        private static final String SQL_PLACES_GEOM_INDEX = "SELECT CreateSpatialIndex ('placestbl','geom');";
        /**
         * CreateSpatialIndex needs the geometry column already registered by AddGeometryColumn,
         * which in turn needs its table to exist; onCreate keeps that order for each table.
         */
        private static final String SQL_FAV_GEOM_INDEX = "SELECT CreateSpatialIndex ('favtbl','geom');";

        // Create table SQL Statements
        private static final String SQL_CREATE_PLACES =
                "CREATE TABLE " + PLACES_TABLE +
                        " (id TEXT NOT NULL PRIMARY KEY, " +
                        "name TEXT NOT NULL, " +
                        "desc TEXT NOT NULL, " +
                        "longdesc TEXT, " +
                        "rating FLOAT, " +
                        "telephone TEXT, " +
                        "address TEXT, " +
                        "attributions TEXT, " +
                        "pricelevel INTEGER, " +
                        "website TEXT, " +
                        "latitude FLOAT NOT NULL, " +
                        "longitude FLOAT NOT NULL, " +
                        "city TEXT, " +
                        "source TEXT NOT NULL, " +
                        "dateadded TEXT NOT NULL, " +
                        "dateedited TEXT, " +
                        "type TEXT, " +
                        "types TEXT, " +
                        "starteffective TEXT NOT NULL, " +
                        "endeffective TEXT NOT NULL, " +
                        "image_fetch INTEGER, " +
                        "favourite INTEGER NOT NULL); ";

        /**
         * Plain index on the text id that the images and types joins compare against.
         */
        private static final String SQL_PLACES_INDEX_ID =
                "CREATE INDEX " + PLACES_IDX + " ON " + PLACES_TABLE + " (id" + ");";

        private static final String SQL_PLACES_INDEX_TYPE =
                "CREATE INDEX " + PLACES_TYPEX + " ON " + PLACES_TABLE + " (type" + ");";

        private static final String SQL_PLACES_INDEX_RATING =
                "CREATE INDEX " + PLACES_RATINGX + " ON " + PLACES_TABLE + " (rating" + ");";

        // Images
        private static final String SQL_CREATE_PLACE_IMAGES =
                "CREATE TABLE " + IMAGES_TABLE +
                        " (id TEXT NOT NULL, " +
                        "imageid INTEGER NOT NULL, " +
                        "image_val TEXT NOT NULL, " +
                        "image_attr TEXT, " +
                        "back_ref INTEGER,  " +
                        "CONSTRAINT pk_placesimg PRIMARY KEY (id,imageid), " +
                        "CONSTRAINT fk_placesimg FOREIGN KEY (id) REFERENCES placestbl (id) ON DELETE" +
                        " CASCADE);";

        /**
         * Indexes placesimg.id, the join column of the places query. The composite key (id,
         * imageid) rejects a second image with the same imageid for one place, and ON DELETE
         * CASCADE acts only on connections where SQLite foreign key enforcement is on.
         */
        private static final String SQL_IMAGES_INDEX_ID =
                "CREATE INDEX " + IMAGES_IDX + " ON " + IMAGES_TABLE + " (id" + ");";

        // Types
        private static final String SQL_CREATE_PLACE_TYPES =
                "CREATE TABLE " + TYPES_TABLE +
                        " (id TEXT NOT NULL, " +
                        "typeid INTEGER NOT NULL, " +
                        "type_val TEXT NOT NULL, " +
                        "back_ref INTEGER,  " +
                        "CONSTRAINT pk_placestyp PRIMARY KEY (id,typeid), " +
                        "CONSTRAINT fk_placestyp FOREIGN KEY (id) REFERENCES placestbl (id) ON DELETE" +
                        " CASCADE);";

        /**
         * Indexes placestyp.id, the other join column; its key (id, typeid) follows the same rule
         * as the images table.
         */
        private static final String SQL_TYPES_INDEX_ID =
                "CREATE INDEX " + TYPES_IDX + " ON " + TYPES_TABLE + " (id" + ");";

        // Favourites
        private static final String SQL_CREATE_FAV =
                "CREATE TABLE " + FAV_TABLE +
                        " (id TEXT NOT NULL PRIMARY KEY, "
                        + "name TEXT, "
                        + "type TEXT, "
                        + "latitude FLOAT, "
                        + "longitude FLOAT); ";

        // FAV_IDX used here
        private static final String SQL_FAV_INDEX_ID =
                "CREATE INDEX " + FAV_IDX + " ON " + FAV_TABLE + " (id" + ");";

        /**
         * Passes name and version to SpatialiteJDBCOpenHelper, whose constructor is declared to
         * throw jsqlite.Exception and IOException; the provider's onCreate catches both.
         */
        private SpatialDBHelper(Context context, String name, int version) throws jsqlite.Exception, IOException {
            super(context, name, version);
        }

        /**
         * Order matters: spatial metadata first, then for each table the table itself, its
         * geometry column, its spatial index and its plain indexes. The first SQLException stops
         * the remaining statements and is logged, not rethrown, which leaves a partly built
         * schema.
         */
        @Override
        public void onCreate() {
            // INITIALISE THE SPATIAL METADATA DATABASE TABLES
            Statement stmt = null;
            try {
                stmt = this.getConnection().createStatement();
                stmt.executeUpdate(SQL_DATABASE_INIT_SPATIAL); // create spatial tables
                stmt.executeUpdate(SQL_CREATE_FAV); // Favourites Table
                stmt.executeUpdate(SQL_FAV_ADD_GEOM_COLUMN); // Add geometry column
                stmt.executeUpdate(SQL_FAV_GEOM_INDEX); // Create spatial/geometry index on geometry column
                stmt.executeUpdate(SQL_FAV_INDEX_ID); // Create index on favourites id field
                stmt.executeUpdate(SQL_CREATE_PLACES); // Places Table
                stmt.executeUpdate(SQL_PLACES_ADD_GEOM_COLUMN); // Add geometry column
                stmt.executeUpdate(SQL_PLACES_GEOM_INDEX); // Create spatial/geometry index on geometry column
                stmt.executeUpdate(SQL_PLACES_INDEX_ID); // Create index on places id field
                stmt.executeUpdate(SQL_PLACES_INDEX_TYPE); // Create index on places type field (v3)
                stmt.executeUpdate(SQL_PLACES_INDEX_RATING); // Create index on places rating field (v3)
                stmt.executeUpdate(SQL_CREATE_PLACE_IMAGES); // Images table
                stmt.executeUpdate(SQL_IMAGES_INDEX_ID); // Create index on images id field (v4)
                stmt.executeUpdate(SQL_CREATE_PLACE_TYPES); // Types table
                stmt.executeUpdate(SQL_TYPES_INDEX_ID); // Create index on types id field (v4)
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (null != stmt) stmt.close();
                } catch (SQLException se2) {
                    Log.e(TAG, se2.getMessage());
                }
            }

        }

        /**
         * Called from the provider's shutdown to release the database connection.
         */
        @Override
        public void onDestroy() {
            // Close the db connection
            this.closeConnection();
        }

        /**
         * Only the two single-step upgrades add indexes in place; any other pair, such as 2 to 4
         * or a downgrade, goes to completeUpgrade, which drops every table and its data.
         */
        @Override
        public void onUpgrade(int oldVersion, int newVersion) {
            // Called whenever newVersion != oldVersion
            Statement stmt = null;
            try {
                stmt = this.getConnection().createStatement();
                // Upgrade the indexes for placestbl
                if (oldVersion == 2 && newVersion == 3) {
                    stmt.executeUpdate(SQL_PLACES_INDEX_TYPE); // Create index on places type field
                    stmt.executeUpdate(SQL_PLACES_INDEX_RATING); // Create index on places rating field
                }
                // Upgrade the indexes for images and types
                else if (oldVersion == 3 && newVersion == 4) {
                    stmt.executeUpdate(SQL_IMAGES_INDEX_ID); // Create index on images id field
                    stmt.executeUpdate(SQL_TYPES_INDEX_ID); // Create index on types id field
                }
                else {
                    completeUpgrade(oldVersion, newVersion);
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if( stmt != null ) stmt.close();
                } catch ( SQLException se2 ) {
                    Log.e(TAG, se2.getMessage());
                }
            }
        }

        /**
         * InitSpatialMetaData runs first so geometry_columns exists before rows are deleted from
         * it. Images, types and favourites go first, then the indexes, then the geometry_columns
         * rows, and placestbl last; onCreate then rebuilds the whole schema on the same connection
         * with its own statement.
         */
        private void completeUpgrade(int oldVersion, int newVersion) {
            // Drops all tables and indexes, then recreates the database
            Statement stmt = null;
            try {
                stmt = this.getConnection().createStatement();
                // Force creation of geometry_columns, spatial_ref_sys etc.
                stmt.executeUpdate(SQL_DATABASE_INIT_SPATIAL);
                Log.w(TAG,
                        "Upgrading database from version " + oldVersion + " to "
                                + newVersion + ", which will destroy all old data.");
                stmt.executeUpdate("DROP TABLE IF EXISTS " + FAV_TABLE);
                stmt.executeUpdate("DROP TABLE IF EXISTS " + IMAGES_TABLE);
                stmt.executeUpdate("DROP TABLE IF EXISTS " + TYPES_TABLE);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + PLACES_IDX);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + PLACES_TYPEX);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + PLACES_RATINGX);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + FAV_IDX);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + IMAGES_IDX);
                stmt.executeUpdate("DROP INDEX IF EXISTS " + TYPES_IDX);

                // IMPORTANT !!! Delete main geom table entry before dropping a GEOMETRY table.!!!
                stmt.executeUpdate("DELETE FROM geometry_columns " +
                        "WHERE f_table_name = 'placestbl' " +
                        "AND f_geometry_column = 'geom';");
                stmt.executeUpdate("DELETE FROM geometry_columns " +
                        "WHERE f_table_name = 'favtbl' " +
                        "AND f_geometry_column = 'geom';");

                stmt.executeUpdate("DROP TABLE IF EXISTS " + PLACES_TABLE);

                onCreate();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if( stmt != null ) stmt.close();
                } catch ( SQLException se2 ) {
                    Log.e(TAG, se2.getMessage());
                }
            }
        }

    } // Close SpatialDBHelper class


} // Close ContentProvider Class
