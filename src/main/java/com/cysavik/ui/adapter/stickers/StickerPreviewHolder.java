/*
 * Recycler holder for one sticker preview. A click goes to the holder's listener when one is set,
 * and otherwise is posted on the default EventBus as a sticker-selected event. A long press
 * reports the sticker with the view's window position and height, and only when a listener exists.
 */
package com.cysavik.ui.adapter.stickers;

import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.model.stickers.StickerListItem;
import com.cysavik.ui.adapter.stickercategory.BaseStickerHolder;
import com.cysavik.ui.view.sticker.SearchPreviewAndStickerView;

import de.greenrobot.event.EventBus;

public final class StickerPreviewHolder extends BaseStickerHolder {
    private View itemView;
    private SearchPreviewAndStickerView stickerAndPreview;

    public StickerPreviewHolder(final View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.stickerAndPreview = (SearchPreviewAndStickerView) itemView.findViewById(R.id.sticker_and_preview);
        stickerAndPreview.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onStickerClick(stickerAndPreview.getCurrentSticker());
            } else {
                EventBus.getDefault().post(new Event.StickerSelectedEvent(stickerAndPreview.getCurrentSticker()));
            }
        });
        stickerAndPreview.setOnLongClickListener((v) -> {
            if (listener != null) {
                int[] location = new int[2];
                v.getLocationInWindow(location);
                listener.onStickerAction(stickerAndPreview.getCurrentSticker(), location[0], location[1], v.getHeight());
                return true;
            } else {
                // Without a listener the long press is not consumed.
                return false;
            }
        });
    }

    @Override
    public final void bind(final StickerListItem item, final Integer identifier) {
        stickerAndPreview.bind(item.getSticker(), identifier);
    }
}
