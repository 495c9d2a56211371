/*
 * Runs a nearby-places refresh screen that a double tap starts as a chain of background tasks.
 * PlacesSearchTask waits for a location fix from the local broadcast receiver and downloads a
 * Places nearby-search page. ParserTask parses that page into the shared mSearchResults list and
 * either asks for the next page or starts PlacesDetailTask. PlacesDetailTask downloads details for
 * each collected place id, builds Attraction objects and saves them through DatabaseService. Each
 * task reports progress as a string array through fireUpdated, publishProgress and updateProgress
 * to the RefreshFragment found by tag. mProcessing keeps a second chain from starting, and leaving
 * the screen cancels running tasks and sets the activity result from the detail task's state.
 */
package ke.co.geoeng.poi.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.AttractionsModel;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.DataHolder;
import ke.co.geoeng.poi.common.PlaceJSON;
import ke.co.geoeng.poi.common.UpdateListener;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.UtilityService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts RefreshFragment and acts as its listener, and receives the gestures that start a search.
 * Only one search chain runs at a time: mProcessing is set when a chain starts and cleared by
 * whichever step ends it, whether it succeeds, fails or is cancelled.
 */
public class RefreshActivity extends AppCompatActivity implements RefreshFragment.OnFragmentInteractionListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{
    private static final String TAG = "RefreshActivity";
    /**
     * Last accepted device position, written by mLocationReceiver on the main thread. Null until a
     * fix arrives and reset to null in onPause, so a search started after a resume waits for a new
     * fix.
     */
    private LatLng mCurrentLoc;
	private GestureDetectorCompat mDetector; //Pass MotionEvent to detector to be processed
	private boolean mProcessing = false; //Can be true only when search or parse tasks are running in background

    /**
     * One instance per step of the chain; each is replaced by a new instance before it runs again,
     * because an AsyncTask can be executed only once.
     */
    private ParserTask parseTask;
    private PlacesSearchTask searchTask;
    private PlacesDetailTask detailTask;
    
    /*The search results are shared by the three Asynctasks*/
    private List<HashMap<String, Object>> mSearchResults;
    /**
     * Built lazily by getServiceCredential; stays null if building it fails.
     */
    private GoogleCredential serviceCredential = null;

    /**
     * Receives location updates only between onResume and onPause, when it is registered with
     * LocalBroadcastManager.
     */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                Location location = locationResult.getLastLocation();
                // Fixes whose accuracy radius is larger than the coarse limit are dropped, so the
                // last accepted position is kept; getAccuracy is in metres, and a smaller value is
                // more accurate.
                if(location.getAccuracy()<=Constants.COARSE_LOCATION_ACCURACY)
                    mCurrentLoc = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launch(Activity activity, String query){
        // The caller receives the outcome in onActivityResult under REFRESH_REQUEST; the result
        // itself is set in handleBackPress.
        activity.startActivityForResult(getLaunchIntent(activity, query), Constants.REFRESH_REQUEST);
    }

    private static Intent getLaunchIntent(Context from, String query){
        Intent intent = new Intent(from, RefreshActivity.class);
        // The query is stored as the "initial_type" extra, which onCreate reads back and hands to
        // the fragment.
        intent.putExtra("initial_type", query);
        return intent;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh);
       
        mSearchResults = new ArrayList<>();//initialize the list of search results. 
        String query;
        query = getIntent().getStringExtra("initial_type");
        	
        // The activity itself is both the gesture listener and the double-tap listener, so
        // onTouchEvent only needs to feed events to this detector.
        mDetector = new GestureDetectorCompat(this, this);//Build the gesture detector
        mDetector.setOnDoubleTapListener(this);//set gestures to be made available by the detector
       
        /*Retrieve and cast the task previously saved in onRetainCustomNonConfigurationInstance()*/
        if(getLastCustomNonConfigurationInstance() instanceof PlacesSearchTask) {
        	// onRetainCustomNonConfigurationInstance hands back at most one running task, so at
        	// most one of these three checks matches, and the other two tasks are created fresh in
        	// PENDING state.
        	searchTask = (PlacesSearchTask) getLastCustomNonConfigurationInstance();
        }
        else{
        	searchTask = new PlacesSearchTask(this);
        }
        
        if(getLastCustomNonConfigurationInstance() instanceof PlacesDetailTask) {
        	detailTask = (PlacesDetailTask) getLastCustomNonConfigurationInstance();}
        else {
        	detailTask = new PlacesDetailTask(this);}
        
        if(getLastCustomNonConfigurationInstance() instanceof ParserTask) {
        	parseTask = (ParserTask) getLastCustomNonConfigurationInstance();}
        else {
        	parseTask = new ParserTask(this);}
       
