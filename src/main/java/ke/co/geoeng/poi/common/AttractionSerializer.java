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
    public JsonElement serialize(Attraction Attraction, Type typeOfSrc, JsonSerializationContext context)
    {
        JsonObject jObject = new JsonObject();
        jObject.addProperty("name", Attraction.getName());
        jObject.addProperty("description",Attraction.getDescription());
        jObject.addProperty("longDescription",Attraction.getLongDescription());
        jObject.addProperty("type",Attraction.getType());
        jObject.addProperty("distance",Attraction.getDistance());
        jObject.addProperty("azimuth",Attraction.getAzimuth());
        jObject.addProperty("discDesc",Attraction.getDiscDesc());
        JsonArray jLocation = new JsonArray();
        LatLng location = Attraction.getLocation();
        JsonObject jLatitude = new JsonObject();
        // location must be non-null; it is written as two one-key objects, latitude first, to
        // match the deserializer.
        jLatitude.addProperty("latitude",location.latitude);
        JsonObject jLongitude = new JsonObject();
        jLongitude.addProperty("longitude",location.longitude);
        jLocation.add(jLatitude);
        jLocation.add(jLongitude);
        jObject.add("location",jLocation);
        jObject.addProperty("city",Attraction.getCity());
        // Null dates are written as JSON null, not left out.
        jObject.addProperty("dateAdd",(Attraction.getDateAdd()==null?null:Attraction.getDateAdd().getTime()));
        jObject.addProperty("dateEdit",(Attraction.getDateEdit()==null?null:Attraction.getDateEdit().getTime()));
        jObject.addProperty("source",Attraction.getSource());
        jObject.addProperty("startEffective",(Attraction.getStartEffective()==null?null:Attraction.getStartEffective().getTime()));
        jObject.addProperty("endEffective",(Attraction.getEndEffective()==null?null:Attraction.getEndEffective().getTime()));
        jObject.addProperty("id",Attraction.getId());
        jObject.addProperty("rating",Attraction.getRating());
        jObject.addProperty("telephone",Attraction.getTelephone());
        jObject.addProperty("address",Attraction.getAddress());
        jObject.addProperty("attributions",Attraction.getAttributions());
        jObject.addProperty("priceLevel",Attraction.getPriceLevel());
        jObject.addProperty("website",Attraction.getWebsite());
        Type listType = new TypeToken<List<ImageHolder>>(){}.getType();
        jObject.add("images",context.serialize(Attraction.getImages(),listType));
        // A null video list is still written as an empty array, so after a round trip it comes
        // back as an empty list, not null.
        JsonArray jVideoUrls = new JsonArray();
        if(Attraction.getVideoUrls() != null)
        {
            int index = 0;
            for (Uri videoUrl : Attraction.getVideoUrls())
            {
                JsonObject jVideoUrl = new JsonObject();
                // Each URL sits in its own object keyed by its index, e.g. the second URL becomes
                // {"1": "..."}.
                jVideoUrl.addProperty("" + index, videoUrl.toString());
                jVideoUrls.add(jVideoUrl);
                index++;
            }
        }
        jObject.add("videoUrls",jVideoUrls);
        JsonArray jPlaceTypes = new JsonArray();
        if(Attraction.getPlaceTypes() != null)
        {
            int index = 0;
            // Unboxing to int means placeTypes must not hold null entries.
            for (int placeType : Attraction.getPlaceTypes())
            {
                JsonObject jPlaceType = new JsonObject();
                jPlaceType.addProperty("" + index, placeType);
                jPlaceTypes.add(jPlaceType);
                index++;
            }
        }
        jObject.add("placeTypes",jPlaceTypes);
        // Always written, because the deserializer reads favourite without a null check.
        jObject.addProperty("favourite",Attraction.isFavourite());
        return jObject;
    }
}
