/*
 * Maps a comment with a Gson that reads users through UserDeserializer. It then copies the owner
 * from getNonSafeOwner into the owner field and stores that user through the cached user DAO
 * before returning the comment.
 */
package com.cysavik.api.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.cysavik.database2.Comment;
import com.cysavik.database2.User;
import com.cysavik.cache.CacheDatabase2;

import java.lang.reflect.Type;

public  final class CommentAdapter implements JsonDeserializer {
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(User.class, new UserDeserializer())
        .create();

    @Override
    public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        final Comment comment = this.gson.fromJson(json.getAsJsonObject(), Comment.class);

        comment.setOwner(comment.getNonSafeOwner());
        // This runs once per parsed comment, so a list of comments makes one user DAO call for
        // each.
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(comment.getOwner());

        return comment;
    }
}
