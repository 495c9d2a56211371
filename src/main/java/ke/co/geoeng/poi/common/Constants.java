/*
 * Gathers the app's fixed values in one place: preference keys, SQL fragments, table and column
 * names for the Spatialite store, intent extras and actions, request codes, Wear paths, web
 * service settings and place type codes. Every member is public static final. The String literals
 * and primitive values are compile-time constants, which Java copies into each class compiled
 * against them, so changing one means rebuilding the classes that use it. The two base URLs are
 * the exception: they come from System.getProperty, so their values are fixed when this class is
 * first loaded, not when callers are compiled. LOGGING_LEVEL is Level.ALL, the java.util.logging
 * level that lets messages of every severity through.
 */
package ke.co.geoeng.poi.common;

import java.util.logging.Level;

public class Constants {
	/**
	 * Private so the class cannot be instantiated; all members are static and are read as
	 * Constants.NAME.
	 */
	private Constants() {
	}

	/***********************************************************/
	/************************ General **************************/
	/***********************************************************/
	public static final Level LOGGING_LEVEL = Level.ALL;

	/**
	 * The read timeout of 15000 is larger than the connection timeout of 10000 below, so once a
	 * connection is made a slow response gets one and a half times the connect allowance.
	 */
	public static final int URL_READ_TIMEOUT = 15000;
	public static final int URL_CONNECTION_TIMEOUT = 10000;
	// Base URL of the Places web API server; the property can point the app at a stand-in.
	public static final String PLACES_API_URL = System.getProperty("poi.places.url", "https://maps.googleapis.com/maps/api/place/");
	// Base URL of the Fusion Tables server; the property can point the app at a stand-in.
	public static final String FUSION_TABLES_URL = System.getProperty("poi.fusiontables.url", "https://www.googleapis.com/");
	public static final float COARSE_LOCATION_ACCURACY = 50;
	/**
	 * Because this is a constant true, any if on this flag is resolved when the code using it is
	 * compiled, so switching it off only takes effect after those classes are rebuilt.
	 */
	public static final boolean USE_MICRO_APP = true;

	public static final String EXTRA_TEST_MICROAPP = "test_microapp";

	/***********************************************************/
	/************************ Preferences **********************/
	/***********************************************************/
	public static final String PREFERENCES_LAT = "pref_lat";
	public static final String PREFERENCES_LNG = "pref_lng";
	public static final String PREFERENCES_HGT = "pref_hgt";

	public static final String PREF_POI_SETTINGS = "pref_poi_settings";

	public static final String PREF_LOCATION_SETTINGS = "pref_location_settings";
	public static final String PREF_TOGGLE_LOCATION_UPDATES = "pref_toggle_location_updates";
	public static final String PREF_TOGGLE_GEOFENCE = "pref_toggle_geofence";
	public static final String PREF_SPATIAL_QUERY_RADIUS = "pref_spatial_query_radius";
	public static final String PREF_GEOFENCE_RADIUS = "pref_geofence_radius";
	public static final String PREF_MAX_POI_SETTINGS = "pref_max_poi";

	public static final String PREF_MAPS_SETTINGS = "pref_maps_settings";
	/**
	 * The stored preference key is the string value, notifications_vibrate, not the constant's
	 * name; code that reads the setting by that literal key sees the same entry.
	 */
	public static final String PREF_NOTIFICATION_BEEP = "notifications_vibrate";
	public static final String PREF_NOTIFICATION_RING = "notifications_ring";
	public static final String PREF_NOTIFICATION_RINGTONE = "notifications_ringtone";
	public static final String PREF_SPATIALITE = "pref_spatialite";

    //user sortoder
	public static final String PREF_SORTORDER = "pref_sortorder";
    /**
     * These three keys hold different string values, so each names a separate preference entry and
     * none overwrites another.
     */
    public static final String PREF_SAVED_FILTER="pref_saved_filter";
    public static final String PREF_SAVED_FILTER_TYPE="pref_saved_filter_type";
    public static final String PREF_SAVED_SELECTED_TYPE ="pref_saved_selected_type";

