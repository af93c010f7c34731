/*
 * Declares the callbacks for clicks on a message, a user or a message id.
 */
package com.cysavik.ui.adapter.listeners;

import com.cysavik.database2.Message;
import com.cysavik.database2.User;

public interface MessageUserListener {
    void onUserIdClick(final Long message_id);

    void onMessageClick( final Message message );

    void onUserClick( final User user );
}
