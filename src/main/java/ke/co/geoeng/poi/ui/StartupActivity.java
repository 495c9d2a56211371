/*
 * Hosts the startup fragment and runs a short background task each time the activity starts. When
 * the task completes with status 3, it purges old places through DatabaseService, and the activity
 * finishes either way. A task that is still running is handed across a configuration change
 * through onRetainCustomNonConfigurationInstance and picked up again in onCreate. The back key and
 * the home and back menu items cancel the task before finishing, so its completion step doesn't
 * run.
 */
package ke.co.geoeng.poi.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Set;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.UtilityService;

public class StartupActivity extends AppCompatActivity implements StartupFragment.OnFragmentInteractionListener {

    private static final String TAG = "StartupActivity";
    /**
     * Shared by the lifecycle methods: created or recovered in onCreate, started in onStart, and
     * cancelled on back navigation or on a final destroy.
     */
    private StartupAsyncTask attractionTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // A task that was still running before a configuration change is reused, and finishes this
        // activity. Otherwise a new one is created.
        if (getLastCustomNonConfigurationInstance() instanceof StartupAsyncTask) {
            attractionTask = (StartupAsyncTask) getLastCustomNonConfigurationInstance();
            attractionTask.mActivity = this;
        } else {
            attractionTask = new StartupAsyncTask();
        }

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it by itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.startup_container, StartupFragment.createInstance(), "StartupFragmentTag")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task handed to the activity recreated after a configuration change goes on running.
        if(attractionTask != null && !isChangingConfigurations()) {
            attractionTask.cancel(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void launch(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }
    private static Intent getLaunchIntent(Context context){
        return new Intent(context, StartupActivity.class);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first; executeTask decides from the task's state
        // whether anything happens.
        executeTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.startup, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // Up navigation and the back menu item both cancel the task and close the screen.
            case android.R.id.home:
                handleBackPress();
                finish();
                return true;
            case R.id.back:
                handleBackPress();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        // The task is cancelled before the default back handling, and finish is still called
        // afterwards.
        handleBackPress();
        super.onBackPressed();
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
    /**
     * Start the Async Task if it is pending or finished
     */
    private void executeTask() {

        // An AsyncTask can be executed only once. A pending task starts here, a running one is
        // left alone, and calling execute on a finished one throws IllegalStateException, which is
        // caught and logged.
        if(attractionTask != null) {
            try {
                if( attractionTask.getStatus() == AsyncTask.Status.FINISHED ||
                        attractionTask.getStatus() == AsyncTask.Status.PENDING ) {
                    attractionTask.execute();
                }
            }
            catch (IllegalStateException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                ex.printStackTrace();
                if( attractionTask.getStatus() == AsyncTask.Status.FINISHED ||
                        attractionTask.getStatus() == AsyncTask.Status.PENDING ) {
                    attractionTask.cancel(true);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only a running task is retained; a pending or finished one returns null, so the
        // recreated activity builds a fresh task in onCreate.
        if(attractionTask != null) {
            if(attractionTask.getStatus() == AsyncTask.Status.RUNNING) {
                return attractionTask;
            }
            else{
                return  null;
            }
        } else {
            return null;
        }
    }

    /**
     *  Dump the logcat output to logs/logcat.log in the external files directory.
     */
    private void obtainLogcatLogs() {
        try
        {
            File dirLogsLocation = new File(getExternalFilesDir(null), "logs");
            Process process = Runtime.getRuntime().exec("logcat -d");
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder log=new StringBuilder();
            String separator = System.getProperty("line.separator");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(separator);
                log.append(line);
            }
            if(!dirLogsLocation.exists()){
                dirLogsLocation.mkdirs();
            }

            String loc = dirLogsLocation.getAbsolutePath();
            File logFile = new File(loc+"/logcat.log");
            FileWriter fileWriter = new FileWriter(logFile);
            BufferedWriter out = new BufferedWriter(fileWriter);

            out.write(log.toString());
            out.close();
            fileWriter.close();
            bufferedReader.close();
            reader.close();
        }
        catch (IOException | SecurityException e)
        {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Cancel the Async Task
     **/
    private void handleBackPress(){

        final Intent serviceIntent = new Intent();

        if(attractionTask != null){
            // cancel(true) may interrupt the background thread, and a cancelled task does not call
            // onPostExecute, so neither the purge nor the task's finish call happens.
            attractionTask.cancel(true);
        }
    }
    private class DataHolder{

        /**
         * Result code of the background work; 3 triggers the purge in onPostExecute.
         */
        public Integer updateStatus;

        public DataHolder(Integer updateStatus, Set<Favourite> attractions) {
            this.updateStatus = updateStatus;
        }
        public DataHolder() {
        }

        public DataHolder(Integer updateStatus) {
            this.updateStatus = updateStatus;
        }

    }

    /**
     * Async Task class
     */
    private class StartupAsyncTask extends AsyncTask<Void, String, DataHolder> {
        // The activity the task closes when it is done.
        private StartupActivity mActivity = StartupActivity.this;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected DataHolder doInBackground(Void... voids) {
            // Returns early with no result if cancellation arrived before the work began.
            if(isCancelled()){
                return null;
            }

            // Reports status 3 whenever the task was not cancelled.
            return new DataHolder(3);
        }


        @Override
        protected void onPostExecute(DataHolder result) {
            // Compares the unboxed status: 3 purges old places with the application context before
            // finishing, and any other value finishes straight away.
            if(result.updateStatus != 3 ){
                mActivity.finish();
            } else{
                DatabaseService.purgeOldPlaces(getApplicationContext());
                mActivity.finish();
            }
        }
    }

    private void addGeofence(ArrayList<Favourite> favouriteList) {
        UtilityService.addGeofencesFromDb(this);
    }
}
