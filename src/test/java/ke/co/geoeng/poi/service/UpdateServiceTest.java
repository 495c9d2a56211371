/*
 * Starts UpdateService's background update and checks, through a local receiver on the
 * "update_in_background" action, that exactly one result arrives with RESULT_OK and the completion
 * text.
 */
package ke.co.geoeng.poi.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ke.co.geoeng.poi.Host;

/** J14: the background update reads the attractions table and broadcasts its result. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
    }

    @Test
    public void backgroundUpdateBroadcastsItsResult() throws Exception {
        final List<Intent> results = new ArrayList<>();
        // The receiver is registered before the update starts, so its broadcast is not missed.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("update_in_background"));

        UpdateService.startBackgroundUpdate(Host.app());
        Host.runStarted();

        // A count of one also fails if the update reports twice. resultCode defaults to 0 when the
        // extra is missing, which differs from RESULT_OK (-1).
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0).getIntExtra("resultCode", 0));
        assertEquals("Update completed.", results.get(0).getStringExtra("resultValue"));
    }
}
