// Stand-in for the Google Play services client library (play-services-base): the handle of one
// API (location, places, wearable, ...) that GoogleApiClient.Builder.addApi takes. Here it only
// carries a name.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /** Options of an API; none of the APIs this app uses takes any. */
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
