// Stand-in for the Google Play services Wearable library (play-services-wearable): data items
// shared with the watch. The stand-in keeps them in memory (WatchStandIn).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

import java.io.InputStream;

public interface DataApi {

    interface DataItemResult extends Result {
    }

    interface GetFdForAssetResult extends Result, Releasable {
        /** The asset's bytes, or null on a failure. */
        InputStream getInputStream();
    }

    /** Stores the item (WatchStandIn.getDataItem reads it back); always succeeds. */
    PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset);
}
