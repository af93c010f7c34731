package com.cysavik.util;

import android.support.annotation.NonNull;

import com.cysavik.enums.MessageStatus;

/**
 * A message as the status marker sees it: its ids, its chat, and the read/delivered/played status
 * waiting to be sent for it.
 */
public interface ChatItem {
    Long getInternalId();

    String getId();

    Long getChat();

    /** Sets the pending status; false when the pending one already covers it. */
    boolean changeStatus(@NonNull MessageStatus status);

    MessageStatus getStatusToChange();
}
