/*
 * Renames a chat and/or changes its avatar on the server in the background, then copies the change
 * into the local Chat record. updateChat runs in doInBackground, stores the requested name and
 * avatar in fields, and returns 0 on success or 1 otherwise. onPostExecute reads those fields
 * back, so it depends on updateChat having set them first. On success the cached avatar file is
 * evicted and the optional success callback fires; on any other code the optional error callback
 * fires.
 */
package com.cysavik.asynctask;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Arrays;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Chat;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.chat.ChatUpdateCallback;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

public final class ChatUpdateTask extends CysavikAsyncTask {

    /**
     * Written by updateChat and read in onPostExecute; newAvatarUrl may be replaced there by the
     * URL the server returns.
     */
    private String newName;
    private String newAvatarUrl;

    private final ErrorCallback errorListener;
    private final ChatUpdateCallback successListener;
    private Chat chat;

    public ChatUpdateTask(@NonNull Chat chat, @Nullable ChatUpdateCallback successListener, @Nullable ErrorCallback errorListener) {
        this.successListener = successListener;
        this.errorListener = errorListener;
        this.chat = chat;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Copying into a String[] requires each parameter to be a String or null; a null array
        // reaches updateChat as null and yields the failure code 1.
        return updateChat(params == null ? null : Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected final void onPostExecute(Object result) {
        Integer code = (Integer) result;
        if (code != null && code == 0) {
            if (!TextUtils.isEmpty(newName)) {
                chat.setName(newName);
            }
            if (!TextUtils.isEmpty(newAvatarUrl)) {
                chat.setServerAvatar(newAvatarUrl);
            }
            // The disk cache entry is keyed by chat id and is removed on every successful update,
            // even when only the name changed.
            ImageLoader.getInstance().getDiskCache().remove("chat_avatar_" + chat.getId());
            chat.update();
            if (successListener != null) {
                successListener.onUpdateChatSuccess();
            }
        } else {
            if (errorListener != null) {
                errorListener.onError();
            }
        }
    }

    private Integer updateChat(String... params) {
        Integer resultCode = 1;
        // Expects at least two parameters, the new name first and the new avatar source second;
        // with fewer, nothing is sent and the code stays 1. An empty avatar sends no file path.
        if (params != null && params.length > 1) {
            try {
                newName = params[0];
                newAvatarUrl = params[1];
                String path = !TextUtils.isEmpty(newAvatarUrl) ? AppUtils.getFilePathIfExists(newAvatarUrl) : null;
                ApiService api = ApiService.getInstance();
                JsonObject response = api.updateChat(chat.getId(), newName, path);
                // A non-empty avatar_url in the response overrides the requested avatar, so the
                // chat stores the server's URL.
                if (response != null && !JsonNull.INSTANCE.equals(response.get("avatar_url")) && !TextUtils.isEmpty(response.getAsJsonPrimitive("avatar_url").getAsString())) {
                    newAvatarUrl = response.getAsJsonPrimitive("avatar_url").getAsString();
                }
                resultCode = 0;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
        }
        return resultCode;
    }

}
