/*
 * Runs in the background to fetch up to three scaled photos per attraction from the Places API,
 * save each as a file and turn it into a content Uri with its attribution. doInBackground opens a
 * blocking Places client connection, requests each attraction's photo metadata and photos in turn,
 * and bundles per-attraction outcomes into RetrievedPhotos records. onPostExecute then, on the
 * main thread, copies each status and image list onto its Attraction and hands the batch to
 * DatabaseService. If the connection fails, every attraction is reported with the failure status
 * and no images.
 */
package ke.co.geoeng.poi.async;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.PlacePhotoMetadata;
import com.google.android.gms.location.places.PlacePhotoMetadataBuffer;
import com.google.android.gms.location.places.PlacePhotoMetadataResult;
import com.google.android.gms.location.places.PlacePhotoResult;
import com.google.android.gms.location.places.Places;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.KenyaAttractions;
import ke.co.geoeng.poi.service.DatabaseService;

/**
 * Constructs attributed photos for the attractions
 * <p>
 * Each retrieved photo is saved and a {@link Uri} created. The results are posted to the
 * {@link Attraction} and stored through the {@link DatabaseService}.
 *
 */
public class PhotosTask extends AsyncTask<Attraction, Void, PhotosTask.RetrievedPhotos[]> {

    private static final String TAG = PhotosTask.class.getSimpleName();
    private Context mContext;

    /**
     * The context is used off the main thread, for the client, resources and file saving, and
     * again in onPostExecute.
     */
    protected PhotosTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected RetrievedPhotos[] doInBackground(Attraction... params) {
        GoogleApiClient googleApiClient = KenyaAttractions.placesGoogleApiClient(mContext);
        // blockingConnect waits up to the configured timeout, so this must run off the main
        // thread, as doInBackground does.
        ConnectionResult connResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);

