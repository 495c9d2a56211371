// Stand-in for the Google Play services client library (play-services-base): the status codes
// this stand-in reports. Zero and below mean success.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    /** A request reached the server but was rejected, or answered with a status other than OK. */
    public static final int ERROR = 13;
    /** The server could not be reached or its answer could not be read. */
    public static final int NETWORK_ERROR = 7;
    /** Something inside the stand-in failed. */
    public static final int INTERNAL_ERROR = 8;
    /** await(timeout) ran out before the result was ready. */
    public static final int TIMEOUT = 15;
    /** The request needs something the device does not have yet (e.g. a location fix). */
    public static final int DEVELOPER_ERROR = 10;

    protected CommonStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS: return "SUCCESS";
            case ERROR: return "ERROR";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case INTERNAL_ERROR: return "INTERNAL_ERROR";
            case TIMEOUT: return "TIMEOUT";
            case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            default: return "unknown status code: " + statusCode;
        }
    }
}
