package ke.co.geoeng.poi.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;

/**
 * Handle database access in this service.
 */
public class DatabaseService extends IntentService {

    // Actions to take.
    private static final String ADD_FAVOURITE = "add_favourite";
    private static final String REMOVE_FAVOURITE = "remove_favourite";
    private static final String QUERY_FAVOURITE = "query_favourites";
    private static final String SAVE_ATTRACTIONS_LIST = "save_attractions_list";
    private static final String UPDATE_FAVOURITE = "update_favourite";
    private static final String UPDATE_IMAGE_SINGLE_FETCH = "update_image_single_fetch";
    private static final String UPDATE_IMAGE_MULTIPLE_FETCH = "update_image_multiple_fetch";
    private static final String PURGE_OLD_PLACES = "purge_old_places";
    private static final String QUERY_ATTRIBUTIONS = "query_attributions";
    private static final String QUERY_DISTANCE = "query_distance";
    private static final String CLEAN_IMAGE_UPDATE = "clean_image_update";

    private static final String TAG = DatabaseService.class.getSimpleName();


    // Filters for external receivers
    public static IntentFilter addFavouriteIntentFilter(){
        return new IntentFilter(ADD_FAVOURITE);
    }

    public static IntentFilter removeFavouriteIntentFilter(){
        return new IntentFilter(REMOVE_FAVOURITE);
    }

    public static IntentFilter queryFavouritesIntentFilter(){
        return new IntentFilter(QUERY_FAVOURITE);
    }

    public static IntentFilter queryAttributionsIntentFilter(){
        return new IntentFilter(QUERY_ATTRIBUTIONS);
    }

    public static IntentFilter queryDistanceIntentFilter(){
        return new IntentFilter(QUERY_DISTANCE);
    }

    public DatabaseService(){
        // The name passed to IntentService names its worker thread.
        super(TAG);
    }

    /**
     * Add a favourite place.
     * @param context Context for this service. Application context.
     * @param favourite The favourite to add.
     */
    public static void addFavourite(Context context, Favourite favourite, boolean value) {
        // All starters return silently on a null context. startService queues the intent, and
        // IntentService handles queued intents one at a time on its worker thread, so these
        // database operations run one after another.
        if (context == null) return;

        // Setup intent to create update operations
        Intent addFavouriteIntent = new Intent(context, DatabaseService.class);
        addFavouriteIntent.putExtra("extra_favourite", favourite);
        addFavouriteIntent.putExtra("extra_favourite_bool", value);
        addFavouriteIntent.setAction(ADD_FAVOURITE);
        context.startService(addFavouriteIntent);

    }

    /**
     * Change the image fetched state for image not fetched or not fetched correctly.
     */
    public static void cleanImageUpdate(Context context){
        if (context == null) return;

        Intent cleanImageIntent = new Intent(context, DatabaseService.class);
        cleanImageIntent.setAction(CLEAN_IMAGE_UPDATE);
        context.startService(cleanImageIntent);
    }

    /**
     * Update the favourite flag of an attraction.
     * @param context Application context.
     * @param favourite Favourite object to update.
     */
    public static void updateAttraction(Context context, Favourite favourite, boolean value){
        if (context == null) return;

        Intent updateAttractionIntent = new Intent(context, DatabaseService.class);
        updateAttractionIntent.putExtra("extra_favourite", favourite);
        updateAttractionIntent.putExtra("extra_favourite_bool", value);
        updateAttractionIntent.setAction(UPDATE_FAVOURITE);
        context.startService(updateAttractionIntent);
    }

    /**
     * Save the attractions for future reference.
     * @param context Application/activity/fragment context.
     * @param attractions list of attractions.
     */
    public static void saveAttractions(Context context, ArrayList<Attraction> attractions){
        if (context == null) return;

        Intent addAttractionIntent = new Intent(context, DatabaseService.class);
        addAttractionIntent.putExtra("extra_attractions_list", attractions);
        addAttractionIntent.setAction(SAVE_ATTRACTIONS_LIST);
        context.startService(addAttractionIntent);
    }

