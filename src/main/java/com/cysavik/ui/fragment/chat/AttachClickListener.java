/*
 * Click handler for the chat's attach control. During the LIVE_TYPING_2 or LIVE_TYPING_3 tutorial
 * screens it first stops the fragment's blink runnable. It then closes any open attachment popups,
 * hides the attachment panel and shows the attachment popup, and in landscape it also hides the
 * toolbar.
 */
package com.cysavik.ui.fragment.chat;

import android.content.res.Configuration;
import android.view.View;

import com.cysavik.util.tutor.TutorHandler;

final class AttachClickListener
        implements View.OnClickListener {
    final ChatFragment chatFragment;

    AttachClickListener(ChatFragment fragment) {
        chatFragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int orientation = chatFragment.getResources().getConfiguration().orientation;
        if (TutorHandler.getInstance().isTutorial && (TutorHandler.getInstance().currentScreen == TutorHandler.Screen.LIVE_TYPING_2 || TutorHandler.getInstance().currentScreen == TutorHandler.Screen.LIVE_TYPING_3)) chatFragment.uiHandler.removeCallbacks(chatFragment.blinkRunnable);
        chatFragment.dismissAttachmentPopups();
        chatFragment.attachmentController.hideAttachments(false);
        chatFragment.attachmentController.showPopup();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            chatFragment.toolbar.setVisibility(View.GONE);
        }
    }
}
