/*
 * Shows one attraction's details (name, description, first image, distance, open status and
 * reviews) with buttons to favourite it, show it on a map or navigate to it. The attraction
 * arrives as a parcelable argument; onCreateView reads it, wires the views and starts an image
 * attribution query, and the host activity is finished if it is absent. Local broadcast receivers
 * registered in onResume and unregistered in onPause carry results back: a location update starts
 * a distance query whose answer comes through mDistanceReceiver, and the attribution answer comes
 * through mAttributionReceiver, each checked against the attraction's id. Accelerometer and
 * magnetometer readings are combined into a true heading stored in mDeviceHeading and passed to
 * the single listener slot, which this fragment fills with itself. Reviews and open status are
 * pushed in from outside through the public update methods.
 */
package ke.co.geoeng.poi.ui;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.adapter.ReviewAdapter;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Review;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.listener.VariableChangeListener;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.UtilityService;

/**
 * Implements both listener interfaces so it receives its own sensor events and can also be
 * registered as the heading listener.
 */
public class DetailFragment extends Fragment implements SensorEventListener, VariableChangeListener {

    private static final String TAG = DetailFragment.class.getSimpleName();

    /**
     * View references are set in onCreateView and nulled in onDestroyView; setColor, showDistance
     * and the update methods check them for null before use.
     */
    private ImageView mImageView;
    private ImageView mOpenView;
    private ListView reviewList;
    private FloatingActionButton navFab, favFab;
    private TextView mLongDescText, mNameText, mOverlayText, mDistanceText;

    /**
     * Read from the arguments in onCreateView and cleared in onDestroyView; the receivers and
     * click handlers dereference it.
     */
    private Attraction mAttraction;
    /**
     * Built on the first favourite toggle and then reused, so a later add or remove reuses that
     * same object; reset to null in onDestroyView.
     */
    private Favourite favPlace;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer, mMagnetometer;
    /**
     * Each flag becomes true only when the device has a default sensor of that type, so
     * registration and onSensorChanged skip missing hardware.
     */
    private boolean mAccelerometerSet = false;
    private boolean mMagnetometerSet = false;
    /**
     * Latest raw readings, kept as the event supplied them without copying; a heading is computed
     * only once both are non-null.
     */
    float[] mLastAccelerometer = null, mLastMagnetometer = null;
    /**
     * Heading in degrees from true north, kept in the range 0 up to but not including 360.
     */
    private float mDeviceHeading = 0;

    /**
     * A single slot rather than a list: adding replaces any previous listener. It is set to this
     * fragment in onCreate and onResume and cleared in onPause, so heading changes are reported
     * only while resumed.
     */
    private VariableChangeListener mVariableChangeListener;

    /**
     * Stores both the id and the parcelable; onCreateView reads only the parcelable under
     * "extra_place".
     */
    public static DetailFragment createInstance(Attraction attraction) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        // A null attraction stores a null id and a null parcelable, which makes onCreateView
        // finish the activity.
        args.putString("extra_id", attraction == null ? null : attraction.getId());
        args.putParcelable("extra_place", attraction);

        fragment.setArguments(args);

