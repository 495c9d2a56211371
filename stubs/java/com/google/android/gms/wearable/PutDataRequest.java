// Stand-in for the Google Play services Wearable library (play-services-wearable): a data item
// to put on the wearable network, with a path. The stand-in keeps it (see WatchStandIn).
package com.google.android.gms.wearable;

public class PutDataRequest {

    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(checkPath(path), new DataMap());
    }

    static String checkPath(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("An path must start with a single / : " + path);
        }
        return path;
    }

    public String getPath() {
        return path;
    }

    /** Stand-in only: the data the request carries (a copy taken when it was made). */
    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    @Override
    public String toString() {
        return "PutDataRequest{path=" + path + ", urgent=" + urgent + ", data=" + dataMap + "}";
    }
}
