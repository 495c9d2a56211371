/*
 * Runs Google Places queries on the IntentService worker thread and chooses among three jobs by
 * the intent action. "request_google_places" connects a Places client and keeps the current-place
 * candidates whose types match the user's point-of-interest settings. It fills their descriptions
 * from autocomplete text and broadcasts the list locally. "request_bitmaps" downloads up to three
 * scaled photos per attraction, stores them as content URIs and writes the statuses through
 * DatabaseService. "load_place" fetches one place by id and saves it. Each job blocks on connect
 * and on every request with a timeout, and tears down a client it managed to connect once its
 * Places work is done.
 */
package ke.co.geoeng.poi.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.PlaceFilter;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadata;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.KenyaAttractions;

/**
 * IntentService queues start intents and handles them one at a time on a single worker thread, so
 * the blocking awaits below never run on the main thread.
 */
public class PlacesService extends IntentService {

  private static final String TAG = "PlacesService";

  public PlacesService() {
    // The name passed to the superclass also names the worker thread.
    super(TAG);
  }

  /**
  * Handle action requestGooglePlaces in the provided background thread with the provided
  * parameters.
  */
  private void requestGooglePlaces(Intent intent, Intent resultIntent) throws SecurityException, IllegalArgumentException {
    GoogleApiClient googleApiClient = KenyaAttractions.placesGoogleApiClient(this);
    // blockingConnect waits at most the configured number of seconds and returns a failed
    // ConnectionResult on timeout rather than throwing.
    ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);

