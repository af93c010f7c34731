/*
 * Deserializes an AR model with a plain Gson, then replaces updated and created with millisecond
 * values whenever those keys are present.
 */
package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cysavik.database2.ARModel;

public final class ARModelAdapter implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public Object deserialize(final JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jObject = json.getAsJsonObject();
        // The plain Gson has no adapters registered, so mapping here does not call this adapter
        // again.
        final ARModel arModel = this.gson.fromJson(jObject, ARModel.class);

        if (jObject.has("updated")) {
            final String value = jObject.get("updated").toString();
            // Seconds with a fraction become whole milliseconds, truncated, so 1500000000.25 gives
            // 1500000000250.
            arModel.setUpdated((long) (Double.parseDouble(value) * 1000));
        }

        if (jObject.has("created")) {
            final String value = jObject.get("created").toString();
            arModel.setCreated((long) (Double.parseDouble(value) * 1000));
        }

        return arModel;
    }
}
