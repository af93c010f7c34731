/*
 * Reads a Sticker with plain Gson and keeps the raw predictions JSON, whatever its shape, as a
 * string on the sticker.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cysavik.database2.Sticker;

public final class StickerDeserializer implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Sticker sticker = this.gson.fromJson(jsonObject, Sticker.class);
        if (json.getAsJsonObject().has("predictions")) {
            // toString gives compact JSON, e.g. predictions [1,2] is stored as "[1,2]"; without
            // the key the field is left as Gson filled it.
            sticker.setPrediction_str(json.getAsJsonObject().get("predictions").toString());
        }
        return sticker;
    }
}
