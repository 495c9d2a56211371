/*
 * Holds a fixed table of Kenyan town coordinates keyed by three-letter codes and picks the entry
 * nearest to a given point. It also provides factory methods for Play services clients and
 * location requests. getClosestCity scans the whole table on each call. createLocationRequest
 * turns a stored settings level, read through Utils, into interval and priority values, and
 * buildLocationSettingsRequest wraps that same request so a settings check asks for what updates
 * will use. The client factories only build clients; none of them connects.
 */
package ke.co.geoeng.poi.provider;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.Wearable;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;
import java.util.Map;

import ke.co.geoeng.poi.common.Utils;

/**
 * Kenyan city locations and helpers getting GoogleApiClient objects.
 */
public class KenyaAttractions {
    /**
     * Key of the Nairobi entry in the table below; it must keep matching that put call.
     */
    public static final String NAIROBI_CITY = "NRB";
    /**
     * Built with an instance-initializer block on an anonymous HashMap subclass holding 46
     * entries; the map is public and mutable, so a caller's put or remove changes what
     * getClosestCity searches.
     */
    public static final Map<String, LatLng> KENYA_CITY_LOCATIONS = new HashMap<String, LatLng>() {
        {
            put("NRB", new LatLng(-1.282514,36.825838));
            put("BAR", new LatLng(-0.2001477,35.3234232));
            put("BOM", new LatLng(-0.7054188,35.0179753));
            put("BUN", new LatLng(0.573704,34.5181838));
            put("BUS", new LatLng(0.4589427,34.1013056));
            put("ELG", new LatLng(0.7547467,34.8752962));
            put("EMB", new LatLng(-0.5365192,37.443244));
            put("GAR", new LatLng(-0.4590175,39.6135656));
            put("HOM", new LatLng(-0.6498236,33.90812));
            put("ISI", new LatLng(0.3498606,37.5727361));
            put("KAJ", new LatLng(-2.1273787,35.8554372));
            put("KAK", new LatLng(0.2819034,34.7286168));
            put("KER", new LatLng(-0.3665589,35.2642573));
            put("KIA", new LatLng(-1.1726699,36.8233758));
            put("KIL", new LatLng(-3.536916,39.7565457));
            put("KIR", new LatLng(-0.4710146,37.0376888));
            put("KIS", new LatLng(-0.0746293,34.5980783));
            put("KIT", new LatLng(-1.3719574,37.976507));
            put("KWA", new LatLng(-4.1786055,39.4399736));
            put("LAI", new LatLng(0.291671,36.2391883));
            put("LAM", new LatLng(-2.2712466,40.8922236));
            put("MAC", new LatLng(-1.5128045,37.2369496));
            put("MAK", new LatLng(-2.2595206,37.2724547));
            put("MAN", new LatLng(3.9351575,41.8371751));
            put("MAR", new LatLng(2.3400162,37.9705093));
            put("MER", new LatLng(0.0484085,37.6260278));
            put("MIG", new LatLng(-1.0674571,34.434928));
            put("MSA", new LatLng(-4.0350145,39.5962217));
            put("MUR", new LatLng(-0.8338338,36.7822212));
            put("NAK", new LatLng(-0.3154676,35.9387701));
            put("NAN", new LatLng(0.2274486,34.8080246));
            put("NAR", new LatLng(-1.277917,34.3440259));
            put("NYA", new LatLng(-0.64721,34.6631627));
            put("NDR", new LatLng(-0.4047192,35.9071295));
            put("NYE", new LatLng(-0.4323678,36.9179669));
            put("SAM", new LatLng(1.547286,36.0619009));
            put("SIA", new LatLng(-0.057337,33.9689892));
            put("TAI", new LatLng(-3.4201912,37.8489772));
            put("TAN", new LatLng(-1.541433,37.3129115));
            put("THA", new LatLng(-0.1938979,37.6618236));
            put("TRA", new LatLng(1.0530291,34.6974405));
            put("TUR", new LatLng(2.7985251,33.11441));
            put("UAS", new LatLng(0.4816874,34.6666963));
            put("VIH", new LatLng(0.0847336,34.5919022));
            put("WAJ", new LatLng(1.7650786,39.9363181));
            put("WES", new LatLng(1.9164959,34.1586147));
        }
    };

