/*
 * Exposes a SpatiaLite database of places, their images and types, and favourites through a
 * content provider whose URIs are sorted into integer codes by a static UriMatcher. A private
 * helper subclass creates or upgrades the schema and holds the connection that inserts, updates,
 * deletes and queries go through; it is built in onCreate and closed in shutdown. The place-list
 * query builds one SQL string per call, adding distance, bearing and bounding-box terms only when
 * a saved location is available, and reads sort order, radius and row limit from Utils. applyBatch
 * wraps a list of operations in one begin, then commit or rollback, on that connection and
 * notifies the changed URIs afterwards.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.database.SpatialiteDatabase;
import ke.co.geoeng.poi.database.SpatialiteOpenHelper;

public class GooglePlacesCPNoJDBC extends ContentProvider {

	private static final String TAG = "GooglePlacesCPNoJDBC";

	// used for the UriMatcher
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

	private static final String GOOGLE_PLACES_DATABASE_NAME = "poiplaces.db";
	/**
	 * onUpgrade takes an incremental path only for the exact pairs 2 to 3 and 3 to 4; every other
	 * pair of old and new versions drops and recreates all tables.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String PLACES_TABLE = "placestbl";
	private static final String IMAGES_TABLE = "placesimg";
	private static final String TYPES_TABLE = "placestyp";
	private static final String FAV_TABLE = "favtbl";

	private static final String PLACES_IDX = "places_idx_id";
	private static final String IMAGES_IDX = "images_idx_id";
	private static final String TYPES_IDX = "types_idx_id";
	private static final String FAV_IDX = "fav_idx_id";

	private static final String PLACES_TYPEX = "places_idx_type";
	private static final String PLACES_RATINGX = "places_idx_rating";

	/**
	 * Path patterns for the matcher, where '*' matches one path segment of any text:
	 * places/abc/images matches IMAGES and places/abc/types/7 matches TYPES_ID, while imagesurl
	 * and imagesattr sit at the top level.
	 */
	private static final String places = "places";
	private static final String places_id = "places/*";
	private static final String images = "places/*/images";
	private static final String images_id = "places/*/images/*";
	private static final String types = "places/*/types";
	private static final String types_id = "places/*/types/*";
	private static final String fav = "favplaces";
	private static final String fav_id = "favplaces/*";
	private static final String images_url = "imagesurl";
	private static final String images_attr = "imagesattr";

	private static final String authority = "ke.co.geoeng.provider.place";

	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// The matcher is filled once when the class loads; a URI matching none of these gives
		// NO_MATCH, which getType, insert, update, delete and bulkInsert reject with
		// IllegalArgumentException, while query returns null for it.
		uriMatcher.addURI(authority, places, PLACES);
		uriMatcher.addURI(authority, places_id, PLACES_ID);
		uriMatcher.addURI(authority, images, IMAGES);
		uriMatcher.addURI(authority, images_id, IMAGES_ID);
		uriMatcher.addURI(authority, images_url, IMAGES_URL);
		uriMatcher.addURI(authority, images_attr, IMAGES_ATTR);
		uriMatcher.addURI(authority, types, TYPES);
		uriMatcher.addURI(authority, types_id, TYPES_ID);
		uriMatcher.addURI(authority, fav, FAV);
		uriMatcher.addURI(authority, fav_id, FAV_ID);

	}

	public static final Uri PLACES_URI = Uri.parse("content://" + authority
			+ "/" + places);
	/**
	 * Its path ends in a literal "*" segment, which the matcher still resolves to PLACES_ID
	 * because the wildcard accepts any single segment; applyBatch looks for this text when it
	 * picks the URIs to notify.
	 */
	public static final Uri PLACES_ID_URI = Uri.parse("content://" + authority
			+ "/" + places_id);
	public static final Uri FAV_URI = Uri.parse("content://" + authority + "/"
			+ fav);
	public static final Uri IMAGE_URL_URI = Uri.parse("content://" + authority	+ "/" 
			+ images_url);
	public static final Uri IMAGE_ATTR_URI = Uri.parse("content://" + authority	+ "/" 
			+ images_attr);
	

	/**
	 * Set in onCreate and left null when the helper constructor throws; query checks for null
	 * before using it.
	 */
	private SpatialDBHelper dbHelper;

	// ---------------------Class that creates and upgrades the database---
	private class SpatialDBHelper extends SpatialiteOpenHelper {
		
		/**
		 * onCreate runs these statements in a fixed order: spatial metadata first, then each table
		 * before the geometry column and the indexes that refer to it.
		 */
		private static final String SQL_DATABASE_INIT_SPATIAL = "SELECT InitSpatialMetaData(1)";

		private static final String SQL_CREATE_PLACES = "CREATE TABLE "    						   
				+ PLACES_TABLE + " ("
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
		 * Registers a 2D point column named geom in WGS 84 (SRID 4326); insert and bulkInsert name
		 * this column when they pass a LatLng built from latitude and longitude.
		 */
		private static final String SQL_PLACES_ADD_GEOM_COLUMN = "SELECT AddGeometryColumn ('"
				+ PLACES_TABLE + "', 'geom', 4326,  'POINT',  'XY'); ";
		/**
		 * Creates the R*Tree that the SpatialIndex virtual table searches in the place-list
		 * query's spatialIndexFilter.
		 */
		private static final String SQL_PLACES_GEOM_INDEX = "SELECT CreateSpatialIndex ('"
				+ PLACES_TABLE + "','geom');";
		private static final String SQL_PLACES_INDEX_ID = "CREATE INDEX "
				+ PLACES_IDX + " ON " + PLACES_TABLE + " (id);";
		private static final String SQL_PLACES_INDEX_TYPE = "CREATE INDEX "
				+ PLACES_TYPEX + " ON " + PLACES_TABLE + " (type);";
		private static final String SQL_PLACES_INDEX_RATING = "CREATE INDEX "
				+ PLACES_RATINGX + " ON " + PLACES_TABLE + " (rating);";
		
		/**
		 * The composite key (id, imageid) lets one place hold many images numbered by imageid; ON
		 * DELETE CASCADE removes a place's images together with the place when SQLite foreign-key
		 * enforcement is on.
		 */
		private static final String SQL_CREATE_PLACE_IMAGES = "CREATE TABLE "
				+ IMAGES_TABLE
				+ " ("
				+ "id TEXT NOT NULL, "
				+ "imageid INTEGER NOT NULL, " 
				+ "image_val TEXT NOT NULL, " 
				+ "image_attr TEXT, " 
				+ "back_ref INTEGER,  " 
				+ "CONSTRAINT pk_placesimg PRIMARY KEY (id,imageid), " 
				+ "CONSTRAINT fk_placesimg FOREIGN KEY (id) REFERENCES "
				+ PLACES_TABLE + " (id) ON DELETE CASCADE);";
		
		private static final String SQL_IMAGES_INDEX_ID = "CREATE INDEX "
				+ IMAGES_IDX + " ON " + IMAGES_TABLE + " (id);";
		
		private static final String SQL_CREATE_PLACE_TYPES = "CREATE TABLE "
				+ TYPES_TABLE
				+ " ("
				+ "id TEXT NOT NULL, "
				+ "typeid INTEGER NOT NULL, " 
				+ "type_val TEXT NOT NULL, "
				+ "back_ref INTEGER,  " 
				+ "CONSTRAINT pk_placestyp PRIMARY KEY (id,typeid), "
				+ "CONSTRAINT fk_placestyp FOREIGN KEY (id) REFERENCES "
				+ PLACES_TABLE + " (id) ON DELETE CASCADE);";
		
		private static final String SQL_TYPES_INDEX_ID = "CREATE INDEX "
				+ TYPES_IDX + " ON " + TYPES_TABLE + " (id);";
		
		/**
		 * Favourites keep their own copy of name, type and coordinates keyed by the place id and
		 * have no foreign key, so a favourite row stays when its place row is deleted.
		 */
		private static final String SQL_CREATE_FAV = "CREATE TABLE "
				+ FAV_TABLE
				+ " (id TEXT NOT NULL PRIMARY KEY, "
				+ "name TEXT, "
				+ "type TEXT, "
				+ "latitude FLOAT, "
				+ "longitude FLOAT); ";
		
		private static final String SQL_FAV_ADD_GEOM_COLUMN = "SELECT AddGeometryColumn ('"
				+ FAV_TABLE + "', 'geom', 4326,  'POINT',  'XY'); ";
		private static final String SQL_FAV_GEOM_INDEX = "SELECT CreateSpatialIndex ('"
				+ FAV_TABLE + "','geom');";
		
		private static final String SQL_FAV_INDEX_ID = "CREATE INDEX "
				+ FAV_IDX + " ON " + FAV_TABLE + " (id);";
		
		/**
		 * Forwards every argument to SpatiaLiteOpenHelper; the provider's onCreate passes null for
		 * path, key, algo and provider.
		 */
		private SpatialDBHelper(Context context, String name, int version,
				String path, String key, String algo, String provider)
				throws jsqlite.Exception, IOException {
			super(context, name, version, path, key, algo, provider);
		}

		/**
		 * A null db is turned into an exception so it lands in the same catch as SQL errors;
		 * statements after a failing one are not run, and the failure is only logged.
		 */
		@Override
		public void onCreate(SpatialiteDatabase db) {
			try {
				if (db == null) {
					throw new jsqlite.Exception ("stale connection");
				}else{
					
					// Creates the SpatiaLite metadata tables such as spatial_ref_sys and
					// geometry_columns, which AddGeometryColumn and CreateSpatialIndex below
					// depend on.
					db.exec(SQL_DATABASE_INIT_SPATIAL, null);
					
					db.exec(SQL_CREATE_FAV, null);
					db.exec(SQL_FAV_ADD_GEOM_COLUMN, null);
					db.exec(SQL_FAV_GEOM_INDEX, null);
					db.exec(SQL_FAV_INDEX_ID, null);
					
					db.exec(SQL_CREATE_PLACES, null);
					db.exec(SQL_PLACES_ADD_GEOM_COLUMN, null);
					db.exec(SQL_PLACES_GEOM_INDEX, null);
					db.exec(SQL_PLACES_INDEX_ID, null);
					db.exec(SQL_PLACES_INDEX_TYPE, null);
					db.exec(SQL_PLACES_INDEX_RATING, null);

					db.exec(SQL_CREATE_PLACE_IMAGES, null);
					db.exec(SQL_IMAGES_INDEX_ID, null);

					db.exec(SQL_CREATE_PLACE_TYPES, null);
					db.exec(SQL_TYPES_INDEX_ID, null);

				}

			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}

		}

		/**
		 * Called from the provider's shutdown; a failure while closing the connection is logged
		 * rather than thrown.
		 */
		@Override
		public void onDestroy(){
			try {
				closeConnection();
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SpatialiteDatabase db, int oldVersion,
				int newVersion) {
			
			try {
				if (db == null) {
					throw new jsqlite.Exception ("stale connection");
				}else{	
					// Only exact version pairs take these paths: 2 to 3 adds the type and rating
					// indexes, 3 to 4 adds the image and type id indexes, and a jump such as 2 to
					// 4 falls to completeUpgrade and loses all stored data.
					if (oldVersion == 2 && newVersion == 3){
						db.exec(SQL_PLACES_INDEX_TYPE, null);
						db.exec(SQL_PLACES_INDEX_RATING, null);					
					}else if (oldVersion == 3 && newVersion == 4){
						db.exec(SQL_IMAGES_INDEX_ID, null);
						db.exec(SQL_TYPES_INDEX_ID, null);
					}else{				
						// any other version change rebuilds the whole database
						completeUpgrade(db, oldVersion, newVersion);
					}
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Drops and recreates every table; geometry_columns is initialised first so the DELETE
		 * statements below find it, the child tables that reference placestbl are dropped before
		 * placestbl, and the geom registrations are deleted so onCreate's AddGeometryColumn can
		 * register them again.
		 */
		private void completeUpgrade(SpatialiteDatabase db, int oldVersion,
				int newVersion) {
			try {
				if (db == null) {
					throw new jsqlite.Exception ("stale connection");
				}else{	
					db.exec(SQL_DATABASE_INIT_SPATIAL, null);				
					Log.w(TAG, "Upgrading database from version " + oldVersion
							+ " to " + newVersion
							+ ", which will destroy all old data.");
	
					db.exec("DROP TABLE IF EXISTS " + FAV_TABLE, null);
					db.exec("DROP TABLE IF EXISTS " + IMAGES_TABLE, null);
					db.exec("DROP TABLE IF EXISTS " + TYPES_TABLE, null);
					db.exec("DROP INDEX IF EXISTS " + PLACES_IDX, null);
					db.exec("DROP INDEX IF EXISTS " + PLACES_TYPEX, null);
					db.exec("DROP INDEX IF EXISTS " + PLACES_RATINGX, null);
					db.exec("DROP INDEX IF EXISTS " + FAV_IDX, null);
					db.exec("DROP INDEX IF EXISTS " + IMAGES_IDX, null);
					db.exec("DROP INDEX IF EXISTS " + TYPES_IDX, null);
					
					db.exec("DELETE FROM geometry_columns WHERE f_table_name = '"
							+ PLACES_TABLE + "' AND f_geometry_column = 'geom';", null);
					db.exec("DELETE FROM geometry_columns WHERE f_table_name = '"
							+ FAV_TABLE + "' AND f_geometry_column = 'geom';", null);
					
					db.exec("DROP TABLE IF EXISTS " + PLACES_TABLE, null);
	
					onCreate(db);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}

		}

	}

	@Override
	@Nullable
	public String getType(Uri uri) {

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

	/**
	 * Opens or creates poiplaces.db through the helper and returns isOpened(); when the
	 * constructor throws, dbHelper stays null and the method returns false.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		boolean success;
		try {
			dbHelper = new SpatialDBHelper(context, GOOGLE_PLACES_DATABASE_NAME,
					DATABASE_VERSION, null, null, null, null);
			success = dbHelper.isOpened();
		} catch (SQLiteException | IOException | jsqlite.Exception e) {
			Log.d(TAG, "Database Opening exception.");
			e.printStackTrace();
			success = false;
		}

		return success;
	}
	
	/**
	 * Closes the helper's connection before the framework's own shutdown; dbHelper has to be
	 * non-null here, so this depends on onCreate having succeeded.
	 */
	@Override
	public void shutdown (){		
		dbHelper.onDestroy();	
		super.shutdown();	
	}

	/**
	 * Places and favourites need latitude and longitude, because getAsDouble returns null for a
	 * missing key and unboxing it throws NullPointerException. A positive row id gives the URI
	 * with that id appended, so rowId 7 on .../places gives .../places/7; any other value gives
	 * null. No change notification is sent from here.
	 */
	@Override
	@Nullable
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;

		switch (uriMatcher.match(uri)) {
		case PLACES:
			double lat = values.getAsDouble("latitude");
			double lng = values.getAsDouble("longitude");
			rowId = dbHelper.insert(PLACES_TABLE, "nullhack", values, "geom",
					new LatLng(lat, lng));
			break;
		case IMAGES:
			rowId = dbHelper.insert(IMAGES_TABLE, "nullhack", values, null, null);
			break;
		case TYPES:
			rowId = dbHelper.insert(TYPES_TABLE, "nullhack", values, null, null);
			break;
		case FAV:
			double favLat = values.getAsDouble("latitude");
			double favLng = values.getAsDouble("longitude");
			rowId = dbHelper.insert(FAV_TABLE, "nullhack", values, "geom",
					new LatLng(favLat, favLng));
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		if (rowId > 0) {
			return ContentUris.withAppendedId(uri, rowId);
		}
		return null;
	}

	/**
	 * The leading selection arguments, one for each '?' of the selection (none without a
	 * selection). Callers of "id = ?" pass the place id and then its row id, which no
	 * placeholder takes.
	 */
	private static String[] boundArgs(String selection, String[] selectionArgs) {
		if (selection == null || selectionArgs == null) {
			return new String[0];
		}
		// Counts '?' by the length lost when they are removed: "id = ? AND type = ?" with args
		// {"a","b","c"} has 2 placeholders and yields {"a","b"}; a '?' inside a quoted literal is
		// counted too.
		int placeholders = selection.length() - selection.replace("?", "").length();
		return Arrays.copyOf(selectionArgs, Math.min(placeholders, selectionArgs.length));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// one selection argument is bound for each '?', a second one is optional
		String[] whereArgs = boundArgs(selection, selectionArgs);
		// Holds the second selection argument, or null when fewer than two are given; with an "id
		// = ?" selection this is the row id that boundArgs leaves out.
		String extraArg = selectionArgs != null && selectionArgs.length > 1 ? selectionArgs[1] : null;
		int count;

		switch (uriMatcher.match(uri)) {
		case PLACES: {
			long extraValue = 0;
			try {
				extraValue = Long.parseLong(extraArg);
			} catch (NumberFormatException | NullPointerException e) {
			}
			count = dbHelper.update(PLACES_TABLE, values, selection, whereArgs);
			break;
		}
		// Updates by the caller's selection alone; the id segment of the URI is not added to the
		// where clause.
		case PLACES_ID:
			count = dbHelper.update(PLACES_TABLE, values, selection, whereArgs);
			break;
		case FAV:
			count = dbHelper.update(FAV_TABLE, values, selection, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// one selection argument is bound for each '?', a second one is optional
		String[] whereArgs = boundArgs(selection, selectionArgs);
		String extraArg = selectionArgs != null && selectionArgs.length > 1 ? selectionArgs[1] : null;
		int count = 0;

		switch (uriMatcher.match(uri)) {
		case PLACES: {
			long extraValue = 0;
			try {
				extraValue = Long.parseLong(extraArg);
			} catch (NumberFormatException | NullPointerException e) {
			}
			// Deleting places also removes their image and type rows through ON DELETE CASCADE
			// when foreign keys are enforced; favourites are left untouched.
			count = dbHelper.delete(PLACES_TABLE, selection, whereArgs);
			break;
		}
		case PLACES_ID:
			// The second path segment is compared with rowid, not the text id: .../places/15 with
			// selection "type = ?" and args {"cafe"} runs "rowid=? AND (type = ?)" with
			// {"15","cafe"}. The parentheses keep an OR in the caller's selection from escaping
			// the rowid condition.
			String id = uri.getPathSegments().get(1);
			String[] idArgs = new String[whereArgs.length + 1];
			idArgs[0] = id;
			System.arraycopy(whereArgs, 0, idArgs, 1, whereArgs.length);
			count = dbHelper.delete(PLACES_TABLE, "rowid=?"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
					idArgs);
			break;
		case FAV:
			count = dbHelper.delete(FAV_TABLE, selection, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return count;
	}

	@Override
	@Nullable
	public Cursor query(Uri uri, String[] projection, String select,
			String[] selectionArgs, String sortOrder) {

		// Returns null when onCreate could not open the database; unmatched URIs and the IMAGES,
		// TYPES and TYPES_ID codes also end with a null cursor because they build no query.
		if (this.dbHelper == null) {
			return null;
		}

		Cursor cursor = null;
		Set<Uri> notifyURIs = new LinkedHashSet<Uri>();

		switch (uriMatcher.match(uri)) {
		case PLACES:

			// Only this case registers a notification URI, so only place-list cursors are told
			// about later notifyChange calls on that URI.
			notifyURIs.add(uri);
			// With no saved location, every distance, azimuth and bounding-box fragment below
			// becomes an empty string and the query lists places without spatial filtering.
			LatLng position = Utils.loadLocation(getContext());
			
			int radius = Utils.getmSpatialQueryRadius(getContext());
			boolean setGeoloc = (position != null);

			// MakePoint takes longitude first and latitude second, in the CRS given by
			// Constants.CRS_GEO.
			String currentLoc = setGeoloc ? "MakePoint(" + position.longitude + ", " + position.latitude
					+ ", " + Constants.CRS_GEO + ")" : "";
			// The one-row derived table t holds the current point and is cross-joined, so every
			// place row can use t.current_loc; dist is ST_Distance from that point to geom with 1
			// as the third argument, and az_from_att is ST_Azimuth converted from radians to
			// degrees.
			String currentLocJoin = setGeoloc ? ", (SELECT " + currentLoc+ " AS current_loc) t "
							: "", distCol = setGeoloc ? ", "
							+ "ST_Distance(" 
							+ "t" + "." + "current_loc" + ", "
							+ "geom" + ", 1) As "
							+ "dist" + " " : "", azCol = setGeoloc ? ", "
							+ "Degrees(ST_Azimuth(" 
							+ "t" + "." + "current_loc" + ", "
							+ "geom" + ")) As "
							+ "az_from_att" + " "
							: "";
			
			// search radius in metres converted to degrees (111.045 km per degree)
			String boundsJoin = setGeoloc ? ", (SELECT ST_Envelope(" +
							"MakeCircle(" + 
							position.longitude + ", " + position.latitude + ", " + 
							(radius / 1000.0 / 111.045) + ", " + Constants.CRS_GEO + "))" +
							" AS bounds) b " : "";
			// dist and az_from_att are added to GROUP BY exactly when they are selected.
			String distGroup = setGeoloc ? ", " + "dist" : "";
			String azGroup = setGeoloc ? ", " + "az_from_att" : "";
			
			// b.bounds is the envelope of a circle of radius / 1000 / 111.045 degrees around the
			// current point: a radius of 5000 gives about 0.045 degrees. The filter therefore
			// keeps places inside the square around that circle, not only those inside the circle.
			String boundsFilter = setGeoloc ? " AND ST_Contains(" 
							+ "b" + "." + "bounds" + ", "
							+ "geom" + ") " : "";
							
			// Restricts _id to the rowids whose SpatialIndex entries fall in the search frame
			// b.bounds, letting the R*Tree narrow the candidates before ST_Contains is checked.
			String spatialIndexFilter = setGeoloc ? " AND _id IN (SELECT rowid FROM SpatialIndex where f_table_name = '"	+ PLACES_TABLE+ "'" +
							" AND search_frame = " + "b" + "." + "bounds) " : "";
		
			String	sortBy = "";
			String limitTo = "";
			
			// Code 0 sorts by distance only when a location is known; -1 and any unlisted code
			// leave the order to the database, 1 sorts by name, 2 puts the highest rating first
			// and 3 the lowest price level.
			switch (Utils.getmSortOrder(getContext())){
			case 0: sortBy = setGeoloc ? " ORDER BY " + "dist" + " ASC" : "";
															break;
			case -1:	break;
			case 1: sortBy = " ORDER BY " + "name" + " ASC";
														break;
			case 2: sortBy = " ORDER BY " + "rating" + " DESC";
														break;
			case 3: sortBy = " ORDER BY " +  "pricelevel" + " ASC";
														break;	
			}

			int limit = Utils.getmMaxPoi(getContext());
			// A negative maximum means no LIMIT clause at all; a maximum of 20 appends " LIMIT
			// 20".
			limitTo = (limit < 0) ? "" : " LIMIT " + limit;
			
			// Creating the different fields that we need to extract from spatialite
			String grpc_type_vall = "GROUP_CONCAT" + "( DISTINCT "  + TYPES_TABLE + "." + "type_val" + " ) AS " + "type_val";
			
			// The LEFT OUTER JOINs produce one row per type and image pair, so a place with 3
			// types and 2 images gives 6 rows; GROUP BY folds them back into one, and DISTINCT
			// keeps each type and image once in the comma-joined lists.
			String grpc_img_vall = "GROUP_CONCAT" + "( DISTINCT "  + IMAGES_TABLE + "." + "image_val" + " ) AS " + "image_val";
			
			// Used in both the SELECT list and the GROUP BY, so a column added here appears in
			// both.
			final String grpc_param = "name"
					+ ", city"
					+ ", desc"
					+ ", longdesc"
					+ ", rating"
					+ ", telephone"
					+ ", types"
					+ ", address"
					+ ", attributions"
					+ ", pricelevel"
					+ ", website"
					+ ", latitude"
					+ ", longitude"
					+ ", type"
					+ ", favourite"
					+ ", image_fetch";
			
			// An empty selection becomes WHERE 1 so the spatial AND terms still follow a valid
			// condition; the caller's selection is inserted without parentheses, ahead of those
			// terms.
			String query_sql = "SELECT "
					+ "placestbl.rowid AS _id, "
					+ PLACES_TABLE + ".id AS id, "
					+ "source, "
					+ "dateadded, "
					+ "dateedited, "
					+ "starteffective, "
					+ "endeffective, "
					+ grpc_param				
					+ distCol + azCol
					+ ", " + grpc_type_vall
					+ ", " + grpc_img_vall
					+ " FROM " + PLACES_TABLE
					+ " LEFT OUTER JOIN " + TYPES_TABLE
					+ " ON " + PLACES_TABLE + ".id = " + TYPES_TABLE + ".id"
					+ " LEFT OUTER JOIN " + IMAGES_TABLE
					+ " ON " + PLACES_TABLE + ".id = " + IMAGES_TABLE + ".id"
					+ boundsJoin + currentLocJoin
					+ " WHERE " 
					+ (TextUtils.isEmpty(select) ? "1" : select) 
					+ boundsFilter + spatialIndexFilter
					+ " GROUP BY "
					+ "_id, " + PLACES_TABLE + ".id, "
					+ "source, "
					+ "dateadded, "
					+ "dateedited, "
					+ "starteffective, "
					+ "endeffective, "
					+ grpc_param		
					+ distGroup + azGroup
					+ sortBy + limitTo
					+ ";";
			
			// A jsqlite failure is only logged and leaves cursor null; the last argument is true
			// only when no location is known.
			try {				
				if (setGeoloc)
					cursor = dbHelper.execSelectSql(query_sql, boundArgs(select, selectionArgs), false);
				else{
					cursor = dbHelper.execSelectSql(query_sql, boundArgs(select, selectionArgs), true);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
			}

			break;
		
		// The selection is appended directly after "placestbl.", so it must begin with a placestbl
		// column name: "id = ?" becomes "WHERE placestbl.id = ?".
		case PLACES_ID:
			LatLng position1 = Utils.loadLocation(getContext());
			
			boolean setGeoloc1 = (position1 != null);

			String currentLoc1 = setGeoloc1 ? "MakePoint(" + position1.longitude + ", " + position1.latitude
					+ ", " + Constants.CRS_GEO + ")" : "";
			// Uses the same one-row current-point table t as the list query, but passes 0 as the
			// third ST_Distance argument and adds no azimuth, bounds, sort or limit.
			String currentLocJoin1 = setGeoloc1 ? ", (SELECT " + currentLoc1+ " AS current_loc) t "
							: "", distCol1 = setGeoloc1 ? ", "
							+ "ST_Distance(" 
							+ "t" + "." + "current_loc" + ", "
							+ "geom" + ", 0) As "
							+ "dist" + " " : "";			
			
			String grpc_type_vall1 = "GROUP_CONCAT" + "( DISTINCT " + TYPES_TABLE + "." + "type_val" + ") AS " + "type_val";
			
			String grpc_img_vall1 = "GROUP_CONCAT" + "( DISTINCT " + IMAGES_TABLE + "." + "image_val" + ") AS " + "image_val";
			
			final String grpc_param1 = "name"
					+ ", city"
					+ ", desc"
					+ ", longdesc"
					+ ", rating"
					+ ", telephone"
					+ ", types"
					+ ", address"
					+ ", attributions"
					+ ", pricelevel"
					+ ", website"
					+ ", latitude"
					+ ", longitude"
					+ ", type"
					+ ", favourite"
					+ ", image_fetch";
						
			String query_sql1 = "SELECT DISTINCT "
					+ "placestbl.rowid AS _id, "
					+ PLACES_TABLE + ".id AS id, "
					+ "source, "
					+ "dateadded, "
					+ "dateedited, "
					+ "starteffective, "
					+ "endeffective, "
					+ grpc_param1
					+ distCol1
					+ ", " + grpc_type_vall1
					+ ", " + grpc_img_vall1
					+ " FROM " + PLACES_TABLE
					+ " LEFT OUTER JOIN " + TYPES_TABLE
					+ " ON " + PLACES_TABLE + ".id = " + TYPES_TABLE + ".id"
					+ " LEFT OUTER JOIN " + IMAGES_TABLE
					+ " ON " + PLACES_TABLE + ".id = " + IMAGES_TABLE + ".id"
					+ currentLocJoin1
					+ " WHERE placestbl."
					+ select 
					+ " GROUP BY "
					+ "_id, " + PLACES_TABLE + ".id, "
					+ "source, "
					+ "dateadded, "
					+ "dateedited, "
					+ "starteffective, "
					+ "endeffective, "
					+ grpc_param1		
					+ ";";
			
			// Both branches pass false, so a known location only changes the SQL text here.
			try {				
				if (setGeoloc1){
					cursor = dbHelper.execSelectSql(query_sql1, boundArgs(select, selectionArgs), false);
				}else{
					cursor = dbHelper.execSelectSql(query_sql1, boundArgs(select, selectionArgs), false);
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
			}
			break;
		// Reads favourites directly from favtbl; a non-empty selection goes into WHERE, and its
		// arguments are trimmed to the placeholder count by boundArgs.
		case FAV:
			try {
				String cols = "favtbl" + "." + "rowid AS " + "_id" + ", "
						+  "id" + ", "
						+ "name" + ", "
						+ "type" + ", "
						+ "latitude" + ", "
						+ "longitude";
				String query_sql4 = "SELECT DISTINCT " + cols
						+ " FROM " + FAV_TABLE
						+ (TextUtils.isEmpty(select) ? "" : " WHERE " + select)
						+ ";";
				cursor = dbHelper.execSelectSql(query_sql4, boundArgs(select, selectionArgs), false);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
			}
			break;
		// Joins placestbl so the selection can test place columns as well as image columns;
		// DISTINCT drops repeated image values.
		case IMAGES_URL:

			String query_sql5 = "SELECT DISTINCT "
					+ IMAGES_TABLE + "." + "image_val" 
					+ " FROM " + IMAGES_TABLE
					+ " LEFT OUTER JOIN " + PLACES_TABLE
					+ " ON " + IMAGES_TABLE + ".id = " + PLACES_TABLE + ".id"
					+ (TextUtils.isEmpty(select) ? "" : " WHERE " + select) + ";";

			try {
				cursor = dbHelper.execSelectSql(query_sql5, boundArgs(select, selectionArgs), false);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
			}
			break;
		// Reads image_attr from placesimg alone, one row per matching image, with no join to
		// places.
		case IMAGES_ATTR:

			String query_sql6 = "SELECT "
					+ IMAGES_TABLE + "." + "image_attr" 
					+ " FROM " + IMAGES_TABLE
					+ (TextUtils.isEmpty(select) ? "" : " WHERE " + select) + ";";

			try {
				cursor = dbHelper.execSelectSql(query_sql6, boundArgs(select, selectionArgs), false);
			} catch (jsqlite.Exception e) {
				Log.e(TAG, e.getMessage());
			}
			break;
		// These codes match but build no query, so query returns null for them.
		case IMAGES:
			break;
		case TYPES:
			break;
		case TYPES_ID:
			break;
		}

		// make sure that potential listeners are getting notified
		for (Uri u : notifyURIs) {
			if (cursor != null)
				cursor.setNotificationUri(getContext().getContentResolver(), u);
		}

		return cursor;
	}
	
	
	/**
	 * Runs every operation inside one helper transaction and returns one result per operation.
	 * Before anything runs, each slot holds PLACES_URI with its own index appended, so slot 2
	 * holds .../places/2.
	 */
	@NonNull
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		
		
		int numOperations = operations.size();
		// every result is preset to a placeholder uri under PLACES_URI
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		for (int i = 0; i < numOperations; i++) {
			Uri u = Uri.withAppendedPath(PLACES_URI,String.valueOf(i));
			results[i] = new ContentProviderResult(u);
		}

		// Back references
		for (int i = 0; i < numOperations; i++) {
			ContentProviderOperation operation = operations.get(i);
			operation.resolveValueBackReferences(results, i);
			operation.resolveSelectionArgsBackReferences(results, i);
		}
		
		// An empty list skips the transaction and the notifications and returns an empty array.
		if (operations.size() > 0) {
			Set<Uri> notifyURIs = new LinkedHashSet<Uri>();
			
			// A failure to begin is only logged; the operations still run, and commit or rollback
			// is still attempted afterwards.
			try {
            	dbHelper.begin();

            } catch (jsqlite.Exception e) {
            	Log.e(TAG, e.getMessage());
            	e.printStackTrace();
            } 
			
			
			// Counts the operations that finished; it equals numOperations only when the loop ends
			// without an exception.
			int applied = 0;
			try {
				for (ContentProviderOperation operation : operations) {
					
					try {
						final Uri u = operation.getUri();
						if (u != null)
						if (u.toString().contains("/places/*")){
							notifyURIs.add(PLACES_URI);
						}else{
							notifyURIs.add(u);
						}
						
						operation.resolveValueBackReferences(results, applied);
		                // apply receives the results gathered so far, so back references to
		                // earlier operations see their real results, while later slots still hold
		                // the placeholders.
		                results[applied] = operation.apply(this, results, applied);
					} catch (OperationApplicationException e) {
	            		// The exception is rethrown; the finally block then finds applied below
	            		// numOperations and rolls the batch back.
	            		Log.e(TAG, e.getMessage());
	            		throw e;
					}
					applied++;
				}
			} finally {
				// commit when every operation was applied, else roll the whole batch back
				try {
					if (applied == numOperations)
		            	dbHelper.commit();
					else
						dbHelper.rollback();
	            } catch (jsqlite.Exception e) {
	            	Log.e(TAG, e.getMessage());
	            	e.printStackTrace();
	            }
			}

            // notify
            for (Uri uri : notifyURIs)
                if (uri != null)
                getContext().getContentResolver().notifyChange(uri, null);
		}

		// Slots of operations that ran hold their apply results; when an exception is thrown, no
		// array is returned and no change is notified.
		return results;
	}
	
	/**
	 * An empty array returns 0 before the URI is checked; otherwise only the place-list URI is
	 * accepted. Rows go in one at a time with no helper transaction, so rows already inserted stay
	 * when a later one fails or throws, and each value needs latitude and longitude for the geom
	 * point. The URI is notified once, even when no row was inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
	    
		if (values.length == 0) {
	        return 0;
	    }
		int numInserted = 0;
		
	    int match = uriMatcher.match(uri);
	    if (match != PLACES) {
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    
		for (ContentValues value : values) {
			double lat = value.getAsDouble("latitude");
			double lng = value.getAsDouble("longitude");
			LatLng position = new LatLng(lat, lng);
  			long rowId = dbHelper.insert(PLACES_TABLE, "nullhack",
					value, "geom", position);
			if (rowId > 0)
				numInserted++;
		}

		// Notifying the changes
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;

	    
	}
	
    /**
     * Builds an array whose runtime component type is type, so the unchecked cast to E[] holds;
     * getArray(String.class, 3) gives a String[3] of nulls.
     */
    private <E> E[] getArray(Class<E> type, int size) {
        @SuppressWarnings("unchecked")E[] result = (E[]) Array.newInstance(type, size);
        return result;
    }
    /**
     * Writes the elements to standard output separated by ", ", with no trailing newline.
     */
    private void printArray(Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (i > 0) System.out.print(", ");
            System.out.print(array[i]);
        }
    }
	/**
	 * Turns each element, which must be a Collection, into one string; toArray into a String[]
	 * throws ArrayStoreException if the collection holds anything other than Strings, and
	 * ClassCastException follows for an element that is not a Collection.
	 */
	private static String[] stringArray(Object[] collections) {

		String[] strings = new String[collections.length];
		for (int i = 0; i < collections.length; i++) {
			Collection<?> collection = ((Collection<?>)collections[i]);
			Object[] values = collection.toArray(new String[collection.size()]);
			// A single element is returned as it is, even if it contains a comma; an empty
			// collection gives null.
			if (values.length == 1) {
            strings[i] = (values == null || values[0] == null) ? null : values[0].toString();
	        } else {
	        	if (values.length < 1) {
	                strings[i] = null;
	            } else {
	            // Joins with commas, writing an empty field for each null or comma-containing
	            // element so the field count stays equal to the element count: {"a", null, "b,c",
	            // "d"} gives "a,,,d".
	            int iMax = values.length;
	            StringBuilder sb = new StringBuilder();
	            for (int j = 0; ; j++) {
	            	if (values[j] == null) {
	                    sb.append("");
	                }
	            	else{
	            		Object value = values[j].toString();
	            		// values that contain the separator are left out
	            		if (value.toString().contains(","))
	            			sb.append("");
	            		else
	            			sb.append(value);
	            	}
	                if (j == iMax - 1) {
	                    strings[i] = sb.toString();
	                    break;
	                }
	                sb.append(",");
	            }
	            }
	        }
			
			
		}
		
		return strings;
	}

	/**
	 * Reads every spatial_ref_sys row and discards the values, then logs at info level the
	 * ST_Distance from each place's geom to a fixed point built with MakePoint; each cursor is
	 * closed after it has been read.
	 */
	private void testSRSDist() {
    	
    	Cursor cursor = null;
        String query = "SELECT srid, auth_name, auth_srid FROM spatial_ref_sys;";
		try {
			cursor = dbHelper.execSelectSql(query, false);
      	
		} catch (jsqlite.Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		if (cursor != null){
			while (cursor.moveToNext()){
				cursor.getString(cursor.getColumnIndex("srid"));
				cursor.getString(cursor.getColumnIndex("auth_name"));
				cursor.getString(cursor.getColumnIndex("auth_srid"));
			}
			cursor.close();
		}
		
		query = "SELECT ST_Distance(geom, l.current_loc, 1) AS dist FROM " + PLACES_TABLE + ", (SELECT MakePoint(121.506, 25.0421, 4326) AS current_loc) l;";
		try {
			cursor = dbHelper.execSelectSql(query, false);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		if (cursor != null){
			while (cursor.moveToNext()){
				try {
					String dist = cursor.getString(cursor.getColumnIndex("dist"));
					Log.i(TAG , "dist: " + dist);
				} catch (NullPointerException e) {
					Log.e(TAG, e.getMessage());
				}catch (NumberFormatException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			cursor.close();
		}
	}

}
