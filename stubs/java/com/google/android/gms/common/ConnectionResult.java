// Stand-in for the Google Play services client library (play-services-base): the outcome of
// connecting a GoogleApiClient. Written from this app's callers; in this stand-in every connect
// succeeds.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The stand-in never reports this; it exists so a failed result can be described. */
    public static final int INTERNAL_ERROR = 8;

    /** The result every connect of the stand-in client returns. */
    public static final ConnectionResult RESULT_SUCCESS = new ConnectionResult(SUCCESS);

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
