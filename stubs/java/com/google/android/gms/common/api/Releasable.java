// Stand-in for the Google Play services client library (play-services-base): a result holding
// data the caller must release (the Places buffers). Releasing a stand-in buffer drops its data.
package com.google.android.gms.common.api;

public interface Releasable {
    void release();
}