        if (connResult.isSuccess()) {
            RetrievedPhotos[] result = getPhotos(mContext, googleApiClient, params);
            googleApiClient.disconnect();
            return result;
        } else {
            // Connection failure marks each attraction as failed with null images rather than
            // skipping any, so onPostExecute still updates all of them.
            return fetch(params, Constants.ATT_IMAGE_LOADED_FAILURE, false, null);
        }
    }

    @Override
    protected void onPostExecute(RetrievedPhotos[] result) {
        ArrayList<Attraction> attractions = new ArrayList<>();

        // result holds one record per attraction passed to execute, in the same order.
        for (RetrievedPhotos current : result) {
            Attraction currentAttraction = current.attraction;
            currentAttraction.setImageFetchStatus(current.fetchStatus);
            // Arrays.asList wraps the array, so slots left null by failed saves appear as null
            // elements.
            currentAttraction.setImages(current.images == null ? null : Arrays.asList(current.images));
            attractions.add(currentAttraction);
        }
        DatabaseService.updateImageMultipleFetch(mContext, attractions);
    }

    /**
     * Retrieves photos for an array of Attractions
     *
     * @param googleApiClient a connected GoogleApiClient instance
     * @param attractions      Attractions
     * @return returns an array of {@link RetrievedPhotos}
     */
    private RetrievedPhotos[] getPhotos(Context context, GoogleApiClient googleApiClient, Attraction[] attractions) {
        RetrievedPhotos[] retrievedPhotos = new RetrievedPhotos[attractions.length];

        // Attractions are handled one after another, each with blocking waits, so total time grows
        // with the count.
        for (int i = 0; i < retrievedPhotos.length; i++) {
            retrievedPhotos[i] = getAttributedPhoto(context, googleApiClient, attractions[i]);
        }

        return retrievedPhotos;
    }

    private RetrievedPhotos getAttributedPhoto(Context context, GoogleApiClient googleApiClient, Attraction attraction) {
        Resources resources = context.getResources();
        int size_small = resources.getDimensionPixelSize(R.dimen.image_size_small);
        // Photos are requested at twice the small image dimension in each direction, e.g. a small
        // size of 48px gives a 96×96 request.
        int size = size_small * 2;

        RetrievedPhotos retrievedPhotos;
        String attractionId = attraction.getId();

        PendingResult<PlacePhotoMetadataResult> placesResult =
                Places.GeoDataApi.getPlacePhotos(googleApiClient, attractionId);
        // await blocks up to the Places timeout; a non-success status, including a timeout, takes
        // the failure branch below.
        PlacePhotoMetadataResult photosResult = placesResult.await(Constants.GOOGLE_PLACES_TIMEOUT_S, TimeUnit.SECONDS);
        boolean photosSuccess = photosResult.getStatus().isSuccess();

        if (photosSuccess) {
            PlacePhotoMetadataBuffer photoMetadata = photosResult.getPhotoMetadata();
            int n = photoMetadata.getCount();
            // at most three photos per attraction
            n = n > 3 ? 3 : n;

            if (n > 0) { /*there are photos*/
                // all retrieved images are held in this result
                retrievedPhotos = fetch(attraction, Constants.ATT_IMAGE_LOADED_SUCCESS, true, new ImageHolder[n]);
                for (int i = 0; i < n; i++) {
                    PlacePhotoMetadata photo = photoMetadata.get(i);
                    CharSequence attribution = photo.getAttributions();
                    PendingResult<PlacePhotoResult> photoResponse = photo.getScaledPhoto(googleApiClient, size, size);
                    PlacePhotoResult photoResult = photoResponse.await(Constants.GOOGLE_PLACES_TIMEOUT_S, TimeUnit.SECONDS);
                    Bitmap thumbnail = photoResult.getBitmap();
                    // A null bitmap or a null Uri leaves that slot null while the overall status
                    // stays success.
                    if (thumbnail != null) {
                        /* create a uri */
                        File thumbnailFile = Utils.saveBitmap(context, attractionId + "-" + i, thumbnail);
                        Uri uri = Utils.getImageContentUri(context, thumbnailFile);
                        if (uri != null) {
                            ImageHolder imageHolder = new ImageHolder();
                            if (attribution != null) {
                                imageHolder.setAttribution(attribution.toString());
                            }
                            imageHolder.setImageUri(uri);
                            retrievedPhotos.images[i] = imageHolder;
                        }
                    }
                }

                //release photo buffer to avoid leaks
                photoMetadata.release();
            } else {
                /*there are no photos*/
                retrievedPhotos = fetch(attraction, Constants.ATT_IMAGE_LOADED_NO_IMAGE, false, null);
                // The buffer is released on this branch too, so it is freed whether or not it held
                // photos.
                photoMetadata.release();
            }
        } else {
            retrievedPhotos = fetch(attraction, Constants.ATT_IMAGE_LOADED_FAILURE, false, null);
        }
        return retrievedPhotos;
    }

    /**
     * Builds one record per attraction with the same status, flag and images reference; the only
     * caller passes null images.
     */
    private RetrievedPhotos[] fetch(Attraction[] attractions, int fetchStatus, boolean success, ImageHolder[] images){
        int n = attractions.length;
        RetrievedPhotos[] retrievedPhotos = new RetrievedPhotos[n];

        for (int i = 0; i < n; i++) {
            retrievedPhotos[i] = fetch(attractions[i], fetchStatus, success, images);
        }
        return retrievedPhotos;
    }

    /**
     * Packs the given outcome into a fresh record for one attraction; success is true only on the
     * path where photos were found.
     */
    private RetrievedPhotos fetch(Attraction attraction, int fetchStatus, boolean success, ImageHolder[] images) {
        RetrievedPhotos retrievedPhotos = new RetrievedPhotos();
        retrievedPhotos.images = images;
        retrievedPhotos.attraction = attraction;
        retrievedPhotos.success = success;
        retrievedPhotos.fetchStatus = fetchStatus;
        return retrievedPhotos;
    }

    /**
     * Holds the images and fetch status retrieved for an attraction
     */
    protected class RetrievedPhotos {
        /**
         * Length equals the number of photos requested, at most three; null when none were found
         * or the fetch failed.
         */
        public ImageHolder[] images;
        public Attraction attraction;
        /**
         * One of the Constants image-load codes, set on the attraction in onPostExecute.
         */
        public int fetchStatus;
        private boolean success;

        RetrievedPhotos() {
        }
    }
}