    /**
     * Query the attribution of an image.
     * @param context Context to start service from.
     * @param id PlaceId of file we are attempting to retrieve.
     * @param url Image url of the file we are attempting to retrieve.
     * */
    public static void queryAttributions(Context context, String id, String url){
        // Unlike most starters, a null id or url also drops the request. No service call is made,
        // so no broadcast is ever sent.
        if (context == null || id == null || url == null) return;

        // Setup intent
        Intent queryIntent = new Intent(context, DatabaseService.class);
        queryIntent.putExtra("extra_id", id);
        queryIntent.putExtra("extra_url", url);
        queryIntent.setAction(QUERY_ATTRIBUTIONS);
        context.startService(queryIntent);
    }

    /**
     * Update the image fetch status of a single attraction.
     * @param attraction the attraction to update the image fetched flag.
     */
    public static void updateImageSingleFetch(Context context, Attraction attraction, boolean value){
        if (context == null) return;

        // Setup intent
        Intent updateIntent = new Intent(context, DatabaseService.class);
        updateIntent.putExtra("extra_attraction", attraction);
        updateIntent.putExtra("extra_attraction_bool", value);
        updateIntent.setAction(UPDATE_IMAGE_SINGLE_FETCH);
        context.startService(updateIntent);
    }
    /**
     * Update the image fetch status and the images of several attractions.
     * @param attractions An arraylist of attractions that will be used for setting the fetch status.
     */
    public static void updateImageMultipleFetch(Context context, ArrayList<Attraction> attractions){
        if (context == null) return;

        // Setup intent
        Intent updateIntent = new Intent(context, DatabaseService.class);
        updateIntent.putExtra("extra_attractions_list", attractions);
        updateIntent.setAction(UPDATE_IMAGE_MULTIPLE_FETCH);
        context.startService(updateIntent);
    }

    /**
     * Broadcast query to get distance remaining to destination.
     * @param context Context to start service from.
     * @param id PlaceId value to be queried.
     * @param longId Long id of the place.
     * @param location The location to compare against the stored location.
     */
    public static void queryDistance(Context context, String id, long longId, LatLng location){
        // A null id or location drops the request before the service starts, so no distance
        // broadcast follows.
        if (context == null || id == null || location == null) return;

        // Setup intent
        Intent queryIntent = new Intent(context, DatabaseService.class);
        queryIntent.putExtra("extra_id", id);
        queryIntent.putExtra("extra_location_lat", location.latitude);
        queryIntent.putExtra("extra_location_lng", location.longitude);
        queryIntent.putExtra("extra_long_id", longId);
        queryIntent.setAction(QUERY_DISTANCE);
        context.startService(queryIntent);

    }
    /**
     * Remove a favourite place. The favourite place and
     * favourite flag will be removed/changed if successful.
     * @param context Context for this service. Application context.
     * @param favourite The favourite to remove.
     */
    public static void removeFavourite(Context context, Favourite favourite, boolean value) {
        if (context == null) return;

        // Setup intent to create update operations
        Intent removeIntent = new Intent(context, DatabaseService.class);
        removeIntent.putExtra("extra_favourite", favourite);
        removeIntent.putExtra("extra_favourite_bool", value);
        removeIntent.setAction(REMOVE_FAVOURITE);
        context.startService(removeIntent);

    }

