/*
 * Gson deserializer that rebuilds an AttractionsModel from an object holding a required "name"
 * string, a "data" array of Attraction objects and an optional "updateDate" given in milliseconds.
 */
package ke.co.geoeng.poi.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class ModelDeserializer implements JsonDeserializer<AttractionsModel> {
    public AttractionsModel deserialize(JsonElement json, Type typeOfT,
                                        JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        String name = jsonObject.get("name").getAsString();
        // An anonymous TypeToken subclass keeps the generic List<Attraction> type, which erasure
        // would lose with a plain class literal, so the context can decode each element as an
        // Attraction.
        Type poiListType = new TypeToken<List<Attraction>>() {
        }.getType();
        List<Attraction> poiList = context.deserialize(jsonObject.get("data"), poiListType);
        // A missing updateDate becomes 0, so the model gets a Date at the epoch rather than null.
        long dateUpdate = jsonObject.get("updateDate") == null ? 0L : jsonObject.get("updateDate").getAsLong();

        Date updated = new Date();
        updated.setTime(dateUpdate);

        AttractionsModel model = new AttractionsModel();
        model.setName(name);
        model.setAttractions(poiList);
        model.setUpdateDate(updated);
        return model;
    }
}
