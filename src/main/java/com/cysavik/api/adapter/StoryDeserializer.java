/*
 * Reads a StoryModel with a default Gson, turns the optional created and updated seconds into
 * millisecond longs, and only then builds its local id, so generateLocalId runs after every field
 * is set.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cysavik.database2.StoryModel;

public final class StoryDeserializer implements JsonDeserializer {
    private final Gson gson = new GsonBuilder().create();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        StoryModel storyModel = this.gson.fromJson(jsonObject, StoryModel.class);
        JsonElement created = jsonObject.get("created");
        // An absent key leaves that long time unset; e.g. created 3.25 becomes 3250.
        if (created != null) {
            storyModel.setLongCreated((long) (created.getAsDouble() * 1000.0d));
        }
        JsonElement updated = jsonObject.get("updated");
        if (updated != null) {
            storyModel.setLongUpdated((long) (updated.getAsDouble() * 1000.0d));
        }
        storyModel.generateLocalId();
        return storyModel;
    }
}
