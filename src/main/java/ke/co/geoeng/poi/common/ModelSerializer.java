/*
 * Gson serializer, the counterpart of ModelDeserializer, that writes an AttractionsModel as an
 * object with "name", a "data" array and "updateDate" as epoch milliseconds.
 */
package ke.co.geoeng.poi.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ModelSerializer implements JsonSerializer<AttractionsModel> {
    public JsonElement serialize(AttractionsModel src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", src.getName());
        Type poiListType = new TypeToken<List<Attraction>>() {
        }.getType();
        jsonObject.add("data", context.serialize(src.getAttractions(), poiListType));
        // A null date is written as JSON null; otherwise its millisecond value is written as a
        // number.
        jsonObject.addProperty("updateDate", src.getUpdateDate() == null ? null : src.getUpdateDate().getTime());

        return jsonObject;
    }
}