        return fragment;
    }

    public Attraction getmAttraction() {
        return mAttraction;
    }

    /**
     * Turns each location update into a distance query for this attraction; the answer comes back
     * through mDistanceReceiver.
     */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents carrying no LocationResult are ignored, so extractResult is only called when
            // a result exists.
            if(LocationResult.hasResult(intent)){
                LocationResult lRes = LocationResult.extractResult(intent);
                Location lastLocation = lRes.getLastLocation();
                LatLng loc = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                DatabaseService.queryDistance(getActivity(), mAttraction.getId(), mAttraction.getLongId(), loc);
            }

        }
    };

    /**
     * Shows the photo credit for the first image: the HTML result is reduced to plain text, put
     * into the att_credits format and displayed over the image for 7.5 seconds.
     */
    private BroadcastReceiver mAttributionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);

            if(resultCode == Activity.RESULT_OK){
                String result = intent.getStringExtra("resultValue");
                String initiator = intent.getStringExtra("initiator");

                Resources resources = getResources();
                String finalResult = Html.fromHtml(result).toString();
                String att = String.format(resources.getString(R.string.att_credits), finalResult);

                if(initiator != null && mOverlayText != null){
                    // Results started for a different attraction id are dropped, since every
                    // attribution result arrives on the same broadcast filter.
                    if (initiator.equals(mAttraction.getId())) {
                        mOverlayText.setVisibility(View.VISIBLE);

                        // The null check is needed because onDestroyView may clear the field
                        // before the 7500 ms delay ends.
                        mOverlayText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mOverlayText != null)
                                    mOverlayText.setVisibility(View.GONE);
                            }
                        }, 7500L);

                        // Setting the text after posting is harmless: the posted runnable only
                        // runs on the main thread once the delay has passed.
                        mOverlayText.setText(att);
                    }
                }

            }else {
                mOverlayText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shows the formatted distance string produced by the database service for this attraction.
     */
    private BroadcastReceiver mDistanceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            if(resultCode == Activity.RESULT_OK){
                String result = intent.getStringExtra("resultValue");
                double azi = intent.getDoubleExtra("resultAzimuth", 0);
                float dAzi = mDeviceHeading;

                String initiator = intent.getStringExtra("initiator");

                // An empty or null result hides the distance regardless of which attraction
                // started the query.
                if(TextUtils.isEmpty(result)){
                    mDistanceText.setVisibility(View.GONE);
                }else {
                    if(initiator != null){
                        if (initiator.equals(mAttraction.getId())) {
                            mDistanceText.setVisibility(View.VISIBLE);
                            mDistanceText.setText(result);
                        }
                    }
                }
            }else {
                mDistanceText.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Sensors are looked up before super.onCreate; only the flags and sensor fields record
        // what was found.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        if(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mAccelerometerSet = true;
        }

        if(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null){
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            mMagnetometerSet = true;
        }

        // Fills the listener slot so heading changes can be reported from the first sensor event.
        addVariableChangeListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so onOptionsItemSelected receives the home button press.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);

        Bundle args = getArguments();
        mAttraction = args.getParcelable("extra_place");

        // Without an attraction nothing can be shown, so the activity is finished and no view is
        // returned; none of the other setup below runs.
        if(mAttraction == null){
            if(getActivity() != null)
                getActivity().finish();
            return null;
        }

        mOpenView = rootView.findViewById(R.id.isOpen);

        favFab = rootView.findViewById(R.id.favFab);

        // Gives the button its initial tint from the stored favourite flag, before any click.
        setColor();

        // Flips the favourite flag, recolours the button, then adds or removes the stored
        // favourite and, when Utils.ismToggleGeofence returns true, its geofence, reporting the
        // outcome with a toast.
        favFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean fab = mAttraction.isFavourite();
                mAttraction.setFavourite(!fab);
                boolean becameFavourite = !fab;

                setColor();

                // Created once per view so that toggling repeatedly reuses one Favourite whose
                // mode is switched between add and delete.
                if(favPlace == null)
                    favPlace = new Favourite(mAttraction.getId(), mAttraction.getName(), mAttraction.getType(), mAttraction.getLocation(), mAttraction.getLongId());

                boolean toggleGeofence = Utils.ismToggleGeofence(getActivity());
                if(becameFavourite){
                    favPlace.setMode(Constants.FAV_MODE_ADD);

                    DatabaseService.addFavourite(getActivity(), favPlace, true);

                    if(toggleGeofence){
                        ArrayList<Favourite> favList = new ArrayList<>();
                        favList.add(favPlace);
                        UtilityService.addGeofencesFromList(getActivity(), favList);
                    }

                    Toast.makeText(getActivity(), R.string.fav_added, Toast.LENGTH_SHORT).show();
                }else {
                    favPlace.setMode(Constants.FAV_MODE_DELETE);

                    DatabaseService.removeFavourite(getActivity(), favPlace, false);

                    if(toggleGeofence){
                        // Geofences are removed by id alone, so only the favourite's id is passed.
                        ArrayList<String> fIds = new ArrayList<>();
                        fIds.add(favPlace.getId());

                        UtilityService.removeGeofencesFromList(getActivity(), fIds);
                    }
                    Toast.makeText(getActivity(), R.string.fav_removed, Toast.LENGTH_SHORT).show();
                }

            }
        });

        reviewList = rootView.findViewById(R.id.list);

        mLongDescText = rootView.findViewById(R.id.longDescText);

        mDistanceText = rootView.findViewById(R.id.distanceTextView);

        mImageView = rootView.findViewById(R.id.imageView);

        navFab = rootView.findViewById(R.id.navFab);

        mNameText = rootView.findViewById(R.id.nameTextView);
        mNameText.setText(mAttraction.getName());
        mNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), mAttraction.getName(), Toast.LENGTH_SHORT).show();
            }
        });

        String desFormat = getResources().getString(R.string.desc_text);
        // The second format argument is the address, falling back to the description when the
        // address is null.
        String desc = String.format(desFormat, mAttraction.getName(), mAttraction.getAddress() == null ? mAttraction.getDescription() : mAttraction.getAddress());

        mLongDescText.setText(desc);

        FloatingActionButton mapFab = rootView.findViewById(R.id.mapFab);

        // The image is requested as a square twice the small image size on each side.
        int width = getResources().getDimensionPixelSize(R.dimen.image_size_small) * 2;

        // Null when the attraction has no images; only the first image is ever loaded.
        ImageHolder img = mAttraction.getImages().size() > 0 ? mAttraction.getImages().get(0) : null;
        Glide.with(getActivity())
                .load(img != null ? img.getImageUri() : null)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.color.lighter_gray)
                .override(width, width)
                .into(mImageView);

        mapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A geo URI with 0,0 and a q of coordinates plus a bracketed label drops a
                // labelled pin; the name is URI-encoded so spaces or brackets in it cannot break
                // the query. Latitude -1.5, longitude 36.5 and name Cafe give
                // geo:0,0?q=-1.5,36.5(Cafe).
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + mAttraction.getLocation().latitude + "," + mAttraction.getLocation().longitude + "(" + Uri.encode(mAttraction.getName()) + ")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricts the intent to that one package instead of offering a chooser.
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        navFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A google.navigation URI with q set to latitude,longitude asks the maps app to
                // start directions to that point.
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + mAttraction.getLocation().latitude + "," + mAttraction.getLocation().longitude + "");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        mOverlayText = rootView.findViewById(R.id.overlaytext);
        // Stays hidden until mAttributionReceiver gets a matching result.
        mOverlayText.setVisibility(View.GONE);

        // An attribution query is only started when the first image has a URI; its result is
        // tagged with the attraction id that mAttributionReceiver checks.
        if(mAttraction.getImages().size() > 0){
            ImageHolder imageHolder = mAttraction.getImages().get(0);
            if(imageHolder != null && imageHolder.getImageUri() != null){
                String imageUri = imageHolder.getImageUri().toString();

                DatabaseService.queryAttributions(getActivity(), mAttraction.getId(), imageUri);
            }
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home button is handled here; every other item goes to the default handling.
        if(id != android.R.id.home)
            return super.onOptionsItemSelected(item);

        //Navigate up
        Intent up = NavUtils.getParentActivityIntent(getActivity());
        // CLEAR_TASK makes the started parent replace the current task rather than stack above it.
        up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The parent stack is rebuilt either when the system says the task must be recreated or
        // when this activity is the task root, so going up does not leave the app.
        if(NavUtils.shouldUpRecreateTask(getActivity(), up) || getActivity().isTaskRoot()){
            TaskStackBuilder.create(getActivity())
                    .addNextIntentWithParentStack(up).startActivities();

        }

        // From Lollipop on, the activity closes with its reverse transition and the event is
        // consumed; on older versions false is returned after any stack rebuild.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getActivity().finishAfterTransition();
            return true;
        }

        return false;
    }

    /**
     * Undoes every registration made in onResume, so no broadcasts or sensor events reach the
     * fragment while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAttributionReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDistanceReceiver);

        if(mAccelerometerSet){
            if(mAccelerometer != null)
                mSensorManager.unregisterListener(this, mAccelerometer);
        }
        if(mMagnetometerSet){
            if(mMagnetometer != null)
                mSensorManager.unregisterListener(this, mMagnetometer);
        }
        // Removes any sensor registrations for this listener left over from the per-sensor calls
        // above.
        mSensorManager.unregisterListener(this);

        removeVariableChangeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on each resume because onPause unregisters each receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocationReceiver,
                UtilityService.getLocationUpdatedIntentFilter());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAttributionReceiver,
                DatabaseService.queryAttributionsIntentFilter());

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDistanceReceiver,
                DatabaseService.queryDistanceIntentFilter());

        if(mAccelerometerSet){
            if(mAccelerometer != null)
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if(mMagnetometerSet){
            if(mMagnetometer != null)
                mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Refills the listener slot that onPause cleared.
        addVariableChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public Favourite getFavPlace() {
        return favPlace;
    }

    /**
     * Tints the favourite button with the selected accent when the attraction is a favourite and
     * the normal accent otherwise, with a matching ripple; it does nothing until both the button
     * and the attraction exist.
     */
    private void setColor() {

        if(favFab == null)
            return;

        if(mAttraction == null)
            return;

        boolean fab = mAttraction.isFavourite();

        int colour = fab ? R.color.colorSelectedAccent : R.color.colorAccent;
        int rippleColour = fab ? R.color.colorSelectedRipple : R.color.colorFabRipple;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            favFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), colour)));
            favFab.setRippleColor(ContextCompat.getColor(getActivity(), rippleColour));
        }else {
            favFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), colour)));
            // Below API 23 the ripple colour comes from Resources.getColor, while the tint still
            // uses ContextCompat.
            favFab.setRippleColor(getResources().getColor(rippleColour));
        }
    }

    /**
     * Drops view references and the attraction so callbacks arriving after the view is gone hit
     * the null guards in setColor, showDistance and the update methods.
     */
    @Override
    public void onDestroyView() {

        if(mImageView != null)
            mImageView = null;

        if(mOpenView != null)
            mOpenView = null;

        if(reviewList != null)
            reviewList = null;

        if(navFab != null)
            navFab = null;

        if(mLongDescText != null)
            mLongDescText = null;

        if(favFab != null)
            favFab = null;

        if(favPlace != null)
            favPlace = null;

        if(mDistanceText != null)
            mDistanceText = null;

        if(mOverlayText != null)
            mOverlayText = null;

        if(mNameText != null)
            mNameText = null;

        mAttraction = null;
        super.onDestroyView();
    }

    /**
     * Reads this attraction's row from the places content provider, takes the distance with
     * Attraction.distFromCursor, closes the cursor and shows the formatted value, hiding the view
     * when formatting yields an empty string.
     */
    private void showDistance(LatLng centerLatLng) {
        if(mDistanceText == null)
            return;

        if(centerLatLng == null)
            return;

        if(mAttraction == null)
            return;

        String selection = "id" + " = " + "'" + mAttraction.getId() + "'";

        String[] selectionArgs = new String[]{mAttraction.getId(), String.valueOf(mAttraction.getLongId())};
        Cursor query = getActivity().getContentResolver().query(GooglePlacesCP.PLACES_ID_URI, null, selection, selectionArgs, null);
        double distance = Attraction.distFromCursor(query);

        // The cursor is closed whether or not a distance was read, since the value is already
        // copied into a local.
        if(query != null)
            query.close();

        String formattedDist = Utils.formatDistance(distance);

        if(TextUtils.isEmpty(formattedDist))
            mDistanceText.setVisibility(View.GONE);
        else
            mDistanceText.setText(formattedDist);
    }

    /**
     * An explicit number overrides the attraction's own; "123" becomes tel:123. ACTION_DIAL only
     * opens the dialer with the number filled in and does not place the call.
     */
    public void handleCall(String phone){
        String cal = phone == null ? mAttraction.getTelephone() : phone;

        if(cal == null)
            return;

        cal = "tel:" + cal;
        Uri number = Uri.parse(cal);
        Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
        startActivity(callIntent);
    }

    public void handleBrowse(String site){
        String url = site == null ? mAttraction.getWebsite() : site;

        if(url == null)
            return;

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;

        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(openUrlIntent);
    }

    /**
     * Rotation is about the origin, and createBitmap returns a new bitmap sized to the rotated
     * image's bounding box, with filtering on to smooth the edges.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float degrees){
        Matrix mat = new Matrix();
        mat.postRotate(degrees);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
    }

    /**
     * Combines the latest accelerometer and magnetometer readings into a true heading and reports
     * it when it changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(!mAccelerometerSet && !mMagnetometerSet)
            return;

        // A stored location and height are needed for the declination, so readings are dropped,
        // not even recorded, until both are available.
        LatLng loc = Utils.loadLocation(getActivity());
        if(loc == null)
            return;

        Double elevation = Utils.loadLocationHeight(getActivity());
        if(elevation == null)
            return;

        // Each event updates only the stored reading of its own sensor type.
        if (mAccelerometerSet && mAccelerometer != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            mLastAccelerometer = event.values;
        else if (mMagnetometerSet && mMagnetometer != null && event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            mLastMagnetometer = event.values;

        if(mLastAccelerometer != null && mLastMagnetometer != null) {
            float[] r = new float[9];
            // getRotationMatrix returns false when the readings cannot give an orientation, such
            // as in free fall; those events leave the heading unchanged.
            if (SensorManager.getRotationMatrix(r, new float[9], mLastAccelerometer, mLastMagnetometer)) {
                float[] values = new float[3];
                SensorManager.getOrientation(r, values);

                // Converts the radian azimuth to degrees with an approximate pi; -1.5708 gives
                // about -90.
                float azimuth = values[0] * 360 / (2 * 3.14159f);
                GeomagneticField field = new GeomagneticField(
                        (float) loc.latitude,
                        (float) loc.longitude,
                        (float) elevation.doubleValue(),
                        System.currentTimeMillis()
                );

                // The declination at the stored location and height is added to turn the magnetic
                // heading into a true one; with -90 and a declination of -2 the azimuth becomes -92.
                azimuth += field.getDeclination();

                float previous = mDeviceHeading;
                // Wraps the heading into 0 to 360; -92 becomes 268 and 10 stays 10.
                mDeviceHeading = (azimuth+360)%360;
                float now = mDeviceHeading;

                // The listener is told only when the heading actually changes, not on every sensor
                // event.
                if(now != previous){
                    VariableChangeListener variableChangeListener = mVariableChangeListener;
                    if (variableChangeListener != null) {
                        variableChangeListener.onVariableChanged(now);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Replaces any listener already held rather than adding a second one.
     */
    public void addVariableChangeListener(VariableChangeListener variableChangeListener) {
        mVariableChangeListener = variableChangeListener;
    }

    public void removeVariableChangeListener() {
        mVariableChangeListener = null;
    }

    @Override
    public void onVariableChanged(Object... params) {
    }

    /**
     * Rotates the navigation icon by the attraction's azimuth minus the device heading; with an
     * azimuth of 90 and a heading of 30 the icon turns 60 degrees clockwise.
     */
    private void rotateNavBitmap(){
        double azi = mAttraction.getAzimuth();
        float dAzi = mDeviceHeading;

        float diff = (float) azi - dAzi;

        Bitmap sImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation);
        Bitmap image = rotateBitmap(sImage, diff);
        navFab.setImageBitmap(image);
    }

    /**
     * Each call replaces the whole list with a new adapter; calls with null data or after the view
     * is gone are ignored.
     */
    public void updateReviews(List<Review> updated){
        if(updated == null)
            return;

        if(reviewList == null)
            return;

        ReviewAdapter adapter = new ReviewAdapter(getContext(), updated);
        reviewList.setAdapter(adapter);
    }

    /**
     * Treats the string "true" as open and "false" as closed; any other value shows a blank icon
     * with a transparent white tint, and no status text is set for it.
     */
    public void updateOpenStatus(String openNow){
        if(openNow == null)
            return;

        if(mOpenView == null)
            return;

        Bitmap open;
        int colour;
        String status = null;

        switch (openNow){
            case "true":
                open = BitmapFactory.decodeResource(getResources(), R.drawable.ic_opened);
                colour = ContextCompat.getColor(getContext(), R.color.colorWhite);
                status = getResources().getString(R.string.open);
                break;
            case "false":
                open = BitmapFactory.decodeResource(getResources(), R.drawable.ic_closed);
                colour = ContextCompat.getColor(getContext(), R.color.colorAccent);
                status = getResources().getString(R.string.closed);
                break;
            default:
                open = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sblank);
                colour = ContextCompat.getColor(getContext(), R.color.transparent_white);
                break;
        }

        final String open_status = status;
        // With the same colour as multiplier and addend, LightingColorFilter scales each channel
        // by it and then adds it, tinting the icon toward that colour.
        LightingColorFilter mulFilter = new LightingColorFilter(colour, colour);
        mOpenView.setColorFilter(mulFilter);
        mOpenView.setImageBitmap(open);

        // The tap toast is attached only when there is status text, so an unknown state adds no
        // new click listener.
        if(!Utils.isNullOrEmpty(open_status)){
            mOpenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getActivity(), open_status, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
