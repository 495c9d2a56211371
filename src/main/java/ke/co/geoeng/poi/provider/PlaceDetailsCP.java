/*
 * Caches place details in one SQLite table behind a content provider. A directory URI addresses
 * all rows, and the directory plus a text place id addresses one row. onCreate opens the database
 * through the nested helper, and every other method uses that one handle. Rows are keyed by a
 * caller-supplied text _id rather than a generated number, so insert builds the item URI from the
 * values it was given. Writes notify the content resolver so cursors from query reload, and
 * unsorted queries come back ordered by stored distance, lowest first.
 */
package ke.co.geoeng.poi.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PlaceDetailsCP extends ContentProvider {

	private static final String TAG = "PlacesDetailsCP";

	public static final Uri CONTENT_URI = Uri.parse("content://ke.co.geoeng.poi.placedetails/places");
	
	/**
	 * Column names shared with callers; each must match a column in DATABASE_CREATE, and
	 * ContentValues keyed by other names make insert or update fail.
	 */
	public static final String KEY_ID="_id";
	public static final String KEY_NAME="name";
	public static final String KEY_VICINITY="vicinity";
	public static final String KEY_LOCATION_LAT="latitude";
	public static final String KEY_LOCATION_LNG="longitude";
	public static final String KEY_ICON="icon";
	public static final String KEY_REFERENCE="reference";
	public static final String KEY_DISTANCE="distance";
	public static final String KEY_PHONE="phone";
	public static final String KEY_TYPES="types";
	public static final String KEY_VIEWPORT="viewport";
	public static final String KEY_ADDRESS="address";
	public static final String KEY_RATING="rating";
	public static final String KEY_URL="url";
	/**
	 * Declared LONG in the schema, which gets NUMERIC affinity in SQLite; whole-number timestamps
	 * are still stored as integers.
	 */
	public static final String KEY_LAST_UPDATE_TIME="lastupdatetime";
	public static final String KEY_FORCE_CACHE="forcecache";

	//Uri matchers
	private static final int PLACES=1;
	private static final int PLACE_ID=2;
	private static final UriMatcher uriMatcher;
	static{
		uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("ke.co.geoeng.poi.placedetails", "places", PLACES);
		// The wildcard takes any one segment, matching the text _id keys, so an id must fit in a
		// single path segment.
		uriMatcher.addURI("ke.co.geoeng.poi.placedetails", "places/*", PLACE_ID);
	}



	//database
	private SQLiteDatabase placesDB;
	private static final String DATABASE_NAME = "placedetails.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which empties the cache.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String PLACEDETAILS_TABLE="placedetails";

	private static class PlacesDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * _id is TEXT PRIMARY KEY, so inserting an _id already present fails and insert throws
		 * SQLException; FLOAT maps to REAL affinity, and LONG and BOOLEAN map to NUMERIC.
		 */
		private static final String DATABASE_CREATE="create table placedetails (_id TEXT primary key," +
				" name TEXT, vicinity TEXT," +
				" latitude FLOAT, longitude FLOAT," +
				" types TEXT, viewport TEXT," +
				" icon TEXT, reference TEXT," +
				" distance FLOAT, phone TEXT," +
				" address TEXT, rating FLOAT," +
				" url TEXT, lastupdatetime LONG," +
				" forcecache BOOLEAN); ";
						
        public PlacesDatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, 
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + 
					newVersion + ", which will destroy all old data");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + PLACEDETAILS_TABLE);
			onCreate(sqLiteDatabase);
		}
	}








	@Override
	public boolean onCreate(){
		Context context = getContext();
		PlacesDatabaseHelper dbHelper = new PlacesDatabaseHelper(context, 
				DATABASE_NAME, null, DATABASE_VERSION);   	
		try {
			placesDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			placesDB = null;
			Log.e(TAG, "Db Opening exception");
		}
		// false reports a failed load to the framework, and placesDB is left null.
		return (placesDB == null)?false:true;
	}


	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		//Get all places
		case PLACES:
			return "vnd.android.cursor.dir/vnd.geoeng.placedetail";
		//Get a single place.
		case PLACE_ID:
			return "vnd.android.cursor.item/vnd.geoeng.placedetail";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);

		}
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		//SQLiteQueryBuilder object
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		//Table to query
		queryBuilder.setTables(PLACEDETAILS_TABLE);


		//Restrict to a single row for an item URI.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case PLACE_ID:
			// SQLiteQueryBuilder ANDs this with any caller selection; places/abc restricts to
			// _id='abc'.
			queryBuilder.appendWhere(KEY_ID + "="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			break;
		case PLACES:
			break;
		}



		//Set default sort order, if none is set
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Unsorted queries come back with the lowest stored distance first.
			orderBy = KEY_DISTANCE+" ASC";
		} else {
			orderBy = sortOrder;
		}



		//Apply the query to the underlying database.
		Cursor c = queryBuilder.query(placesDB,
				projection,
				selection,
				selectionArgs,
				null, 
				null,
				orderBy);

		//Register the contexts ContentResolver to be notified if
		//the cursor result set changes.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		//Return a cursor to the query result.
		return c;
	}





	@Override
	public Uri insert(Uri uri, ContentValues values) {
		//Add a new place.
		long rowID = placesDB.insert(PLACEDETAILS_TABLE, "not_null", values);
		//If added successfully
		if (rowID > 0){
			// The appended segment is the text _id the item lookups match, e.g. _id abc gives
			// .../places/abc.
			Uri itemUri = CONTENT_URI.buildUpon().appendPath(values.getAsString(KEY_ID)).build();
			getContext().getContentResolver().notifyChange(itemUri, null);
			return itemUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count=0;
		switch (uriMatcher.match(uri)){ 
		//All places
		case PLACES:
			//delete all matching places.
			count = placesDB.delete(PLACEDETAILS_TABLE, selection, selectionArgs);
			break;
		//A single place.
		case PLACE_ID:
			//delete a specific place.
			count = placesDB.delete(PLACEDETAILS_TABLE,
					KEY_ID + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1))
					+ (!TextUtils.isEmpty(selection) ? 
							" AND (" + selection + ')' : ""), 
							selectionArgs);
			break;
		default: 
			throw new IllegalArgumentException("Unsupported URI: " + uri); 
		}
		// Sent even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}




	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count=0;
		String placeID; 
		switch (uriMatcher.match(uri)){ 
		//All places
		case PLACES:
			// Update all matching places.
			count = placesDB.update(PLACEDETAILS_TABLE, values, selection, selectionArgs);
			break;
		//A single place.
		case PLACE_ID:
			//Update a specific place.
			placeID = uri.getPathSegments().get(1);    		
			// If values change KEY_ID, the row moves to a new _id, so the item URI used here no
			// longer finds it.
			count = placesDB.update(PLACEDETAILS_TABLE, values, 
					KEY_ID + "=" + DatabaseUtils.sqlEscapeString(placeID)
					+ (!TextUtils.isEmpty(selection) ? 
							" AND (" + selection + ')' : ""), 
							selectionArgs);
			break; 
		default: 
			throw new IllegalArgumentException("Unknown URI "+ uri); 
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}	
}