    /**
     * Purge old places from the system.
     * @param context Context for this service. Application context.
     */
    public static void purgeOldPlaces(Context context) {
        if (context == null) return;

        // Setup intent to create update operations
        Intent purgeIntent = new Intent(context, DatabaseService.class);
        purgeIntent.setAction(PURGE_OLD_PLACES);
        context.startService(purgeIntent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent. A null or unknown action matches no branch and
        // does nothing.
        String action = null;

        if (intent != null){
            action = intent.getAction();
        }

        if (ADD_FAVOURITE.equals(action)){
            addFavouriteInternal(intent);
        } else if (REMOVE_FAVOURITE.equals(action)){
            removeFavouriteInternal(intent);
        } else if (QUERY_FAVOURITE.equals(action)){
            queryFavouriteInternal();
        } else if (SAVE_ATTRACTIONS_LIST.equals(action)){
            saveAttractionsInternal(intent);
        } else if (UPDATE_FAVOURITE.equals(action)){
            updateAttractionInternal(intent);
        } else if (UPDATE_IMAGE_SINGLE_FETCH.equals(action)){
            updateImageSingleFetchInternal(intent);
        } else if (UPDATE_IMAGE_MULTIPLE_FETCH.equals(action)){
            updateImageMultipleFetchInternal(intent);
        } else if (PURGE_OLD_PLACES.equals(action)){
            purgeOldPlacesInternal(intent);
        } else if (QUERY_ATTRIBUTIONS.equals(action)){
            queryAttributionsInternal(intent);
        } else if (QUERY_DISTANCE.equals(action)){
            queryDistanceInternal(intent);
        } else if (CLEAN_IMAGE_UPDATE.equals(action)){
            cleanImageUpdateInternal(intent);
        }

    }

    /**
     * Clean the places table for the wrong image state and update it to the right state.
     */
    private void cleanImageUpdateInternal(Intent intent){
        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        ContentValues updateValues = new ContentValues();
        updateValues.put("image_fetch", Constants.ATT_IMAGE_NOT_LOADED);

        // Every place with image_fetch 2 or 4 is set to 1 by a single update over the whole places
        // table. No place id is involved.
        String selection = "image_fetch = ? OR image_fetch = ?";

        String[] selectionArgs = {"2", "4"};

        ContentProviderOperation placeUpdate = ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_URI)
                .withSelection(selection, selectionArgs)
                .withValues(updateValues)
                .build();

        updateOps.add(placeUpdate);

        try {
            // applyBatch sends the operations to the provider registered under this authority.
            // Every method in this service uses the same string.
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", updateOps);
        } catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Query for the distance to the desired location.
     */
    private void queryDistanceInternal(Intent intent){
        // Get intent extra to be queried.
        String extraId = intent.getStringExtra("extra_id");
        double extraLat = intent.getDoubleExtra("extra_location_lat", 0.0);
        double extraLng = intent.getDoubleExtra("extra_location_lng", 0.0);
        long longId = intent.getLongExtra("extra_long_id",0);

        LatLng currentLocation = new LatLng(extraLat, extraLng);

        String selection = "id = ?";
        String[] selectionArgs = {extraId, longId + ""};

        Cursor cLoc = getContentResolver().query(GooglePlacesCP.PLACES_ID_URI, null, selection, selectionArgs, null);

        // A broadcast is always sent. It carries RESULT_CANCELED when the cursor is null, empty or
        // cannot be read, so a waiting receiver always gets an answer.
        Intent resultBroadCast = new Intent();
        // This literal equals QUERY_DISTANCE, so receivers registered with
        // queryDistanceIntentFilter get the result.
        resultBroadCast.setAction("query_distance");

        if (cLoc != null){
            if (cLoc.moveToFirst() == true){
                try {
                    // dist is formatted for display through Utils.formatDistance, while
                    // az_computed is passed on as a raw double.
                    double storedDistance = cLoc.getDouble(cLoc.getColumnIndex("dist"));
                    double computedAzimuth = cLoc.getDouble(cLoc.getColumnIndex("az_computed"));

                    String resultValue = Utils.formatDistance(storedDistance);

                    resultBroadCast.putExtra("resultCode", Activity.RESULT_OK);
                    resultBroadCast.putExtra("resultValue", resultValue);
                    resultBroadCast.putExtra("resultAzimuth", computedAzimuth);
                    // Every receiver on this filter gets every result. The initiator extra lets
                    // each one keep only the answer for its own id.
                    resultBroadCast.putExtra("initiator", extraId);
                } catch (CursorIndexOutOfBoundsException e){
                    Log.e(TAG, e.getMessage());
                    resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
                }
            } else {
                resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
            }
            cLoc.close();
        } else {
            resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
        }
        // Broadcast result
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultBroadCast);
    }

