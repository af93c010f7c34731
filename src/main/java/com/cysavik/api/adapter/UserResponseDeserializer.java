/*
 * Reads a UsersResponse with a Gson that routes each User through UserDeserializer, so users in a
 * response get the same time scaling, privacy storage and repository refresh as a single user.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cysavik.api.response.UsersResponse;
import com.cysavik.database2.User;

public final class UserResponseDeserializer implements JsonDeserializer {
    private final Gson gson = new GsonBuilder().registerTypeAdapter(User.class, new UserDeserializer()).create();

    @Override
    public final Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        return (UsersResponse) this.gson.fromJson(json.getAsJsonObject(), UsersResponse.class);
    }
}
