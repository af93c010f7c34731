/*
 * Turns a JSON object into an AuthSession using a separate plain Gson that has no custom adapters,
 * so it does not call itself. The session is returned as mapped, with no changes.
 */
package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cysavik.api.response.auth.AuthSession;

public final class AuthSessionAdapter implements JsonDeserializer {
    private final Gson gson = new Gson();

    @Override
    public Object deserialize(final JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jObject = json.getAsJsonObject();
        AuthSession session = this.gson.fromJson(jObject, AuthSession.class);

        return session;
    }
}
