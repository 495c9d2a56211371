package ke.co.geoeng.poi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import ke.co.geoeng.poi.common.Utils;
import standin.FusionTablesServer;
import standin.MediaStoreProvider;
import standin.PlacesServer;

/**
 * Does the host's part that Android and the device would do for the app under Robolectric:
 * starts the stand-in servers at the addresses the settings name, registers the MediaStore
 * stand-in, grants the location permission, gives location fixes, and runs the services and
 * activities the app starts until none is left.
 */
public final class Host {

    private static final ExecutorService WORKER_IDLER = Executors.newSingleThreadExecutor();

    private static boolean serversStarted;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts both stand-in servers once, on the ports that poi.places.url and poi.fusiontables.url name. */
    public static void startServers() throws IOException {
        if (serversStarted) return;
        serversStarted = true;
        try {
            PlacesServer.start(URI.create(System.getProperty("poi.places.url")).getPort());
            FusionTablesServer.start(URI.create(System.getProperty("poi.fusiontables.url")).getPort());
        } catch (BindException alreadyRunning) {
            // Another sandbox of this JVM started them.
        }
    }

    /** Registers the MediaStore stand-in and grants the fine-location permission. */
    public static void setUpDevice() {
        // Statics that would carry the last test's app and receivers into this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Utils.class, "mPrefs", null);
        ReflectionHelpers.setStaticField(Utils.class, "mModel", null);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A GPS fix: it becomes the last known location and goes to whoever asked for updates. */
    public static void giveFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service and activity that the app has started, and what those start in turn,
     * waiting for their worker threads, until nothing is left. Returns the activities it launched.
     */
    @SuppressWarnings("unchecked")
    public static List<Activity> runStarted() throws Exception {
        List<Activity> launched = new ArrayList<>();
        for (int round = 0; round < 200; round++) {
            settle();
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, round + 1);
                continue;
            }
            Intent activity = shadowOf(app()).getNextStartedActivity();
            if (activity != null && activity.getComponent() != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity.getComponent().getClassName());
                launched.add(Robolectric.buildActivity(type, activity).setup().get());
                continue;
            }
            return launched;
        }
        throw new IllegalStateException("the app kept starting services");
    }

    /**
     * Keeps the AsyncTask worker busy with an earlier task until the latch is counted down, as a
     * device may be while a screen rotates.
     */
    public static CountDownLatch holdWorker() {
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try { busy.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        return busy;
    }

    /** Idles the main looper and every worker looper, and waits for AsyncTasks, loaders and Glide's loads. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    // A worker may wait for the main looper (Glide's get()), so that keeps running.
                    Future<?> idle = WORKER_IDLER.submit(() -> shadowOf(looper).idle());
                    while (!idle.isDone()) {
                        shadowOf(Looper.getMainLooper()).idle();
                        Thread.sleep(5);
                    }
                }
            }
            if (busy()) Thread.sleep(20);
            // A task finishing here may start the next one, so the pool is checked after it.
            shadowOf(Looper.getMainLooper()).idle();
        } while (busy() && System.currentTimeMillis() < end);
    }

    private static boolean busy() throws ClassNotFoundException {
        // The support library's loaders run on the pool of its own (package-private) task class.
        Object loaderPool = ReflectionHelpers.getStaticField(
                Class.forName("android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR");
        for (Object executor : new Object[]{AsyncTask.THREAD_POOL_EXECUTOR, loaderPool}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
        }
        // Glide keeps a load's job until its result has been delivered on the main looper.
        Glide glide = ReflectionHelpers.getStaticField(Glide.class, "glide");
        return glide != null && !((Map<?, ?>) ReflectionHelpers.getField(ReflectionHelpers.getField(glide, "engine"), "jobs")).isEmpty();
    }
}
