package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.l;
import com.cysavik.api.response.auth.AuthSession;

public final class AuthSessionAdapter implements i {
    private final e gson = new e();

    @Override
    public Object a(final j json) throws JsonParseException {
        final l jObject = json.g();
        // Plain default mapping with no adjustments, so isNew stays true when the key is absent.
        AuthSession session = this.gson.a(jObject, AuthSession.class);

        return session;
    }
}
