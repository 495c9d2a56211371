// Stand-in for the Google Play services Places client (play-services-places): one prediction of
// the autocomplete service: full text = description, primary text = structured_formatting.main_text,
// secondary text = structured_formatting.secondary_text. A non-null style is applied to the first
// case-insensitive match of the query in the text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public interface AutocompletePrediction {

    /** The place id, or null when the prediction is not a place. */
    String getPlaceId();

    /** The prediction's types as Place.TYPE_* numbers. */
    List<Integer> getPlaceTypes();

    CharSequence getFullText(CharacterStyle matchStyle);

    CharSequence getPrimaryText(CharacterStyle matchStyle);

    CharSequence getSecondaryText(CharacterStyle matchStyle);
}
