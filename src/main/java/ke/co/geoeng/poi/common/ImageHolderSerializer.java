/*
 * Turns an ImageHolder into a Gson JSON object with attribution and imageUri members, the same
 * names ImageHolderDeserializer reads back.
 */
package ke.co.geoeng.poi.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ImageHolderSerializer implements JsonSerializer<ImageHolder> {

    @Override
    public JsonElement serialize(final ImageHolder imageHolder, final Type type, final JsonSerializationContext jsonSerializationContext) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("attribution", imageHolder.getAttribution());
        // The Uri is written as its string form; a null Uri becomes a JSON null, which Gson leaves
        // out of the output unless null serialization is turned on.
        jsonObject.addProperty("imageUri", imageHolder.getImageUri()==null?null:imageHolder.getImageUri().toString());
        return jsonObject;
    }
}
