/*
 * Reads a StickerPack with plain Gson, then replaces updated with the server's seconds converted
 * to milliseconds.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cysavik.database1.StickerPack;

public final class StickerPackDeserializer implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        StickerPack stickerPack = this.gson.fromJson(jsonObject, StickerPack.class);
        // The raw JSON text is parsed, so 12.5 becomes 12500; a quoted value fails to parse and a
        // missing key throws.
        stickerPack.setUpdated((long) (1000.0d * Double.parseDouble(jsonObject.get("updated").toString())));
        return stickerPack;
    }
}
