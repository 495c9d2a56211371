/*
 * Serves a single SQLite table of favourite places through a content provider. A directory URI
 * addresses the whole table, and the directory plus one path segment addresses a single row.
 * onCreate opens the database once through the nested helper, and query, insert, update and delete
 * all share that handle. Each write notifies the content resolver, so cursors returned by query,
 * which register on the URI they were asked for, can reload. Item URIs carry the autoincrement
 * _id, and the segment after favplaces is matched against that column.
 */
package ke.co.geoeng.poi.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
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

public class FavouritePlacesCP extends ContentProvider {

	private static final String TAG = "FavPlacesCP";

	/**
	 * Directory URI; insert appends the new row id to it, so row 5 comes back as .../favplaces/5.
	 */
	public static final Uri FAV_CONTENT_URI = Uri.parse("content://ke.co.geoeng.provider.fav/favplaces");

	//Uri matchers
	private static final int FAV =1;
	private static final int FAV_ID = 2;
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("ke.co.geoeng.provider.fav", "favplaces", FAV);
		// The wildcard accepts any single segment, not only digits, so favplaces/abc also matches
		// FAV_ID, while deeper paths such as favplaces/a/b match neither pattern.
		uriMatcher.addURI("ke.co.geoeng.provider.fav", "favplaces/*", FAV_ID);
	}



	//database
	private SQLiteDatabase favplacesDB;
	private static final String DATABASE_NAME = "favplaces.db";
	/**
	 * Raising this number runs onUpgrade on existing installs, which deletes every stored
	 * favourite.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String FAV_PLACES_TABLE="favplaces";

	private static class FavPlacesDBHelper extends SQLiteOpenHelper {
		/**
		 * _id is the row key used in item URIs; id is a separate text key whose UNIQUE constraint
		 * makes a second insert with the same id fail.
		 */
		private static final String FAV_DATABASE_CREATE = "create table " +
				FAV_PLACES_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"id TEXT NOT NULL UNIQUE, name TEXT, type TEXT, latitude FLOAT, longitude FLOAT); ";

		public FavPlacesDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			sqLiteDatabase.execSQL(FAV_DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, 
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + 
					newVersion + ", which will destroy all old data");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + FAV_PLACES_TABLE);
			// The table is recreated empty with the current schema, so the database is never left
			// without it after an upgrade.
			onCreate(sqLiteDatabase);
		}
	}








	@Override
	public boolean onCreate(){
		Context context = getContext();
		FavPlacesDBHelper dbHelper = new FavPlacesDBHelper(context, 
				DATABASE_NAME, null, DATABASE_VERSION);   	
		try {
			favplacesDB = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			favplacesDB = null;
			Log.d(TAG,"Database Opening exception.");
			e.printStackTrace();
		}
		// Returning false tells the framework the provider did not load; favplacesDB is left null
		// in that case.
		return (favplacesDB == null)?false:true;
	}


	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		//Get all fav places
		case FAV:
			return "vnd.android.cursor.dir/vnd.geoeng.favplace";
		//Get a fav place.
		case FAV_ID:
			return "vnd.android.cursor.item/vnd.geoeng.favplace";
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
		queryBuilder.setTables(FAV_PLACES_TABLE);


		//Restrict to a single row for an item URI.
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case FAV_ID:
			// Segment 1 is the part after favplaces, and escaping wraps it in quotes, so
			// favplaces/7 restricts to _id='7'; SQLiteQueryBuilder ANDs this with any caller
			// selection.
			queryBuilder.appendWhere("_id="
					+ DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
			break;
		case FAV:
			break;
		}



		//Set default sort order, if none is set
		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "name ASC";
		} else {
			orderBy = sortOrder;
		}



		//Apply the query to the underlying database.
		Cursor c = queryBuilder.query(favplacesDB,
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
		//Add a new fav.
		long rowID = favplacesDB.insert(FAV_PLACES_TABLE, "nullhack", values);
		//If added successfully
		if (rowID > 0){
			Uri itemUri = ContentUris.withAppendedId(FAV_CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(itemUri, null);
			return itemUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count=0;
		String favID; 
		switch (uriMatcher.match(uri)){ 
		//All fav places
		case FAV:
			//delete all matching fav places.
			count = favplacesDB.delete(FAV_PLACES_TABLE, selection, selectionArgs);
			break;
		//A single fav place.
		case FAV_ID:
			//delete a specific fav place.
			favID = uri.getPathSegments().get(1);    		
			// The caller's selection is added in parentheses after AND, so an OR inside it cannot
			// reach beyond the addressed row: favplaces/7 with name=? becomes _id='7' AND
			// (name=?).
			count = favplacesDB.delete(FAV_PLACES_TABLE, 
					"_id=" + DatabaseUtils.sqlEscapeString(favID)
					+ (!TextUtils.isEmpty(selection) ? 
							" AND (" + selection + ')' : ""), 
							selectionArgs);
			break; 
		default: 
			throw new IllegalArgumentException("Unsupported URI: " + uri); 
		}
		// Observers are told about the change even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}




	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count=0;
		String favID; 
		switch (uriMatcher.match(uri)){ 
		//All fav places
		case FAV:
			// Update all matching fav places.
			count = favplacesDB.update(FAV_PLACES_TABLE, values, selection, selectionArgs);
			break;
		//A single fav place.
		case FAV_ID:
			//Update a specific fav place.
			favID = uri.getPathSegments().get(1);    		
			// Same row restriction as delete: the path _id is ANDed with the caller's selection,
			// and values are written only to rows meeting both.
			count = favplacesDB.update(FAV_PLACES_TABLE, values, 
					"_id=" + DatabaseUtils.sqlEscapeString(favID)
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