    // Filter constants
    public static final String  FILTER_STARTS_WITH = "S";
    /**
     * Together with FILTER_STARTS_WITH above, the four filter codes are distinct single letters,
     * so a stored code maps back to exactly one kind of match when compared with equals.
     */
    public static final String  FILTER_ENDS_WITH = "E";
    public static final String  FILTER_EQUALS = "Q";
    public static final String  FILTER_CONTAINS = "C";

	public static final String PREF_SYNC_FREQUENCY = "sync_freq";
	/**
	 * This key differs from the spatial query radius and geofence radius keys above, so the three
	 * radius settings are stored independently.
	 */
	public static final String PREF_SEARCH_RADIUS = "pref_search_radius";
	public static final String PREF_RATING = "pref_rating";
	public static final String PREF_SELECTED_PLACES = "pref_selected_places";

	public static final String PREF_USER_ACCOUNT_NAME = "userAccountName";
	public static final String PREF_SERVICE_ACCOUNT_NAME = "serviceAccountName";

	/***********************************************************/
	/************************ Spatialite SQL *******************/
	/***********************************************************/
	public static final String JDBC_PREFIX = "jdbc:jsqlite:";
	/**
	 * Each keyword carries a space on both sides so pieces can be concatenated directly: joining x
	 * = 1, the AND keyword and y = 2 gives x = 1 AND y = 2 with no extra spacing.
	 */
	public static final String SQL_AND_KEYWORD = " AND ";
	public static final String SQL_OR_KEYWORD = " OR ";
	/**
	 * Text values are wrapped in this single quote, so the value abc becomes 'abc' in the SQL.
	 */
	public static final String SQL_TEXTDEL_OPERATOR = "'";
	public static final String SQL_EQUALS_KEYWORD = " = ";
	public static final String SQL_LIKE_KEYWORD = " LIKE ";
	/**
	 * In SQL LIKE this wildcard matches any run of characters, so '%abc%' matches text containing
	 * abc, 'abc%' text starting with it and '%abc' text ending with it.
	 */
	public static final String SQL_LIKE_OPERATOR = "%";
	public static final String KELECTIONS_PATH = "kelections";
	public static final String ID_PATH = "*";

	/**
	 * The paths from here to FAV_PATH are all different. TYPES_PATH has the same text as
	 * KEY_PLACE_TYPES, and IMAGES_PATH the same text as IMAGE_FILE_LOCATION, but they are separate
	 * constants, so editing one leaves the other unchanged.
	 */
	public static final String PLACES_PATH = "places";
	public static final String TYPES_PATH = "types";
	public static final String IMAGES_PATH = "images";
	public static final String IMAGES_ATTR_PATH = "imagesattr";
	public static final String IMAGES_URL_PATH = "imagesurl";
	public static final String FAV_PATH = "favplaces";

	/**
	 * Android's CursorAdapter expects a column named exactly _id. This key is not the same as
	 * KEY_PLACE below, whose column is id.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_DB_VERSION = "version";
	public static final String KEY_PLACE = "id";
	public static final String KEY_PLACE_NAME = "name";
	public static final String KEY_PLACE_DESC = "desc";
	public static final String KEY_PLACE_LONG_DESC = "longdesc";
	public static final String KEY_PLACE_ADDRESS = "address";
	public static final String KEY_PLACE_CITY = "city";
	public static final String KEY_PLACE_RATING = "rating";
	public static final String KEY_PLACE_PRICE_LEVEL = "pricelevel";
	public static final String KEY_PLACE_TELEPHONE = "telephone";
	public static final String KEY_PLACE_TYPES = "types";
	public static final String KEY_PLACE_AZIMUTH_FROM_ATT = "az_from_att";
	public static final String KEY_PLACE_AZIMUTH_TO_ATT = "az_to_att";
	public static final String KEY_PLACE_AZIMUTH_COMPUTED = "az_computed";
	public static final String KEY_PLACE_WEBSITE = "website";
	public static final String KEY_PLACE_IMAGE_FETCH_STATUS = "image_fetch";
	public static final String KEY_PLACE_TYPE = "type";
	public static final String KEY_PLACE_SOURCE = "source";
	public static final String KEY_PLACE_BOUNDS = "bounds";
	public static final String KEY_PLACE_FAVOURITE = "favourite";
	public static final String KEY_PLACE_CURRENT_LOC = "current_loc";
	public static final String KEY_PLACE_DISTANCE = "dist";
	public static final String KEY_PLACE_LOCATION_LAT = "latitude";
	public static final String KEY_PLACE_LOCATION_LNG = "longitude";
	public static final String KEY_PLACE_GEOM = "geom";
	public static final String KEY_PLACE_DATE_ADD = "dateadded";
	public static final String KEY_PLACE_DATE_EDIT = "dateedited";
	public static final String KEY_PLACE_DATE_START_EFFECTIVE = "starteffective";
	public static final String KEY_PLACE_DATE_END_EFFECTIVE = "endeffective";
	public static final String KEY_PLACE_ATTRIBUTIONS = "attributions";

	public static final String KEY_TYPE_ID = "typeid";
	public static final String KEY_TYPE_VAL = "type_val";

	/**
	 * The favourite keys reuse the place keys' text: id, name, type, latitude, longitude and geom
	 * are the same column names in both sets.
	 */
	public static final String KEY_FAV = "id";
	public static final String KEY_FAV_NAME = "name";
	public static final String KEY_FAV_TYPE = "type";
	public static final String KEY_FAV_LOCATION_LAT = "latitude";
	public static final String KEY_FAV_LOCATION_LNG = "longitude";
	public static final String KEY_FAV_GEOM = "geom";

