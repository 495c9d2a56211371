// Stand-in for the Google Play services Places client (play-services-places): which kinds of
// predictions getAutocompletePredictions keeps. The stand-in filters the server's predictions by
// their types. TYPE_FILTER_ESTABLISHMENT equals Place.TYPE_ESTABLISHMENT, so the app's
// setTypeFilter(Place.TYPE_ESTABLISHMENT) keeps establishments.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_NONE = 0;
    public static final int TYPE_FILTER_ESTABLISHMENT = Place.TYPE_ESTABLISHMENT;
    public static final int TYPE_FILTER_GEOCODE = 1001;
    public static final int TYPE_FILTER_ADDRESS = 1002;
    public static final int TYPE_FILTER_REGIONS = 1003;
    public static final int TYPE_FILTER_CITIES = 1004;

    private final int typeFilter;

    private AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {
        private int typeFilter = TYPE_FILTER_NONE;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(typeFilter);
        }
    }
}
