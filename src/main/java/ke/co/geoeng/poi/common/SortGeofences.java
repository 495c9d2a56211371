/*
 * Comparator over Geofence objects that carries a current LatLng, readable and replaceable through
 * its accessors.
 */
package ke.co.geoeng.poi.common;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class SortGeofences implements Comparator<Geofence> {
    private LatLng currentLoc;

    public LatLng getCurrentLoc() {
        return currentLoc;
    }

    public void setCurrentLoc(LatLng currentLoc) {
        this.currentLoc = currentLoc;
    }

    @Override
    public int compare(Geofence lhs, Geofence rhs) {
        return 0;
    }
}
