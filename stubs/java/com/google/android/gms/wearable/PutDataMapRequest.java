// Stand-in for the Google Play services Wearable library (play-services-wearable): builds a
// PutDataRequest from a DataMap.
package com.google.android.gms.wearable;

public class PutDataMapRequest {

    private final String path;
    private final DataMap dataMap = new DataMap();
    private boolean urgent;

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataRequest.checkPath(path));
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataMapRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    /** A request carrying a copy of the map as it is now. */
    public PutDataRequest asPutDataRequest() {
        PutDataRequest request = new PutDataRequest(path, dataMap.copy());
        if (urgent) {
            request.setUrgent();
        }
        return request;
    }
}
