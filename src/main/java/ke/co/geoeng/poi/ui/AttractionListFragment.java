/*
 * Shows nearby attractions in a grid RecyclerView fed by a CursorLoader over
 * GooglePlacesCP.PLACES_URI, with a filter icon and a Google attribution that tracks whether any
 * rows exist. Between onResume and onPause, three local broadcast receivers are registered:
 * location updates request Places data and, while the user is judged to be moving, reload the
 * cursor; Places results are saved through DatabaseService and their bitmaps requested;
 * activity-recognition results set mUserInMotion. Each loader run builds its selection from the
 * stored place types, minimum rating and filter. When a cursor arrives, the first rows' images are
 * fetched through PhotosTask, and more are fetched for the visible rows whenever scrolling stops.
 */
package ke.co.geoeng.poi.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.adapter.CursorRecyclerViewAdapter;
import ke.co.geoeng.poi.async.PhotosTask;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.custom.CircleTransform;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.PlacesService;
import ke.co.geoeng.poi.service.UtilityService;

public class AttractionListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag, used only when onDetach catches an error.
     */
    private static final String TAG = "AttractionListFragment";

    /**
     * Set by the first item click so that a second tap cannot launch another detail screen;
     * onResume clears it once the user is back on this list.
     */
    private boolean mItemClicked;

    /**
     * Starts as true, so the first location update reloads the list even before any
     * activity-recognition result has arrived.
     */
    private boolean mUserInMotion = true;

    /**
     * Colour fields are read from resources in onResume and then used by the adapter when binding
     * rows and tinting type icons.
     */
    private int transparentColor;

    /**
     * Also read in onCreateView, because the filter icon is tinted before onResume has run.
     */
    private int grayColor;

    private int accentColor;

    /**
     * Edge length in pixels that Glide resizes thumbnails to; it is twice image_size_small, so a
     * 40px dimension gives 80px images.
     */
    private int mImageSize;

    /**
     * Set in onCreateView and cleared in onDestroyView, so handleFilterChanged must only be called
     * while the fragment's view exists.
     */
    private ImageView mFilterView;

    /**
     * Created in onCreateView and dropped in onDetach; the click handler and attribution check
     * return early when it is null.
     */
    private GooglePlacesCursorAdapter mCursorAdapter;

    /**
     * Handles location updates when location is updated
     */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        // Receives location updates broadcast locally through UtilityService's filter.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is reloaded only while the user is moving, but a new Places request is made
            // on every location result, subject to the check in loadGooglePlaces.
            if (LocationResult.hasResult(intent)) {
                if (mUserInMotion)
                    refreshLoader("mLocationReceiver onReceive");
                // Create a new request to the Google Places API when location is updated
                loadGooglePlaces();
            }
        }
    };

    /**
     * Handles detected activity results when activity is updated
     */
    private BroadcastReceiver mUserActivityReceiver = new BroadcastReceiver() {
        // Receives activity-recognition updates and passes the probable activities on to
        // handleDetectedActivities.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                List<DetectedActivity> dActivities = result.getProbableActivities();
                handleDetectedActivities(dActivities);
            }
        }
    };

    /**
     * Handles places api result when its ready in the service
     */
    private BroadcastReceiver mPlacesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default 0 equals Activity.RESULT_CANCELED, so a broadcast that carries no result
            // code is ignored.
            int resultCode = intent.getIntExtra("resultCode", 0);
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<Attraction> attractions = intent.getExtras().getParcelableArrayList("resultValue");
                // The attractions are saved first and their images requested afterwards; a missing
                // list stops both steps.
                if (attractions == null) return;

                // Store attractions in database
                DatabaseService.saveAttractions(getActivity(), attractions);

                // Download attractions images
                PlacesService.loadBitmaps(getActivity(), attractions);
            }
        }
    };

    public AttractionListFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Sets the level of the package logger from Constants before the fragment itself is
        // created.
        Logger logger = Logger.getLogger("ke.co.geoeng.poi");
        logger.setLevel(Constants.LOGGING_LEVEL);
        super.onCreate(savedInstanceState);
    }

    /**
     * Factory that attaches an empty arguments bundle, so getArguments() returns a bundle rather
     * than null.
     */
    public static AttractionListFragment createInstance() {
        AttractionListFragment fragment = new AttractionListFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }


    /**
     * Show google attribution
     */
    private void showGoogleAttribution() {
        // Looks the attribution views up in the host activity rather than in this fragment's
        // layout, then hides them when the adapter has no rows and shows them otherwise.
        if (mCursorAdapter == null) return;
        ImageView poweredBy = (ImageView) getActivity().findViewById(R.id.poweredBy);
        ImageView poweredByDivider = (ImageView) getActivity().findViewById(R.id.poweredByDivider);
        if (poweredBy == null) return;
        if (mCursorAdapter.getItemCount() < 1) {
            poweredBy.setVisibility(View.GONE);
            poweredByDivider.setVisibility(View.GONE);
        } else {
            poweredBy.setVisibility(View.VISIBLE);
            poweredByDivider.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Computed here because the adapter needs the size to bind rows, and rows can be bound as
        // soon as the adapter is set below.
        mImageSize = getResources().getDimensionPixelSize(R.dimen.image_size_small) * 2;

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        /**
         * Filter View Container
         */
        mFilterView = (ImageView) rootView.findViewById(R.id.filter_off);
        // The view is first made before onResume has read the colours.
        grayColor = ContextCompat.getColor(getContext(), R.color.colorGray);
        // Passing the same gray as both the multiply and the add colour tints the filter icon
        // gray.
        mFilterView.setColorFilter(new LightingColorFilter(grayColor, grayColor));

        Bitmap bitmap;
        // A stored filter shows the close icon, and tapping it clears the filter; with no stored
        // filter the icon is blank and has no click handler.
        String filterData = Utils.loadSelectedFilter(getContext());
        if (!Utils.isNullOrEmpty(filterData)) {

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);
            mFilterView.setImageBitmap(bitmap);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleFilterChanged(false, "onCreateView - AttractionListFragment", null);
                }
            };
            mFilterView.setOnClickListener(clickListener);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blank);
            mFilterView.setImageBitmap(bitmap);
        }

        /**
         * Google places card
         */
        mCursorAdapter = new GooglePlacesCursorAdapter(getActivity());
        // Starts the loader on first creation or restarts it when the view is created again, so
        // the query reflects the current settings.
        refreshLoader("onCreateView");

        /**
         *  The attractionsRecyclerView
         */
        AttractionsRecyclerView attractionsRecyclerView = (AttractionsRecyclerView) rootView.findViewById(android.R.id.list);
        attractionsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rvAttractions, int newState) {
                super.onScrollStateChanged(rvAttractions, newState);

                // Images are requested only once scrolling has settled, so rows that merely pass
                // by during a fling trigger no downloads.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;

                // Load pictures of the visible items once the user has stopped scrolling.
                final Cursor cursor = mCursorAdapter.getCursor();
                if (cursor == null) return;

                // With no visible rows these positions are RecyclerView.NO_POSITION (-1), which
                // loadImages rejects through its last < 0 check.
                int first = ((GridLayoutManager) rvAttractions.getLayoutManager()).findFirstVisibleItemPosition();
                int last = ((GridLayoutManager) rvAttractions.getLayoutManager()).findLastVisibleItemPosition();

                loadImages(first, last, cursor);
            }
        });

        // The empty view set next is shown by AttractionsRecyclerView when the adapter has nothing
        // to display.
        attractionsRecyclerView.setAdapter(mCursorAdapter);
        attractionsRecyclerView.setEmptyView(rootView.findViewById(android.R.id.empty));

        return rootView;
    }


    /**
     * Applying a filter stores filterData and shows the close icon, whose click clears the filter
     * again; clearing removes the stored filter and leaves a blank icon with no handler. Either
     * way the loader is restarted, so onCreateLoader rebuilds its selection through
     * Utils.generateFilterWhere and the list reflects the new state.
     */
    public void handleFilterChanged(boolean filterApplied, String caller, String filterData) {
        int resId;
        View.OnClickListener clickListener;
        if (filterApplied) {
            resId = R.drawable.ic_close;
            Utils.storeSelectedFilter(getContext(), filterData);
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleFilterChanged(false, "handleFilterChanged - AttractionListFragment", null);
                }
            };
            mFilterView.setOnClickListener(clickListener);
        } else {
            resId = R.drawable.ic_blank;
            Utils.removeSelectedFilter(getContext());
            clickListener = null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        mFilterView.setImageBitmap(bitmap);
        mFilterView.setOnClickListener(clickListener);
        refreshLoader(caller);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The colours are read on every resume, before any row is bound with them.
        Context context = getContext();
        transparentColor = ContextCompat.getColor(context, R.color.transparent_white);
        grayColor = ContextCompat.getColor(context, R.color.colorGray);
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        // Re-enables item clicks after returning from the detail screen.
        mItemClicked = false;

        // Listen for location updates
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mLocationReceiver, UtilityService.getLocationUpdatedIntentFilter());

        // Listen for places api results from the PlacesService
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mPlacesReceiver, PlacesService.getGooglePlacesIntentFilter());

        // Listen for user's activity updates
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mUserActivityReceiver, UtilityService.getUserActivityUpdatedIntentFilter());

        // Brings the attribution into line with rows that may have loaded while the fragment was
        // paused.
        showGoogleAttribution();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same three receivers registered in onResume, so no broadcast reaches
        // this fragment while it is paused.
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mPlacesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mUserActivityReceiver);
    }

    /**
     * Do something when a user activity has been detected.
     * Handle the detected activities
     *
     * @param probableActivities
     */
    private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
        // Every entry in the list is visited and each qualifying one overwrites mUserInMotion, so
        // the last qualifying entry decides the outcome. For example, [WALKING 60, STILL 55] ends
        // false and [STILL 55, WALKING 60] ends true. An entry below 50 confidence leaves the flag
        // unchanged, while a type not named in the cases clears it whatever its confidence.
        for (DetectedActivity activity : probableActivities) {
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.WALKING:
                case DetectedActivity.RUNNING:
                    if (activity.getConfidence() >= 50) {
                        mUserInMotion = true;
                    }
                    break;
                case DetectedActivity.STILL:
                case DetectedActivity.UNKNOWN:
                case DetectedActivity.TILTING:
                    if (activity.getConfidence() >= 50) {
                        mUserInMotion = false;
                    }
                    break;
                default:
                    mUserInMotion = false;
                    break;
            }
        }
    }

    private void loadGooglePlaces() {
        // A Places request is made only while the location-updates setting in Utils is on.
        if (!Utils.ismLocationUpdates(getActivity())) {
            return;
        }
        PlacesService.requestGooglePlaces(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The cast fails with ClassCastException when the host activity does not implement
            // ViewChanged; it is rethrown with the activity's description.
            AttractionListFragment.ViewChanged mCallback = (AttractionListFragment.ViewChanged) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Callback that's invoked when the system has initialized the Loader and
     * is ready to start the query. This usually happens when initLoader() is
     * called. The loaderID argument contains the ID value passed to the
     * initLoader() call.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        /*
         * Takes action based on the ID of the Loader that's being created
         */
        CursorLoader loader = null;
        // Only PLACES_LOADER is handled; any other id returns a null loader.
        switch (loaderID) {
            case Constants.PLACES_LOADER:

                // The selection is the type clause, then the optional rating clause, then the
                // filter clause, joined as plain strings. The rating clause starts with AND, so it
                // relies on poiTypes producing a condition it can follow.
                String poiTypes = Utils.generatePoiTypeWhere(getActivity(), "type_val");
                String filterWhere = Utils.generateFilterWhere(getActivity());

                // Returns a new CursorLoader
                float rating = Utils.getmRating(getActivity());
                String ratingsComparator = "";
                // A stored rating of -1 means no minimum. A rating of 3.5 appends " AND rating >=
                // 3.5 ", using Float.toString for the number.
                if (rating != -1) {
                    ratingsComparator = " AND rating >= " + Float.toString(rating) + " ";
                }
                // A null projection returns every column, and a null sort order uses the
                // provider's default ordering.
                loader = new CursorLoader(
                        getActivity(),   // Parent activity context
                        GooglePlacesCP.PLACES_URI,        // Table to query
                        null,     // Projection to return
                        poiTypes + ratingsComparator + filterWhere,            // Selection clause
                        null,            // No selection arguments
                        null             // Default sort order
                );
                break;
            default:
                // An invalid id was passed in
                break;
        }
        return loader;
    }

    /*
     * Callback that's invoked when the system has finished retrieving the data
     * specified in the query. You must move the existing Cursor adapter.
     */

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        /*
         * Moves the query results into the adapter, causing the
         * RecyclerView fronting this adapter to re-display
         */
        mCursorAdapter.changeCursor(cursor);

        // Load the images once the data was fully retrieved.
        if (cursor != null) {
            int count = cursor.getCount();
            // Caps the first batch at index 10, and loadImages treats last as inclusive. With 25
            // rows, positions 0 to 10 (eleven rows) are requested; with 4 rows the range is 0 to
            // 4; with 0 rows nothing is requested.
            int last = (count > 10) ? 10 : count;
            loadImages(0, last, cursor);
        }
        showGoogleAttribution();
    }

    /**
     * Picks the rows in first..last, inclusive, whose images were never loaded or failed to load,
     * and marks them as loading. With a network connection it records them through DatabaseService
     * and hands them to a PhotosTask. Without one, the marks exist only on these temporary
     * objects, so the same rows qualify again on the next call.
     */
    private void loadImages(int first, int last, Cursor cursor) {
        // Validate boundaries.
        if (last < 0 || last <= first) return;

        ArrayList<Attraction> attractionList = new ArrayList<>();
        for (int i = first; i <= last; ++i) {
            Attraction attraction = Attraction.fromMatrixCursor(cursor, i);
            // Positions that do not yield an attraction are skipped rather than ending the loop.
            if (attraction == null) continue;
            int imageFetchStatus = attraction.getImageFetchStatus();
            if (imageFetchStatus == Constants.ATT_IMAGE_NOT_LOADED || imageFetchStatus == Constants.ATT_IMAGE_LOADED_FAILURE) {
                attraction.setImageFetchStatus(Constants.ATT_IMAGE_LOADING);
                attractionList.add(attraction);
            }
        }

        // Fetch images only if there is a network connection
        if (Utils.checkNetworkConnection(getContext())) {
            // The database update happens before the task starts. An empty list still reaches both
            // calls and starts a task with no attractions.
            DatabaseService.updateImageMultipleFetch(getActivity(), attractionList);
            Attraction[] attractions = attractionList.toArray(new Attraction[attractionList.size()]);
            new PhotosTask(getContext()) {}.execute(attractions);
        }
    }

    /*
     * Invoked when the CursorLoader is being reset. For example, this is
     * called if the data in the provider changes and the Cursor becomes stale.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cursor Adapter stops using the cursor
        mCursorAdapter.changeCursor(null);
    }

    @Override
    public void onDestroyView() {
        // Drops the reference to the destroyed view's filter icon.
        mFilterView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            // Destroys the loader and hands the adapter a null cursor before releasing it. Any
            // Throwable raised here is logged by its message, so detaching always continues to
            // super.onDetach().
            getLoaderManager().destroyLoader(Constants.PLACES_LOADER);
            if (mCursorAdapter != null) {
                mCursorAdapter.changeCursor(null);
                mCursorAdapter = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
        }
        super.onDetach();

    }

    /**
     * Implemented by the adapter; each ViewHolder forwards its row clicks through it.
     */
    interface ItemClickListener {
        void onItemClick(View view, int adapterPosition);
    }

    /**
     * Caches a row's views once per inflated row layout. The five type icon slots are filled in
     * order by onBindViewHolder.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTitleTextView, mDescriptionTextView, mOverlayTextView;
        RatingBar mRatingBar;
        ImageView mImageView, mFavImage, mTypeImage1, mTypeImage2, mTypeImage3, mTypeImage4, mTypeImage5;
        ItemClickListener mItemClickListener;

        public ViewHolder(View view, ItemClickListener itemClickListener, Context context) {
            super(view);

            mTitleTextView = (TextView) view.findViewById(R.id.titleText);
            mDescriptionTextView = (TextView) view.findViewById(R.id.descText);
            mOverlayTextView = (TextView) view.findViewById(R.id.overlaytext);
            mImageView = (ImageView) view.findViewById(android.R.id.icon);
            mRatingBar = (RatingBar) view.findViewById(R.id.ratingbar);
            mFavImage = (ImageView) view.findViewById(R.id.favImage);
            mTypeImage1 = (ImageView) view.findViewById(R.id.typeImage1);
            mTypeImage2 = (ImageView) view.findViewById(R.id.typeImage2);
            mTypeImage3 = (ImageView) view.findViewById(R.id.typeImage3);
            mTypeImage4 = (ImageView) view.findViewById(R.id.typeImage4);
            mTypeImage5 = (ImageView) view.findViewById(R.id.typeImage5);

            mItemClickListener = itemClickListener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Passes on the adapter position exactly as reported, which can be NO_POSITION while a
            // layout is pending.
            mItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    /**
     * initLoader is used when no loader exists yet. Otherwise restartLoader discards the current
     * query and calls onCreateLoader again, so changed types, rating or filter take effect. The
     * caller argument is not used inside this method.
     */
    public void refreshLoader(String caller) {
        if (getLoaderManager().getLoader(Constants.PLACES_LOADER) == null) {
            getLoaderManager().initLoader(Constants.PLACES_LOADER, null, this);
        } else {
            getLoaderManager().restartLoader(Constants.PLACES_LOADER, null, this);
        }
    }

    /**
     * GooglePlacesCursorAdapter
     */
    private class GooglePlacesCursorAdapter extends
            CursorRecyclerViewAdapter<ViewHolder>
            implements ItemClickListener {

        /**
         * Binds provider rows to list_row views and acts as the click listener for every holder it
         * creates.
         */
        private GooglePlacesCursorAdapter(Context context) {
            super(context);
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext)
                    .inflate(R.layout.list_row, parent, false);
            return new ViewHolder(v, this, mContext);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {

            // When no attraction can be built for the position, the recycled holder keeps whatever
            // it showed before.
            Attraction attraction = Attraction.fromMatrixCursor(cursor, position);
            if (attraction == null) return;

            // Setting the default values of the views
            viewHolder.mTitleTextView.setText(attraction.getName());
            viewHolder.mDescriptionTextView.setText(attraction.getAddress());
            // The rating bar's progress is tinted gray on every bind.
            DrawableCompat.setTint(viewHolder.mRatingBar.getProgressDrawable(), grayColor);

            float rating = attraction.getRating();
            if (rating >= 0) {
                String ratingString = String.format(getResources().getString(R.string.rating_text), rating);
                // Stars are scaled by 0.8, so a 5.0 rating shows 4.0 stars and 3.5 shows 2.8. A
                // negative rating hides the bar.
                viewHolder.mRatingBar.setRating(rating * 0.8f);
                viewHolder.mRatingBar.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mRatingBar.setVisibility(View.GONE);
            }
            // Hiding the miscellanous icons from appearing when attraction details shift.
            ImageView[] typeImages = {viewHolder.mTypeImage1, viewHolder.mTypeImage2, viewHolder.mTypeImage3,
                    viewHolder.mTypeImage4, viewHolder.mTypeImage5};
            // Clears all five slots first so a recycled holder does not keep the previous row's
            // icons.
            for (ImageView typeImage : typeImages) {
                typeImage.setImageDrawable(null);
            }
            Set<String> types = Utils.typesFromTypes(attraction.getPlaceTypes());
            // "OT" is dropped only when another type is present: {RE, OT} becomes {RE}, while {OT}
            // alone stays and maps to ic_place.
            if (types.size() > 1 && types.contains("OT")) {
                types.remove("OT");
            }
            Object[] temp = types.toArray();
            String[] typesArray = Arrays.copyOf(temp, temp.length, String[].class);
            int len = typesArray.length;
            int imagesLen = typeImages.length;

            if (len > 0) {
                // At most five icons are shown; types beyond the fifth are ignored.
                for (int i = 0; i < len; ++i) {
                    if (i > (imagesLen - 1)) {
                        break;
                    }
                    String type = typesArray[i];
                    setTypeImages(typeImages[i], type);
                }
            } else {
                // With no types at all, the first slot goes through the null path and is hidden.
                setTypeImages(viewHolder.mTypeImage1, null);
            }

            // Favourites show the heart icon tinted with the accent colour; other rows hide it.
            if (attraction.isFavourite()) {
                viewHolder.mFavImage.setColorFilter(new LightingColorFilter(
                        accentColor, accentColor));
                viewHolder.mFavImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mFavImage.setVisibility(View.GONE);
            }

            //Setting a rounded gray bitmap.
            Bitmap placeholder = BitmapFactory.decodeResource(
                    getResources(), R.drawable.empty_photo);
            // The placeholder is shown as a circle while the real photo loads.
            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), placeholder);
            d.setCircular(true);

            // Setting the circular image icon
            ImageHolder ih = attraction.getImages().size() > 0 ? attraction.getImages().get(0) : null;
            Uri uri = ((null != ih) ? ih.getImageUri() : null);
            // SOURCE caches the downloaded original on disk, and override requests a mImageSize by
            // mImageSize square before CircleTransform is applied.
            Glide.with(mContext).load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .placeholder(d)
                    .override(mImageSize, mImageSize)
                    .transform(new CircleTransform(getActivity()))
                    .into(viewHolder.mImageView);

            // Setting the overlay text
            String text = Utils.formatDistance(attraction.getDistance());
            // The distance overlay appears only when Utils.formatDistance returns non-empty text.
            if (TextUtils.isEmpty(text)) {
                viewHolder.mOverlayTextView.setVisibility(View.GONE);
            } else {
                viewHolder.mOverlayTextView.setVisibility(View.VISIBLE);
                viewHolder.mOverlayTextView.setText(text);
            }
        }

        /**
         * A null or empty code, or one that getImageResource does not map, tints the slot
         * transparent, clears it and hides it. A mapped code gets a gray tint and its decoded
         * bitmap, and the slot is shown.
         */
        private void setTypeImages(ImageView img, String type) {
            if (type == null || type.isEmpty()) {
                img.setColorFilter(new LightingColorFilter(transparentColor,
                        transparentColor));
                img.setImageDrawable(null);
                img.setVisibility(View.GONE);
                return;
            }
            int resId = getImageResource(type);
            if (resId != -1) {
                if (resId == R.drawable.blank) {
                    img.setColorFilter(new LightingColorFilter(transparentColor, transparentColor));
                    img.setImageDrawable(null);
                    img.setVisibility(View.GONE);
                } else {
                    img.setColorFilter(new LightingColorFilter(
                            grayColor, grayColor));
                }
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
                img.setImageBitmap(bitmap);
                img.setVisibility(View.VISIBLE);
            } else {
                img.setColorFilter(new LightingColorFilter(transparentColor,
                        transparentColor));
                img.setImageDrawable(null);
                img.setVisibility(View.GONE);
                return;
            }

        }

        /**
         * Maps a two-letter type code to its icon and returns -1 for any code not listed. The
         * switch needs a non-null code, which setTypeImages checks before calling.
         */
        private int getImageResource(String code) {
            int resId = -1;
            switch (code) {
                //Food and Drink (STARTS)
                case "RE":
                    resId = R.drawable.ic_restaurant;
                    break;
                case "FD":
                    resId = R.drawable.ic_food;
                    break;
                case "LO":
                    resId = R.drawable.ic_accomodation;
                    break;
                case "CA":
                    resId = R.drawable.ic_local_cafe;
                    break;
                case "NC":
                    resId = R.drawable.ic_night_club;
                    break;
                case "PU":
                    resId = R.drawable.ic_bar;
                    break;
                //Food and Drink (ENDS)

                //Transportation and Vehicles (STARTS)
                case "GA":
                    resId = R.drawable.ic_gas;
                    break;
                case "BS":
                    resId = R.drawable.ic_bus;
                    break;
                case "RS":
                    resId = R.drawable.ic_train;
                    break;
                case "AI":
                    resId = R.drawable.ic_local_airport;
                    break;
                case "PA":
                    resId = R.drawable.ic_parking;
                    break;
                //Transportation and Vehicles (ENDS)

                case "EM":
                    resId = R.drawable.ic_embassy;
                    break;
                case "PO":
                    resId = R.drawable.ic_police_station;
                    break;

                //Money (STARTS)
                case "BA":
                    resId = R.drawable.ic_bank;
                    break;
                case "AT":
                    resId = R.drawable.ic_atm;
                    break;
                case "FI":
                    resId = R.drawable.ic_finance;
                    break;
                //Money (ENDS)

                //Health and Beauty (STARTS)
                case "SP":
                    resId = R.drawable.ic_spa;
                    break;
                case "HC":
                    resId = R.drawable.ic_barbershop;
                    break;
                case "SA":
                    resId = R.drawable.ic_hair_dryer;
                    break;
                case "HO":
                    resId = R.drawable.ic_hospital;
                    break;
                case "PH":
                    resId = R.drawable.ic_pharmacy;
                    break;
                //Health and Beauty (ENDS)

                //Education (STARTS)
                case "SC":
                    resId = R.drawable.ic_school;
                    break;
                case "UN":
                    resId = R.drawable.ic_degree;
                    break;
                case "LI":
                    resId = R.drawable.ic_local_library;
                    break;
                //Education (ENDS)

                //Leisure (STARTS)
                case "TA":
                    resId = R.drawable.ic_travel;
                    break;
                case "MA":
                    resId = R.drawable.ic_mall;
                    break;
                case "AP":
                    resId = R.drawable.ic_amusement_park;
                    break;
                case "GY":
                    resId = R.drawable.ic_fitness;
                    break;
                case "SG":
                    resId = R.drawable.ic_supermarket;
                    break;
                //Leisure (ENDS)

                //Place of worship (STARTS)
                case "MO":
                    resId = R.drawable.ic_mosque;
                    break;
                case "CH":
                    resId = R.drawable.ic_church;
                    break;
                //Place of worship (ENDS)

                case "OT":
                    resId = R.drawable.ic_place;
                    break;
            }
            return resId;
        }

        /**
         * Starts a PhotosTask on the given attractions with the adapter's context.
         */
        private void placePhotosTask(Attraction[] attractions) {
            new PhotosTask(mContext) {}.execute(attractions);
        }

        @Override
        public void onItemClick(View v, int position) {
            // Only the first tap is honoured until onResume clears mItemClicked. The row's
            // thumbnail view and the attraction at that cursor position are handed to
            // DetailActivity.launch.
            if (mCursorAdapter == null) return;
            if (!mItemClicked) {
                mItemClicked = true;
                View thumbnail = v.findViewById(android.R.id.icon);
                Attraction attraction = Attraction.fromMatrixCursor(mCursorAdapter.getCursor(), position);
                DetailActivity.launch(getActivity(), thumbnail, attraction);
            }
        }

    }

    /**
     * Must be implemented by the host activity; onAttach checks this with a cast.
     */
    public interface ViewChanged {
        void onViewChanged(View v);
    }
}
