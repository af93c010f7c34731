package com.cysavik.ui.view.chat.listitems;

import android.view.View;

import com.cysavik.ui.adapter.chat.ChatMediaAdapter;
import com.cysavik.util.TimeFormatter;

public final class AudioViewHolder extends MediaItemHolder {
    public AudioViewHolder(View itemView, int container) {
        super(itemView, container);
    }

    @Override
    public final void bindMedia(ChatMediaAdapter.MediaItem mediaItem) {
        super.bindMedia(mediaItem);

        new StringBuilder("mediaItem.type == 1 uri = ").append(mediaItem.path);

        // Audio items reuse the video indicator and duration views of the media holder.
        videoIndicator.setVisibility(View.VISIBLE);
        durationText.setVisibility(View.VISIBLE);

        // duration is read as a duration in milliseconds. A value that does not parse as an int is
        // shown verbatim instead.
        try {
            int time = Integer.parseInt(mediaItem.duration);
            durationText.setText(TimeFormatter.getInstance().getFormattedAudioTimeMillis(time));
        } catch (NumberFormatException e) {
            durationText.setText(mediaItem.duration);
        }
    }
}
