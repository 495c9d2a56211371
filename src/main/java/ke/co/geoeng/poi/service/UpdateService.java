/*
 * Runs a background data update as an IntentService. startBackgroundUpdate queues an
 * "update_in_background" intent. The worker thread then builds a service-account credential from a
 * raw P12 resource, passes it to Utils.runUpdateTask, and reports the outcome through a local
 * broadcast on the same action. The credential is built lazily and kept in a field, so later
 * intents handled by this instance reuse it. When building fails the field stays null, and the
 * update still runs with that null credential.
 */
package ke.co.geoeng.poi.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.AttractionsModel;
import ke.co.geoeng.poi.common.UpdateListener;
import ke.co.geoeng.poi.common.Utils;

public class UpdateService extends IntentService implements UpdateListener {

  private static final String TAG = "UpdateService";

  /**
   * Null until getServiceCredential succeeds, and never reset afterward.
   */
  private GoogleCredential credential;

  public static void startBackgroundUpdate(Context context) {
    Intent intent = new Intent(context, UpdateService.class);
    intent.setAction("update_in_background");
    context.startService(intent);
  }

  public UpdateService() {
    super(TAG);
    credential = null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void fireUpdated(String[] output) {

  }

  /**
   * Handle action updateBackground in the provided background thread with the provided
   * parameters.
   */
  private void startUpdateInBackground(Intent intent) {
    getServiceCredential();
  }

  private void startUpdateInBackgroundOld(Intent intent) {
    getServiceCredential();

    AttractionsModel attractionsModel = Utils.runUpdateTask(this, null, credential, TAG,
            "Attractions Model - UpdateService");

    Intent resultIntent = new Intent("update_in_background");

    // RESULT_OK needs a non-null model with more than one entry, so a model of size 0 or 1 is
    // reported as an error.
    if (attractionsModel != null && attractionsModel.size() > 1) {
      //set update date
      try {
        attractionsModel.setUpdateDate(new Date());
      } catch (IllegalStateException ex) {
        Log.e(TAG, ex.getMessage(), ex);
        ex.printStackTrace();
      }

      resultIntent.putExtra("resultCode", Activity.RESULT_OK);
      resultIntent.putExtra("resultValue", "Update completed.");
    } else {
      resultIntent.putExtra("resultCode", Activity.RESULT_CANCELED);
      resultIntent.putExtra("resultValue", "Update completed with error(s).");
    }

    // Receivers must register for "update_in_background" with LocalBroadcastManager to get
    // "resultCode" and the "resultValue" message.
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
    lbm.sendBroadcast(resultIntent);
  }

  private void getServiceCredential() {
    // Builds the credential only on the first call, or again after an earlier attempt failed.
    if (credential == null) {
      File certificateFile = null;
      try {

        // The raw resource is copied to a file because the builder reads the private key from a
        // File.
        certificateFile =
                Utils.createFileFromInputStream(getResources().openRawResource(R.raw.credential), this);

        // Grants read-write and read-only Fusion Tables scopes to the service account.
        Set<String> scopes = new HashSet<>();
        scopes.add("https://www.googleapis.com/auth/fusiontables");
        scopes.add("https://www.googleapis.com/auth/fusiontables.readonly");

        credential = new GoogleCredential.Builder()
                .setTransport(AndroidHttp.newCompatibleTransport())
                .setJsonFactory(GsonFactory.getDefaultInstance())
                .setServiceAccountId("YOUR_SERVICE_ACCOUNT_ID")
                .setServiceAccountPrivateKeyFromP12File(certificateFile)
                .setServiceAccountScopes(scopes)
                .build();
      } catch (GeneralSecurityException | IOException e) {
        Log.e(TAG, e.getMessage(), e);
      }
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Only the "update_in_background" action is handled, and a null intent is ignored.
    if (intent != null && "update_in_background".equals(intent.getAction())) {
      startUpdateInBackgroundOld(intent);
    }
  }

}
