package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.f;
import com.google.gson.i;
import com.google.gson.j;
import com.cysavik.database2.Comment;
import com.cysavik.database2.User;
import com.cysavik.cache.CacheDatabase2;

public  final class CommentAdapter implements i {
    private final e gson = new f()
        .a(User.class, new UserDeserializer())
        .a();

    @Override
    public Object a(final j json) throws JsonParseException {
        final Comment comment = this.gson.a(json.g(), Comment.class);

        // The owner is set from the raw field through its setter. It is then cached in the user
        // table, replacing any existing row.
        comment.setOwner(comment.getNonSafeOwner());
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(comment.getOwner());

        return comment;
    }
}
