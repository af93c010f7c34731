package com.cysavik.popup;

import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.avatar.AvatarView;

/**
 * The in-app banner at the top of a screen: it shows each in-app notification posted on the
 * event bus (title, subtitle, avatar) for a few seconds; a tap hands the notification to the
 * listener and closes the banner.
 */
public class NotificationPopup extends PopupWindow {

    /** Receives the notification whose banner was tapped. */
    public interface OnActionListener {
        void onAction(Event.Notification2.NotificationBase action);
    }

    private static final long SHOW_MS = 4000L;

    public final int defaultAnimationStyle;
    private final ActivityHost host;
    private final View anchor;
    private final OnActionListener listener;
    private final TextView title;
    private final TextView subtitle;
    private final AvatarView avatar;
    private final Runnable hideRunnable = this::hidePopup;
    private Event.Notification2.NotificationBase current;

    public NotificationPopup(ActivityHost host, View anchor, OnActionListener listener) {
        super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_notification, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.host = host;
        this.anchor = anchor;
        this.listener = listener;
        View content = getContentView();
        title = content.findViewById(R.id.notification_title);
        subtitle = content.findViewById(R.id.notification_subtitle);
        avatar = content.findViewById(R.id.notification_avatar);
        content.setOnClickListener(v -> onBannerClick());
        defaultAnimationStyle = getAnimationStyle();
        setAnimationStyle(R.style.popup_anim);
    }

    /** EventBus (main thread): shows the banner for the posted notification. */
    public void onEventMainThread(@NonNull Event.Notification2.NotificationBase notification) {
        if (host.isFinishing() || host.isStopped() || anchor.getWindowToken() == null) {
            return;
        }
        current = notification;
        notification.bindTitle(title);
        notification.bindSubtitle(subtitle);
        notification.bindAvatar(avatar);
        if (!isShowing()) {
            showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, host.getStatusBarHeight());
        }
        anchor.removeCallbacks(hideRunnable);
        anchor.postDelayed(hideRunnable, SHOW_MS);
    }

    private void onBannerClick() {
        Event.Notification2.NotificationBase notification = current;
        hidePopup();
        if (notification != null && listener != null) {
            listener.onAction(notification);
        }
    }

    public void hidePopup() {
        anchor.removeCallbacks(hideRunnable);
        current = null;
        if (isShowing()) {
            dismiss();
        }
    }
}
