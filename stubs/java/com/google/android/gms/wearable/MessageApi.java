// Stand-in for the Google Play services Wearable library (play-services-wearable): one-way
// messages to a watch. The stand-in records them (WatchStandIn.getSentMessages); sending to a
// node that is not connected fails.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface MessageApi {

    interface SendMessageResult extends Result {
        /** A positive id of the sent message, or -1 when it was not sent. */
        int getRequestId();
    }

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
