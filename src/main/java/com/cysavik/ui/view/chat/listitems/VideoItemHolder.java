/*
 * Media cell for video items that binds like its parent and then hides the video indicator and
 * duration text after every bind.
 */
package com.cysavik.ui.view.chat.listitems;

import android.view.View;

import com.cysavik.ui.adapter.chat.ChatMediaAdapter;

public final class VideoItemHolder extends MediaItemHolder {

    public VideoItemHolder(View itemView, int imageSize) {
        super(itemView, imageSize);
    }

    @Override
    public void bindMedia(ChatMediaAdapter.MediaItem item) {
        super.bindMedia(item);
        videoIndicator.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.INVISIBLE);
    }

}
