// Stand-in for the Google Play services Places client (play-services-places): one place as the
// Places stand-in server describes it. Text fields are never null except getAddress,
// getAttributions and getWebsiteUri; getPhoneNumber is "" when the place has none.
//
// The TYPE_* numbers are the ones this app's Utils (typesFromGoogleTypes, determinePoiType,
// typeFromTypes) uses for the Places web API type names; the stand-in maps the server's type
// strings to them (PlacesStandIn.typeOf). A type name the app does not know becomes TYPE_OTHER.
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface Place {

    int TYPE_OTHER = 0;
    int TYPE_AIRPORT = 2;
    int TYPE_AMUSEMENT_PARK = 3;
    int TYPE_ATM = 6;
    int TYPE_BANK = 8;
    int TYPE_BAR = 9;
    int TYPE_BEAUTY_SALON = 10;
    int TYPE_BUS_STATION = 14;
    int TYPE_CAFE = 15;
    int TYPE_CHURCH = 23;
    int TYPE_EMBASSY = 33;
    int TYPE_ESTABLISHMENT = 34;
    int TYPE_FINANCE = 35;
    int TYPE_FOOD = 38;
    int TYPE_GAS_STATION = 41;
    int TYPE_GROCERY_OR_SUPERMARKET = 43;
    int TYPE_GYM = 44;
    int TYPE_HAIR_CARE = 45;
    int TYPE_HOSPITAL = 50;
    int TYPE_LIBRARY = 55;
    int TYPE_LODGING = 59;
    int TYPE_MOSQUE = 62;
    int TYPE_NIGHT_CLUB = 67;
    int TYPE_PARKING = 70;
    int TYPE_PHARMACY = 72;
    int TYPE_POINT_OF_INTEREST = 74;
    int TYPE_POLICE = 76;
    int TYPE_RESTAURANT = 79;
    int TYPE_SCHOOL = 82;
    int TYPE_SHOPPING_MALL = 84;
    int TYPE_SPA = 85;
    int TYPE_TRAIN_STATION = 92;
    int TYPE_TRAVEL_AGENCY = 93;
    int TYPE_UNIVERSITY = 94;

    String getId();

    /** The place's types as TYPE_* numbers, in the server's order (unknown names: TYPE_OTHER). */
    List<Integer> getPlaceTypes();

    /** formatted_address, else vicinity, else null. */
    CharSequence getAddress();

    CharSequence getName();

    LatLng getLatLng();

    Uri getWebsiteUri();

    /** international_phone_number, else formatted_phone_number, else "". */
    CharSequence getPhoneNumber();

    /** 1.0 to 5.0, or -1 when the place has no rating. */
    float getRating();

    /** 0 to 4, or -1 when the place has no price level. */
    int getPriceLevel();

    /** The server's html_attributions joined, or null when there are none. */
    CharSequence getAttributions();
}
