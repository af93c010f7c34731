package com.cysavik.api.adapter;

import com.google.gson.JsonParseException;
import com.google.gson.e;
import com.google.gson.f;
import com.google.gson.i;
import com.google.gson.j;
import com.google.gson.k;
import com.google.gson.l;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;

public  final class ChatAdapter implements i {
    private final e userGson = new f()
        .a(User.class, new UserDeserializer())
        .a();
    /**
     * Must be assigned before a chat with a last_message is parsed, or the parse throws
     * NullPointerException.
     */
    public e messageGson;

    @Override
    public Object a(final j json)
        throws JsonParseException {
        final Chat userL = this.userGson.a(json.g(), Chat.class);

        final j jLm = json.g().b("last_message");

        // A missing last_message, or one equal to k.a, returns the chat as mapped.
        if (jLm == null || k.a.equals(jLm)) {
            return userL;
        }

        final l jm = jLm.g();
        final Message lastMessage = this.messageGson.a(jm, Message.class);

        if (lastMessage != null) {
            userL.setLastMessage(lastMessage);
        }

        return userL;
    }
}
