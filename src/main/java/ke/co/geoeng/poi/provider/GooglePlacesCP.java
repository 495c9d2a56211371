/*
 * Serves a SpatiaLite database of places, their images and types, favourites and a kelections
 * table through Android content URIs. A UriMatcher turns each incoming URI into a code. insert,
 * update, delete, query, bulkInsert and applyBatch switch on that code to pick a table, build SQL
 * and hand it to the inner SpatialDBHelper kept in dbHelper. The helper is built once in onCreate,
 * and it creates or migrates the schema according to the stored version. Queries on places and
 * kelections read the saved device location and, when there is one, add distance columns and a
 * bounding-box filter around it. applyBatch runs its operations inside one helper transaction and
 * notifies each distinct URI after the commit.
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
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.database.SpatialiteDatabase;
import ke.co.geoeng.poi.database.SpatialiteOpenHelper;

/**
 * Every addURI call and every public URI below use the same authority string,
 * ke.co.geoeng.provider.place, so they must stay identical for matches to succeed.
 */
public class GooglePlacesCP extends ContentProvider {
    private static final String TAG = "GooglePlacesCP";
    /**
     * Null until onCreate builds the helper, and it stays null if construction throws. query
     * checks for null; every other entry point uses the helper directly, so those need onCreate to
     * have succeeded.
     */
    @Nullable
    private SpatialDBHelper dbHelper;

    /**
     * Raising DATABASE_VERSION makes the helper call onUpgrade with the stored version as
     * oldVersion, so each increase needs a matching step there.
     */
    private static final String GOOGLE_PLACES_DATABASE_NAME = "poiplaces.db";
    private static final int DATABASE_VERSION = 6;

    /**
     * Table names are pasted directly into SQL text. The CREATE, DROP, UPDATE and geometry_columns
     * statements all use these constants, so changing one changes every statement, while existing
     * databases keep the old name.
     */
    private static final String PLACES_TABLE = "placestbl";
    private static final String IMAGES_TABLE = "placesimg";
    private static final String TYPES_TABLE = "placestyp";
    private static final String FAV_TABLE = "favtbl";
    private static final String KELECTIONS_TABLE = "kelectionstbl";

    /**
     * Index names are constants because completeUpgrade drops each of them by name before
     * rebuilding.
     */
    private static final String PLACES_IDX = "places_idx_id";
    private static final String PLACES_TYPEX = "places_idx_type";
    private static final String PLACES_RATINGX = "places_idx_rating";

    private static final String IMAGES_IDX = "images_idx_id";
    private static final String TYPES_IDX = "types_idx_id";

    private static final String FAV_IDX = "fav_idx_id";

    private static final String KELECTIONS_IDX = "kelections_idx_id";

    private static final String places = "places";
    private static final String places_id = "places/*";
    private static final String images = "places/*/images";
    private static final String images_id = "places/*/images/*";
    private static final String images_url = "imagesurl";
    private static final String images_attr = "imagesattr";
    private static final String types = "places/*/types";
    private static final String types_id = "places/*/types/*";
    private static final String fav = "favplaces";
    private static final String fav_id = "favplaces/*";
    private static final String kelections = "kelections";