	public static final String KEY_IMAGE_ID = "imageid";
	public static final String KEY_IMAGE_VAL = "image_val";
	public static final String KEY_IMAGE_ATTR = "image_attr";

	/**
	 * These repeat the column names of the place and favourite location keys, but as separate
	 * constants, so changing one does not change the matching name in the other sets.
	 */
	public static final String KELECTIONS_LAT = "latitude";
	public static final String KELECTIONS_LNG = "longitude";
	public static final String KELECTIONS_GEOM = "geom";
	public static final String KELECTIONS_ID = "id";
	/**
	 * This is a String rather than a char, so it can go straight to String.split or String.join; a
	 * comma has no special meaning in the regular expression that split takes.
	 */
	public static final String ARRAY_SEPARATOR_CHAR = ",";
	public static final String NULL_HACK = "nullhack";
	/**
	 * These are spatial reference codes from the EPSG registry: 3857 is Web Mercator, measured in
	 * metres on a flat plane, and 4326 is WGS 84 latitude and longitude in degrees.
	 */
	public static final int CRS_PLANER = 3857;
	public static final int CRS_GEO = 4326;
	/**
	 * Android routes a content URI to a provider by its authority, so places and favourites use
	 * two different authority strings.
	 */
	public static final String PLACES_CONTENT_AUTHORITY = "ke.co.geoeng.provider.place";
	public static final String FAV_CONTENT_AUTHORITY = "ke.co.geoeng.provider.fav";

	/**
	 * The add and delete modes start at 1, so an int left at its default of 0 matches neither.
	 */
	public static final int FAV_MODE_ADD = 1;
	public static final int FAV_MODE_DELETE = 2;
	public static final String KELECTIONS_DISTANCE = "dist";


	/***********************************************************/
	/************************ Loaders **************************/
	/***********************************************************/
	public final static int PLACES_LOADER = 0;

	/***********************************************************/
	/************************ Initialization *******************/
	/***********************************************************/
	public final static int STARTUP_NO_DATABASE_EXISTS = 0;
	/**
	 * With STARTUP_NO_DATABASE_EXISTS at 0, the four startup states run from 0 to 3 without gaps;
	 * an int that was never assigned reads as 0, which equals the no-database state.
	 */
	public final static int STARTUP_DATABASE_OUTDATED = 1;
	public final static int STARTUP_DATABASE_VALID = 2;
	public final static int STARTUP_NEVER_UPDATE = 3;
	
	/***********************************************************/
	/************************ Fragments ************************/
	/***********************************************************/
	public static final String STARTUP_FRAGMENT_TAG = "StartupFragmentTag";
	/**
	 * All five fragment tags differ, so each one names a single fragment when matched by exact
	 * string.
	 */
	public static final String MAIN_FRAGMENT_TAG = "MainFragmentTag";
	public static final String SELECT_PLACES_FRAGMENT_TAG = "SelectPlacesFragmentTag";
	public static final String REFRESH_FRAGMENT_TAG = "RefreshFragmentTag";
	public static final String DETAIL_FRAGMENT_TAG = "DetailFragmentTag";

