/*
 * Builds an ImageHolder from a Gson JSON object with attribution and imageUri members, the names
 * ImageHolderSerializer writes, and turns the Uri text back into a Uri with Uri.parse.
 */
package ke.co.geoeng.poi.common;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ImageHolderDeserializer implements JsonDeserializer<ImageHolder> {

    @Override
    public ImageHolder deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        // The attribution member must be present, since get returns null for a missing member and
        // calling getAsString on that fails.
        final String attribution = jsonObject.get("attribution").getAsString();
        // Only a missing imageUri member is treated as no image, which gives a null Uri.
        final Uri imageUri=jsonObject.get("imageUri")==null?null:Uri.parse(jsonObject.get("imageUri").getAsString());
        final ImageHolder imageHolder = new ImageHolder();
        imageHolder.setImageUri(imageUri);
        imageHolder.setAttribution(attribution);
        return imageHolder;
    }
}
