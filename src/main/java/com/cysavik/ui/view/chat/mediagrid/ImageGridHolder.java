/*
 * Grid cell for an image message that finds its image view once at construction; clickListener is
 * a public field that this class never attaches to a view.
 */
package com.cysavik.ui.view.chat.mediagrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;

public final class ImageGridHolder extends RecyclerView.ViewHolder {
    public final CustomImageView image;
    public View.OnClickListener clickListener;

    public ImageGridHolder(View itemView) {
        super(itemView);
        image = (CustomImageView) itemView.findViewById(R.id.ui_media_grid_item_image_image);
    }
}