	/***********************************************************/
	/************************ Extras ***************************/
	/***********************************************************/
	public static final String EXTRA_INIT_TYPE = "initial_type";
	/**
	 * All extra keys in this group differ; in an Android Bundle, putting a second value under an
	 * existing key replaces the first.
	 */
	public static final String EXTRA_REFRESH = "extra_refresh";
	public static final String EXTRA_TIMESTAMP = "extra_timestamp";
	public static final String EXTRA_ATTRACTIONS_LIST = "extra_attractions_list";
	public static final String EXTRA_ATTRACTIONS = "extra_attractions";
	public static final String EXTRA_ATTRACTIONS_URI = "extra_attractions_uri";
	public static final String EXTRA_ATTRACTION = "extra_attraction";
	public static final String EXTRA_ATTRACTION_ID = "extra_id";
	public static final String EXTRA_ATTRACTION_LONG_ID = "extra_long_id";
	public static final String EXTRA_ATTRACTION_NAME = "extra_name";
	public static final String EXTRA_ATTRACTION_IMAGE_URL = "extra_url";
	public static final String EXTRA_ATTRACTION_CITY = "extra_city";
	public static final String EXTRA_ATTRACTION_DESCRIPTION = "extra_description";
	public static final String EXTRA_ATTRACTION_LOCATION_LAT = "extra_location_lat";
	public static final String EXTRA_ATTRACTION_LOCATION_LNG = "extra_location_lng";
	public static final String EXTRA_ATTRACTION_DISTANCE = "extra_distance";
	public static final String EXTRA_ATTRACTION_IMAGE = "extra_image";
	public static final String EXTRA_ATTRACTION_IMAGE_SECONDARY = "extra_image_secondary";
	public static final String EXTRA_ATTRACTION_BOOL = "extra_attraction_bool";
	public static final String EXTRA_ATTRACTION_PLACE = "extra_place";
	public static final String EXTRA_FAVOURITE = "extra_favourite";
	public static final String EXTRA_FAVOURITE_BOOL = "extra_favourite_bool";
	public static final String EXTRA_GEOFENCE_FAVOURITE = "extra_geofence_favourite";

	/***********************************************************/
	/************************ Intent Actions *******************/
	/***********************************************************/
	public static final String ACTION_UPDATE_IMAGE_SINGLE_FETCH = "update_image_single_fetch";
	/**
	 * Action names are plain lowercase words with no package prefix, and each one is different
	 * from the others.
	 */
	public static final String ACTION_UPDATE_IMAGE_MULTIPLE_FETCH = "update_image_multiple_fetch";
	public static final String ACTION_CLEAN_IMAGE_UPDATE = "clean_image_update";
	public static final String ACTION_REQUEST_GOOGLE_PLACES = "request_google_places";
	public static final String ACTION_REQUEST_BITMAPS = "request_bitmaps";
	public static final String ACTION_ADD_GEOFENCES_LIST = "add_geofences_list";
	public static final String ACTION_REMOVE_GEOFENCES_LIST = "remove_geofences_list";
	public static final String ACTION_ADD_GEOFENCES_DB = "add_geofences_db";
	public static final String ACTION_REMOVE_GEOFENCES_DB = "remove_geofences_db";
	public static final String ACTION_ADD_FAVOURITE = "add_favourite";
	public static final String ACTION_UPDATE_FAVOURITE = "update_favourite";
	public static final String ACTION_REMOVE_FAVOURITE = "remove_favourite";
	public static final String ACTION_QUERY_ATTRIBUTIONS = "query_attributions";
	public static final String ACTION_QUERY_FAVOURITES = "query_favourites";
	public static final String ACTION_SAVE_ATTRACTIONS_LIST = "save_attractions_list";
	public static final String ACTION_DELETE_ATTRACTIONS_LIST = "delete_attractions_list";
	public static final String ACTION_LOAD_PLACE = "load_place";
	public static final String ACTION_REQUEST_LOCATION = "request_location";
	public static final String ACTION_LOCATION_UPDATED = "location_updated";
	public static final String ACTION_USER_ACTIVITY_UPDATED = "user_activity_updated";
	public static final String ACTION_FAKE_UPDATE = "fake_update";
	public static final String ACTION_GEOFENCE_TRIGGER = "geofence_trigger";
	public static final String ACTION_UPDATE_IN_BACKGROUND = "update_in_background";
	public static final String ACTION_QUERY_DISTANCE = "query_distance";
	public static final String ACTION_PURGE_OLD_PLACES = "purge_old_places";
	public static final String ACTION_REQUEST_USER_ACTIVITY = "request_user_activity";
	public static final String ACTION_CLEAR_NOTIFICATION = "clear_notification";
	public static final String ACTION_CLEAR_REMOTE_NOTIFICATIONS="clear_remote_notifications";

