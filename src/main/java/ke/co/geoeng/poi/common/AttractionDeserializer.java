/*
 * Builds an Attraction from a Gson JsonObject in the layout AttractionSerializer writes. Most keys
 * are checked for absence first, and a missing key leaves that field null. Dates are read as epoch
 * milliseconds. The location, videoUrls and placeTypes keys are arrays of single-key objects,
 * unpacked by position. Images are handed back to the Gson context as a List<ImageHolder>.
 */
package ke.co.geoeng.poi.common;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttractionDeserializer implements JsonDeserializer<Attraction>
{

    @Override
    public Attraction deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject jObject = json.getAsJsonObject();
        Attraction attraction = new Attraction();
        attraction.setName(jObject.get("name")==null?null:jObject.get("name").getAsString());
        attraction.setDescription(jObject.get("description")==null?null:jObject.get("description").getAsString());
        attraction.setLongDescription(jObject.get("longDescription")==null?null:jObject.get("longDescription").getAsString());
        attraction.setType(jObject.get("type")==null?null:jObject.get("type").getAsString());

        // location must be a JSON array. Element 0 holds "latitude" and element 1 holds
        // "longitude"; for example [{"latitude":-1.29},{"longitude":36.82}] gives LatLng(-1.29,
        // 36.82).
        JsonArray jLocation = (jObject.get("location")==null?null:jObject.getAsJsonArray("location"));
        if(jLocation != null)
        {
            double latitude = jLocation.get(0).getAsJsonObject().get("latitude").getAsDouble();
            double longitude = jLocation.get(1).getAsJsonObject().get("longitude").getAsDouble();
            attraction.setLocation(new LatLng(latitude,longitude));
        }

        attraction.setCity(jObject.get("city")==null?null:jObject.get("city").getAsString());
        // A missing date becomes a Date at millisecond 0, the epoch, not null. This holds for all
        // four date fields.
        long millis=(jObject.get("dateAdd")==null?0:jObject.get("dateAdd").getAsLong());
        Date date = new Date();
        date.setTime(millis);
        attraction.setDateAdd(date);

        millis=(jObject.get("dateEdit")==null?0:jObject.get("dateEdit").getAsLong());
        date = new Date();
        date.setTime(millis);
        attraction.setDateEdit(date);

        // Distance and azimuth share one try block, so a NullPointerException in the distance call
        // also skips setting the azimuth; the exception is swallowed.
        try
        {
            attraction.setDistance(jObject.get("distance")==null?null:jObject.get("distance").getAsDouble());
            attraction.setAzimuth(jObject.get("azimuth") == null?null:jObject.get("azimuth").getAsDouble());
        }catch(NullPointerException e) {

        }

        attraction.setDiscDesc((jObject.get("discDesc")==null?null:jObject.get("discDesc").getAsString()));
        attraction.setSource((jObject.get("source")==null?null:jObject.get("source").getAsString()));

        millis=(jObject.get("startEffective")==null?0:jObject.get("startEffective").getAsLong());
        date = new Date();
        date.setTime(millis);
        attraction.setStartEffective(date);

        millis=(jObject.get("endEffective")==null?0:jObject.get("endEffective").getAsLong());
        date = new Date();
        date.setTime(millis);
        attraction.setEndEffective(date);
        attraction.setId(jObject.get("id")==null?null:jObject.get("id").getAsString());
        attraction.setRating(jObject.get("rating") == null?null:jObject.get("rating").getAsFloat());
        attraction.setTelephone(jObject.get("telephone") == null?null:jObject.get("telephone").getAsString());
        attraction.setAddress((jObject.get("address") == null?null:jObject.get("address").getAsString()));
        attraction.setAttributions(jObject.get("attributions") == null?null:jObject.get("attributions").getAsString());
        attraction.setPriceLevel((jObject.get("priceLevel") == null?null:jObject.get("priceLevel").getAsInt()));
        attraction.setWebsite(jObject.get("website") == null?null:jObject.get("website").getAsString());

        // The anonymous TypeToken subclass keeps the generic element type, which the context needs
        // to build ImageHolder items instead of raw maps.
        Type type = new TypeToken<List<ImageHolder>>(){}.getType();
        List<ImageHolder> images = context.deserialize(jObject.get("images"), type);
        attraction.setImages(images);

        JsonArray jVideoUrls = (jObject.get("videoUrls")==null?null:jObject.getAsJsonArray("videoUrls"));
        if(jVideoUrls != null)
        {
            List<Uri> videoUrls = new ArrayList<>();
            int index = 0;
            for(JsonElement element: jVideoUrls)
            {
                // Each element must be an object whose single key is its own position as a string,
                // for example [{"0":"a"},{"1":"b"}]. If the key at position 1 is not "1", get
                // returns null and getAsString throws.
                Uri videoUrl = Uri.parse(element.getAsJsonObject().get(""+index).getAsString());
                videoUrls.add(videoUrl);
                index ++;
            }
            attraction.setVideoUrls(videoUrls);
        }else{
            attraction.setVideoUrls(null);
        }


        JsonArray jPlaceTypes = (jObject.get("placeTypes")==null?null:jObject.getAsJsonArray("placeTypes"));
        if(jPlaceTypes != null)
        {
            List<Integer> placeTypes = new ArrayList<>();
            int index = 0;
            for(JsonElement element: jPlaceTypes)
            {
                // Same positional-key layout as videoUrls, read as ints: [{"0":5},{"1":7}] yields
                // [5, 7].
                Integer placeType = element.getAsJsonObject().get(""+index).getAsInt();
                placeTypes.add(placeType);
                index ++;
            }
            attraction.setPlaceTypes(placeTypes);
        }else{
            attraction.setPlaceTypes(null);
        }
        // favourite has no absence check, so the key must be present or this call throws
        // NullPointerException.
        attraction.setFavourite(jObject.get("favourite").getAsBoolean());
        return attraction;
    }
}
