/*
 * Shows one attraction in a DetailFragment and, in the background, fetches its open-now status and
 * reviews from the Places detail endpoint to push into that fragment. Callers build the launch
 * intent either from an Attraction or from an id looked up in the places content provider, and
 * start it for the REQUEST_FAV_SELECTED result. onCreate adds the fragment under the tag
 * "DetailFragmentTag" only on first creation. A running PlaceOpenTask is carried across
 * configuration changes through the non-configuration instance. Leaving by back, home or the back
 * menu item returns any Favourite held by the fragment in the result.
 */
package ke.co.geoeng.poi.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.PlaceDetailHolder;
import ke.co.geoeng.poi.common.PlaceJSON;
import ke.co.geoeng.poi.common.Review;
import ke.co.geoeng.poi.common.UpdateListener;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.PlacesService;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private static final String TAG = "DetailActivity";
    private PlaceOpenTask openTask;

    /**
     * On Lollipop and newer, transitionView is animated into the new screen under its own
     * transition name; older versions start without animation. Both paths expect a result for
     * REQUEST_FAV_SELECTED.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launch(Activity activity, View transitionView, Attraction attraction) {
        Intent intent = getLaunchIntent(activity, attraction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, transitionView, transitionView.getTransitionName());
            ActivityCompat.startActivityForResult(activity, intent, Constants.REQUEST_FAV_SELECTED, options.toBundle());
        } else {
            activity.startActivityForResult(intent, Constants.REQUEST_FAV_SELECTED);
        }
    }

     /**
      * Carries both the id and the parcelable Attraction, so onCreate can build the fragment and
      * start the detail fetch at once.
      */
     public static Intent getLaunchIntent(Context context, Attraction place) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("extra_id", place.getId());
        intent.putExtra("extra_place", place);
        return intent;
    }

    /**
     * Attaches the place only when the provider has a row for the id. Otherwise just the id
     * travels and PlacesService.loadSpecificPlace is called, so onCreate gets a null place, builds
     * the fragment with null and starts no detail task.
     */
    public static Intent getLaunchIntent(Context context, String id) {
        Intent intent = new Intent(context, DetailActivity.class);
        intent.putExtra("extra_id", id);

        final String where = "id = " + "'" + id + "'";
        Uri dataUri = GooglePlacesCP.PLACES_ID_URI;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(dataUri, null, where, null, null);
        Attraction place = null;
        if (cursor != null ) {
            if (cursor.moveToFirst()) {
                // Only the first matching row is used.
                place = Attraction.fromMatrixCursor(cursor, 0);
            }
            cursor.close();
        }
        if (place == null) {
            PlacesService.loadSpecificPlace(context, id);

        }
        if (place != null)
            intent.putExtra("extra_place", place);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // Null when the intent came from the id-based getLaunchIntent and the provider had no row.
        Attraction place = intent.getParcelableExtra("extra_place");
        if (savedInstanceState == null) {
            // Create a new fragment and add it to the content container
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, DetailFragment.createInstance(place), "DetailFragmentTag")
                    .commit();
        }
        // A task handed over from before a configuration change is reused and reports to this
        // activity; a new one starts PENDING, so executePlaceOpenTask replaces and runs it.
        if (getLastCustomNonConfigurationInstance() instanceof PlaceOpenTask) {
            openTask = (PlaceOpenTask)getLastCustomNonConfigurationInstance();
            openTask.mContext = this;
        } else
            openTask = new PlaceOpenTask(this);
        if (place != null) //  Additional Places data e.g reviews, open status
            executePlaceOpenTask(place.getId());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task handed to the activity recreated after a configuration change goes on running.
        if (openTask != null && !isChangingConfigurations()) {
            openTask.cancel(true);
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (openTask != null && openTask.getStatus() == AsyncTask.Status.RUNNING) {
            return openTask;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail, menu);
        MenuItem item = menu.findItem(R.id.call);

        // The call and browser items are shown only when the fragment's attraction has a non-empty
        // telephone or website.
        DetailFragment frag = getFrag();
        Attraction place = frag.getmAttraction();
        // TextUtils.isEmpty treats null and "" alike, so the item is hidden for either, and
        // without a place.
        if (place == null || TextUtils.isEmpty(place.getTelephone()))
            item.setVisible(false);
        else
            item.setVisible(true);

        item = menu.findItem(R.id.browser);
        if (place == null || TextUtils.isEmpty(place.getWebsite()))
            item.setVisible(false);
        else
            item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds a plain-text share intent whose text is a geo URI with the place's coordinates and
     * name, e.g. latitude -1.28 and longitude 36.82 give geo:0,0?q=-1.28,36.82(Museum). Without a
     * fragment or place, the intent carries no text.
     */
    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        Attraction place;
        DetailFragment frag = getFrag();
        if (frag != null) {
            place = frag.getmAttraction();
        } else {
            return shareIntent;
        }
        if (place == null)
            return shareIntent;
        String shareBody = "geo:0,0?q=" + place.getLocation().latitude + "," + place.getLocation().longitude + "(" + place.getName() +")";
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        return shareIntent;
    }

    private void setShareIntent(Intent shareIntent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back item and the toolbar home button both go through onBackPressed, so the
            // result is set just as for the hardware back key.
            case R.id.back:
                onBackPressed();
                return true;
            case R.id.share:
                handleShare();
                return true;
            case R.id.call:
                DetailFragment frag = getFrag();
                frag.handleCall(null);
                return true;
            case R.id.browser:
                frag = getFrag();
                frag.handleBrowse(null);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // setResult must happen before super.onBackPressed finishes the activity, or the caller
        // would not receive the favourite.
        handleBackPress();
        super.onBackPressed();
    }

    /**
     * Starts a new task only when the current one is pending or finished; a running task, such as
     * one retained across a rotation, is left alone. The pending instance from onCreate is
     * replaced rather than executed.
     */
    private void executePlaceOpenTask(String place_id) {
        if (openTask != null) {
            try {
                if ((openTask.getStatus() == AsyncTask.Status.FINISHED) || (openTask.getStatus() == AsyncTask.Status.PENDING)) {
                    String[] params = {place_id};
                    // A new instance is needed because an AsyncTask can be executed only once.
                    openTask = new PlaceOpenTask(this);
                    openTask.execute(params);
                }
            } catch (IllegalStateException ise) {
                Log.e(TAG, ise.getMessage(), ise);
                if ((openTask != null) && ((openTask.getStatus() == AsyncTask.Status.FINISHED) || (openTask.getStatus() == AsyncTask.Status.PENDING))) {
                    openTask.cancel(true);
                }
            }
        }
    }

    // Returns the existing fragment; if none exists, a new one is committed but null is returned
    private DetailFragment getFrag() {
        DetailFragment frag = (DetailFragment)getSupportFragmentManager().findFragmentByTag("DetailFragmentTag");
        // The replacement goes on the back stack, so a back press first pops it.
        if (frag == null) {
            Attraction place = getIntent().getParcelableExtra("extra_place");
            DetailFragment newFrag = DetailFragment.createInstance(place);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container, newFrag, "DetailFragmentTag");
            transaction.addToBackStack(null);
            transaction.commit();
        }
        return frag;
    }

    private void handleBackPress() {
        // Cancel PlaceOpenTask if it is still running
        if (openTask != null) {
            boolean canceled = false;
            AsyncTask.Status s = openTask.getStatus();
            // Here canceled means there is nothing left to cancel, because the task is pending or
            // finished.
            if (s == AsyncTask.Status.FINISHED || s == AsyncTask.Status.PENDING)
                canceled = true;
            if (!canceled) {
                openTask.cancel(true);
            }
        }
        DetailFragment frag = getFrag();
        // The result code is RESULT_CANCELED in both branches; only the presence of
        // extra_favourite tells the caller about a favourite.
        if (frag != null) {
            Intent intent = new Intent();
            Favourite place = frag.getFavPlace();
            if (place == null)
                setResult(Activity.RESULT_CANCELED, intent);
            else {
                intent.putExtra("extra_favourite", place);
                setResult(Activity.RESULT_CANCELED, intent);
            }
        }
    }

    private void handleShare() {

        Attraction place;
        String uriString;
        DetailFragment frag = getFrag();
        if (frag != null) {
            place = frag.getmAttraction();
            if (place == null)
                return;
            uriString = "http://maps.google.com/maps?q=" + place.getLocation().latitude + "," + place.getLocation().longitude;
        } else {
            return;
        }
        try {
            String line_separator = System.getProperty("line.separator");
            // Spaces become %20 so URI accepts the string; a malformed string goes to the
            // URISyntaxException handler, and nothing is shared.
            URI uri = new URI(uriString.replace(" ", "%20"));
            StringBuilder builder = new StringBuilder();

            String msg = builder.append(place.getName()).append(line_separator).append(Uri.parse(uri.toString())).append(line_separator).append(line_separator).
                    append(getResources().getString(R.string.provided_by))
                    .append(" ").append(Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=ke.co.geoeng.poi'>"
                            + getResources().getString(R.string.app_name) + "</a>")).toString();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                this.startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

        } catch (URISyntaxException ex) {
            Log.e(TAG, ex.getMessage());
        }

    }


    /**
     * Fetches place details for one id off the main thread and hands the open status and reviews
     * to the fragment. mContext is reassigned by onCreate when the task is retained, so
     * onPostExecute reaches the current activity rather than a destroyed one.
     */
    private class PlaceOpenTask extends AsyncTask<String, String, PlaceDetailHolder> implements UpdateListener {
        Context mContext;
        boolean netAvailable = false;
        private PlaceOpenTask (Context context){
            mContext = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without a network the task cancels itself, so onCancelled runs instead of
            // onPostExecute and the fragment is not updated.
            netAvailable = Utils.checkNetworkConnection(mContext);
            if (!netAvailable) {
                cancel(true);
            }
        }
        @Override
        protected PlaceDetailHolder doInBackground(String... params) {
            PlaceDetailHolder holder = new PlaceDetailHolder();
            // A cancel that lands just before the work starts yields an "unknown" status and no
            // download.
            if (isCancelled()) {
                holder.setOpen("unknown");
                return holder;
            }
            String place_id = params[0];
            try {
                String jsonResponse = Utils.downloadUrl(Utils.sbDetailSearch(place_id));
                String status = Utils.stringFromJson(jsonResponse, "status");
                // Only a status of OK fills the holder. Any other status, or a failure caught
                // below, returns a holder with nothing set, which onPostExecute still passes to
                // the fragment.
                if ((status != null) && (status.equals("OK"))) {
                    PlaceJSON pj = new PlaceJSON();
                    HashMap<String, Object> responseObj = pj.getPlace(new JSONObject(jsonResponse)
                            .getJSONObject("result"));
                    String open = null;
                    // A missing open_now becomes "unknown"; otherwise the stored value's string
                    // form is used.
                    if ((responseObj.get("open_now") == null))
                        open = "unknown";
                    else
                        open = responseObj.get("open_now").toString();
                    List<Review> reviews = null;
                    // Missing reviews stay null and are passed to the fragment as null.
                    if (responseObj.get("reviews") == null) {
                        reviews = null;
                    } else {
                        // The cast relies on PlaceJSON storing a list of Review objects under
                        // "reviews".
                        reviews= (List<Review>)responseObj.get("reviews");
                    }
                    holder.setOpen(open);
                    holder.setReviews(reviews);
                }
            } catch(NullPointerException | IOException | JSONException ex) {
                Log.i(TAG, ex.getMessage());
                ex.printStackTrace();
            }
            return holder;
        }

        @Override
        protected void onPostExecute(PlaceDetailHolder holder) {
            // getFrag returns null when no tagged fragment exists, and commits a new one; in that
            // case these results are dropped.
            DetailFragment frag = ((DetailActivity) mContext).getFrag();
            if (holder == null)
                return;
            if (frag != null) {
                frag.updateReviews(holder.getReviews());
                frag.updateOpenStatus(holder.getOpen());
            }
        }

        @Override
        protected void onCancelled(PlaceDetailHolder holder) {
            super.onCancelled(holder);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void fireUpdated(String[] values) {
            publishProgress(values);
        }
    }
}
