/*
 * Routes clicks from ChatFragment's message list. A message click maps the message type to an
 * index. A user click opens that user's profile from the chat, and first moves the tutorial
 * forward when it is waiting on the profile step. A click on a bare user id goes to ChatFragment's
 * static helper.
 */
package com.cysavik.ui.fragment.chat;

import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.ui.adapter.listeners.MessageUserListener;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.tutor.TutorHandler;

final class MessageUserClickListener
        implements MessageUserListener {
    final ChatFragment chatFragment;

    MessageUserClickListener(ChatFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public final void onMessageClick(Message message) {
        if (message != null) {
            String type = message.getType();
            // Switching on hashCode and then confirming with equals maps the six known type
            // strings to 0 through 5. Any other type, including one that only shares a hash, stays
            // at -1.
            int typeIndex = -1;
            switch (type.hashCode()) {
                case 93166550:
                    if (type.equals("audio")) typeIndex = 0;
                    break;
                case 3556653:
                    if (type.equals("text")) typeIndex = 1;
                    break;
                case 1151387253:
                    if (type.equals("video_ar")) typeIndex = 2;
                    break;
                case -1757622335:
                    if (type.equals("loaded_video")) typeIndex = 3;
                    break;
                case -1890252483:
                    if (type.equals("sticker")) typeIndex = 4;
                    break;
                case -1769511775:
                    if (type.equals("loaded_image")) typeIndex = 5;
                    break;
            }
            switch (typeIndex) {
                case 0:
                case 1:
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    break;
            }
        }
    }

    @Override
    public final void onUserClick(User targetUser) {
        // Without a current chat, no profile opens.
        Chat currentChat = chatFragment.getCurrentChat();
        if (currentChat == null) {
            return;
        }
        if (TutorHandler.getInstance().isTutorial) {
            // Set on every user click during the tutorial, not only on the profile step.
            TutorHandler.getInstance().permissionRequested = true;
            if (TutorHandler.getInstance().currentScreen.equals(TutorHandler.Screen.PERSONAL_PROFILE_2)) {
                TutorHandler.getInstance().cancelTimers();
                TutorHandler currentTutor = TutorHandler.getInstance();
                // The second personal_profile bot text is posted only if the user has responded.
                // The flag is then reset so a later click does not post it again.
                if (currentTutor.userResponded) {
                    currentTutor.createBotMessage(currentTutor.tutorScreensData.get("personal_profile").get(1).getText());
                    currentTutor.userResponded = false;
                }
                TutorHandler.getInstance().currentScreen = TutorHandler.Screen.PERSONAL_PROFILE_3;
                GoogleAnalyticsTracker.sendEvent("Tutorial profile", "Profile opened");
            }
        }
        // The chat's group and suggestion flags go along to the profile screen.
        chatFragment.chatActivity.openUserProfileFromChat(targetUser, currentChat.isGroup(), currentChat.isSuggestion());
    }

    @Override
    public final void onUserIdClick(Long userId) {
        ChatFragment.openUserProfileById(chatFragment, userId);
    }
}
