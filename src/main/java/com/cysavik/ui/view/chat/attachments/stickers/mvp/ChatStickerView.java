/*
 * Contract the presenter uses to reach a sticker attachment screen: the sticker and chat activity
 * used for sending, the comment field and its counter, pager position, closing, and the
 * recording-listener slot.
 */
package com.cysavik.ui.view.chat.attachments.stickers.mvp;

import com.cysavik.basemvp.MvpView;
import com.cysavik.database2.Sticker;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.HelveticaEditText;

public interface ChatStickerView extends MvpView {
    String getScreenName();

    ChatActivity getChatActivity();

    Sticker getSticker();

    void refreshView();

    void closeAttachments();

    void setPresenterListener(AudioRecorder.RecordingCallback listener);

    void showCharCounter(String substring);

    HelveticaEditText getEditText();

    void setCurrentPage(int position);

    String getInputText();
}