    /**
     * Query for the attributions based on the place id and the image url.
     */
    private void queryAttributionsInternal(Intent intent){
        // Get intent extra to be queried.
        String extraId = intent.getStringExtra("extra_id");
        String extraUrl = intent.getStringExtra("extra_url");

        String selection = "id = ? AND image_val = ?";
        String[] selectionArgs = {extraId, extraUrl};

        Cursor cImages = getContentResolver().query(GooglePlacesCP.IMAGE_ATTR_URI, null, selection, selectionArgs, null);

        Intent resultBroadCast = new Intent();
        // This matches QUERY_ATTRIBUTIONS, so receivers using queryAttributionsIntentFilter get
        // the result.
        resultBroadCast.setAction("query_attributions");

        // As with the distance query, a null cursor, no matching row or a read failure still sends
        // a broadcast with RESULT_CANCELED.
        if (cImages != null){
            if (cImages.moveToFirst()){
                try{
                    String attribution = cImages.getString(cImages.getColumnIndex("image_attr"));

                    resultBroadCast.putExtra("resultCode", Activity.RESULT_OK);
                    resultBroadCast.putExtra("resultValue", attribution);
                    // initiator echoes extra_id so a receiver can tell which request this result
                    // answers.
                    resultBroadCast.putExtra("initiator", extraId);
                } catch (CursorIndexOutOfBoundsException e){
                    Log.e(TAG, e.getMessage());
                    resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
                }
            } else {
                resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
            }
            cImages.close();
        } else {
            resultBroadCast.putExtra("resultCode", Activity.RESULT_CANCELED);
        }

        // Broadcast result
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultBroadCast);
    }

    /**
     * Purge old places from the database. Everything that expired up to today will be
     * purged, together with the stored images of those places.
     */
    private void purgeOldPlacesInternal(Intent intent){

        // Get today's date in the SQL format
        String startDate = Utils.formatToSQLDate(0);

        // Define selection (all places that should have been expired but have not).
        String selection = " datetime(endeffective) <= datetime('"
                + startDate + "')";

        Cursor cPlaces = null;
        String[] externalIds = null;
        StringBuilder inClause = null;

        // Image ids are collected before the delete batch runs. Both steps select on the same
        // endeffective cutoff, and the ids are still needed afterwards to find and remove the
        // media files.
        try {
            // Get the ids of the files stored in the external storage.
            cPlaces = getContentResolver().query(GooglePlacesCP.IMAGE_URL_URI, null, selection, null, null);

            if (cPlaces != null){
                int length = cPlaces.getCount();
                if (cPlaces.moveToFirst() == true){
                    inClause = new StringBuilder();

                    externalIds = new String[length];
                    int pos = 0;

                    inClause.append("(");

                    do{
                        String fileUri = cPlaces.getString(cPlaces.getColumnIndex("image_val"));

                        long instanceId = ContentUris.parseId(Uri.parse(fileUri));

                        inClause.append(instanceId);
                        // The comma is skipped after the last row, which relies on getCount
                        // matching the rows visited. Three rows with ids 12, 15 and 40 build
                        // "(12,15,40)".
                        if (pos < length - 1){
                            inClause.append(",");
                        }
                        externalIds[pos] = fileUri;

                        ++pos;
                    } while (cPlaces.moveToNext() == true);
                    inClause.append(")");
                }

                cPlaces.close();
            }

            ArrayList<ContentProviderOperation> purgeOps = new ArrayList<>();

            // Delete all the expired places
            selection = " datetime(endeffective) <= datetime(?)";
            // Here startDate is passed as a bound argument, while the first query puts it into
            // the SQL text. Both use the same value, so both select the same cutoff.
            String[] selectionArgs = {startDate};
            ContentProviderOperation purgePlacesOp = ContentProviderOperation.newDelete(GooglePlacesCP.PLACES_URI)
                    .withSelection(selection, selectionArgs)
                    .build();

            purgeOps.add(purgePlacesOp);

            try {
                getContentResolver().applyBatch("ke.co.geoeng.provider.place", purgeOps);
            } catch (SQLException | RemoteException | OperationApplicationException e){
                Log.e(TAG, e.getMessage());
            }

            // Files and media rows are removed only when the image query returned at least one row.
            if (externalIds != null && externalIds.length > 0){
                // Removing files from external storage.
                String params = inClause.toString();

                // The IN list holds only the numeric ids built above, so it goes straight into the
                // selection text. The same selection is reused for the media store delete below.
                selection = MediaStore.Images.Media._ID + " IN " + params;
                String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};

                // File paths are read from the DATA column before the media rows are deleted,
                // because they cannot be looked up once those rows are gone.
                cPlaces = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null, null);

                if (cPlaces != null){
                    if (cPlaces.moveToFirst() == true){
                        do{
                            String filePath = cPlaces.getString(cPlaces.getColumnIndex(MediaStore.Images.Media.DATA));

                            deleteImageFile(filePath);
                        } while (cPlaces.moveToNext() == true);
                    }
                    cPlaces.close();
                }

                // This removes the media store rows for the same ids, after their files have been
                // deleted from disk.
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, null);
            }
        } catch (SQLException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Update the place after a single fetch to reflect the various image fetching states.
     * @param intent The intent containing the extra information to be updated.
     */
    private void updateImageSingleFetchInternal(Intent intent){
        Attraction attraction = intent.getParcelableExtra("extra_attraction");

        if (attraction == null) return;

        boolean hasImages = intent.getBooleanExtra("extra_attraction_bool", false);

        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        ContentValues updateValues = new ContentValues();
        updateValues.put("image_fetch", attraction.getImageFetchStatus());

        String query = "id = ?";
        String[] selectionArgs = {attraction.getId(), attraction.getLongId() + ""};

        ContentProviderOperation updateOp = ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_ID_URI)
                .withSelection(query, selectionArgs)
                .withValues(updateValues)
                .build();

        updateOps.add(updateOp);

        // Image rows are inserted only when the caller passes true. The list itself may still be
        // null or empty, in which case nothing is added.
        if (hasImages == true){
            ContentValues imageValues = new ContentValues();

            List<ImageHolder> holderList = attraction.getImages();
            // cnt advances only for holders with a URI, so the stored imageid values have no gaps.
            int cnt = 0;

            if (holderList != null){
                for(ImageHolder item: holderList){
                    if (item != null) {
                        if (item.getImageUri() != null) {
                            imageValues.put("id", attraction.getId());
                            imageValues.put("imageid", cnt);
                            imageValues.put("image_val", item.getImageUri().toString());
                            imageValues.put("image_attr", item.getAttribution());
                            // In this single-attraction path back_ref is stored as a plain 0, and
                            // no back reference is resolved.
                            imageValues.put("back_ref", 0);

                            ContentProviderOperation insertImagesOp = ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI.buildUpon().appendPath("*").appendPath("images").build())
                                    .withValues(imageValues)
                                    .build();

                            updateOps.add(insertImagesOp);

                            ++cnt;
                        }
                    }
                }
            }
        }

        // The status update and any image inserts go through one applyBatch call. Failures are
        // only logged, and the caller gets no result back.
        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", updateOps);
        }catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Update the places state and the images after a batch download of images.
     */
    private void updateImageMultipleFetchInternal(Intent intent){
        ArrayList<Attraction> attractions = intent.getParcelableArrayListExtra("extra_attractions_list");

        if (attractions == null) return;

        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        int cnt = 0;
        for(Attraction attraction: attractions){
            boolean hasImages = false;

            // Check if there are any images from the google service.
            if (attraction.getImages() != null) {
                // Only a non-empty image list queues image inserts. The place update below is
                // queued either way.
                if (attraction.getImages().size() > 0) {
                    hasImages = true;
                }
            }

            // Queue up a series of place updates.
            ContentValues updateValues = new ContentValues();
            updateValues.put("image_fetch", attraction.getImageFetchStatus());

            String query = "id = ?";
            String[] selectionArgs = {attraction.getId(), attraction.getLongId() + ""};

            ContentProviderOperation placeUpdate = ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_ID_URI)
                    .withSelection(query, selectionArgs)
                    .withValues(updateValues)
                    .build();

            updateOps.add(placeUpdate);

            if (hasImages == true){
                ContentValues imageValues = new ContentValues();

                List<ImageHolder> holderList = attraction.getImages();

                // imageid counts only holders that have a URI, so ids stay 0-based and contiguous.
                // Holders [a, null, b] give imageid 0 and 1.
                int imageCount = 0;

                if (holderList != null) {
                    for (ImageHolder holder : holderList) {
                        if (holder != null) {
                            if (holder.getImageUri() != null) {
                                imageValues.put("id", attraction.getId());
                                imageValues.put("imageid", imageCount);
                                imageValues.put("image_val", holder.getImageUri().toString());
                                imageValues.put("image_attr", holder.getAttribution());
                                imageValues.put("back_ref", cnt);


                                // When the batch is applied, withValueBackReference replaces the
                                // "back_ref" value put above with the result of the batch
                                // operation at index cnt, this attraction's place update. The
                                // value put in imageValues only holds the key.
                                ContentProviderOperation imagesInsert = ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI.buildUpon().appendPath("*").appendPath("images").build())
                                        .withValueBackReference("back_ref", cnt)
                                        .withValues(imageValues)
                                        .build();
                                updateOps.add(imagesInsert);

                                ++imageCount;
                            }
                        }
                    }
                }
            }
            // The next attraction's place update goes at this index.
            cnt = updateOps.size();
        }
        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", updateOps);
        } catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Save all the attractions to the local storage.
     * @param intent The intent containing the information to be updated.
     */
    private void saveAttractionsInternal(Intent intent){
        ArrayList<Attraction> attractions = intent.getParcelableArrayListExtra("extra_attractions_list");
        List<String> favourites;

        // A missing or empty list returns before any query, so nothing is written.
        if (attractions == null) return;
        if (attractions.size() < 1) return;

        // get all favourite items from the database for reference
		Cursor cFavourites = getContentResolver().query(GooglePlacesCP.FAV_URI, null, null, null, null);        favourites = Favourite.favouriteIdsFromCursor(cFavourites);

        // The favourites cursor is needed only to build the id list above, so it is closed before
        // the batch is built.
        if (cFavourites != null) {
            cFavourites.close();
        }

        long noOfDays = Utils.getmSyncFrequency(this);

        String startDate = Utils.formatToSQLDate(0);
        String endDate = Utils.formatToSQLDate(noOfDays);

        ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>();

        int cnt = 0;

        for (Attraction attraction: attractions)
        {
            // If it exists within the favourites list mark it as favourite.
            attraction.setFavourite(favourites.contains(attraction.getId()));

            ContentValues placeValues = new ContentValues();

            ContentValues values = new ContentValues();

            // Place details
            placeValues.put("id", attraction.getId());
            placeValues.put("name", attraction.getName());
            placeValues.put("latitude", attraction.getLocation().latitude);
            placeValues.put("longitude", attraction.getLocation().longitude);
            placeValues.put("address", attraction.getAddress());

			placeValues.put("attributions", attraction.getAttributions());

            placeValues.put("city", attraction.getCity());
            placeValues.put("desc", attraction.getDescription());
            placeValues.put("favourite", (attraction.isFavourite())?1:0);
            placeValues.put("longdesc", attraction.getLongDescription());
            placeValues.put("pricelevel", attraction.getPriceLevel());
            placeValues.put("rating", attraction.getRating());
            placeValues.put("telephone", attraction.getTelephone());
            placeValues.put("source", attraction.getSource());
            placeValues.put("image_fetch", attraction.getImageFetchStatus());
            placeValues.put("website", attraction.getWebsite());

            // This later put replaces the value from getSource, so every saved row has source
            // "Google".
            placeValues.put("source", "Google");

            // starteffective and dateadded both take today's date. endeffective takes the date
            // derived from the sync frequency, and purgeOldPlaces deletes the place once that date
            // is not after today.
            placeValues.put("starteffective", startDate);
            placeValues.put("dateadded", startDate);
            placeValues.put("endeffective", endDate);
            placeValues.put("website", attraction.getWebsite());

            List<Integer> placeTypes = attraction.getPlaceTypes();

            placeValues.put("type", Utils.typeFromTypes(placeTypes));
            ContentProviderOperation addPlace = ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI)
                    .withValues(placeValues)
                    .build();
            batchOps.add(addPlace);

            // Fetch other goodies of the place
            if (placeTypes!= null){
                if (placeTypes.size() > 0){

                    // typeid is the 0-based position of each type in the attraction's list; types
                    // [5, 9] give typeid 0 and 1.
                    int posCnt = 0;
                    for(Integer type: placeTypes){
                        values.put("id", attraction.getId());
                        values.put("typeid", posCnt);
                        values.put("type_val", type);
                        values.put("back_ref", cnt);

                        // As with images, the "back_ref" put above is replaced when the batch is
                        // applied, here by the result of the operation at index cnt, this
                        // attraction's place insert.
                        ContentProviderOperation insertItem = ContentProviderOperation
                                .newInsert(GooglePlacesCP.PLACES_URI.buildUpon().appendPath("*").appendPath("types").build())
                                .withValueBackReference("back_ref", cnt)
                                .withValues(values)
                                .build();
                        batchOps.add(insertItem);

                        ++posCnt;
                    }
                }
            }
            // The next attraction's place insert goes at this index.
            cnt = batchOps.size();
        }

        // All places and their types go through one applyBatch call. Errors are logged, and
        // nothing is reported back to the caller.
        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", batchOps);
        } catch (RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Add the current favourite to the system. Toggle the favourite column as well. For the toggling
     * we need to extract the parent id.
     */
    private void addFavouriteInternal(Intent intent){
        // The favourite row is inserted first, then the place's favourite flag is updated, both in
        // the same batch.
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();

        Favourite favourite = intent.getParcelableExtra("extra_favourite");

        //  Insert the favourite into the database
        ContentValues values = new ContentValues();
        values.put("id", favourite.getId());
        values.put("name", favourite.getName());
        values.put("type", favourite.getType());
        values.put("latitude", favourite.getLocation().latitude);
        values.put("longitude", favourite.getLocation().longitude);

        ContentProviderOperation addFavouritePlace = ContentProviderOperation.newInsert(GooglePlacesCP.FAV_URI)
                .withValues(values)
                .build();
        batchOperations.add(addFavouritePlace);

        ContentValues favValues = new ContentValues();
        // The flag comes from the boolean extra, not from the insert. Passing false still inserts
        // the favourite but stores 0 on the place.
        favValues.put("favourite", (intent.getBooleanExtra("extra_favourite_bool", false))?1:0);

        String[] selectArgs = {favourite.getId(), favourite.getParentId() + ""};

        ContentProviderOperation updateFavourite = ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_URI)
                .withSelection("id=?", selectArgs)
                .withValues(favValues)
                .build();

        batchOperations.add(updateFavourite);

        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", batchOperations);
        } catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Update the favourite column for this place.
     */
    private void updateAttractionInternal(Intent intent){
        Favourite favourite = intent.getParcelableExtra("extra_favourite");
        if (favourite == null) return;

        // If it was a add or remove operation
        boolean added = intent.getBooleanExtra("extra_favourite_bool", false);

        // Only the favourite column of the place changes; the favourites table is not touched.
        int state = (added)?1:0;
        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        ContentValues values = new ContentValues();

        // Only update the favourite value for this place
        values.put("favourite", (state));

        String where = "id = ?";
        String[] whereParams = {favourite.getId(), favourite.getParentId() + ""};

        updateOps.add(ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_URI)
                .withSelection(where,whereParams)
                .withValues(values)
                .build());
        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", updateOps);
        } catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Remove the favourite entry. Update the place to reflect the fact that we
     * are no longer interested in it.
     */
    private void removeFavouriteInternal(Intent intent){
        Favourite favourite = intent.getParcelableExtra("extra_favourite");
        if (favourite == null) return;

        // If it was a add or remove operation
        boolean added = intent.getBooleanExtra("extra_favourite_bool", false);

        // The new flag value is taken from the extra. Passing true deletes the favourite row but
        // leaves the place marked 1.
        int state = (added)?1:0;

        ContentValues values = new ContentValues();
        values.put("id", favourite.getId());

        ContentValues updateValues = new ContentValues();
        updateValues.put("favourite", state);

        ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();

        // Delete operation
        String selection = "id = ?";
        // The delete from favourites and the place update share one selection and one argument
        // array.
        String[] selectionArgs = {favourite.getId(), favourite.getParentId() + ""};

        ContentProviderOperation deleteOp = ContentProviderOperation.newDelete(GooglePlacesCP.FAV_URI)
                .withSelection(selection, selectionArgs)
                .build();

        updateOps.add(deleteOp);

        // Update operation
        ContentProviderOperation updateOp = ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_URI)
                .withSelection(selection, selectionArgs)
                .withValues(updateValues)
                .build();

        updateOps.add(updateOp);

        try {
            getContentResolver().applyBatch("ke.co.geoeng.provider.place", updateOps);
        } catch (SQLException | RemoteException | OperationApplicationException e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Do a synchronouse query for all the favourites known by the system.
     * @return A set of favourites.
     */
    private Set<Favourite> queryFavouriteInternal(){
        Favourite favourite;
        Set<Favourite> favouriteList = new HashSet<>();

        // The type filter comes from Utils.generateInWhere, so only favourites whose type passes
        // it are returned.
        String whereClause = Utils.generateInWhere(this, "type");

        Cursor cFavourites = getContentResolver().query(GooglePlacesCP.FAV_URI, null, whereClause, null, null);

        if (cFavourites != null){
            if (cFavourites.moveToFirst()){
                do {
                    // _id is the row id, which is separate from the string id column.
                    long _id = cFavourites.getLong(cFavourites.getColumnIndex("_id"));
                    String favouriteId = cFavourites.getString(cFavourites.getColumnIndex("id"));
                    String name = cFavourites.getString(cFavourites.getColumnIndex("name"));
                    String type = cFavourites.getString(cFavourites.getColumnIndex("type"));
                    double lat = cFavourites.getDouble(cFavourites.getColumnIndex("latitude"));
                    double lng = cFavourites.getDouble(cFavourites.getColumnIndex("longitude"));
                    LatLng location = new LatLng(lat, lng);

                    // add the current item to the given set
                    favourite = new Favourite(_id, favouriteId, name, type, location);
                    favouriteList.add(favourite);
                }while (cFavourites.moveToNext());
            }
            cFavourites.close();
        }
        return favouriteList;
    }

    /**
     * Small utility method to remove files from storage. Exceptions are handled.
     * @param filePath String of the file to delete.
     */
    private void deleteImageFile(String filePath){
        try {
            File file = new File(filePath);

            // A missing file is skipped. The result of delete is not checked, so a failed delete
            // is not reported.
            if (file.exists()){
                file.delete();
            }
        } catch (SecurityException e){
            // A SecurityException is logged here, so one denied file does not stop the purge loop
            // that calls this.
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
