/*
 * Reads a JSON object as a MessagePage with a private Gson that sends any Message value inside the
 * page through MessageDeserializer, so paged messages get the same post-processing as single ones.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cysavik.api.response.MessagePage;
import com.cysavik.database2.Message;

public final class ChatResponseDeserializer implements JsonDeserializer {
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Message.class, new MessageDeserializer()).create();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object.
        return (MessagePage) this.gson.fromJson(json.getAsJsonObject(), MessagePage.class);
    }
}
