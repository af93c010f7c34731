/*
 * Callback that reports an integer state code and an active flag.
 */
package com.cysavik.ui.view.chat.attachments;

public interface AudioRecordStateListener {
    void onStateChanged(int state, boolean active);
}
