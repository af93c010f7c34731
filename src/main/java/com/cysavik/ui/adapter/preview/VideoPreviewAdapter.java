/*
 * Adapter that shows a list of thumbnail frames as a preview strip, with a distinct first row, a
 * distinct last row and thumbnail rows between them. The row type comes only from the position, so
 * onCreateViewHolder, getItemViewType and onBindViewHolder must agree on "index 0 is first, index
 * size-1 is last". Binding also writes timing data into view tags for code that reads the rows
 * later, records the last bound index, and reports to an optional PreviewScrollListener when the
 * last or second-to-last row is bound.
 */
package com.cysavik.ui.adapter.preview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.model.Video.ThumbnailFrame;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.TimeFormatter;

import java.util.ArrayList;

public final class VideoPreviewAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * The view type constants are decided only by position, so a list of one item shows only a
     * first row.
     */
    private static final int TYPE_FIRST = 0;
    private static final int TYPE_LAST = 1;
    private static final int TYPE_MIDDLE = 2;

    public final ArrayList<ThumbnailFrame> items;
    private final int itemLayoutRes;
    /**
     * Updated on every bind, so it holds the most recent bind rather than the highest index;
     * outside code can read it.
     */
    public int lastBoundPosition;
    public PreviewScrollListener listener;
    private int frameIntervalMs;

    /**
     * The list is kept by reference, so callers that change it must notify the adapter themselves.
     */
    public VideoPreviewAdapter(final ArrayList<ThumbnailFrame> items, int frameIntervalMs) {
        this.items = items;
        this.itemLayoutRes = R.layout.item_video_preview_list;
        this.frameIntervalMs = frameIntervalMs;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        if (viewType == TYPE_FIRST) {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_video_preview_list_first, parent, false);
            return new FirstFrameViewHolder(view);
        } else if (viewType == TYPE_LAST) {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_video_preview_list_last, parent, false);
            return new LastFrameViewHolder(view);
        } else {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(itemLayoutRes, parent, false);
            return new VideoFrameViewHolder(view);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // This is recorded before any branch, so it is set even for the first and last rows.
        lastBoundPosition = position;
        // This is checked before the item is read, so the listener runs before the last row is
        // filled.
        if (listener != null && position == getItemCount() - 1) {
            listener.onLastItemBound();
        }
        final ThumbnailFrame item = items.get(position);
        // The first row carries sentinel tags: -1L for its start and end times and -0.f for its
        // ratio, so readers can tell it apart from real frames.
        if (position == 0) {
            holder.itemView.setTag(R.id.id_video_time_start, -1L);
            holder.itemView.setTag(R.id.id_video_last_normal_item, 0);

            holder.itemView.setTag(R.id.id_video_time_start, -1L);
            holder.itemView.setTag(R.id.id_video_time_end, -1L);
            holder.itemView.setTag(R.id.id_video_scaled_ratio, -0.f);
        } else if (position + 1 == items.size()) {
            if (holder instanceof LastFrameViewHolder) {
                LastFrameViewHolder lastFrameViewHolder = (LastFrameViewHolder) holder;
                if (lastFrameViewHolder.trimLabel != null) {
                    // The label counts frames from index 1 and truncates to whole seconds. For
                    // example, with a 1500 ms interval and position 4, (4-1)*1500/1000 = 4 s. The
                    // int product can overflow for very large positions or intervals.
                    lastFrameViewHolder.trimLabel.setText(TimeFormatter.getInstance().getTimeFromSecond((position - 1) * frameIntervalMs / 1000));
                    holder.itemView.setTag(R.id.id_video_time_start, -2L);
                    holder.itemView.setTag(R.id.id_video_last_normal_item, 0);

                    holder.itemView.setTag(R.id.id_video_time_start, -2L);
                    holder.itemView.setTag(R.id.id_video_time_end, -2L);
                    holder.itemView.setTag(R.id.id_video_scaled_ratio, -0.f);
                }
            }
        } else {
            // This cast relies on getItemViewType giving TYPE_MIDDLE for every index that is
            // neither 0 nor the last.
            VideoFrameViewHolder videoFrameViewHolder = (VideoFrameViewHolder) holder;
            // Same label formula as the last row, so the position of the thumbnail for index 2 is
            // one interval in.
            videoFrameViewHolder.timeLabel.setText(TimeFormatter.getInstance().getTimeFromSecond((position - 1) * frameIntervalMs / 1000));
            videoFrameViewHolder.thumbnail.setImageBitmap(item.bitmap);
            holder.itemView.setTag(R.id.id_video_time_start, item.startMs);
            holder.itemView.setTag(R.id.id_video_time_end, item.endMs);
            holder.itemView.setTag(R.id.id_video_scaled_ratio, item.scale);
            // The second-to-last index is the final thumbnail row, so it triggers onNearEnd and is
            // tagged 1. Every other middle row is tagged 0.
            if (listener != null && position == getItemCount() - 2) {
                if (listener != null) listener.onNearEnd(position);
                holder.itemView.setTag(R.id.id_video_last_normal_item, 1);
            } else {
                holder.itemView.setTag(R.id.id_video_last_normal_item, 0);
            }
        }
        // The untagged slot always holds the frame, even for the first and last rows.
        holder.itemView.setTag(item);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * With two items, the list has only a first row and a last row and no middle one.
     */
    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_FIRST;
        } else if (position == items.size() - 1) {
            return TYPE_LAST;
        } else {
            return TYPE_MIDDLE;
        }
    }
}
