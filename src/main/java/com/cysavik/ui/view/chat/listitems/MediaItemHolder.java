/*
 * Grid cell for a local media file: the constructor makes the image square at imageSize and wires
 * two click paths, and bindMedia loads the file through ImageLoader. The item field is set by
 * bindMedia and read by both click paths, so a click before the first bind passes null. The
 * send-button lambda calls listener directly, so listener must be set before that button can be
 * tapped; the cell click skips a null listener.
 */
package com.cysavik.ui.view.chat.listitems;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.ui.adapter.chat.ChatMediaAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.AppFonts;
import com.cysavik.util.image.ImageOptions;

public class MediaItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final String tag = MediaItemHolder.class.getSimpleName();

    protected final CustomImageView image;
    protected final CustomImageView videoIndicator;
    protected final TextView durationText;
    protected final CustomImageView sendButton;
    private ChatMediaAdapter.MediaItem item;
    public ChatMediaAdapter.MediaItemListener listener;

    public MediaItemHolder(View itemView, int imageSize) {
        super(itemView);
        image = itemView.findViewById(R.id.srcImageView);
        videoIndicator = itemView.findViewById(R.id.video_indicator);
        durationText = itemView.findViewById(R.id.duration);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(durationText);
        image.getLayoutParams().height = imageSize;
        image.getLayoutParams().width = imageSize;

        sendButton = itemView.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(v -> listener.onItemSelected(item));

        itemView.setOnClickListener(this);
    }

    public void bindMedia(ChatMediaAdapter.MediaItem item) {
        // The send button is hidden again on every bind.
        sendButton.setVisibility(View.GONE);
        this.item = item;
        final String uri = "file://" + item.path;
        image.clearAnimation();

        // clearAnimation just before leaves getAnimation null here, so the case depends on the
        // tag. If the tag differs from this uri, the image is loaded fresh, with listOptions if
        // the item was shown before and zoomOptions on first show. If the tag already matches but
        // the earlier load failed, the tag is cleared and the image reloaded with zoomOptions.
        // Otherwise the same uri is displayed again with gridOptions.
        if (image.getAnimation() == null && !(image.getTag() != null && image.getTag().equals(uri))){
            item.failed = false;
            image.setTag(uri);
            if (item.visible) {
                ImageLoader.getInstance().displayImage(uri, image, ImageOptions.getInstance().listOptions);
            } else {
                ImageLoader.getInstance().displayImage(uri, image, ImageOptions.getInstance().zoomOptions);
            }
        } else if (item.failed) {
            image.setTag(null);
            item.failed = false;
            ImageLoader.getInstance().displayImage(uri, image, ImageOptions.getInstance().zoomOptions);
        } else {
            image.setTag(uri);
            ImageLoader.getInstance().displayImage(uri, image, ImageOptions.getInstance().gridOptions);
        }
        // Marking the item visible makes its next fresh load use listOptions.
        item.visible = true;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, item);
        }
    }
}
