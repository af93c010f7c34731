/*
 * Builds a chat from JSON, reading its users with UserDeserializer, then maps last_message
 * separately with messageGson and attaches it. messageGson is public and never set here, so it
 * must be assigned before any chat that has a last message is read.
 */
package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;

public  final class ChatAdapter implements JsonDeserializer {
    private final Gson userGson = new GsonBuilder()
        .registerTypeAdapter(User.class, new UserDeserializer())
        .create();
    public Gson messageGson;

    @Override
    public Object deserialize(final JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context)
        throws JsonParseException {
        final Chat chat = this.userGson.fromJson(json.getAsJsonObject(), Chat.class);

        final JsonElement lastMessageJson = json.getAsJsonObject().get("last_message");

        // A missing last_message, or one equal to JsonNull.INSTANCE, returns the chat as mapped.
        if (lastMessageJson == null || JsonNull.INSTANCE.equals(lastMessageJson)) {
            return chat;
        }

        // getAsJsonObject needs last_message to be a JSON object, and only a non-null Message is
        // attached to the chat.
        final Message lastMessage = this.messageGson.fromJson(lastMessageJson.getAsJsonObject(), Message.class);

        if (lastMessage != null) {
            chat.setLastMessage(lastMessage);
        }

        return chat;
    }
}
