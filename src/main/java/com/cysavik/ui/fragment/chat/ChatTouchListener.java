/*
 * Touch handler for the chat view that never consumes the event. During the live typing tutorial
 * screens it cancels the pending blink task. In landscape it hides the toolbar and resets the bar
 * margin.
 */
package com.cysavik.ui.fragment.chat;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.cysavik.util.tutor.TutorHandler;

final class ChatTouchListener implements View.OnTouchListener {
    final ChatFragment fragment;

    ChatTouchListener(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Only LIVE_TYPING_2 and LIVE_TYPING_3 remove the blink runnable; every other screen
        // leaves it posted.
        if (TutorHandler.getInstance().isTutorial && (TutorHandler.getInstance().currentScreen == TutorHandler.Screen.LIVE_TYPING_2 || TutorHandler.getInstance().currentScreen == TutorHandler.Screen.LIVE_TYPING_3))
            fragment.uiHandler.removeCallbacks(fragment.blinkRunnable);

        int orientation = fragment.getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fragment.toolbar.setVisibility(View.GONE);
            fragment.setBarTopMargin(false);
        }
        return false;//返回 false 让其他的监听也生效
    }
}
