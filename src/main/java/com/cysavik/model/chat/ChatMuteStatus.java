/*
 * Reports whether a chat's mute has expired and builds a label for it. Both methods read the
 * chat's stored expiry time again on every call.
 */
package com.cysavik.model.chat;

import android.content.Context;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.TimeFormatter;

import java.util.Calendar;

public final class ChatMuteStatus {

    private long chatId;
    private boolean expired;
    private long expiresAt;

    public ChatMuteStatus(long chatId) {
        this.chatId = chatId;
    }

    public final boolean isExpired() {
        refreshExpiry();
        return expired;
    }

    /**
     * A missing value reads as -1, which counts as expired. A stored expiry already in the past is
     * overwritten with -1, so it is cleared on the first check after it passes.
     */
    private void refreshExpiry() {
        expiresAt = TinyDbWrap.TinyDbHolder.getInstance().getLong("mmmhgffda" + chatId, -1);
        expired = expiresAt < Calendar.getInstance().getTimeInMillis();

        if (expired && expiresAt != -1) {
            TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda" + chatId, -1L);
        }
    }

    public final String getMuteLabel(Context context) {
        if (context == null) {
            return "";
        }

        refreshExpiry();

        String label;

        if (expired) {

            label = context.getResources().getString(R.string.do_not_disturb_default_value);

        } else {

            // Shows the expiry date, but when it formats the same as today's date, switches to the
            // time alone.
            label = TimeFormatter.getInstance().getDate(expiresAt, context.getResources().getConfiguration().locale);
            if (label.equals(TimeFormatter.getInstance().getDate(Calendar.getInstance().getTimeInMillis(), context.getResources().getConfiguration().locale))) {
                label = TimeFormatter.getInstance().getMessageTimeFormatThreadSafety(expiresAt);
            }
        }

        return label;
    }
}