	/***********************************************************/
	/************************ Request Codes ********************/
	/***********************************************************/

	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 3;
	/**
	 * The request codes 0 to 8 are all different, with 0 to 2 for the permission requests below
	 * and 3 to 8 here, so one switch over a returned code can tell every request apart.
	 */
	public static final int REQUEST_AUTHORIZATION = 4;
	public static final int REQUEST_ACCOUNT_PICKER = 5;
	public static final int REFRESH_REQUEST = 6;
	public static final int REQUEST_CHECK_SETTINGS = 7;
	public static final int REQUEST_FAV_SELECTED = 8;
	public static final int REQUEST_FINE_LOCATION_PERMISSION = 0;
	public static final int REQUEST_READ_STORAGE_PERMISSION = 1;
	public static final int REQUEST_WRITE_STORAGE_PERMISSION = 2;
	/***********************************************************/
	/************************ Location API *********************/
	/***********************************************************/
	public static final String LOCATION_KEY = "locationKey";
	public static final int GOOGLE_API_CLIENT_TIMEOUT_S = 10; // 10 seconds
	/**
	 * This is a String.format pattern for one integer: formatting it with 7 yields Failed to
	 * connect to GoogleApiClient (error code = 7).
	 */
	public static final String GOOGLE_API_CLIENT_ERROR_MSG = "Failed to connect to GoogleApiClient (error code = %d)";
	public static final String LAST_UPDATED_TIME_STRING_KEY = "lastUpdatedLocationTime";
	public static final String REQUESTING_LOCATION_UPDATES_KEY = "requestingLocationUpdates";
	public static final String REQUESTING_GEOFENCE_KEY = "requestingGeofence";

	/***********************************************************/
	/************************ Wear *****************************/
	/***********************************************************/
	
	public static final int WEAR_IMAGE_SIZE = 400;
	public static final int WEAR_IMAGE_SIZE_PARALLAX_WIDTH = 640;
	/**
	 * This is a fraction, not a percentage: 0.08 of the 400-pixel WEAR_IMAGE_SIZE is 32 pixels.
	 */
	public static final float WEAR_ROUND_MIN_INSET_PERCENT = (float).08;
	public static final String START_PATH = "/start";
	/**
	 * Both of these paths begin with START_PATH, so a test that checks only the /start prefix
	 * matches all three; compare whole paths to tell them apart.
	 */
	public static final String START_ATTRACTION_PATH = "/start/attraction";
	public static final String START_NAVIGATION_PATH = "/start/navigation";
	public static final String CLEAR_NOTIFICATIONS_PATH = "/clear";
	public static final String ATTRACTION_PATH = "/attraction";
	public static final String ATTRACTIONS = "attractions";

	/**
	 * Mobile and Wear notifications use different ids; Android replaces a shown notification when
	 * another is posted with the same id.
	 */
	public static final int MOBILE_NOTIFICATION_ID = 100;
	public static final int WEAR_NOTIFICATION_ID = 200;