    /**
     * PLACES_ID_URI is built from the pattern itself, so its last segment is a literal '*'. update
     * reads that segment as "no row id", and applyBatch folds this URI into PLACES_URI for
     * notifications.
     */
    public static final Uri PLACES_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + places);
    public static final Uri PLACES_ID_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + places_id);
    public static final Uri FAV_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + fav);
    public static final Uri IMAGE_URL_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + images_url);
    public static final Uri IMAGE_ATTR_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + images_attr);
    public static final Uri KELECTIONS_URI
            = Uri.parse("content://ke.co.geoeng.provider.place/" + kelections);

    /**
     * Match codes returned by uriMatcher.match. Only their distinctness matters; NO_MATCH falls
     * through to each method's default branch.
     */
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
    private static final int KELECTIONS = 11;

    /**
     * Filled once in the static block below, before any instance can call match.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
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
        uriMatcher.addURI("ke.co.geoeng.provider.place", kelections, KELECTIONS);
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {

        // Choose the MIME SubType, based on the incoming URI pattern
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
            case KELECTIONS:
                return kelections;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    /**
     * A non-static inner subclass that holds the schema SQL and the create and upgrade steps.
     * SpatialiteOpenHelper decides when onCreate or onUpgrade runs, and the provider's shutdown
     * calls onDestroy.
     */
    private class SpatialDBHelper extends SpatialiteOpenHelper {

        /**
         * Passes every argument straight to the superclass. jsqlite.Exception and IOException
         * propagate to the provider's onCreate, which catches them.
         */
        private SpatialDBHelper(Context context, String name, int version, String workingPath, String cachePath
                , String password, String extpassword) throws jsqlite.Exception, IOException {
            super(context, name, version, workingPath, cachePath, password, extpassword);
        }

        /**
         * InitSpatialMetaData creates SpatiaLite's metadata tables, such as geometry_columns and
         * spatial_ref_sys. It must run before any AddGeometryColumn, because that call registers
         * the new column in geometry_columns.
         */
        private static final String SQL_DATABASE_INIT_SPATIAL =
                "SELECT InitSpatialMetaData(1)";

        /**
         * Each place keeps its position twice: as plain latitude and longitude columns, which
         * query returns to callers, and as the geom point added below, which the spatial filters
         * and distances use. Inserts must supply every NOT NULL column: id, name, desc, latitude,
         * longitude, source, dateadded, starteffective, endeffective and favourite.
         */
        private static final String SQL_CREATE_PLACES = "CREATE TABLE " + PLACES_TABLE + " ("
                + "id TEXT NOT NULL PRIMARY KEY, "
                + "name TEXT NOT NULL, "
                + "desc TEXT NOT NULL, "
                + "longdesc TEXT, "
                + "rating FLOAT, "
                + "telephone TEXT, "
                + "address TEXT, "
                + "attributions TEXT, "
                + "pricelevel INTEGER, "
                + "website TEXT, "
                + "latitude FLOAT NOT NULL, "
                + "longitude FLOAT NOT NULL, "
                + "city TEXT, "
                + "source TEXT NOT NULL, "
                + "dateadded TEXT NOT NULL, "
                + "dateedited TEXT, "
                + "type TEXT, "
                + "types TEXT, "
                + "starteffective TEXT NOT NULL, "
                + "endeffective TEXT NOT NULL, "
                + "image_fetch INTEGER, "
                + "favourite INTEGER NOT NULL); ";
        /**
         * Adds geom as an XY POINT with SRID 4326 and records it in geometry_columns. The table
         * must already exist, so this runs after SQL_CREATE_PLACES.
         */
        private static final String SQL_PLACES_ADD_GEOM_COLUMN =
                "SELECT AddGeometryColumn ('"
                        + PLACES_TABLE + "', '"
                        + "geom"
                        + "', 4326,  " + "'POINT',  " + "'XY'); ";

        /**
         * CreateSpatialIndex needs geom to be registered first. query reads this index through the
         * SpatialIndex virtual table using f_table_name = placestbl.
         */
        private static final String SQL_PLACES_GEOM_INDEX =
                "SELECT CreateSpatialIndex ('"
                        + PLACES_TABLE + "','"
                        + "geom" + "');";
        private static final String SQL_PLACES_IDX =
                "CREATE INDEX " + PLACES_IDX
                        + " ON " + PLACES_TABLE + " ("
                        + "id" + ");";
        /**
         * onUpgrade also runs this index, and the rating one below, for databases coming from
         * version 2.
         */
        private static final String SQL_PLACES_INDEX_TYPE =
                "CREATE INDEX " + PLACES_TYPEX
                        + " ON " + PLACES_TABLE + " ("
                        + "type" + ");";
        private static final String SQL_PLACES_INDEX_RATING =
                "CREATE INDEX " + PLACES_RATINGX
                        + " ON " + PLACES_TABLE + " ("
                        + "rating" + ");";
        /**
         * One row per image of a place, keyed by (id, imageid), so an imageid can repeat across
         * places but not within one place. The foreign key declares ON DELETE CASCADE from
         * placestbl.id.
         */
        private static final String SQL_CREATE_PLACE_IMAGES = "CREATE TABLE " + IMAGES_TABLE + " ("
                + "id TEXT NOT NULL, "
                + "imageid INTEGER NOT NULL, "
                + "image_val TEXT NOT NULL, "
                + "image_attr TEXT, "
                + "back_ref INTEGER, "
                + " CONSTRAINT pk_placesimg PRIMARY KEY (id,imageid), "
                + "CONSTRAINT fk_placesimg FOREIGN KEY (id) REFERENCES " + PLACES_TABLE + " (id) ON DELETE CASCADE);";
        private static final String SQL_IMAGES_IDX =
                "CREATE INDEX " + IMAGES_IDX
                        + " ON " + IMAGES_TABLE + " ("
                        + "id" + ");";
        /**
         * Same layout as the image table, with one row per type value of a place, keyed by (id,
         * typeid).
         */
        private static final String SQL_CREATE_PLACE_TYPES = "CREATE TABLE " + TYPES_TABLE + " ("
                + "id TEXT NOT NULL, "
                + "typeid INTEGER NOT NULL, "
                + "type_val TEXT NOT NULL, "
                + "back_ref INTEGER, "
                + " CONSTRAINT pk_placestyp PRIMARY KEY (id,typeid), "
                + "CONSTRAINT fk_placestyp FOREIGN KEY (id) REFERENCES " + PLACES_TABLE + " (id) ON DELETE CASCADE);";
        private static final String SQL_TYPES_IDX =
                "CREATE INDEX " + TYPES_IDX
                        + " ON " + TYPES_TABLE + " ("
                        + "id" + ");";
        /**
         * Only id is required here, yet insert reads latitude and longitude from the values to
         * build geom, so favourite inserts must still carry both.
         */
        private static final String SQL_CREATE_FAV = "CREATE TABLE " + FAV_TABLE + " ("
                + "id TEXT NOT NULL PRIMARY KEY, "
                + "name TEXT, "
                + "type TEXT, "
                + "latitude FLOAT, "
                + "longitude FLOAT); ";
        private static final String SQL_FAV_ADD_GEOM_COLUMN =
                "SELECT AddGeometryColumn ('"
                        + FAV_TABLE + "', '"
                        + "geom"
                        + "', 4326,  " + "'POINT',  " + "'XY'); ";
        private static final String SQL_FAV_GEOM_INDEX =
                "SELECT CreateSpatialIndex ('"
                        + FAV_TABLE + "','"
                        + "geom" + "');";
        private static final String SQL_FAV_IDX =
                "CREATE INDEX " + FAV_IDX
                        + " ON " + FAV_TABLE + " ("
                        + "id" + ");";
        /**
         * Every column is required. insert builds geom from latitude and longitude, and query
         * filters on that geom.
         */
        private static final String SQL_CREATE_KELECTIONS = "CREATE TABLE " + KELECTIONS_TABLE + " ("
                + "id TEXT NOT NULL PRIMARY KEY, "
                + "google_name TEXT NOT NULL, "
                + "iebc_name TEXT NOT NULL, "
                + "latitude FLOAT NOT NULL, "
                + "longitude FLOAT NOT NULL, "
                + "ke_status TEXT NOT NULL); ";
        private static final String SQL_KELECTIONS_ADD_GEOM_COLUMN =
                "SELECT AddGeometryColumn ('"
                        + KELECTIONS_TABLE + "', '"
                        + "geom"
                        + "', 4326,  " + "'POINT',  " + "'XY'); ";
        private static final String SQL_KELECTIONS_GEOM_INDEX =
                "SELECT CreateSpatialIndex ('"
                        + KELECTIONS_TABLE + "','"
                        + "geom" + "');";
        private static final String SQL_KELECTIONS_IDX =
                "CREATE INDEX " + KELECTIONS_IDX
                        + " ON " + KELECTIONS_TABLE + " ("
                        + "id" + ");";

        /**
         * Builds the schema in dependency order: the metadata first; then, for each table, CREATE,
         * AddGeometryColumn, CreateSpatialIndex and the plain indexes; placestbl comes before the
         * image and type tables that reference it. All statements share one try, so the first
         * failure is logged and every later statement is skipped.
         */
        @Override
        public void onCreate(SpatialiteDatabase db) {
            try {
                // A null db becomes a jsqlite.Exception so it takes the same log-and-return path
                // as a failed statement.
                if (db == null)
                    throw new jsqlite.Exception("stale connection");
                //initialize the metadata
                db.exec(SQL_DATABASE_INIT_SPATIAL, null);

                //add the fav table
                db.exec(SQL_CREATE_FAV, null);
                db.exec(SQL_FAV_ADD_GEOM_COLUMN, null);
                db.exec(SQL_FAV_GEOM_INDEX, null);
                db.exec(SQL_FAV_IDX, null);

                //add the kelections table
                db.exec(SQL_CREATE_KELECTIONS, null);
                db.exec(SQL_KELECTIONS_ADD_GEOM_COLUMN, null);
                db.exec(SQL_KELECTIONS_GEOM_INDEX, null);
                db.exec(SQL_KELECTIONS_IDX, null);

                //add the places table
                db.exec(SQL_CREATE_PLACES, null);
                db.exec(SQL_PLACES_ADD_GEOM_COLUMN, null);
                db.exec(SQL_PLACES_GEOM_INDEX, null);
                db.exec(SQL_PLACES_IDX, null);
                db.exec(SQL_PLACES_INDEX_TYPE, null);
                db.exec(SQL_PLACES_INDEX_RATING, null);

                //add the images table for place
                db.exec(SQL_CREATE_PLACE_IMAGES, null);
                db.exec(SQL_IMAGES_IDX, null);

                //add the types table for place
                db.exec(SQL_CREATE_PLACE_TYPES, null);
                db.exec(SQL_TYPES_IDX, null);
            } catch (jsqlite.Exception ex) {
                // The exception is not rethrown, so callers such as completeUpgrade do not learn
                // that creation stopped.
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Closes the helper's connection. Errors are only logged, so the provider's shutdown
         * always goes on to super.shutdown.
         */
        @Override
        public void onDestroy() {
            try {
                closeConnection();
            } catch (jsqlite.Exception ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Worked trace: oldVersion 4 to newVersion 6 skips the version 3 and 4 blocks, creates
         * kelectionstbl with its geometry in the version 5 block, then swaps coordinates in all
         * three tables. oldVersion 1, or any downgrade, goes to completeUpgrade, which discards
         * every row.
         */
        @Override
        public void onUpgrade(SpatialiteDatabase db, int oldVersion, int newVersion) {
            try {
                if (db == null)
                    throw new jsqlite.Exception("stale connection");
                // Each step from oldVersion up to newVersion runs in turn; with no step to start
                // from, or going down, the tables are built again.
                if (oldVersion < 2 || oldVersion > newVersion) {
                    completeUpgrade(db, oldVersion, newVersion);
                    return;
                }
                // The blocks are separate ifs, not else-ifs, so one call can run several of them
                // in order. Each condition checks that its step number lies in the range
                // (oldVersion, newVersion].
                if (oldVersion <= 2 && newVersion >= 3) {
                    db.exec(SQL_PLACES_INDEX_TYPE, null);
                    db.exec(SQL_PLACES_INDEX_RATING, null);
                }
                if ((oldVersion <= 3) && (newVersion >= 4)) {
                    db.exec(SQL_IMAGES_IDX, null);
                    db.exec(SQL_TYPES_IDX, null);
                }
                if ((oldVersion <= 4) && (newVersion >= 5)) {
                    db.exec(SQL_CREATE_KELECTIONS, null);
                    db.exec(SQL_KELECTIONS_ADD_GEOM_COLUMN, null);
                    db.exec(SQL_KELECTIONS_GEOM_INDEX, null);
                    db.exec(SQL_KELECTIONS_IDX, null);
                }
                // This block must stay after the kelections block. An upgrade from 4 creates
                // kelectionstbl first, so the third UPDATE has a table to act on.
                if ((oldVersion <= 5) && (newVersion >= 6)) {
                    // Points stored before version 6 hold latitude as X.
                    db.exec("UPDATE " + PLACES_TABLE + " SET geom = SwapCoordinates(geom);", null);
                    db.exec("UPDATE " + FAV_TABLE + " SET geom = SwapCoordinates(geom);", null);
                    db.exec("UPDATE " + KELECTIONS_TABLE + " SET geom = SwapCoordinates(geom);", null);
                }
            } catch (jsqlite.Exception ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Resets the schema by dropping everything and then calling onCreate. InitSpatialMetaData
         * runs first so that geometry_columns exists for the DELETE statements below.
         */
        private void completeUpgrade(SpatialiteDatabase db, int oldVersion, int newVersion) {
            try {
                if (db == null)
                    throw new jsqlite.Exception("stale connection");

                //initialize the meta data
                db.exec(SQL_DATABASE_INIT_SPATIAL, null);

                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data.");

                // Child tables are dropped before placestbl; IF EXISTS lets each statement pass
                // when a table or index was never created.
                db.exec("DROP TABLE IF EXISTS " + FAV_TABLE, null);
                db.exec("DROP TABLE IF EXISTS " + IMAGES_TABLE, null);
                db.exec("DROP TABLE IF EXISTS " + TYPES_TABLE, null);
                db.exec("DROP TABLE IF EXISTS " + KELECTIONS_TABLE, null);
                db.exec("DROP INDEX IF EXISTS " + PLACES_IDX, null);
                db.exec("DROP INDEX IF EXISTS " + PLACES_TYPEX, null);
                db.exec("DROP INDEX IF EXISTS " + PLACES_RATINGX, null);
                db.exec("DROP INDEX IF EXISTS " + FAV_IDX, null);
                db.exec("DROP INDEX IF EXISTS " + IMAGES_IDX, null);
                db.exec("DROP INDEX IF EXISTS " + TYPES_IDX, null);
                db.exec("DROP INDEX IF EXISTS " + KELECTIONS_IDX, null);
                // Removes the registrations of the three geom columns so that AddGeometryColumn in
                // onCreate can register them again on the new tables.
                db.exec("DELETE FROM geometry_columns WHERE f_table_name = '" + PLACES_TABLE + "' AND f_geometry_column = 'geom';", null);
                db.exec("DELETE FROM geometry_columns WHERE f_table_name = '" + FAV_TABLE + "' AND f_geometry_column = 'geom';", null);
                db.exec("DELETE FROM geometry_columns WHERE f_table_name = '" + KELECTIONS_TABLE + "' AND f_geometry_column = 'geom';", null);
                db.exec("DROP TABLE IF EXISTS " + PLACES_TABLE, null);
                // onCreate has its own try, so a failure inside it is logged there and never
                // reaches this catch.
                onCreate(db);
            } catch (jsqlite.Exception ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when the helper was built and reports an open database. Any exception
     * leaves dbHelper null and returns false. The four null arguments fill workingPath, cachePath,
     * password and extpassword.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        boolean res = false;
        try {
            dbHelper = new SpatialDBHelper(context,
                    GOOGLE_PLACES_DATABASE_NAME, DATABASE_VERSION,
                    null,
                    null,
                    null,
                    null);
            res = dbHelper.isOpened();
        } catch (SQLiteException | IOException | jsqlite.Exception e) {
            Log.d(TAG, "Database Opening exception.");
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Closes the database through the helper before the framework's shutdown. This relies on
     * onCreate having set dbHelper.
     */
    @Override
    public void shutdown() {
        dbHelper.onDestroy();
        super.shutdown();
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, ContentValues initialValues) {

        switch (uriMatcher.match(uri)) {
            case TYPES:

                // Types and images have no geometry, so both the geometry column name and the
                // point are passed as null.
                ContentValues typesValues = initialValues;
                long typesrowId = dbHelper.insert(TYPES_TABLE, "nullhack", typesValues, null, null);
                if (typesrowId > 0) {
                    return ContentUris.withAppendedId(uri, typesrowId);
                }
                break;
            case IMAGES:

                ContentValues imgsValues = initialValues;
                long imgrowId = dbHelper.insert(IMAGES_TABLE, "nullhack", imgsValues, null, null);
                if (imgrowId > 0) {
                    return ContentUris.withAppendedId(uri, imgrowId);
                }
                break;
            case PLACES:

                ContentValues placeValues = initialValues;
                // getAsDouble returns a boxed Double. A missing or unconvertible latitude or
                // longitude unboxes null and throws NullPointerException before anything is
                // written.
                double lat = placeValues.getAsDouble("latitude");
                double lng = placeValues.getAsDouble("longitude");
                LatLng ll = new LatLng(lat, lng);
                // The helper gets the geom column name and a point built from the same values, so
                // geom agrees with the latitude and longitude columns.
                long rowId = dbHelper.insert(PLACES_TABLE, "nullhack", placeValues, "geom", ll);
                if (rowId > 0) {
                    return ContentUris.withAppendedId(uri, rowId);
                }
                break;
            case FAV:

                ContentValues favValues = initialValues;
                lat = favValues.getAsDouble("latitude");
                lng = favValues.getAsDouble("longitude");
                LatLng fll = new LatLng(lat, lng);
                long fvrowId = dbHelper.insert(FAV_TABLE, "nullhack", favValues, "geom", fll);
                if (fvrowId > 0) {
                    return ContentUris.withAppendedId(uri, fvrowId);
                }
                break;
            case KELECTIONS:

                ContentValues kelectionsValues = initialValues;
                lat = kelectionsValues.getAsDouble("latitude");
                lng = kelectionsValues.getAsDouble("longitude");
                LatLng kll = new LatLng(lat, lng);
                long kvrowId = dbHelper.insert(KELECTIONS_TABLE, "nullhack", kelectionsValues, "geom", kll);
                if (kvrowId > 0) {
                    return ContentUris.withAppendedId(uri, kvrowId);
                }
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an
                // exception.

                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Reached only through a break, which means an insert whose row id was not positive.
        return null;
    }

    /**
     * The leading selection arguments, one for each '?' of the selection. Callers of "id = ?"
     * pass the place id and then its row id, which no placeholder takes.
     */
    private static String[] boundArgs(String selection, String[] selectionArgs) {
        // A null selection binds nothing, even when arguments are given, and null arguments return
        // null.
        if (selection == null || selectionArgs == null) {
            return null;
        }
        // Counts '?' by how many characters disappear when they are removed. "id = ? AND type = ?"
        // loses 2 characters, so the arguments {"p1", "17", "x"} are cut to {"p1", "17"}.
        int placeholders = selection.length() - selection.replace("?", "").length();
        // Math.min stops Arrays.copyOf from padding with nulls when there are fewer arguments than
        // placeholders. For example, two '?' with one argument return just that one argument.
        return Arrays.copyOf(selectionArgs, Math.min(placeholders, selectionArgs.length));
    }

    /**
     * Reads selectionArgs[0], and selectionArgs[1] when present, before choosing a table, so
     * callers must pass at least one argument even for FAV. The second argument follows the row id
     * convention described on boundArgs. Whatever is parsed from it, boundArgs alone decides which
     * arguments reach the database.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, @NonNull String[] selectionArgs) {
        // Choose the table name, based on  the incoming URI pattern

        String id = selectionArgs[0];
        String follow = null;
        if (selectionArgs.length > 1) {
            follow = selectionArgs[1];
        }
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PLACES:
                long places_rowid = 0;
                try {
                    // A missing second argument gives parseLong(null), which throws
                    // NumberFormatException and leaves the value at 0.
                    places_rowid = Long.parseLong(follow);
                } catch (NumberFormatException | NullPointerException e) {
                    places_rowid = 0;
                }
                if (places_rowid > 0) {
                    // Example: the where clause "id = ?" with arguments {"p1", "17"} updates by
                    // place id alone; boundArgs drops the trailing row id.
                    count = dbHelper.update(PLACES_TABLE, values, where, boundArgs(where, selectionArgs));

                } else {
                    count = dbHelper.update(PLACES_TABLE, values, where, boundArgs(where, selectionArgs));
                }
                break;

            case PLACES_ID:
                // Segment 1 of places/17 is "17"; for PLACES_ID_URI it is "*".
                String placesId = uri.getPathSegments().get(1);
                long rowid = 0;
                try {
                    rowid = Long.parseLong(follow);
                } catch (NumberFormatException | NullPointerException e) {
                    rowid = 0;
                }

                // PLACES_ID_URI itself ends in "*" and leaves the row to the where clause; any
                // other last segment is the row id that insert returned.
                String[] updateArgs = boundArgs(where, selectionArgs);
                // Example: places/17 with the where clause "favourite = ?" and arguments {"1"}
                // becomes "rowid=? AND (favourite = ?)", bound to {"17", "1"}. The row id goes
                // first because its '?' comes first.
                if (!"*".equals(placesId)) {
                    ArrayList<String> rowArgs = new ArrayList<>(Arrays.asList(placesId));
                    if (updateArgs != null) rowArgs.addAll(Arrays.asList(updateArgs));
                    updateArgs = rowArgs.toArray(new String[0]);
                    where = "rowid" + "=?" + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                }
                count = dbHelper.update(PLACES_TABLE,
                        values,
                        where,
                        updateArgs);
                break;
            // Favourites are addressed only through the where clause. There is no FAV_ID case, so
            // favplaces/x reaches the default branch and throws.
            case FAV:
                count = dbHelper.update(FAV_TABLE,
                        values,
                        where,
                        boundArgs(where, selectionArgs));
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Like update, this reads selectionArgs[0] before matching, so an empty array throws
     * ArrayIndexOutOfBoundsException. PLACES and FAV bind only that first argument, so their where
     * clause is written for one '?'.
     */
    @Override
    public int delete(@NonNull Uri uri, String where, @NonNull String[] selectionArgs) {
        String id = selectionArgs[0];
        String follow = null;
        if (selectionArgs.length > 1) {
            follow = selectionArgs[1];
        }
        int count = 0;

        switch (uriMatcher.match(uri)) {
            case PLACES:
                long rowid = 0;
                try {
                    rowid = Long.parseLong(follow);
                } catch (NumberFormatException | NullPointerException e) {
                    rowid = 0;
                }
                if (rowid > 0) {
                    count = dbHelper.delete(PLACES_TABLE,
                            where,
                            new String[]{id});

                } else {
                    count = dbHelper.delete(PLACES_TABLE,
                            where,
                            new String[]{id});
                }
                break;
            case PLACES_ID:
                // Here every selection argument is bound after the row id. For example, places/17
                // with the where clause "type = ?" and arguments {"bar"} deletes where "rowid=?
                // AND (type = ?)", bound to {"17", "bar"}.
                String placesId = uri.getPathSegments().get(1);
                String[] deleteArgs = new String[selectionArgs.length + 1];
                deleteArgs[0] = placesId;
                System.arraycopy(selectionArgs, 0, deleteArgs, 1, selectionArgs.length);
                count = dbHelper.delete(PLACES_TABLE,
                        "rowid" + "=?"
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""),
                        deleteArgs);
                break;
            case FAV:
                count = dbHelper.delete(FAV_TABLE,
                        where,
                        new String[]{id});
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return count;
    }

    /**
     * Builds raw SQL for each match code and returns the helper's MatrixCursor. It returns null
     * when the helper is missing, the code is unmatched or the query throws. For the places list,
     * a single place, images and kelections, the selection follows WHERE directly, so it must be a
     * non-empty condition there. Only the favourites query accepts an empty selection.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {

        if (dbHelper == null) {
            return null;
        }

        // Only the places list adds its URI, so only that cursor gets a notification URI and sees
        // the notifyChange calls from applyBatch and bulkInsert.
        Set<Uri> notifyUris = new LinkedHashSet< Uri>();

        MatrixCursor crs = null;
        switch (uriMatcher.match(uri)) {
            case PLACES:
                notifyUris.add(uri);

                // Location and radius are read from Utils on every query. A null location turns
                // off all distance columns, bounds and index filters, leaving a plain filtered
                // list.
                LatLng ll = Utils.loadLocation(getContext());
                int radius = Utils.getmSpatialQueryRadius(getContext());
                boolean hasLocation = false;
                if (ll != null) {
                    hasLocation = true;
                }

                String current_loc = "";
                String current_loc_join = "";
                // MakePoint takes X then Y, so longitude goes first, matching the X = longitude
                // order of geom.
                if (hasLocation) {
                    //current_loc is a table with a single row holding the current location to be used
                    // as the base for the results distance readings
                    current_loc = "MakePoint(" + ll.longitude + ", " + ll.latitude + ", 4326)";
                    current_loc_join = ", (SELECT " + current_loc + " AS current_loc) t ";
                }

                String dist = "";
                if (hasLocation) {
                    // dist is selected only when a location exists, and the GROUP BY and ORDER BY
                    // clauses name it, so those clauses add dist under the same condition.
                    dist = ", ST_Distance(" + "t" + "." + "current_loc"
                            + ", " + "geom" + ", 1) As "
                            + "dist" + " ";
                }

                //    azimuth to places plus the current azimuth to compute the planner to north angle
                String az_to_att = " Degrees(ST_Azimuth(" + "t" + "." + "current_loc"
                        + ", " + "geom" + ")) ";

                String az_to_att_col = "";
                if (hasLocation) {
                    az_to_att_col = ", " + az_to_att + " As " + "az_to_att" + " ";
                }
                // The radius setting is divided by 1000 and then by 111.045. A setting of 5000
                // gives 5 / 111.045 ≈ 0.045, which MakeCircle uses as its radius in the same units
                // as the coordinates.
                double lat_radius_deg = radius / 1000.0 / 111.045;

                // ST_Envelope turns the circle into its bounding rectangle. The filter therefore
                // keeps points inside a square about 2 × 0.045 wide in the example above,
                // including its corners.
                String bounds_join = "";
                if (hasLocation) {
                    //bounds is a table with a single row holding the current location bounding box to be used
                    // as the base for the results filter
                    bounds_join = ", (SELECT ST_Envelope(MakeCircle("
                            + ll.longitude + ", " + ll.latitude + ", " + lat_radius_deg + ", 4326)) AS bounds) b ";
                }

                String calc_az = "";
                if (hasLocation) {
                    // With longitude as X, ST_Azimuth already is the bearing from north, clockwise.
                    calc_az = ", " + az_to_att + " AS az_computed";
                }

                String dist_order = "";
                if (hasLocation) {
                    dist_order = ", " + "dist";
                }

                String bounds_filter = "";
                String spatial_index_filter = "";
                if (hasLocation) {
                    bounds_filter = " AND ST_Contains(" + "b" + "." + "bounds"
                            + ", " + "geom" + ") ";
                    // SpatialIndex is SpatiaLite's virtual table over the index built by
                    // CreateSpatialIndex. It returns the rowids whose boxes meet search_frame, so
                    // only those rows reach ST_Contains. _id here is placestbl.rowid, aliased in
                    // the select list.
                    spatial_index_filter = " AND _id IN (SELECT rowid FROM SpatialIndex where f_table_name = '" + PLACES_TABLE
                            + "' AND search_frame = " + "b" + "." + "bounds" + ") ";
                }

                // Sort setting 0 sorts by distance only when a location exists, because dist is
                // absent otherwise. -1 and unknown values add no ORDER BY.
                String order_by = "";
                switch (Utils.getmSortOrder(getContext())) {
                    case 0:
                        order_by = hasLocation ? " ORDER BY " + "dist" + " ASC" : "";
                        break;
                    case 1:
                        order_by = " ORDER BY name ASC";
                        break;
                    case 2:
                        order_by = " ORDER BY rating DESC";
                        break;
                    case 3:
                        order_by = " ORDER BY pricelevel ASC";
                        break;
                    case -1:
                        order_by = "";
                        break;
                    default:
                        order_by = "";
                        break;
                }
                int max_places = Utils.getmMaxPoi(getContext());
                String limit = "";
                // A negative setting means no limit. 0 gives LIMIT 0 and an empty cursor; 20 gives
                // " LIMIT 20".
                if (max_places >= 0) {
                    limit = " LIMIT " + max_places;
                }

                String select_string = "placestbl.rowid AS _id, "
                        + "placestbl.id AS id, "
                        + "source, dateadded, dateedited, starteffective, endeffective, name, city, desc, longdesc, "
                        + "rating, telephone, types, address, attributions, pricelevel, website, latitude, longitude, "
                        + "type, favourite, image_fetch"
                        + dist;
                // Every non-aggregate column of the select list is grouped, so each place yields
                // one row while the two GROUP_CONCAT columns collect its types and images.
                String group_string = "_id, "
                        + "placestbl.id, "
                        + "source, dateadded, dateedited, starteffective, endeffective, name, city, desc, longdesc, "
                        + "rating, telephone, types, address, attributions, pricelevel, website, latitude, longitude, "
                        + "type, favourite, image_fetch"
                        + dist_order;
                // The two LEFT OUTER JOINs multiply rows: a place with 2 types and 3 images gives
                // 6 joined rows, which GROUP_CONCAT(DISTINCT ...) folds back into "t1,t2" and the
                // three comma-separated image values. A place with neither still appears, with
                // null type_val and image_val. The bounds and current location subqueries each add
                // one row, so they add columns without adding rows.
                String sqlCase = "SELECT " + select_string
                        + ", GROUP_CONCAT( DISTINCT " + TYPES_TABLE + "." + "type_val" + " ) AS " + "type_val" + ", GROUP_CONCAT( DISTINCT " + IMAGES_TABLE + "." + "image_val" + " ) AS " + "image_val"
                        + " FROM " + PLACES_TABLE
                        + " LEFT OUTER JOIN " + TYPES_TABLE
                        + " ON " + PLACES_TABLE + "." + "id" + " = " + TYPES_TABLE + "." + "id"
                        + " LEFT OUTER JOIN " + IMAGES_TABLE
                        + " ON " + PLACES_TABLE + "." + "id" + " = " + IMAGES_TABLE + "." + "id"
                        + bounds_join
                        + current_loc_join
                        + " WHERE " + selection
                        + bounds_filter
                        + spatial_index_filter
                        + " GROUP BY " + group_string
                        + order_by
                        + limit
                        + ";";
                try {
                    // The two calls differ only in the last flag passed to execSelectSql, chosen
                    // by whether a location exists.
                    if (hasLocation) {
                        crs = dbHelper.execSelectSql(sqlCase, boundArgs(selection, selectionArgs), false);
                    } else {
                        crs = dbHelper.execSelectSql(sqlCase, boundArgs(selection, selectionArgs), true);
                    }
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            case PLACES_ID:
                // Single-place lookup with no radius, bounds, sort or limit, so the place is
                // returned wherever it lies. The row is chosen by the selection; the URI's segment
                // is not read here.
                LatLng ll2 = Utils.loadLocation(getContext());
                boolean hasLocation2 = false;
                if (ll2 != null) {
                    hasLocation2 = true;
                }
                String current_loc_id = "";
                String dist_id = "";
                String az_to_att_id = "";
                String current_loc_join_id = "";
                String calc_az_id = "";

                if (hasLocation2) {
                    //current_loc is a table with a single row holding the current location to be used
                    // as the base for the results distance readings
                    current_loc_id = "MakePoint(" + ll2.longitude + ", " + ll2.latitude + ", 4326)";
                    current_loc_join_id = ", (SELECT " + current_loc_id + " AS current_loc) t ";
                }

                if (hasLocation2) {
                    dist_id = ", ST_Distance(" + "t" + "." + "current_loc"
                            + ", " + "geom" + ", 0) As "
                            + "dist" + " ";
                }

                //    azimuth to places plus the current azimuth to compute the planner to north angle
                String az_to_att_new = " Degrees(ST_Azimuth(" + "t" + "." + "current_loc"
                        + ", " + "geom" + ")) ";

                if (hasLocation2) {
                    // az_to_att and az_computed come from the same Degrees(ST_Azimuth(...))
                    // expression, so they hold the same value. Both are added only with a location
                    // because the expression refers to t.
                    az_to_att_id = ", " + az_to_att_new + " As " + "az_to_att" + " ";
                }

                if (hasLocation2) {
                    calc_az_id = ", " + az_to_att_new + " AS az_computed";
                }

                String select_string_id = "placestbl.rowid AS _id, "
                        + "placestbl.id AS id, "
                        + "source, dateadded, dateedited, starteffective, endeffective, name, city, desc, longdesc, "
                        + "rating, telephone, types, address, attributions, pricelevel, website, latitude, longitude, "
                        + "type, favourite, image_fetch"
                        + dist_id
                        + az_to_att_id
                        + calc_az_id;
                // The selection is prefixed with "placestbl.", so it must start with a placestbl
                // column. For example, "id = ?" becomes "placestbl.id = ?", which keeps id from
                // clashing with the id columns of the joined tables.
                String sqlCase_id = "SELECT DISTINCT " + select_string_id
                        + ", GROUP_CONCAT( DISTINCT " + TYPES_TABLE + "." + "type_val"
                        + ") AS " + "type_val" + ", "
                        + "GROUP_CONCAT( DISTINCT " + IMAGES_TABLE + "." + "image_val"
                        + ") AS " + "image_val"
                        + " FROM " + PLACES_TABLE
                        + " LEFT OUTER JOIN " + TYPES_TABLE
                        + " ON " + PLACES_TABLE + "." + "id" + " = " + TYPES_TABLE + "." + "id"
                        + " LEFT OUTER JOIN " + IMAGES_TABLE
                        + " ON " + PLACES_TABLE + "." + "id" + " = " + IMAGES_TABLE + "." + "id"
                        + current_loc_join_id
                        + " WHERE " + PLACES_TABLE + "." + selection
                        + " GROUP BY _id, placestbl.id, "
                        + "source, dateadded, dateedited, starteffective, endeffective, name, city, desc, longdesc, "
                        + "rating, telephone, types, address, attributions, pricelevel, website, latitude, longitude, "
                        + "type, favourite, image_fetch"
                        + ";";
                try {
                    crs = dbHelper.execSelectSql(sqlCase_id, boundArgs(selection, selectionArgs), false);
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            // No location logic is applied. An empty or null selection lists every favourite, and
            // the cursor gets no notification URI.
            case FAV:
                String sql_fav = "SELECT DISTINCT " + FAV_TABLE + ".rowid AS _id, "
                        + "id, "
                        + "name, "
                        + "type, "
                        + "latitude, "
                        + "longitude"
                        + " FROM " + FAV_TABLE
                        + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                        + ";";
                try {
                    crs = dbHelper.execSelectSql(sql_fav, boundArgs(selection, selectionArgs), false);
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            // Reads image_attr straight from placesimg and keeps duplicates, while the URL query
            // below uses DISTINCT.
            case IMAGES_ATTR:
                String sql_attr = "SELECT " + IMAGES_TABLE + "." + "image_attr"
                        + " FROM " + IMAGES_TABLE
                        + " WHERE " + selection
                        + ";";
                try {
                    crs = dbHelper.execSelectSql(sql_attr, boundArgs(selection, selectionArgs), false);
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            case IMAGES_URL:
                // The LEFT OUTER JOIN lets the selection name placestbl columns too. A column both
                // tables share, such as id, must be qualified with its table name.
                String sql_url = "SELECT DISTINCT " + IMAGES_TABLE + "." + "image_val"
                        + " FROM " + IMAGES_TABLE
                        + " LEFT OUTER JOIN " + PLACES_TABLE
                        + " ON " + IMAGES_TABLE + "." + "id" + " = " + PLACES_TABLE + "." + "id"
                        + " WHERE " + selection
                        + ";";
                try {
                    crs = dbHelper.execSelectSql(sql_url, boundArgs(selection, selectionArgs), false);
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            // Follows the same spatial pattern as the places list and reuses its radius,
            // lat_radius_deg and hasLocation variables. With a location, rows are filtered by box
            // and index and sorted by dist; without one they come back unsorted and unlimited.
            case KELECTIONS:
                LatLng kll = Utils.loadLocation(getContext());
                String kdist = "";
                String kcurrent_loc_join = "";
                String kcurrent_loc = "";
                String korder_by = "";
                String kbounds_filter = "";
                radius = Utils.getmSpatialQueryRadius(getContext());
                lat_radius_deg = radius / 1000.0 / 111.045;
                hasLocation = false;
                if (kll != null) {
                    hasLocation = true;
                }

                if (hasLocation) {
                    //current_loc is a table with a single row holding the current location to be used
                    // as the base for the results distance readings
                    kcurrent_loc = "MakePoint(" + kll.longitude + ", " + kll.latitude + ", 4326)";
                    kcurrent_loc_join = ", (SELECT " + kcurrent_loc + " AS current_loc) t ";
                    korder_by = " ORDER BY " + "dist" + " ASC";
                    kdist = ", ST_Distance(" + "t" + "." + "current_loc"
                            + ", " + "geom" + ", 1) As "
                            + "dist" + " ";
                }
                String kbounds_join = "";
                if (hasLocation) {
                    //bounds is a table with a single row holding the current location bounding box to be used
                    // as the base for the results filter
                    kbounds_join = ", (SELECT ST_Envelope(MakeCircle("
                            + kll.longitude + ", " + kll.latitude + ", " + lat_radius_deg + ", 4326)) AS bounds) b ";
                }
                String spatial_index_kfilter = "";
                if (hasLocation) {
                    kbounds_filter = " AND ST_Contains(" + "b" + "." + "bounds"
                            + ", " + "geom" + ") ";
                    spatial_index_kfilter = " AND _id IN (SELECT rowid FROM SpatialIndex where f_table_name = '" + KELECTIONS_TABLE
                            + "' AND search_frame = " + "b" + "." + "bounds" + ") ";
                }
                // sql_kel holds only the select list; SELECT is prefixed when sqlCase is rebuilt
                // below.
                String sql_kel = KELECTIONS_TABLE + ".rowid AS _id, "
                        + "id, "
                        + "google_name, "
                        + "iebc_name, "
                        + "ke_status, "
                        + "latitude, "
                        + "longitude" + " "
                        + kdist;

                sqlCase = "SELECT " + sql_kel
                        + " FROM " + KELECTIONS_TABLE
                        + kbounds_join
                        + kcurrent_loc_join
                        + " WHERE " + selection
                        + kbounds_filter
                        + spatial_index_kfilter
                        + korder_by
                        + ";";
                try {
                    crs = dbHelper.execSelectSql(sqlCase, boundArgs(selection, selectionArgs), false);
                } catch (jsqlite.Exception ex) {
                    Log.e(TAG, ex.getMessage());
                    crs = null;
                }
                break;
            default:
                break;
        }
        // notifyUris is empty for every code except PLACES, so this loop only touches the places
        // list cursor.
        for (Uri u : notifyUris) {
            if (crs != null) {
                crs.setNotificationUri(getContext().getContentResolver(), u);
            }
        }
        return crs;
    }

    /**
     * Pre-fills the results, resolves back-references, then applies every operation inside one
     * helper transaction. An OperationApplicationException is logged and the loop moves on, so
     * that operation's slot keeps its placeholder and later operations still run. A
     * RuntimeException rolls the transaction back and is rethrown. Notifications go out only after
     * the commit.
     */
    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        int i = 0;
        int count = operations.size();
        ContentProviderResult[] contentProviderResults =
                new ContentProviderResult[count];

        // Initialize the result set in case a database action never executes.
        // This pattern uses a relative Uri and adds the operation
        // number to it
        for (i = 0; i < count; i++) {
            // Each slot starts as PLACES_URI plus its index, for example .../places/2 for the
            // third operation, so the returned array never holds nulls.
            Uri persistedUri = Uri.withAppendedPath(
                    PLACES_URI, String.valueOf(i));
            ContentProviderResult result =
                    new ContentProviderResult(persistedUri);
            contentProviderResults[i] = result;
        }

        // Pass the result set to the operations in case they contain
        // back-references, then resolve the back-references.
        for (i = 0; i < count; i++) {
            //get the operation
            ContentProviderOperation cpo = operations.get(i);
            //pass it the results
            //this can throw IndexOutOfBoundsException if you specify forward references
            cpo.resolveValueBackReferences(contentProviderResults, i);

            cpo.resolveSelectionArgsBackReferences(
                    contentProviderResults, i);
        }
        // An empty batch skips the transaction and the notifications and returns the empty array.
        if (operations.size() > 0) {
            //store notification uris to avoid multiple notifications for same uri
            Set<Uri> notifySet = new LinkedHashSet< Uri>();
            //start transaction
            try {
                // A failed begin is only logged; the operations still run and the commit is still
                // attempted.
                dbHelper.begin();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            int k = 0;
            Uri uri = null;
            for (ContentProviderOperation operation : operations) {
                try {
                    //record notification uri
                    uri = operation.getUri();
                    if (uri != null) {
                        if (uri.toString().contains("/" + places_id)) {
                            uri = PLACES_URI;
                        }
                        notifySet.add(uri);
                    }
                    //apply operation
                    operation.resolveValueBackReferences(contentProviderResults, k);
                    // Resolves back-references again using the results of the operations applied
                    // so far. apply then calls back into this provider's insert, update or delete,
                    // which run inside the open transaction. k counts every operation, including
                    // any that threw the checked exception.
                    contentProviderResults[k] = operation.apply(this, contentProviderResults, k);
                } catch (OperationApplicationException e) {
                    Log.e(TAG, e.getMessage());
                } catch (RuntimeException e) {
                    // The batch ends here: its transaction is rolled back, not left open.
                    try {
                        dbHelper.rollback();
                    } catch (jsqlite.Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                    throw e;
                }
                ++k;
            }
            //end transaction
            try {
                // The commit runs even after logged OperationApplicationExceptions, so the
                // operations that succeeded are kept.
                dbHelper.commit();
            } catch (jsqlite.Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            //notify all
            for (Uri u : notifySet) {
                if (u != null)
                    getContext().getContentResolver().notifyChange(u, null);
            }
        }
        return contentProviderResults;
    }

    /**
     * Accepts only PLACES_URI and inserts each row with its own helper insert call, counting the
     * rows whose row id is positive. A row the helper rejects is skipped rather than stopping the
     * loop, but a missing coordinate throws. An empty array returns 0 before the URI is matched,
     * so it causes no exception and no notification.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, ContentValues[] values) {
        if (values.length == 0) return 0;

        int i = 0;
        int inserted = 0;
        long rowID;
        switch (uriMatcher.match(uri)) {
            case PLACES:

                double lat = 0, lng = 0;
                LatLng ll = null;
                for (i = 0; i < values.length; i++) {
                    ContentValues placeValues = values[i];
                    // getAsDouble unboxing throws NullPointerException on a row without latitude
                    // or longitude, and that ends the whole call.
                    lat = placeValues.getAsDouble("latitude");
                    lng = placeValues.getAsDouble("longitude");
                    ll = new LatLng(lat, lng);
                    rowID = dbHelper.insert(PLACES_TABLE, "nullhack", placeValues, "geom", ll);
                    if (rowID > 0) {
                        inserted++;
                    }
                }
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown URI " + uri);
        }

        // Fires once per call, even when nothing was inserted, and notifies the URI as passed, so
        // a places list cursor registered on PLACES_URI sees the change.
        getContext().getContentResolver().notifyChange(uri, null);
        // Return the number of rows inserted.
        return inserted;
    }

    /**
     * Creates an array whose runtime component type is clazz, for example getArray(String.class,
     * 3) gives a String[3] of nulls. The unchecked cast holds because Array.newInstance built
     * exactly that type.
     */
    private <E> E[] getArray(Class<E> clazz, int size) {
        @SuppressWarnings("unchecked") final E[] array =
                (E[]) Array.newInstance(clazz, size);
        return array;
    }

    /**
     * Prints the elements to standard output separated by ", ", with no trailing newline; an empty
     * array prints nothing.
     */
    @SuppressWarnings("unused")
    private void printArray(Object[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                System.out.print(", ");
            }
            System.out.print(arr[i]);
        }
    }

    /**
     * Each element must be a Collection<String>, or the cast throws ClassCastException. A single
     * value maps to its own string, an empty collection maps to null, and several values are
     * joined with commas, where a null or a value containing a comma becomes an empty field. For
     * example, ["a", "b,c", null, "d"] gives "a,,,d".
     */
    @SuppressWarnings("unused")
    private static String[] stringArray(Object[] not_of_string_type) {
        String[] tmp = new String[not_of_string_type.length];
        for (int i = 0; i < not_of_string_type.length; i++) {
            Collection<String> collection = (Collection<String>) not_of_string_type[i];
            Object[] values = collection.toArray(new String[collection.size()]);
            if (values.length == 1) {
                tmp[i] = values[0] == null ? null : values[0].toString();
            } else if (values.length < 1) {
                tmp[i] = null;
            } else {
                String in = null;
                int len = values.length;
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < len; j++) {
                    boolean null_chk = values[j] == null ? true : false;
                    if (null_chk) {
                        sb.append("");
                    } else {
                        in = values[j].toString();
                        if (in.contains(",")) {
                            sb.append("");
                        } else {
                            sb.append(in);
                        }
                    }

                    if (j < len - 1) {
                        sb.append(",");
                    }
                }
                tmp[i] = sb.toString();
            }
        }
        return tmp;
    }

    /**
     * Test if the spatial tools and functions work in the
     * current version of spatialite
     */
    private void testSRSDist() {
        // Exercises SpatiaLite functions: first walks spatial_ref_sys, then logs the distance from
        // every geom in placestbl to a fixed point. It uses the execSelectSql overload that takes
        // no bind arguments.
        Cursor cr = null;
        try {
            cr = dbHelper.execSelectSql("SELECT srid, auth_name, auth_srid FROM spatial_ref_sys;", false);
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.getMessage());
            cr = null;
        }
        String srid = null, auth_name = null, auth_srid = null;
        if (cr != null) {
            while (cr.moveToNext()) {

                String content = "srid: " + (srid = cr.getString(cr.getColumnIndex("srid"))) + " auth_name: "
                        + (auth_name = cr.getString(cr.getColumnIndex("auth_name"))) + " auth_srid: "
                        + (auth_srid = cr.getString(cr.getColumnIndex("auth_srid")));

            }
            cr.close();
        }
        String dist = null;
        // The fixed MakePoint also passes longitude first, so the distance follows the same axis
        // order as the stored geom.
        try {
            cr = dbHelper.execSelectSql("SELECT ST_Distance(geom, l.current_loc, 1) AS dist FROM "
                    + PLACES_TABLE + ", (SELECT MakePoint(121.506, 25.0421, 4326) AS current_loc) l;", false);
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        if (cr != null) {
            while (cr.moveToNext()) {
                try {
                    Log.i(TAG, "dist: " + (dist = cr.getString(cr.getColumnIndex("dist"))));

                } catch (NullPointerException | NumberFormatException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            cr.close();
        }
    }

}
