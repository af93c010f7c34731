/*
 * Declares the screen transitions a caller can request without handling Android navigation itself.
 * These cover opening chats, user profiles, the AR viewer and the image editor, playing video in
 * the app or externally, and showing a maintenance dialog.
 */
package com.cysavik.basemvp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.asynctask.chat.ChatLoader;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.pribelio.presentation.imageeditor.OldImageEditorActivity;

import org.reactivestreams.Subscriber;

public interface Navigator {
    void openArShowActivity(final User user, final ChatARObject sharedARObject);

    /**
     * @param chat  provide {@link Chat} to open
     * @param scope tag for current scope
     */
    void openChat(@NonNull final Chat chat, final boolean withSound, String scope);

    void openImageEditor(OldImageEditorActivity.Request request);

    void openMoisheActivity(Message msg);

    /**
     * Takes a user id, not a chat. The optional Subscriber, when given, receives the chat load
     * result.
     */
    void openOrCreateTwosomeChat(@NonNull final Long id, boolean isOpen, @Nullable Subscriber<ChatLoader.ChatLoadResult> loadResultSubscriber);

    void openUserProfile(User user, boolean showChatRedirection, String scope, boolean isUserInfo, boolean fromContact, @Nullable Long chatId);

    void playVideo(final String filePath);

    void playVideoExternal(final String filePath);

    void showMaintenanceDialog(String message);
}
