/*
 * Grid adapter for one pager page of up to eight stickers. The constructor pads the shared sticker
 * list and then copies the slice belonging to its page. getView binds each cell and records its
 * holder in a SparseArray, which stopAll, startAll and the pager's location lookup walk. Clicks
 * and long clicks become sticker events passed to listeners that the pager assigns after
 * construction. The playing and needsRefresh flags decide whether newly bound cells start
 * animating.
 */
package com.cysavik.ui.adapter.stickers;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.listeners.OnItemLongClickListener;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.sticker.ListsStickerViewForPager;
import com.cysavik.ui.view.sticker.ProgressStickerView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.sticker.StickerCache;

import java.util.ArrayList;
import java.util.List;

public final class StickerGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /*package*/ final SparseArray<StickerHolder> holders;

    protected final List<Sticker> stickers = new ArrayList<>();

    /*package*/ OnItemClickListener<Event.StickerTextEvent> stickerClickListener;
    /*package*/ OnItemLongClickListener<Event.PrivateStickerEvent> stickerLongClickListener;

    private int page;
    private boolean isEditor;
    private int itemSize;
    private boolean inChat;

    /**
     * Shared by click and long-click handling, so one debounce window covers both gestures.
     */
    private long lastClickTime = 0;

    private boolean recent;
    private boolean attachDisabled;

    boolean playing;

    private boolean needsRefresh;

    /**
     * Detects an editor host by comparing simple class names and a chat host with instanceof.
     * Long-press events are only sent when the host is a chat.
     */
    public StickerGridAdapter(final Activity activity, final List<Sticker> stickers, final int page, final int itemSize) {
        this.inflater = LayoutInflater.from(activity);
        holders = new SparseArray<>();
        this.page = page;
        isEditor = activity.getClass().getSimpleName().equals(EditorPostProcessingActivity.class.getSimpleName());
        this.itemSize = itemSize;
        this.inChat = activity instanceof ChatActivity;
        new StringBuilder("page ").append(page).append(" stickers size ").append(stickers.size());
        final int orientation = activity.getResources().getConfiguration().orientation;
        attachDisabled = false;
        new StringBuilder("StickerAdapter constructor ").append(activity.getResources().getConfiguration().orientation)
                .append(" isStickerAttachDisable ").append(attachDisabled);
        // padToPage changes the caller's list in place, so the padding also lengthens the list the
        // pager holds.
        loadPage(padToPage(stickers));
    }

    // Pads a partly filled last page with placeholder stickers (server id -1).
    private static List<Sticker> padToPage(final List<Sticker> input) {
        final int excess = input.size() % 8;
        // Example: 10 stickers leave an excess of 2, so 3 placeholders are added and the count
        // becomes 13. Excesses of 5 to 7 add nothing, so at most 4 are added, the page count never
        // changes, and later calls on the same list add nothing.
        final int difference = excess != 0 && excess < 5 ? 5 - excess : 0;
        for (int i = 0; i < difference; i++) input.add(new Sticker(-1l));
        return input;
    }

    /**
     * Copies the stickers at indexes page*8 up to, but not including, (page+1)*8, capped at the
     * list size. Example: page 1 of 13 stickers copies indexes 8 to 12.
     */
    private void loadPage(final List<Sticker> stickers) {
        this.stickers.clear();
        int j = page * 8;

        // The pre-increment leaves the page field holding the one-based page number after loading.
        int limit = ++page * 8;

        if (stickers.size() < limit) {
            limit = stickers.size();
        }

        for (int i = j; i < limit; i++) {
            this.stickers.add(stickers.get(i));
        }
        new StringBuilder("updateSticker page =  mStickers size =").append(this.stickers.size());
    }

    @Override
    public final int getCount() {
        return stickers.size();
    }

    @Override
    public final Object getItem(final int position) {
        // Positions at or beyond the end return null, which getView treats like a placeholder.
        return stickers.size() > position ? stickers.get(position) : null;
    }

    @Override
    public final long getItemId(final int position) {
        // Returns the sticker's server id, or 0 when the position is out of range.
        return stickers.size() > position && position >= 0 ? stickers.get(position).getServer_id() : 0l;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        StickerHolder holder;
        View itemView;
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.stiker_item_new, parent, false);
            // Only freshly inflated cells are sized to itemSize. Recycled views keep the size they
            // were given when they were created.
            final AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = itemSize;
            layoutParams.width = itemSize;
            holder = new StickerHolder();
            holder.preview = (ListsStickerViewForPager) itemView.findViewById(R.id.sticker_preview);
            // Requests a sample size of 2 on small screens and 0 otherwise.
            holder.preview.setInSampleSize(StickerFrameCache.getInstance().smallScreen ? 2 : 0);
            itemView.setTag(holder);

        } else {
            itemView = convertView;
            holder = (StickerHolder) itemView.getTag();
        }
        final ProgressStickerView progressBar = (ProgressStickerView) itemView.findViewById(R.id.progress_bar);
        // The progress bar is hidden on every bind, so a recycled cell does not keep the spinner
        // from its previous sticker.
        progressBar.setVisibility(View.GONE);
        final Sticker sticker = (Sticker) getItem(position);
        // Placeholders (server id -1) and empty positions get no listeners. This clears any
        // listeners a recycled view still carries.
        if (sticker == null || sticker.getServer_id() == -1l) {
            holder.preview.setOnClickListener(null);
            holder.preview.setOnLongClickListener(null);
        } else {
            if (holders.get(holder.hashCode()) == null) {
                holders.put(holder.hashCode(), holder);
            }
            // If setSticker returns false, the preview falls back to a bundled resource looked up
            // by the sticker's name without prefix.
            if (!holder.preview.setSticker(sticker)) {
                StickerCache.InstanceHolder.getInstance();
                holder.preview.setMovie(new int[]{StickerCache.getStickerResId(sticker.getNameWithoutPrefix())});
            }
            // needsRefresh is set by replaceSticker, so a replaced sticker starts animating even
            // when the page is not playing.
            if(playing || needsRefresh) {
                holder.preview.startAnimation();
                new StringBuilder("start sticker ").append(sticker.getNameWithoutPrefix());
            }
            holder.preview.setOnClickListener(v -> onStickerClick(sticker, progressBar, v));
            if(!attachDisabled) {
                holder.preview.setOnLongClickListener(v -> onStickerLongClick(holder, sticker, v));
            } else {
                holder.preview.setOnLongClickListener(null);
            }
        }
        return itemView;
    }

    private void onStickerClick(final Sticker sticker, final ProgressStickerView progressBar, final View view) {
        // Ignores clicks within 300 ms of the last click or long click. stickerClickListener must
        // be assigned before the first click.
        if (System.currentTimeMillis() - lastClickTime > 300) {
            lastClickTime = System.currentTimeMillis();
            stickerClickListener.onItemClick(new Event.StickerTextEvent(sticker, getRecentSuffix(), isEditor));
            // The spinner only appears when the sticker is not integrity-weak and the network is
            // up.
            if (!sticker.isIntegrityWeak() && AppUtils.isNetworkAvailableNow()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean onStickerLongClick(final StickerHolder holder, final Sticker sticker, final View v) {
        // Only acts in a chat host, and only 500 ms after the last click or long click. Otherwise
        // it returns false, leaving the long press unconsumed.
        if (System.currentTimeMillis() - lastClickTime > 500 && inChat) {
            lastClickTime = System.currentTimeMillis();
            final int[] location = new int[2];
            holder.preview.getLocationInWindow(location);
            // Sends the preview's top-left position in window coordinates and its height along
            // with the sticker.
            stickerLongClickListener.onItemLongClick(
                    new Event.PrivateStickerEvent(sticker, location[0], location[1], holder.preview.getHeight(), getRecentSuffix()));
            return true;
        }
        return false;
    }

    public final List<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Swaps the sticker and redraws. needsRefresh makes the rebound cells start their animation,
     * until stopAll clears the flag.
     */
    public final void replaceSticker(final int position, final Sticker updatedSticker) {
        stickers.set(position, updatedSticker);
        needsRefresh = true;
        notifyDataSetChanged();
    }

    /**
     * Releases the preview of every registered holder. It also clears needsRefresh so later binds
     * do not restart animation.
     */
    public final void stopAll() {
        needsRefresh = false;
        new StringBuilder("Adapter stopAll - page:").append(page);
        for (int y = 0; y < holders.size(); y++) {
            int key = holders.keyAt(y);
            StickerHolder holderSticker = holders.get(key);
            if (holderSticker != null && holderSticker.preview != null) {
                holderSticker.preview.release();
            }
        }
    }

    public final void startAll() {
        new StringBuilder("Adapter startAll - page:").append(page).append(" mHolders.size() = ").append(holders.size());
        for (int y = 0; y < holders.size(); y++) {
            int key = holders.keyAt(y);
            StickerHolder holderSticker = holders.get(key);
            if (holderSticker != null && holderSticker.preview != null) {
                holderSticker.preview.startAnimation();
            }
        }
    }

    /**
     * Appended to click and long-click events. It is empty unless recent is true.
     */
    private String getRecentSuffix() {
        return recent ? ", Recent" : "";
    }
}
