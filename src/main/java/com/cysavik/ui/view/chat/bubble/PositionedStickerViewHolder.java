/*
 * Carries a sticker list's scroll position from one message to a related one through a static
 * SparseIntArray keyed by int id. On bind, a status 0 message tells its list view to store
 * positions under the message's internal id. A status 2 message whose response id has an entry
 * starts its list there and consumes the entry. The parent binding runs after these settings.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.View;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.ui.view.sticker.ListsStickerView;
import com.cysavik.util.selection.ActionModeListener;

public class PositionedStickerViewHolder extends StickerViewHolder {

    /**
     * Static and public, so entries outlive any single holder and are shared by all of them. get
     * returns 0 for a missing key, which is why the presence check comes first.
     */
    public static SparseIntArray responsePositions = new SparseIntArray();


    public PositionedStickerViewHolder(Context context, View itemView,
                                       ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
    }

    @Override
    public void bind(Message stickerMessage, int position, boolean needAnimationInChat, boolean actionModeActive) {
        ListsStickerView stickerView = stickerPreview.getListsStickerView();
        // Any other status leaves the list view's position settings untouched.
        switch (stickerMessage.getStatus()) {
            case 0:
                stickerView.setNeedStorePos(true);
                stickerView.setKey(stickerMessage.getInternalId().intValue());
                break;
            case 2:
                try {
                    if (stickerMessage.getResponse() != null && responsePositions.indexOfKey(stickerMessage.getResponse().intValue()) >= 0) {
                        int pos = responsePositions.get(stickerMessage.getResponse().intValue());
                        // A saved position past the end falls back to 0. For example, saved 7 with
                        // 5 stickers starts at 0, while saved 3 starts at 3.
                        stickerView.setStartPosition(pos >= stickerView.getSize() ? 0 : pos);
                        // Deleting the entry and clearing the response makes the restore happen
                        // once, so a later rebind skips this branch.
                        responsePositions.delete(stickerMessage.getResponse().intValue());
                        stickerMessage.setResponse(null);
                    }
                } catch (Exception e) {
                    CysavikApp.reportRuntimeError(new RuntimeException(e));
                }
                break;
        }
        super.bind(stickerMessage, position, needAnimationInChat, actionModeActive);
    }
}
