/*
 * Turns an Attraction into a Gson JsonObject in the layout AttractionDeserializer reads. Scalar
 * fields are written as properties and dates as epoch milliseconds. The location becomes a
 * two-element array, and images go through the context as a List<ImageHolder>. videoUrls and
 * placeTypes become arrays of objects keyed by position. getLocation() must be non-null, because
 * its latitude is read without a check.
 */
package ke.co.geoeng.poi.common;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class AttractionSerializer implements JsonSerializer<Attraction>
{
    @Override
    public JsonElement serialize(Attraction attraction, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("name", attraction.getName());
        jObject.addProperty("description",attraction.getDescription());
        jObject.addProperty("longDescription",attraction.getLongDescription());
        jObject.addProperty("type",attraction.getType());
        jObject.addProperty("distance",attraction.getDistance());
        jObject.addProperty("azimuth",attraction.getAzimuth());
        jObject.addProperty("discDesc",attraction.getDiscDesc());
        // Writes the location as [{"latitude":lat},{"longitude":lng}]. The reader depends on this
        // element order: latitude at 0, longitude at 1.
        JsonArray jLocation = new JsonArray();
        LatLng location = attraction.getLocation();
        JsonObject jLatitude = new JsonObject();
        jLatitude.addProperty("latitude",location.latitude);
        JsonObject jLongitude = new JsonObject();
        jLongitude.addProperty("longitude",location.longitude);
        jLocation.add(jLatitude);
        jLocation.add(jLongitude);
        jObject.add("location",jLocation);
        jObject.addProperty("city",attraction.getCity());
        // A null date is passed as a null Number, which Gson's addProperty stores as a JSON null
        // instead of leaving the key out.
        jObject.addProperty("dateAdd",(attraction.getDateAdd()==null?null:attraction.getDateAdd().getTime()));
        jObject.addProperty("dateEdit",(attraction.getDateEdit()==null?null:attraction.getDateEdit().getTime()));
        jObject.addProperty("source",attraction.getSource());
        jObject.addProperty("startEffective",(attraction.getStartEffective()==null?null:attraction.getStartEffective().getTime()));
        jObject.addProperty("endEffective",(attraction.getEndEffective()==null?null:attraction.getEndEffective().getTime()));
        jObject.addProperty("id",attraction.getId());
        jObject.addProperty("rating",attraction.getRating());
        jObject.addProperty("telephone",attraction.getTelephone());
        jObject.addProperty("address",attraction.getAddress());
        jObject.addProperty("attributions",attraction.getAttributions());
        jObject.addProperty("priceLevel",attraction.getPriceLevel());
        jObject.addProperty("website",attraction.getWebsite());
        Type listType = new TypeToken<List<ImageHolder>>(){}.getType();
        jObject.add("images",context.serialize(attraction.getImages(),listType));
        // The array is always added, so a null list is written as [] and comes back as an empty
        // list rather than null.
        JsonArray jVideoUrls = new JsonArray();
        if(attraction.getVideoUrls() != null)
        {
            int index = 0;
            for (Uri videoUrl : attraction.getVideoUrls())
            {
                JsonObject jVideoUrl = new JsonObject();
                // The key is the element's position: the third URL becomes {"2":"<url>"}. The
                // reader looks each element up by that same index.
                jVideoUrl.addProperty("" + index, videoUrl.toString());
                jVideoUrls.add(jVideoUrl);
                index++;
            }
        }
        jObject.add("videoUrls",jVideoUrls);
        JsonArray jPlaceTypes = new JsonArray();
        if(attraction.getPlaceTypes() != null)
        {
            int index = 0;
            // Each Integer is unboxed to int, so the list must not contain null elements.
            for (int placeType : attraction.getPlaceTypes())
            {
                JsonObject jPlaceType = new JsonObject();
                jPlaceType.addProperty("" + index, placeType);
                jPlaceTypes.add(jPlaceType);
                index++;
            }
        }
        jObject.add("placeTypes",jPlaceTypes);
        jObject.addProperty("favourite",attraction.isFavourite());
        return jObject;
    }
}