        // Reads the activity-private preferences; when no service account name is stored (missing
        // or empty), the fusion-tables credential is built from the raw P12 resource.
        String serviceAccountName = getPreferences(Context.MODE_PRIVATE).getString("serviceAccountName", null);
		if (serviceAccountName==null || serviceAccountName.equals("")) {
			getServiceCredential();
		}
       
        // The fragment is added only on the first creation; after a configuration change the
        // fragment manager restores it, and getFrag finds it again by "RefreshFragmentTag".
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.refresh_container, RefreshFragment.createInstance(query), "RefreshFragmentTag")
                    .commit();
        }
    }

    @Override
    protected void onResume(){ super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mLocationReceiver, UtilityService.getLocationUpdatedIntentFilter());

    }

    @Override
    protected void onPause(){ super.onPause();
        // Clearing the position here forces the next search to wait in PlacesSearchTask until a
        // fresh fix arrives after resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);mCurrentLoc=null;

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);//create an options menu
        return true;
    }

   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //specify action on options item selected
        // The menu's back item and the action-bar home item share one path: the result is set and
        // any running task is stopped before the activity finishes.
        switch(item.getItemId()){
            case R.id.back:
            case android.R.id.home:
                handleBackPress();
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds Attraction stubs from Places autocomplete predictions biased to the area around
     * mCurrentLoc. It blocks on await, so it must run off the main thread. It returns null, after
     * reporting why, when there is no position, no query or no network, or when the prediction
     * status is not a success. Otherwise the DataHolder carries the place ids in prediction order
     * and a map from id to Attraction, which getFinalResults uses.
     */
    private DataHolder getPredictionResults(GoogleApiClient client, String query, UpdateListener ui){
        DataHolder data;
        if(mCurrentLoc==null){
            ui.fireUpdated(new String[]{getResources().getString(R.string.loc_required), "0,0,0"});
            return null;
        }else if(query==null || query.isEmpty()){
            ui.fireUpdated(new String[]{getResources().getString(R.string.wrong_search),"0,0,0",
                    getResources().getString(R.string.double_tap_region)});
            return null;
        }
        if(!Utils.checkNetworkConnection(this)){
            ui.fireUpdated(new String[]{getResources().getString(R.string.net_required), "0,0,0",
            getResources().getString(R.string.double_tap_region)});
            return null;
        }

        AutocompleteFilter filter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE).build();
        // The radius read from settings both biases the autocomplete bounds here and sets the
        // nearby-search radius in sbNearbySearch.
        int searchRadius = Utils.getmSearchRadius(this);

        PendingResult<AutocompletePredictionBuffer> predictionsResult = Places.GeoDataApi.getAutocompletePredictions(client,
                query, Utils.toBounds(mCurrentLoc, searchRadius), filter);


        // Waits at most GOOGLE_PLACES_TIMEOUT_S seconds; the buffer is released on each return
        // path after this point.
        AutocompletePredictionBuffer predictions = predictionsResult.await(Constants.GOOGLE_PLACES_TIMEOUT_S, TimeUnit.SECONDS);
        if (!predictions.getStatus().isSuccess()) {
            predictions.release();
        return null;}
        int totalResults = predictions.getCount();
        Iterator<AutocompletePrediction> responseIterator = predictions.iterator();
        List<Attraction> attractions = new ArrayList<Attraction>(predictions.getCount());
        Map<String, Attraction> attractionMap = new HashMap<String, Attraction>();
        int count = 0;
        String[] ids = new String[totalResults];
        // Progress is sent as "count,total,flag", where flag is 1 only on this first message. For
        // example, three predictions produce "0,3,1", then "0,3,0", "1,3,0" and "2,3,0".
        ui.fireUpdated(new String[]{getResources().getString(R.string.updating), "0," + totalResults + ",1",""});

        while (responseIterator.hasNext()) {
            AutocompletePrediction prediction = responseIterator.next();
            Attraction attraction = new Attraction();
            attraction.setId(prediction.getPlaceId());
            attraction.setName(prediction.getPrimaryText(null) == null ? null : prediction.getPrimaryText(null).toString());
            attraction.setDescription(prediction.getFullText(null) == null ? null : prediction.getFullText(null).toString());
            attraction.setLongDescription(prediction.getSecondaryText(null) == null ? null : prediction.getSecondaryText(null).toString());
            attractions.add(attraction);
            ids[count] = prediction.getPlaceId();
            attractionMap.put(prediction.getPlaceId(), attraction);
            ui.fireUpdated(new String[]{getResources().getString(R.string.updating),count + "," + totalResults + ",0",""});
            count++;
        }
        predictions.release();
        data = new DataHolder();
        data.setDataArray(ids);
        data.setMapResults(attractionMap);
        return data;
    }

    /**
     * Completes the stubs from getPredictionResults with Place details fetched in one getPlaceById
     * call for all ids. It blocks on await, returns null when the status is not a success, and
     * otherwise returns only the places whose id is a key of attractionMap, in buffer order.
     */
    private ArrayList<Attraction> getFinalResults(GoogleApiClient client, Map<String, Attraction> attractionMap, String[] ids, UpdateListener ui){
        PendingResult<PlaceBuffer> placesResult = Places.GeoDataApi.getPlaceById(client, ids);
        PlaceBuffer placeBuffer = placesResult.await(Constants.GOOGLE_PLACES_TIMEOUT_S, TimeUnit.SECONDS);
        if (!placeBuffer.getStatus().isSuccess()) {
            placeBuffer.release();
            return null;}
        int searchResultCount = placeBuffer.getCount();
        Iterator<Place> places = placeBuffer.iterator();
        ArrayList<Attraction> attractions = new ArrayList<Attraction>(searchResultCount);
        int count = 0;
        String part1 , part2 = "";
        part1 = getResources().getString(R.string.updating);
        ui.fireUpdated(new String[]{part1, "0," + searchResultCount + ",1",part2});
        while (places.hasNext()) {
            Place place = places.next();
            // The stub found here is the same object held in the map, so the setters below fill
            // that stub in place before it is added to the list.
            Attraction attraction = attractionMap.get(place.getId());
            if (attraction == null)  //keeps null values out of the list
                continue;
            //use the Google Places Details data to complete rest of fields
            attraction.setAddress(place.getAddress() == null ? null : place.getAddress().toString());
            attraction.setAttributions(place.getAttributions() == null ? null : place.getAttributions().toString());
            attraction.setTelephone(place.getPhoneNumber().toString());
            attraction.setPriceLevel(place.getPriceLevel());
            attraction.setRating(place.getRating());
            attraction.setLocation(place.getLatLng());
            attraction.setWebsite(place.getWebsiteUri() == null ? null: place.getWebsiteUri().toString());
            attraction.setPlaceTypes(place.getPlaceTypes());
            attraction.setImageFetchStatus(Constants.ATT_IMAGE_NOT_LOADED);
            attractions.add(attraction);
            part1 = getResources().getString(R.string.updating);
            ui.fireUpdated(new String[]{part1, count + "," + searchResultCount + ",0", ""});
            count++;
        }
        placeBuffer.release();
        return attractions;
    }

    /**
     * Loads the P12 key by copying the raw credential resource into a file, and builds a
     * service-account credential with the two fusion-tables scopes. A security or I/O failure is
     * only logged and leaves serviceCredential null.
     */
    private void getServiceCredential(){

        try {
            if(serviceCredential==null) {
                File privateKey = Utils.createFileFromInputStream(getResources().openRawResource(R.raw.credential), this);
                Set<String> scopes = new HashSet<String>();
                scopes.add("https://www.googleapis.com/auth/fusiontables");
                scopes.add("https://www.googleapis.com/auth/fusiontables.readonly");
                serviceCredential = new GoogleCredential.Builder().setTransport(AndroidHttp.newCompatibleTransport())
                        .setJsonFactory(GsonFactory.getDefaultInstance())
                        .setServiceAccountId("YOUR_SERVICE_ACCOUNT_ID")
                        .setServiceAccountPrivateKeyFromP12File(privateKey)
                        .setServiceAccountScopes(scopes)
                        .build();

            }
        } catch (GeneralSecurityException | IOException e){
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    private AttractionsModel fusionTableModel(UpdateListener ui){
        // Delegates the fusion-table update to Utils.runUpdateTask with the credential, which may
        // still be null if building it failed; the model, or null, is passed straight back.
        AttractionsModel model = Utils.runUpdateTask(ui, this, serviceCredential, TAG, "Attractions Model - RefreshActivity");
        if(model!=null)
            model.size();
        return model;
    }

    /* A running task is handed over across configuration changes and picked up again in onCreate() */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// At most one task is handed over, checked in the order search, detail, parse, and only
    	// when it is RUNNING; onCreate recreates every other task.
    	if(searchTask != null && searchTask.getStatus()==AsyncTask.Status.RUNNING) {
    		return searchTask;//return running tasks so that when device is rotated they can continue operations
    	}else if(detailTask != null && detailTask.getStatus()==AsyncTask.Status.RUNNING) {
    		return detailTask;
    	}else if(parseTask != null && parseTask.getStatus()==AsyncTask.Status.RUNNING) {
    		return parseTask;
    	}
       return null;
    }
    /*Creates the String url for downloading nearby search data from the web*/
    private String sbNearbySearch(String keyword, String type, String pageToken, boolean openNow,
                                  boolean isPlaceName) throws UnsupportedEncodingException {
    	// Reads mCurrentLoc without a null check, so callers must first confirm a position exists,
    	// as PlacesSearchTask does before calling this.
    	StringBuilder sbDownLoadUrl;
    	double lat = mCurrentLoc.latitude;
    	double lng = mCurrentLoc.longitude;
    	int radius = Utils.getmSearchRadius(this);//get search radius from settings here
    	//The full url String:
    	sbDownLoadUrl= new StringBuilder(Constants.PLACES_API_URL + "nearbysearch/json?");
    	//The required parameters are: location, radius and place type or keyword, plus your api key
    	sbDownLoadUrl.append("location="+lat+","+lng);
    	sbDownLoadUrl.append("&radius="+radius);
    	// For example, at -1.28, 36.82 with radius 1000, type "restaurant", keyword "nyama choma"
    	// and open now, this builds
    	// "...nearbysearch/json?location=-1.28,36.82&radius=1000&types=restaurant&keyword=nyama%20choma&opennow=true&key=...".
    	// Uri.encode turns the space into %20.
    	sbDownLoadUrl.append(isPlaceName ? "" : "&types="+type);//keyword-only searches leave out the type
    	sbDownLoadUrl.append(keyword==null ? "" : "&keyword="+ Uri.encode(keyword));
    	sbDownLoadUrl.append(openNow ? "&opennow=true" : "");
    	if(pageToken!=null && !TextUtils.isEmpty(pageToken))
    		sbDownLoadUrl.append("&pagetoken="+pageToken);
    	sbDownLoadUrl.append("&key=YOUR_API_KEY");
    	return sbDownLoadUrl.toString();
	}
    
	/**
	 * Starts a search for the first page (null token) or for a later page. The keyword, type and
	 * flags are read again from the fragment each time, so every page of one search uses the
	 * fragment's current choices.
	 */
	private void executePlaceSearchTask(String pageToken){
        if(searchTask!=null){ //ensure that not null pointer exception is caused by operations on InAsyncTask.
            try{
                // The search task is still RUNNING while its own onPostExecute runs. This method
                // is reached from ParserTask.onPostExecute after the search task has FINISHED, so
                // the check passes there. If a search is RUNNING, nothing new is started.
                if(searchTask.getStatus()== AsyncTask.Status.FINISHED || searchTask.getStatus()== AsyncTask.Status.PENDING){
                    //If we are here then search task is not running. So we need to reset it
                    RefreshFragment frag = getFrag();
                    // The array order is fixed and read by index in
                    // PlacesSearchTask.doInBackground: keyword, type, page token, "true" or null
                    // for open now, and "true" or null when the type is "OT".
                    String params[] = new String[]{frag.getmKeywordText(), frag.getmSearchType(), pageToken, frag.getmIsOpenSelected()?
                            "true" : null ,frag.getmSearchType().equals("OT") ? "true" : null};
                    searchTask = new PlacesSearchTask(this);
                    searchTask.execute(params);
                }
            }catch (IllegalStateException e){
                Log.e(TAG, e.getMessage(), e);
                if(searchTask!= null && (searchTask.getStatus() == AsyncTask.Status.FINISHED || searchTask.getStatus()== AsyncTask.Status.PENDING)){
                    searchTask.cancel(true);
                }
            }
        }
    }

    /**
     * Called from ParserTask.onPostExecute once no next page token remains; the detail task then
     * reads the pages accumulated in mSearchResults.
     */
    private void executePlaceDetailTask(){
        if(detailTask!=null){
            try{
                if(detailTask.getStatus()== AsyncTask.Status.FINISHED || detailTask.getStatus()== AsyncTask.Status.PENDING){
                    //If we are here then detail task is not running. So we need to reset it
                    detailTask = new PlacesDetailTask(this);
                    detailTask.execute();
                }
            }catch (IllegalStateException e){
                Log.e(TAG, e.getMessage(), e);
                if(detailTask != null && (detailTask.getStatus() == AsyncTask.Status.FINISHED || detailTask.getStatus()== AsyncTask.Status.PENDING)){
                    detailTask.cancel(true);
                }
            }
        }
    }

    /**
     * Called from PlacesSearchTask.onPostExecute. At that moment the search task still counts as
     * RUNNING, but only the parse task's status is checked here, so the chain can move on.
     */
    private void executeParseTask(String data, String pageToken){
        if(parseTask!=null){
            try{
                if(parseTask.getStatus()== AsyncTask.Status.FINISHED || parseTask.getStatus()== AsyncTask.Status.PENDING){
                    //If we are here then parse task is not running. So we need to reset it
                    String params[] = new String[]{data, pageToken};
                    parseTask = new ParserTask(this);
                    parseTask.execute(params);
                }
            }catch (IllegalStateException e){
                Log.e(TAG, e.getMessage(), e);
                if(parseTask != null && (parseTask.getStatus() == AsyncTask.Status.FINISHED || parseTask.getStatus()== AsyncTask.Status.PENDING)) {
                    parseTask.cancel(true);
                }
            }
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);//Pass touch event to detector for processing. It will find out what gesture it is.
		return super.onTouchEvent(event); 
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		// The detector calls this for each event inside a double tap (down, moves, up), so without
		// this flag one double tap could start several searches.
		if(!mProcessing) {
			// Results from an earlier failed chain are dropped here, so ParserTask appends pages
			// to an empty list.
			mSearchResults = new ArrayList<>();//A new search keeps no results of an earlier one that failed
			executePlaceSearchTask(null);//On double tap, begin the processing of a new search
			mProcessing = true;
		}
		return mProcessing;//Only one search is started until processing ends.
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) { // Doesn't trigger any event
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		return ;
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		//Don't do anything here but make wait till user confirms double tap with other method to start requests.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override
	public void updateProgress(String[] str) {
		RefreshFragment frag = getFrag();
		frag.updatePrg(str);
	}
    /**
     * Returns the fragment registered under "RefreshFragmentTag". If none is found, a new one with
     * a null query replaces the container content in a back-stack transaction; commit is
     * asynchronous, so the replacement is attached later.
     */
    private RefreshFragment getFrag(){
        RefreshFragment frag = (RefreshFragment) getSupportFragmentManager().findFragmentByTag("RefreshFragmentTag");
        if(frag==null){
            frag = RefreshFragment.createInstance(null);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.refresh_container, frag);
            ft.addToBackStack(null);
            ft.commit();
        }
        return frag;
    }
    /**
     * First step of the chain: downloads one nearby-search page as a JSON string. The result is
     * passed to onPostExecute, which starts the parse step only when the response status is "OK".
     */
    private class PlacesSearchTask extends AsyncTask <String, String, String> implements UpdateListener {
        boolean netAvailable = false;
        Context mContext;
        private PlacesSearchTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {super.onPreExecute();
            // When there is no network the task is cancelled before it starts. doInBackground
            // still runs but returns at once, and onCancelled runs instead of onPostExecute.
            netAvailable = Utils.checkNetworkConnection(mContext);
            if (!netAvailable) {
                fireUpdated(new String[]{getResources().getString(R.string.net_required), "0,1,1", getResources().getString(R.string.double_tap_region)});
                this.cancel(true);
                mProcessing = false;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            if(isCancelled()) return null;
            try{        	
                String keyword = params[0];
                String type = params[1];
                String pageToken = params[2];
                boolean openNow = params[3] != null; //only if open now is checked the parameter is set
                boolean other = params[4] != null; //set when the search type is "OT", a keyword search without place type

                // The place type returned for the selected search type is passed as the URL type.
                String placeType = Utils.typeFromPlaceType(type);
                // A search of type "OT" sends no place type, so a keyword is required; without one
                // the task ends here.
                if(Utils.isNullOrEmpty(keyword) && other){
                    fireUpdated(new String[]{getResources().getString(R.string.keyword_required), "0,1,1",
                            getResources().getString(R.string.double_tap_region)});
                    mProcessing = false;
                    cancel(true);
                    return null;
                }

                String message = getResources().getString(R.string.waiting_loc);
                // Polls once a second, sending the waiting message each time, until the receiver
                // supplies a position or the task is cancelled. An interruption cancels the task,
                // which also ends the loop.
                while(mCurrentLoc==null && !isCancelled()){
                    fireUpdated(new String[]{message, "0,1,1", ""});
                    try{
                        Thread.sleep(1000);
                    } catch (InterruptedException | NullPointerException e){
                        e.printStackTrace();
                        Log.e(TAG, e.getMessage());
                        cancel(true);
                        mProcessing = false;
                    }
                }
                message = getResources().getString(R.string.downloading_wait);fireUpdated(new String[]{message, "0,1,1", ""});

                // Reached with no position only when the wait above ended through cancellation, so
                // no URL is built from a null location.
                if(mCurrentLoc==null){
                    fireUpdated(new String[]{getResources().getString(R.string.loc_required), "0,1,1",
                            getResources().getString(R.string.double_tap_region)});
                    mProcessing = false;
                    cancel(true);
                }else {
                    result = Utils.downloadUrl(sbNearbySearch(keyword, placeType, pageToken, openNow, other));
                }
            }catch(NullPointerException | UnsupportedEncodingException e){
                Log.e(TAG, e.toString());e.printStackTrace();
                fireUpdated(new String[]{getResources().getString(R.string.unknown_error), "0,1,1",
                        getResources().getString(R.string.double_tap_region)});
                cancel(true);
                mProcessing = false;
            } catch (IOException e) {
                Log.e(TAG, e.toString());e.printStackTrace();
                fireUpdated(new String[]{getResources().getString(R.string.connection_error), "0,1,1",
                        getResources().getString(R.string.double_tap_region)});
                cancel(true);
                mProcessing = false;
            }return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // The next_page_token is read before the parse step so ParserTask knows whether to
            // request another page; it is null when the response has no more pages.
            if(result!=null) {
                final String pageToken = Utils.stringFromJson(result, "next_page_token");
                final String status = Utils.stringFromJson(result, "status");
                if (status!=null && status.equals("OK")) {
                    executeParseTask(result, pageToken);
                }else {
                    // The Places status is turned into readable text by statusError and inserted
                    // into the error_search format; for example "ZERO_RESULTS" fills in the
                    // zero_results string.
                    fireUpdated(new String[]{String.format(getResources().getString(R.string.error_search), statusError(status)), "0,1,1",
                            getResources().getString(R.string.double_tap_region)});
                    mProcessing = false;
                }
            }else{
                fireUpdated(new String[]{getResources().getString(R.string.error_encountered), "0,1,1",
                        getResources().getString(R.string.double_tap_region)});
                mProcessing = false;
            }

        }
        @Override
        protected void onCancelled(String result) {
            fireUpdated(new String[]{getResources().getString(R.string.error_encountered), "0,1,1",
                    getResources().getString(R.string.double_tap_region)});
            mProcessing = false;
            super.onCancelled(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            updateProgress(values);
        }

        @Override
        public void fireUpdated(String[] values) {publishProgress(values);}
    }
    //Returns a String with the appropriate google error message
    private String statusError(String status) {
        // Maps the four handled Places status codes to string resources; a null status or any
        // other code gives an empty string.
        if (status == null)
            return "";
        String statusText = "";
        switch (status) {
            case "ZERO_RESULTS":
				statusText = getResources().getString(R.string.zero_results);
                break;

			case "OVER_QUERY_LIMIT":
				statusText = getResources().getString(R.string.over_query_limit);
				break;

			case "REQUEST_DENIED":
				statusText = getResources().getString(R.string.request_denied);
				break;

			case "INVALID_REQUEST":
				statusText = getResources().getString(R.string.invalid_request);
				break;

			default:
				break;
        }
        return statusText;
	}

    private void fusionPostExecute() {}

    /**
     * Last step of the chain: one details request per collected place, done one after another,
     * saving every Attraction built before the loop ends.
     */
    private class PlacesDetailTask extends AsyncTask<String, String, ArrayList<Attraction>> implements UpdateListener{
        boolean netAvailable = false; Context mContext; String part1 , part2;
        private PlacesDetailTask(Context context) {mContext = context;}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            netAvailable = Utils.checkNetworkConnection(mContext);
            if (!netAvailable) {
                fireUpdated(new String[]{getResources().getString(R.string.net_required), "0,1,1", getResources().getString(R.string.double_tap_region)});
                mProcessing = false;
                cancel(true);
            }
        }

        @Override
        protected ArrayList<Attraction> doInBackground(String... params) {
            ArrayList<Attraction> attractions = new ArrayList<>();
            String response;
            String status;
            // The list is read once, as back and onDestroy drop the activity's reference to it.
            List<HashMap<String, Object>> results = mSearchResults;
            int total = results.size();String progress;
            // The loop condition checks isCancelled, so a cancel from a bad status or an error
            // ends the loop after the current place.
            for(int i = 0; i<results.size() && !isCancelled(); i++){
                try{
                    if(results.get(i)!=null && results.get(i).get("place_id")!=null){
                        String id = results.get(i).get("place_id").toString();
                        // The types and price level come from the nearby-search entry and replace
                        // the values parsed from the details response below.
                        List<String> types = results.get(i).get("types")==null? null : (List<String>)  results.get(i).get("types");
                        int priceLevel = results.get(i).containsKey("price_level") && results.get(i).get("price_level") != null? (Integer) results.get(i).get("price_level"): 0;
                        response = Utils.downloadUrl(Utils.sbDetailSearch(id));
                        status = Utils.stringFromJson(response, "status");
                        // The last progress number is 1 only for the first place. For example,
                        // with 4 results the messages carry "0,4,1", "1,4,0", "2,4,0" and "3,4,0".
                        progress = i==0 ? ",1" : ",0";
                        if(status!=null && status.equals("OK")){
                            part1 = getResources().getString(R.string.updating);part2="";
                            fireUpdated(new String[]{part1, i + "," + total + progress,part2});
                            PlaceJSON placeJSON = new PlaceJSON();
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject result = jsonObject.getJSONObject("result");
                            HashMap<String, Object> attributes = placeJSON.getPlace(result);
                            attributes.put("price_level", priceLevel);
                            attributes.put("types", types);
                            attractions.add(createAttraction(attributes));
                        }else {
                            part1 = String.format(getResources().getString(R.string.error_search), statusError(status));
                            part2 = getResources().getString(R.string.double_tap_region);
                            fireUpdated(new String[]{part1, i + "," + total + progress, part2});
                            // A non-OK details status stops the whole pass. Places already built
                            // stay in the list and are still saved below; for example, if the
                            // third of five returns OVER_QUERY_LIMIT, two attractions are saved.
                            mProcessing = false;
                            cancel(true);
                        }
                    }

                }catch(NullPointerException | IOException | JSONException e){
                    Log.e(TAG, e.getMessage()); e.printStackTrace();
                    // A JSON error only skips the current place and the loop goes on; I/O errors
                    // and null-pointer errors cancel the task.
                    if(e instanceof JSONException){
                        fireUpdated(new String[]{getResources().getString(R.string.processing_error), "0,1,1", ""});
                    }else if(e instanceof IOException){
                        fireUpdated(new String[]{getResources().getString(R.string.connection_error), "0,1,1", getResources().getString(R.string.double_tap_region)});
                        mProcessing = false;
                        cancel(true);
                    }else if(e instanceof NullPointerException){
                        fireUpdated(new String[]{String.format(getResources().getString(R.string.error_search), e.getLocalizedMessage()), "0,1,1", getResources().getString(R.string.double_tap_region)});
                        cancel(true);
                        mProcessing = false;
                    }else{
                        fireUpdated(new String[]{getResources().getString(R.string.unknown_error), "0,1,1", getResources().getString(R.string.double_tap_region)});
                        mProcessing = false;
                        cancel(true);
                    }
                }

            }

            // Saving happens in the background even when the loop ended through cancellation, so
            // partial results are kept; an empty list saves nothing.
            if(attractions.size()>0) {
                DatabaseService.saveAttractions(mContext, attractions);
            }
            return attractions;
        }

        @Override
        protected void onPostExecute(ArrayList<Attraction> attractionArrayList) {
            // The completion message is sent only when at least one attraction was built; in every
            // case the shared list is emptied and mProcessing is cleared so a new search can
            // start.
            if(attractionArrayList!=null && attractionArrayList.size()>0){
                fireUpdated(new String[]{getResources().getString(R.string.update_completed),"0,0,0",
                        getResources().getString(R.string.double_tap_region)});
            }
            if(mSearchResults != null)
                mSearchResults.clear();
            mSearchResults = new ArrayList<>();
            mProcessing=false;
        }

        @Override
        protected void onCancelled(ArrayList<Attraction> attractionArrayList) {
            if(mSearchResults != null) mSearchResults.clear();
            mSearchResults = new ArrayList<>();
            mProcessing = false;
            super.onCancelled(attractionArrayList);
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            updateProgress(values);
        }

        @Override
        public void fireUpdated(String[] values) {publishProgress(values);}
        /**
         * Maps the attribute map from PlaceJSON.getPlace onto an Attraction. "place_id" must be
         * present, otherwise toString throws the NullPointerException that doInBackground catches.
         * formatted_address fills both the description and the address, and a missing price level
         * or rating becomes 0.
         */
        private Attraction createAttraction(HashMap<String, Object> attributes) throws NullPointerException{
            Attraction attraction = new Attraction();
            attraction.setId(attributes.get("place_id").toString());
            attraction.setName(attributes.get("name") == null ? null : attributes.get("name").toString());
            attraction.setDescription(attributes.get("formatted_address") == null ? null : attributes.get("formatted_address").toString());
            attraction.setLongDescription(attributes.get("vicinity") == null ? null : attributes.get("vicinity").toString());
            attraction.setAddress(attributes.get("formatted_address") == null ? null : attributes.get("formatted_address").toString());
            attraction.setAttributions(null);
            attraction.setTelephone(attributes.get("international_phone_number") == null ? null : attributes.get("international_phone_number").toString());
            attraction.setPriceLevel(attributes.containsKey("price_level") && attributes.get("price_level") != null? (Integer) attributes.get("price_level"): 0);
            attraction.setRating(attributes.containsKey("rating") && attributes.get("rating") != null? (Float) attributes.get("rating"): 0.0f);
            attraction.setLocation(attributes.get("latlng") == null ? null : (LatLng) attributes.get("latlng"));
            attraction.setWebsite(attributes.get("website") == null ? null : attributes.get("website").toString());
            attraction.setPlaceTypes(attributes.get("types") != null ? (List<Integer>) attributes.get("types") : null);
            attraction.setImageFetchStatus(Constants.ATT_IMAGE_NOT_LOADED);
            return attraction;
        }

    }

    /**
     * Middle step of the chain: turns one nearby-search JSON page into attribute maps, appends
     * them to mSearchResults, and decides whether the next step is another page or the details
     * step.
     */
    private class ParserTask extends AsyncTask<String, String, List<HashMap<String,Object>>> implements UpdateListener{
        private String mPageToken;
        private JSONObject jObject;
        private String part1;
        private String part2;

        private ParserTask(Context context){

        }

        @Override
        protected List<HashMap<String, Object>> doInBackground(String... jsonData) {
            if(isCancelled()) return null;
            part1 = getResources().getString(R.string.processing_wait);part2= "";
            fireUpdated(new String[]{part1, "0,0,0", part2});
            List<HashMap<String, Object>> places = null;
            PlaceJSON placeJson = new PlaceJSON();
            // The page token is the second parameter from executeParseTask; it is null when the
            // search response had no next page.
            mPageToken = jsonData[1];

            try{
                jObject = new JSONObject(jsonData[0]);
                places = placeJson.parse(jObject, "results");
                // A next_page_token works only after a short wait, so the wait is made here, off
                // the main thread, before onPostExecute asks for the next page.
                if (mPageToken != null)
                    Thread.sleep(4000);//make sure token is ready
            }catch(NullPointerException | JSONException | InterruptedException e){
                e.printStackTrace(); Log.e(TAG, e.toString());
                // On a parse failure or an interrupted wait the task is cancelled, so onPostExecute
                // and the next step in the chain do not run.
                mProcessing = false;
                cancel(true);
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, Object>> result) {
            // Pages accumulate in order: with three pages, the first two start another search and
            // only the third, which has no token, starts the details step over all of them.
            mSearchResults.addAll(result);
            if (mPageToken != null) {
                executePlaceSearchTask(mPageToken);
            }else{
                executePlaceDetailTask();
            }

        }

        @Override
        protected void onCancelled(List<HashMap<String, Object>> hashMaps) {
            super.onCancelled(hashMaps);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            updateProgress(values);
        }

        @Override
        public void fireUpdated(String[] values) {publishProgress(values);}
    }
   /* Running search and parse tasks are cancelled on leaving; a finished or pending detail task
    * reports a refresh as the activity result, a running one is cancelled. */

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, otherwise the
        // caller would not receive it.
        handleBackPress();
        super.onBackPressed();
        finish();
    }
    
	/**
	 * setResult is called before finish(), so the caller's onActivityResult gets it. The
	 * "...Idle" flags are true when the task is finished or pending, that is, not running.
	 */
	private void handleBackPress(){
		// The result defaults to RESULT_CANCELED with extra_refresh false; only the detail task's
		// state can change it to RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("extra_refresh", false);
		setResult(RESULT_CANCELED, intent);
		boolean isPlaceDetailIdle = false;
		boolean isPlaceSearchIdle = false;
		boolean isParseIdle = false;
		if(searchTask != null){
			AsyncTask.Status currStatus = searchTask.getStatus();
			isPlaceSearchIdle =  (currStatus==AsyncTask.Status.FINISHED || currStatus==AsyncTask.Status.PENDING) ? true : false;
			if(!isPlaceSearchIdle) searchTask.cancel(true); //stop it if it is running
		}
		if(parseTask != null){
			AsyncTask.Status currStatus = parseTask.getStatus();
			isParseIdle = (currStatus==AsyncTask.Status.FINISHED || currStatus==AsyncTask.Status.PENDING) ? true : false;
			if(!isParseIdle) parseTask.cancel(true); //stop it if it is running
		}
		if(detailTask != null){
			AsyncTask.Status currStatus = detailTask.getStatus();
			isPlaceDetailIdle = (currStatus==AsyncTask.Status.FINISHED || currStatus==AsyncTask.Status.PENDING) ? true : false; 
			// A running detail task is cancelled and the result stays cancelled. A finished or
			// still pending detail task gives RESULT_OK with extra_refresh true, which includes
			// the case where a search or parse task was cancelled above before details ever
			// started.
			if(!isPlaceDetailIdle) {
				detailTask.cancel(true);
			}else {
				intent.putExtra("extra_refresh", true);
				setResult(RESULT_OK, intent);
			}
		}
		// Dropping the shared list and the flag ends this chain; a detail task already running
		// keeps its own reference to the list, which it read at its start.
		mSearchResults = null;
		mProcessing = false;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Each task is cancelled whatever its state; cancel on a task that has already finished
        // has no effect.
        if(searchTask!=null) searchTask.cancel(true);
        if(detailTask!=null) detailTask.cancel(true);
        if(parseTask!=null) parseTask.cancel(true);
        mProcessing=false;
        mSearchResults=null;
    }

}