	/***********************************************************/
	/************************ Google **************************/
	/***********************************************************/
	public static final String GOOGLE_FUSION_TABLE = "YOUR_FUSION_TABLE_ID";
	/**
	 * The destination is appended after q=, for example a latitude,longitude pair such as
	 * 1.5,36.8, to form the navigation URI.
	 */
	public static final String MAPS_NAVIGATION_INTENT_URI = "google.navigation:mode=w&q=";
	/**
	 * This is a geo URI with a 0,0 point and a q search term, so the maps app places the result by
	 * what follows q= rather than by the fixed point.
	 */
	public static final String MAPS_INTENT_URI = "geo:0,0?q=";
	/**
	 * These two keys repeat the text of KEY_PLACE_CURRENT_LOC and KEY_PLACE_BOUNDS, current_loc
	 * and bounds, as separate constants.
	 */
	public static final String KELECTIONS_CURRENT_LOC = "current_loc";
	public static final String KELECTIONS_BOUNDS = "bounds";
	public static final String KELECTIONS_GOOGLE_NAME = "google_name";
	public static final String KELECTIONS_IEBC_NAME = "iebc_name";
	public static final String KELECTIONS_STATUS = "ke_status";
	public static final String WEB_SERVICES_API_KEY ="YOUR_API_KEY";
	public static final String APPLICATION_NAME = "PlacesOfInterest/1.0";
	/**
	 * These are the values of the status field in Places web service responses, written in upper
	 * case with underscores.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	public static final String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
	public static final String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
	public static final int GOOGLE_PLACES_TIMEOUT_S = 60;
	/**
	 * The image fetch states run from 1 to 5; none is 0, so an int that was never set matches no
	 * state.
	 */
	public static final int ATT_IMAGE_NOT_LOADED = 1;
	public static final int ATT_IMAGE_LOADING = 2;
	public static final int ATT_IMAGE_LOADED_SUCCESS = 3;
	public static final int ATT_IMAGE_LOADED_FAILURE = 4;
    public static final int ATT_IMAGE_LOADED_NO_IMAGE = 5;
	/**
	 * Each of the 32 type codes is a distinct two-letter upper-case string, so any code maps back
	 * to one constant.
	 */
	public static final String TYPE_AP = "AP";
	public static final String TYPE_AT = "AT";

    public static final String TYPE_NC = "NC";
	public static final String TYPE_TA = "TA";
	public static final String TYPE_FD = "FD";
	public static final String TYPE_FI = "FI";
	public static final String TYPE_LI = "LI";
	public static final String TYPE_HC = "HC";
	public static final String TYPE_CA = "CA";
	public static final String TYPE_BA = "BA";
	public static final String TYPE_MO = "MO";
	public static final String TYPE_RS = "RS";
	public static final String TYPE_CH = "CH";
	public static final String TYPE_HO = "HO";
	public static final String TYPE_LO = "LO";
	public static final String TYPE_RE = "RE";
	public static final String TYPE_GY = "GY";
	public static final String TYPE_SA = "SA";
	public static final String TYPE_PA = "PA";
	public static final String TYPE_SC = "SC";
	public static final String TYPE_SP = "SP";
	public static final String TYPE_AI = "AI";
	public static final String TYPE_MA = "MA";
	public static final String TYPE_GA = "GA";
	public static final String TYPE_PH = "PH";
	public static final String TYPE_UN = "UN";
	public static final String TYPE_EM = "EM";
	public static final String TYPE_PO = "PO";
	public static final String TYPE_BS = "BS";
	public static final String TYPE_PU = "PU";
	public static final String TYPE_SG = "SG";
	public static final String TYPE_OT = "OT";
	public static final int TYPE_OT_CODE = -1;

	public static final String IMAGE_FILE_LOCATION = "images";
	public static final int IMAGE_ANIM_MULTIPLIER = 2;
	/**
	 * These match what Boolean.toString returns, so String.valueOf(true) equals OPEN_NOW and
	 * String.valueOf(false) equals NOT_OPEN_NOW.
	 */
	public static final String OPEN_NOW = "true";
	public static final String NOT_OPEN_NOW = "false";

	/***********************************************************/
	/************************ Other ****************************/
	/***********************************************************/

	//POI
	public static final String DISTANCE_M_POSTFIX = "m";
	/**
	 * The suffixes have no leading space: 250 joined to the metre suffix reads 250m, and 1.2
	 * joined to this one reads 1.2km.
	 */
	public static final String DISTANCE_KM_POSTFIX = "km";
	public static final String KEY_BACK_REF = "back_ref";

	/**
	 * This is a third open state alongside OPEN_NOW and NOT_OPEN_NOW, and its text equals neither
	 * of them.
	 */
	public static final String OPEN_UNKNOWN = "unknown";

}
