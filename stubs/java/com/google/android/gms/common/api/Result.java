// Stand-in for the Google Play services client library (play-services-base): what a
// PendingResult yields; every result carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