    // Either a failed result or a client that is not connected yields RESULT_CANCELED with no
    // "resultValue" extra.
    if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
      resultIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
    } else {
      //good to update from Google places API
      //get places
      try {
        getNearbyPlaces(googleApiClient, resultIntent);
      } finally {
        // The disconnect in finally also runs when getNearbyPlaces throws, and the exception still
        // reaches onHandleIntent, which broadcasts a cancel.
        googleApiClient.disconnect();
      }
    }
  }

  private void loadPlaceInternal(Intent intent) {
    // The id comes from the "extra_id" extra set by loadSpecificPlace.
    String placeId = intent.getStringExtra("extra_id");

    GoogleApiClient googleApiClient = KenyaAttractions.placesGoogleApiClient(this);
    ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);

    if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
      // A failed connect returns silently, so nothing is saved and no one is notified.
      return;
    }

    try {
      loadPlace(googleApiClient, placeId);
    } finally {
      googleApiClient.disconnect();
    }
  }

  /**
  * Fetch nearby places from Google
  * @param intent Pass results through the given intent
  */
  private void getNearbyPlaces(GoogleApiClient googleApiClient, Intent intent) throws SecurityException, IllegalArgumentException {
    // An empty PlaceFilter asks for all likely places around the device, each paired with a
    // likelihood.
    PendingResult<PlaceLikelihoodBuffer> placeResult =
        Places.PlaceDetectionApi.getCurrentPlace(googleApiClient, new PlaceFilter());
    int timeout = Constants.GOOGLE_PLACES_TIMEOUT_S;
    // On timeout, await returns a buffer whose status is not successful, which takes the cancel
    // branch below.
    PlaceLikelihoodBuffer likelyPlaces = placeResult.await(timeout, TimeUnit.SECONDS);
    Status status = likelyPlaces.getStatus();

    if (!status.isSuccess()) {
      intent.putExtra("resultCode", Activity.RESULT_CANCELED);
      // The buffer must be released on this early return too, since it holds the result data until
      // released.
      likelyPlaces.release();
      return;
    }

    ArrayList<Attraction> nearby = new ArrayList<>();
    Set<String> mPoiTypes = Utils.getmPoiTypes(this);
    // Converts the user's saved category codes into Place type integers for the membership test in
    // the loop.
    Set<Integer> poiTypesSet = Utils.determinePoiType(mPoiTypes);

    // Places tagged with only these two generic types carry no real category and are handled
    // apart.
    Collection<Integer> commonTypes = new ArrayList<>();
    commonTypes.add(Place.TYPE_POINT_OF_INTEREST);
    commonTypes.add(Place.TYPE_ESTABLISHMENT);

    for (PlaceLikelihood placeLikelihood : likelyPlaces) {
      Place place = placeLikelihood.getPlace();
      boolean attractionFlag = false;

      List<Integer> placeTypes = place.getPlaceTypes();

      // A place whose types are exactly point-of-interest and establishment is kept only when the
      // user's codes include "OT". Any other place is kept as soon as one of its types is in
      // poiTypesSet. For example, [POINT_OF_INTEREST, ESTABLISHMENT] is kept with codes {"OT"},
      // while [MUSEUM, POINT_OF_INTEREST, ESTABLISHMENT] is kept only if MUSEUM is in poiTypesSet.
      if (placeTypes.size() == 2 && placeTypes.containsAll(commonTypes)) {
        if (mPoiTypes.contains("OT")) {
          attractionFlag = true;
        }
      } else {
        for (Integer type : poiTypesSet) {
          if (placeTypes.contains(type)) {
            attractionFlag = true;
            break;
          }
        }
      }

      if (attractionFlag) {
        // The address stands in for both descriptions until autocomplete text replaces it below.
        // The image status starts as loading so the photo pass can record its outcome later.
        Attraction attraction = new Attraction();
        attraction.setId(place.getId());
        attraction.setName(place.getName().toString());
        attraction.setDescription(place.getAddress() == null? null : place.getAddress().toString());
        attraction.setLongDescription(place.getAddress() == null? null : place.getAddress().toString());
        attraction.setAddress(place.getAddress() == null? null : place.getAddress().toString());
        attraction.setAttributions(place.getAttributions() == null? null : place.getAttributions().toString());
        attraction.setTelephone(place.getPhoneNumber() == null? null : place.getPhoneNumber().toString());
        attraction.setPriceLevel(place.getPriceLevel());
        attraction.setRating(place.getRating());
        attraction.setLocation(place.getLatLng());
        attraction.setWebsite(place.getWebsiteUri() == null? null : place.getWebsiteUri().toString());
        attraction.setPlaceTypes(place.getPlaceTypes());
        attraction.setImageFetchStatus(Constants.ATT_IMAGE_LOADING);
        nearby.add(attraction);
      } else {
        List<Integer> pt = place.getPlaceTypes();
        StringBuilder sb = new StringBuilder();
        for (Integer integer : pt) {
          sb.append(integer).append(", ");
        }
      }

    }

    // Released only after every Place has been copied into an Attraction, since the Place objects
    // are read from this buffer.
    likelyPlaces.release();

    // One autocomplete request per kept attraction, run in sequence, each blocking up to the
    // timeout.
    for (Attraction attraction : nearby) {
      String[] descriptions = getPlaceDescriptions(googleApiClient, attraction.getName(), attraction.getId());
      // Slot 1 is the full text and slot 2 the secondary text, and a null slot falls back to the
      // address. A null array, from a failed request, leaves the address values in place.
      if (descriptions != null && descriptions.length == 3) {
        attraction.setDescription(descriptions[1] != null ? descriptions[1] : attraction.getAddress());
        attraction.setLongDescription(descriptions[2] != null ? descriptions[2] : attraction.getAddress());
      }
    }

    // Reached only after a successful place query, so receivers can get RESULT_OK with an empty
    // list.
    intent.putExtra("resultCode", Activity.RESULT_OK);
    intent.putExtra("resultValue", nearby);
  }

  /**
  * Fetch a place from Google by its id and save it
  */
  private void loadPlace(GoogleApiClient googleApiClient, String placeId) {

    // Looks up a single place id, so the buffer normally holds one place or none.
    PendingResult<PlaceBuffer> placeBufferResult =
            Places.GeoDataApi.getPlaceById(googleApiClient, placeId);

    int timeout = Constants.GOOGLE_PLACES_TIMEOUT_S;
    PlaceBuffer places = placeBufferResult.await(timeout, TimeUnit.SECONDS);

    ArrayList<Attraction> updateList = new ArrayList<>();
    Status status = places.getStatus();

    // A failed lookup returns without saving anything.
    if (!status.isSuccess()) {
      places.release();
      return;
    }

    for (Place place : places) {

      Attraction attraction = new Attraction();
      attraction.setId(place.getId());
      attraction.setName(place.getName().toString());
      attraction.setDescription(place.getAddress() == null? null : place.getAddress().toString());
      attraction.setLongDescription(place.getAddress() == null? null : place.getAddress().toString());
      attraction.setAddress(place.getAddress() == null? null : place.getAddress().toString());
      attraction.setAttributions(place.getAttributions() == null? null : place.getAttributions().toString());
      attraction.setTelephone(place.getPhoneNumber() == null? null : place.getPhoneNumber().toString());
      attraction.setPriceLevel(place.getPriceLevel());
      attraction.setRating(place.getRating());
      attraction.setLocation(place.getLatLng());
      attraction.setWebsite(place.getWebsiteUri() == null? null : place.getWebsiteUri().toString());
      attraction.setPlaceTypes(place.getPlaceTypes());
      attraction.setImageFetchStatus(Constants.ATT_IMAGE_LOADING);
      updateList.add(attraction);

    }

    places.release();

    // Same enrichment as in getNearbyPlaces, done after the buffer is released.
    for (Attraction attraction : updateList) {
      String[] descriptions = getPlaceDescriptions(googleApiClient, attraction.getName(), attraction.getId());
      if (descriptions != null && descriptions.length == 3) {
        attraction.setDescription(descriptions[1] != null ? descriptions[1] : attraction.getAddress());
        attraction.setLongDescription(descriptions[2] != null ? descriptions[2] : attraction.getAddress());
      }
    }

    // The whole list is handed to DatabaseService in one call.
    DatabaseService.saveAttractions(this, updateList);
  }

  /**
  * Obtain primary, full and secondary text from Google to use as description
  */
  private String[] getPlaceDescriptions(GoogleApiClient googleApiClient, String name, String placeId) {
    // Slots are primary, full and secondary text, and all three stay null when no prediction has a
    // matching id.
    String[] output = new String[3];

    // Restricts predictions to establishments so the name query does not return addresses or
    // regions.
    AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
            .setTypeFilter(Place.TYPE_ESTABLISHMENT)
            .build();
    LatLng userLocation = Utils.loadLocation(this);
    double queryRadius = Utils.getmSpatialQueryRadius(this);
    // Bounds built from the saved user location and query radius bias the predictions toward the
    // user's area.
    LatLngBounds bounds = Utils.toBounds(userLocation, queryRadius);

    int timeout = Constants.GOOGLE_PLACES_TIMEOUT_S;

    // The attraction's name is the query text, so predictions for other places with similar names
    // can come back.
    PendingResult<AutocompletePredictionBuffer> results =
            Places.GeoDataApi
                    .getAutocompletePredictions(googleApiClient, name,
                            bounds, autocompleteFilter);

    AutocompletePredictionBuffer autocompletePredictions =
            results.await(timeout, TimeUnit.SECONDS);

    Status status = autocompletePredictions.getStatus();

    // Null tells callers the request failed, which is distinct from an array of nulls for no
    // match.
    if (!status.isSuccess()) {
      autocompletePredictions.release();
      return null;
    }

    int count = autocompletePredictions.getCount();
    Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();

    while (iterator.hasNext()) {
      AutocompletePrediction prediction = iterator.next();
      // Only a prediction whose place id equals the attraction's id is used, and the first match
      // wins.
      if (prediction.getPlaceId() != null && placeId != null && prediction.getPlaceId().equals(placeId)) {
        // A null style argument returns the text without highlight spans.
        output[0] = prediction.getPrimaryText(null) == null ? null : prediction.getPrimaryText(null).toString();
        output[1] = prediction.getFullText(null) == null ? null : prediction.getFullText(null).toString();
        output[2] = prediction.getSecondaryText(null) == null ? null : prediction.getSecondaryText(null).toString();
        break;
      }
    }

    autocompletePredictions.release();
    return output;
  }

  /**
   * Result of one photo fetch. On failure or when there are no photos, images is null and success
   * false. On success the array may still hold null slots for photos that failed to load.
   * fetchStatus carries the matching Constants.ATT_IMAGE_* value for the database.
   */
  protected class RetrievedPhotos {
    public ImageHolder[] images;
    public boolean success;
    public int fetchStatus;
  }

  private RetrievedPhotos getPhotos(Context context, GoogleApiClient googleApiClient, String placeId) {
    // Photos are scaled to fit a square twice the small image size, e.g. 200 px for a 100 px
    // dimension.
    int maxPhotoSize = 2 * context.getResources().getDimensionPixelSize(R.dimen.image_size_small);
    RetrievedPhotos output;

    PendingResult<PlacePhotoMetadataResult> result = Places.GeoDataApi.getPlacePhotos(googleApiClient, placeId);
    // Wait for the request to complete.
    int timeout = Constants.GOOGLE_PLACES_TIMEOUT_S;
    PlacePhotoMetadataResult photos = result.await(timeout, TimeUnit.SECONDS);
    Status status = photos.getStatus();
    // Failure is logged, and the attraction is marked with the failure status and no images.
    if (!status.isSuccess()) {
      Log.i(TAG, status.toString());
      output = new RetrievedPhotos();
      output.images = null;
      output.success = false;
      output.fetchStatus = Constants.ATT_IMAGE_LOADED_FAILURE;
      return output;
    }

    PlacePhotoMetadataBuffer photoMetadataBuffer = photos.getPhotoMetadata();
    int numImages = photoMetadataBuffer.getCount();
    int maxToRetrieve = 3;
    // Caps downloads at three: 7 photos give 3, 2 give 2, and 0 takes the no-image branch.
    int numToRetrieve = numImages > maxToRetrieve ? maxToRetrieve : numImages;

    if (numToRetrieve <= 0) {
      output = new RetrievedPhotos();
      output.images = null;
      output.success = false;
      output.fetchStatus = Constants.ATT_IMAGE_LOADED_NO_IMAGE;
      photoMetadataBuffer.release();
      return output;
    } else {
      output = new RetrievedPhotos();
      output.images = new ImageHolder[numToRetrieve];
      // Success is set before any download, so it stays true even if every slot ends up null.
      output.success = true;
      output.fetchStatus = Constants.ATT_IMAGE_LOADED_SUCCESS;
    }

    for (int k = 0; k < numToRetrieve; k++) {
      PlacePhotoMetadata photo = photoMetadataBuffer.get(k);

      CharSequence attribution = photo.getAttributions();

      // Load a scaled bitmap for this photo.
      Bitmap image = photo.getScaledPhoto(googleApiClient, maxPhotoSize, maxPhotoSize)
              .await(timeout, TimeUnit.SECONDS)
              .getBitmap();

      // A missing bitmap leaves this slot null.
      if (image != null) {

        // Naming the file placeId-k keeps one place's photos apart, e.g. "abc-0" and "abc-1".
        File tmpFile = Utils.saveBitmap(googleApiClient.getContext(),
                placeId + "-" + k, image);

        Uri fileUri = Utils.getImageContentUri(googleApiClient.getContext(),
                tmpFile);

        // Without a content URI the slot stays null, though the file was already written.
        if (fileUri != null) {
          ImageHolder tmp = new ImageHolder();
          if (attribution != null) {
            tmp.setAttribution(attribution.toString());
          }
          tmp.setImageUri(fileUri);
          output.images[k] = tmp;
        }
      }
    }

    // Released after the loop because each PlacePhotoMetadata is read from this buffer.
    photoMetadataBuffer.release();

    return output;
  }

  private void loadBitmapsInternal(Intent intent) {
    // A missing extra gives null here, and the loop then throws a NullPointerException that
    // onHandleIntent catches and logs.
    ArrayList<Attraction> attractions = intent.getParcelableArrayListExtra(PlacesService.EXTRA_ATTRACTIONS_LIST);

    GoogleApiClient googleApiClient = KenyaAttractions.placesGoogleApiClient(this);
    ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);

    ArrayList<Attraction> newAttractions = new ArrayList<>();
    for (Attraction attraction : attractions) {
      RetrievedPhotos retrievedPhotos;
      String placeId = attraction.getId();

      // A failed connect still marks each attraction with the failure status, so the database
      // records the outcome instead of leaving it as loading.
      if (!connectionResult.isSuccess()) {
        retrievedPhotos = new RetrievedPhotos();
        retrievedPhotos.images = null;
        retrievedPhotos.success = false;
        retrievedPhotos.fetchStatus = Constants.ATT_IMAGE_LOADED_FAILURE;
      } else {
        //connected & good to load images
        retrievedPhotos = getPhotos(this, googleApiClient, placeId);
      }

      attraction.setImageFetchStatus(retrievedPhotos.fetchStatus);
      List<ImageHolder> imageHolders = retrievedPhotos.images == null ? null : Arrays.asList(retrievedPhotos.images);
      attraction.setImages(imageHolders);
      newAttractions.add(attraction);
    }

    // Disconnects only when the connect succeeded.
    if (connectionResult.isSuccess()) {
      googleApiClient.disconnect();
    }
    // Every attraction goes in one call, whether photos were found, missing or failed.
    DatabaseService.updateImageMultipleFetch(this, newAttractions);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action = intent == null ? null: intent.getAction();

    if (ACTION_REQUEST_GOOGLE_PLACES.equals(action)) {
      Intent resultIntent = new Intent(ACTION_REQUEST_GOOGLE_PLACES);
      // After a caught exception, receivers get RESULT_CANCELED.
      try {
        requestGooglePlaces(intent, resultIntent);
        // LocalBroadcastManager delivers only to receivers inside this app registered with
        // getGooglePlacesIntentFilter. Success and connect failure are both sent, told apart by
        // "resultCode".
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.sendBroadcast(resultIntent);
      } catch (NullPointerException | SecurityException | IllegalArgumentException e) {
        Log.e(TAG, e.getMessage() == null ? "Error" : e.getMessage());
        e.printStackTrace();
        resultIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
      }
    } else if (ACTION_LOAD_BITMAPS.equals(action)) {
      try {
        // Errors are only logged here, and no broadcast follows this action.
        loadBitmapsInternal(intent);
      } catch (NullPointerException | SecurityException | IllegalArgumentException e) {
        Log.e(TAG, e.getMessage() == null ? "Error" : e.getMessage());
        e.printStackTrace();
      }
    } else if ("load_place".equals(action)) {
      try {
        loadPlaceInternal(intent);
      } catch (NullPointerException e) {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  public static void requestGooglePlaces(Context context) {
    // A null context is ignored, so no request is queued.
    if (context == null) {
      return;
    }

    Intent intent = new Intent(context, PlacesService.class);
    intent.setAction(PlacesService.ACTION_REQUEST_GOOGLE_PLACES);
    context.startService(intent);
  }

  public static void loadBitmaps(Context context, ArrayList<Attraction> attractions) {
    if (context == null) {
      return;
    }

    Intent intent = new Intent(context, PlacesService.class);
    // The list travels as the private EXTRA_ATTRACTIONS_LIST extra, which loadBitmapsInternal
    // reads back as parcelables.
    intent.putExtra(EXTRA_ATTRACTIONS_LIST, attractions);
    intent.setAction(PlacesService.ACTION_LOAD_BITMAPS);
    context.startService(intent);
  }

  /**
  * On request the required place is loaded into a sq lite database
  */
  public static void loadSpecificPlace(Context context, String placeId) {
    // The "extra_id" key and "load_place" action must match the literals read in loadPlaceInternal
    // and onHandleIntent.
    Intent intent = new Intent(context, PlacesService.class);
    intent.putExtra("extra_id", placeId);
    intent.setAction("load_place");
    context.startService(intent);
  }

  public static IntentFilter getGooglePlacesIntentFilter() {
    // Receivers use this filter to get the place list broadcast, whose action equals the request
    // action.
    return new IntentFilter(ACTION_REQUEST_GOOGLE_PLACES);
  }

  public static IntentFilter getBitmapsIntentFilter() {
    return new IntentFilter(ACTION_LOAD_BITMAPS);
  }

  /**
   * Serves both as the service request action and as the action of the local result broadcast.
   */
  public static final String ACTION_REQUEST_GOOGLE_PLACES =
          "request_google_places";

  public static final String ACTION_LOAD_BITMAPS =
          "request_bitmaps";

  private static final String EXTRA_ATTRACTIONS_LIST =
          "extra_attractions_list";
}
