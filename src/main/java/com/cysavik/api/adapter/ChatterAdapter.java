/*
 * Picks the result type by whether the key is_group is present. An object with that key becomes a
 * Chat and any other becomes a User, both mapped by a plain Gson.
 */
package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;

public  final class ChatterAdapter implements JsonDeserializer {
    private Gson gson = new Gson();

    @Override
    public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context)
        throws JsonParseException {
        // Only the key's presence counts, so is_group false still yields a Chat.
        if (json.getAsJsonObject().has("is_group")) {
            return this.gson.fromJson(json.getAsJsonObject(), Chat.class);
        } else {
            return this.gson.fromJson(json.getAsJsonObject(), User.class);
        }
    }

}
