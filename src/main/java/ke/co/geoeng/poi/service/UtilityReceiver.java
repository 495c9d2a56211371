package ke.co.geoeng.poi.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ke.co.geoeng.poi.common.Constants;

/**
 * Receives the geofence transitions and hands them on to UtilityService under a wake lock, which
 * UtilityService.geofenceTriggered releases through completeWakefulIntent.
 */
public class UtilityReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the extras, which hold the geofencing event.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, UtilityService.class);
        serviceIntent.setAction(Constants.ACTION_GEOFENCE_TRIGGER);
        startWakefulService(context, serviceIntent);
    }
}
