/*
 * Holder for a middle preview row, caching the thumbnail image and time label once at construction
 * so each bind can set them directly.
 */
package com.cysavik.ui.adapter.preview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;

public final class VideoFrameViewHolder extends RecyclerView.ViewHolder {
    public final CustomImageView thumbnail;
    public final TextView timeLabel;

    public VideoFrameViewHolder(final View view) {
        super(view);
        thumbnail = (CustomImageView)itemView.findViewById(R.id.ui_image_video);
        // The label is looked up by the generic text id of the same resource class as the
        // thumbnail.
        timeLabel = (TextView)itemView.findViewById(com.cysavik.cnsn.R.id.text);
    }
}