    /**
     * Returns the key of the entry with the smallest great-circle distance in metres to latLng, or
     * null for a null point. A point at -1.282514, 36.825838 is 0 m from NRB, so it returns NRB.
     */
    public static String getClosestCity(LatLng latLng){
        if(latLng==null){
            return null;
        }
        // Only read once closestCity is set, so its starting value of 0 never takes part in a
        // comparison.
        double distance=0;
        String closestCity=null;
        double tempDistance;
        for (Map.Entry<String, LatLng> entry : KENYA_CITY_LOCATIONS.entrySet()) {
            tempDistance=SphericalUtil.computeDistanceBetween(latLng, entry.getValue());
            // The first entry visited is the initial pick. The comparison is strict and HashMap
            // order is unspecified, so between two equally distant entries the winner is not fixed.
            if(closestCity==null || tempDistance<distance){
                closestCity=entry.getKey();
                distance=tempDistance;
            }
        }
        return closestCity;
    }

    /**
     * addApiIfAvailable lets build succeed on devices without the Wearable API; the client then
     * lacks that API rather than failing.
     */
    public static GoogleApiClient wearGoogleApiClient(Context context){
        return new GoogleApiClient.Builder(context)
                .addApiIfAvailable(Wearable.API)
                .build();
    }

    /**
     * Unlike the wear client, addApi makes this API required for the client's connection.
     */
    public static GoogleApiClient activityRecognitionGoogleApiClient(Context context){
        return new GoogleApiClient.Builder(context)
                .addApi(ActivityRecognition.API)
                .build();
    }

    /**
     * Both Places APIs go on one client so geo data and place detection share a connection.
     */
    public static GoogleApiClient placesGoogleApiClient(Context context){
        // Build GoogleApiClient with the Places APIs.
        return new GoogleApiClient.Builder(context)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
    }

    public static GoogleApiClient locationGoogleApiClient(Context context){
        return new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Setting 1 asks for 5 s high-accuracy updates and 3 for 100 s low-power ones with a 50 s
     * floor. Setting 4 asks only for passive updates, and 2 or any other value gives 60 s balanced
     * ones with a 30 s floor. Intervals are in milliseconds.
     */
    public static LocationRequest createLocationRequest(Context context) {
        int mLocationSettings= Utils.getmLocationSettings(context);
        LocationRequest mLocationRequest=new LocationRequest();
        // Set the update interval
        switch (mLocationSettings){
            // High
            case 1:
                // No fastest interval is set here, so the LocationRequest default applies.
                mLocationRequest.setInterval(5000);
                // Use high accuracy
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            // Balanced
            case 2:
                mLocationRequest.setInterval(60000);
                // Set the fastest update interval to 30 seconds
                mLocationRequest.setFastestInterval(30000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
            // Low Power
            case 3:
                mLocationRequest.setInterval(100000);
                // Set the fastest update interval to 50 seconds
                mLocationRequest.setFastestInterval(50000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                break;
            // No Power
            case 4:
                // No interval is set, so the object keeps its default interval, and with this
                // priority updates arrive only when other apps request location.
                mLocationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                break;
            // Unknown settings values fall back to the balanced preset, exactly as in case 2.
            default:
                mLocationRequest.setInterval(60000);
                // Set the fastest update interval to 30 seconds
                mLocationRequest.setFastestInterval(30000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return mLocationRequest;
    }

    public static LocationSettingsRequest buildLocationSettingsRequest(Context context) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Each call reads the current setting again through createLocationRequest, so a setting
        // changed between calls yields requests with different values.
        builder.addLocationRequest(createLocationRequest(context));
        return builder.build();
    }

}
