// Stand-in for the Google Play services client library (play-services-base): a result that is
// ready later. The app only blocks on it with await(), off the main thread.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /** Blocks until the result is ready. */
    public abstract R await();

    /**
     * Blocks at most the given time. When the time runs out the result carries a failed Status
     * (CommonStatusCodes.TIMEOUT) instead.
     */
    public abstract R await(long time, TimeUnit unit);
}
