// Stand-in for the Google Play services Wearable library (play-services-wearable): the entry
// point. A plain in-memory stand-in for the watch; see WatchStandIn.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = WatchStandIn.DATA;

    public static final NodeApi NodeApi = WatchStandIn.NODES;

    public static final MessageApi MessageApi = WatchStandIn.MESSAGES;

    private Wearable() {
    }
}
