// Stand-in for the Google Play services Wearable library (play-services-wearable): a device of
// the wearable network (a watch).
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    String getDisplayName();

    boolean isNearby();
}
