package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.i;
import com.google.gson.j;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;

public  final class ChatterAdapter implements i {
    private e gson = new e();

    @Override
    public Object a(j json)
        throws JsonParseException {
        // Maps to Chat when a("is_group") holds for the object, and to User otherwise. Both use
        // the plain gson.
        if (json.g().a("is_group")) {
            return this.gson.a(json.g(), Chat.class);
        } else {
            return this.gson.a(json.g(), User.class);
        }
    }

}
