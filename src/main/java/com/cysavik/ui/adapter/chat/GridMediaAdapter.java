/*
 * Shows a grid of month headers, images, videos and voice messages from the list passed to the
 * constructor, which the adapter keeps instead of copying. getItemViewType turns each item's
 * TypeGridMediaItem into a view type from 0 to 3, and onCreateViewHolder builds the matching
 * holder. onBindViewHolder fills the holder and tags its item view with that type code and an id.
 * Image and video cells send clicks through onClick to clickListener. Each audio holder is kept in
 * audioHolders and registered with the default EventBus on first bind, and a bound voice message
 * that VoiceMessagePlayer is playing resumes its progress animation.
 */
package com.cysavik.ui.adapter.chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.model.grid_media.GridMediaFolderItem;
import com.cysavik.model.grid_media.GridMediaHeaderItem;
import com.cysavik.model.grid_media.GridMediaItem;
import com.cysavik.model.grid_media.GridMessageCaptionItem;
import com.cysavik.model.grid_media.MessageGridMediaItem;
import com.cysavik.model.grid_media.TypeGridMediaItem;
import com.cysavik.ui.view.chat.mediagrid.AudioGridHolder;
import com.cysavik.ui.view.chat.mediagrid.ImageGridHolder;
import com.cysavik.ui.view.chat.mediagrid.TextHolder;
import com.cysavik.ui.view.chat.mediagrid.VideoGridHolder;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public final class GridMediaAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    public final ArrayList<GridMediaItem> items;
    /**
     * Grows by one for each audio holder created and is never trimmed here.
     */
    public final ArrayList<AudioGridHolder> audioHolders;
    /**
     * Receives the clicked view, which carries the type and parameter tags set in
     * onBindViewHolder.
     */
    public OnItemClickListener<View> clickListener;

    public GridMediaAdapter(final ArrayList<GridMediaItem> items) {
        this.items = items;
        audioHolders = new ArrayList<>();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder;
        // Codes come from getItemViewType: 2 is video, 1 image, 3 audio, and anything else,
        // meaning 0 for a month, is a header.
        if (i == 2) {
            holder = new VideoGridHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_media_item_video, viewGroup, false));
            ((VideoGridHolder) holder).clickListener = this;
            // The whole cell is clickable and routed through onClick.
            holder.itemView.setOnClickListener(((VideoGridHolder) holder).clickListener);
        } else if (i == 1) {
            holder = new ImageGridHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_media_item_image, viewGroup, false));
            ((ImageGridHolder) holder).clickListener = this;
            holder.itemView.setOnClickListener(((ImageGridHolder) holder).clickListener);
        } else if (i == 3) {
            // Audio holders get the adapter as clickListener, but no click handler is set on the
            // item view here.
            holder = new AudioGridHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_media_item_audio, viewGroup, false));
            ((AudioGridHolder) holder).clickListener = this;
            audioHolders.add((AudioGridHolder) holder);
        } else {
            holder = new TextHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_media_item_header, viewGroup, false));
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final GridMediaItem item = items.get(position);
        // Each branch needs both the holder class and the item class to match; any mismatch leaves
        // the holder unbound.
        if (viewHolder instanceof TextHolder && item instanceof GridMediaHeaderItem) {
            ((TextHolder) viewHolder).text.setText(((GridMediaHeaderItem) item).label);
        } else if (viewHolder instanceof ImageGridHolder && item instanceof GridMediaFolderItem) {
            // Image cells carry type code 1 and the folder item's id as a Long, and the item's
            // name is used as the image URI.
            viewHolder.itemView.setTag(R.id.id_grid_media_type, Integer.valueOf(1));
            GridMediaFolderItem imageItem = (GridMediaFolderItem) item;
            viewHolder.itemView.setTag(R.id.id_grid_media_parameter, Long.valueOf(imageItem.id));
            ImageLoader.getInstance().displayImage(imageItem.name, ((ImageGridHolder) viewHolder).image,
                    ImageOptions.getInstance().gridOptions);
        } else if (viewHolder instanceof VideoGridHolder && item instanceof GridMessageCaptionItem) {
            VideoGridHolder videoHolder = (VideoGridHolder) viewHolder;
            GridMessageCaptionItem videoItem = (GridMessageCaptionItem) item;
            ImageLoader.getInstance().displayImage(videoItem.caption, videoHolder.thumbnail,
                    ImageOptions.getInstance().gridOptions);
            // Status 0 shows the progress bar and 1 and 2 hide it; any other status leaves the
            // recycled holder's visibility as it was.
            switch (videoItem.message.getStatus()) {
                case 0:
                    videoHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    videoHolder.progressBar.setVisibility(View.GONE);
                    break;
                case 2:
                    videoHolder.progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // Video cells carry type code 2 and the message's internal id.
            viewHolder.itemView.setTag(R.id.id_grid_media_type, Integer.valueOf(2));
            viewHolder.itemView.setTag(R.id.id_grid_media_parameter, videoItem.message.getInternalId());
        } else if (viewHolder instanceof AudioGridHolder && item instanceof MessageGridMediaItem) {
            AudioGridHolder holder = (AudioGridHolder) viewHolder;
            MessageGridMediaItem audioItem = (MessageGridMediaItem) item;
            if (audioItem == null) {
                holder.timeText.setText("");
            } else {
                // Holders are rebound many times, so registration happens only once per holder.
                if (!EventBus.getDefault().isRegistered(holder)) {
                    EventBus.getDefault().register(holder);
                }
                // The holder is reset and pointed at the new item on each bind because holders are
                // reused for other messages.
                holder.resetView();
                long playingMessageId = VoiceMessagePlayer.getInstance().currentMessageId;
                holder.mediaItem = audioItem;
                holder.timeText.setText(TimeFormatter.getInstance().getFormattedAudioTime(holder.mediaItem.duration));
                switch (audioItem.message.getStatus()) {
                    case 0:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        holder.progressBar.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.progressBar.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // Resume the progress animation of the message that is currently playing
                if (playingMessageId == holder.mediaItem.message.getInternalId().longValue()) {
                    long playbackPosition = VoiceMessagePlayer.getInstance().getCurrentPosition();
                    // At position 0 no animation starts, so a message that has not advanced yet
                    // shows the reset view.
                    if (playbackPosition != 0L) {
                        // Duration is in seconds and the player position in ms. For example, 12.5
                        // s gives 12500 ms; at 5000 ms the progress is 0.4 and the animator runs
                        // for the remaining 7500 ms.
                        long totalDuration = (long) (holder.mediaItem.duration * 1000.0);
                        float progress = (float) playbackPosition / totalDuration;
                        holder.animator = holder.createAnimator(progress, totalDuration - playbackPosition, false);
                        holder.animator.start();
                        ImageLoader.getInstance().displayImage("drawable://2131231172", holder.audioProgress, holder.displayOptions);
                    }
                }
            }
            // Audio cells carry type code 3 and the message's internal id.
            viewHolder.itemView.setTag(R.id.id_grid_media_type, Integer.valueOf(3));
            viewHolder.itemView.setTag(R.id.id_grid_media_parameter, audioItem.message.getInternalId());
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Any type outside the four known ones throws, so items may hold only MONTH, IMAGE, VIDEO
        // and AUDIO entries.
        if (items.get(position).type == TypeGridMediaItem.MONTH) {
            return 0;
        } else if (items.get(position).type == TypeGridMediaItem.IMAGE) {
            return 1;
        } else if (items.get(position).type == TypeGridMediaItem.VIDEO) {
            return 2;
        } else if (items.get(position).type == TypeGridMediaItem.AUDIO) {
            return 3;
        } else {
            throw new IllegalArgumentException("Unknown type of media");
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final void onClick(final View view) {
        // Clicks are dropped while no listener is set.
        if (clickListener != null) {
            clickListener.onItemClick(view);
        }
    }
}
