/*
 * Grid cell for a video message that looks up a progress bar and a thumbnail once at construction
 * and exposes them as final fields. clickListener is a public field this class never attaches to a
 * view, so where clicks go is decided by whoever sets it.
 */
package com.cysavik.ui.view.chat.mediagrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;

public final class VideoGridHolder extends RecyclerView.ViewHolder {
    public final ProgressBar progressBar;
    public final CustomImageView thumbnail;
    public View.OnClickListener clickListener;

    public VideoGridHolder(View itemView) {
        super(itemView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        thumbnail = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.ui_media_grid_item_video_thumbnail);
    }
}
