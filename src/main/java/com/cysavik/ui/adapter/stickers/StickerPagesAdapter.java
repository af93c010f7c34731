/*
 * Concrete sticker pager. Each page is a GridView backed by its own StickerGridAdapter over the
 * shared items list. Pages are built lazily by the base class. Each grid adapter receives the
 * click listeners and stop flag that are current when its page is created. onPageSelected starts
 * animation on the selected page and stops it on the others. setStopped pushes the stop flag into
 * existing pages. updateSticker and getStickerLocation locate a sticker through the page holders,
 * at eight stickers per page.
 */
package com.cysavik.ui.adapter.stickers;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.listeners.OnItemLongClickListener;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;

import java.util.ArrayList;
import java.util.List;

public final class StickerPagesAdapter extends PagedStickerAdapter<StickerPageState, Sticker> {

    private int stickerSize;
    public OnItemClickListener<Event.StickerTextEvent> stickerClickListener;
    public OnItemLongClickListener<Event.PrivateStickerEvent> stickerLongClickListener;
    private boolean stopped;

    /**
     * Copies stopped into the page's playing flag, then clears stopped after the first page that
     * receives true. Example: setStopped(true) with three pages sets playing to true on page 0 and
     * to false on pages 1 and 2.
     */
    private void applyStopFlag(final StickerPageState pageState) {
        pageState.adapter.playing = stopped;
        if (stopped) {
            stopped = false;
        }
    }

    @Override
    protected final void bindHolder(final StickerPageState holder) {
        applyStopFlag(holder);
    }

    /**
     * Loads the visible stickers of the pack, sorted by name, and copies them into a new
     * ArrayList.
     */
    public StickerPagesAdapter(final BaseAppCompatActivity activity, final long packId, final int stickerSize) {
        this(activity, new ArrayList<>(CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                .where(StickerDao.Properties.Group.eq(packId), StickerDao.Properties.Visible.eq(true))
                .orderAsc(StickerDao.Properties.Name).list()), stickerSize);
    }

    public StickerPagesAdapter(final BaseAppCompatActivity activity, final List<Sticker> stickers, final int stickerSize) {
        this.activity = activity;
        // The sticker list is passed through AppUtils.interleaveStickers before it becomes the
        // items list.
        this.items = AppUtils.interleaveStickers(stickers);
        this.stickerSize = stickerSize;
    }

    @Override
    public final void onPageSelected(final int position) {
        new StringBuilder("setStopOtherPage ").append(position).append("mHolders.size() = ").append(holders.size()).append(" count ")
                .append(holders.size() > position && position >= 0 ? holders.get(position).adapter.getCount() : -1);
        // The holder index is treated as the page number. Every page other than position is
        // stopped, and only that page is started.
        for (int i = 0; i < holders.size(); i++) {
            new StringBuilder("setStopOtherPage i ").append(i).append(" Position ").append(position).append(" mHolders.size() ")
                    .append(holders.size());
            if (i != position) {
                holders.get(i).adapter.stopAll();
            } else {
                holders.get(i).adapter.startAll();
            }
        }
    }

    @Override
    public final boolean isStopped() {
        return stopped;
    }

    @Override
    public final void setStopped(final boolean stop) {
        stopped = stop;
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i) != null && holders.get(i).adapter != null) {
                applyStopFlag(holders.get(i));
            }
        }
    }

    @Override
    public final int[] getStickerLocation(final Sticker sticker) {
        // Integer division gives the page. Example: index 19 is on page 2. A sticker not in the
        // list has index -1, and -1 / 8 is 0, so the lookup falls to page 0.
        int page = items.indexOf(sticker) / 8;
        StickerGridAdapter adapter = holders.get(page).adapter;
        int[] location = new int[2];
        // Returns the on-screen position of the first registered preview showing the sticker, or
        // null if no preview on that page shows it.
        for (int i = 0; i < adapter.holders.size(); i++) {
            StickerHolder holder = adapter.holders.get(adapter.holders.keyAt(i));
            if (holder.preview.getSticker().equals(sticker)) {
                holder.preview.getLocationOnScreen(location);
                return location;
            }
        }
        return null;
    }

    /**
     * Matches by server id and replaces only the first match across pages, in holder order.
     */
    public final void updateSticker(final Sticker updatedSticker) {
        for (StickerPageState pageState : holders) {
            List<Sticker> stickers = pageState.adapter.getStickers();
            for (int i = 0; i < stickers.size(); i++) {
                Sticker sticker = stickers.get(i);
                if (sticker.getServer_id().equals(updatedSticker.getServer_id())) {
                    pageState.adapter.replaceSticker(i, updatedSticker);
                    return;
                }
            }
        }
    }

    @Override
    protected final StickerPageState createHolder(final ViewGroup container, final int position) {
        StickerPageState pageState = new StickerPageState();
        pageState.container = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.page_stickers_grid, container, false);
        pageState.gridView = (GridView) pageState.container.findViewById(R.id.gridView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pageState.gridView.getLayoutParams();
        // Example: a 1080-pixel screen with 240-pixel stickers gives (1080 - 960) / 5 - 10 = 14
        // pixels. The margin goes on the right in right-to-left layouts and on the left otherwise.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        if (AppUtils.isRtlDirection()) {
            params.rightMargin = (screenWidth - (stickerSize * 4)) / 5 - 10;
        } else {
            params.leftMargin = (screenWidth - (stickerSize * 4)) / 5 - 10;
        }
        // A null list is replaced with an empty one and reported as non-fatal, so the page builds
        // with no stickers.
        if (items == null) {
            items = new ArrayList<>();
            CysavikApp.reportNonFatal(new CustomRuntimeException("setViewHolderToPosition stickers == null"));
        }
        pageState.adapter = new StickerGridAdapter(activity, items, position, stickerSize);
        // Listeners are copied at creation, so assigning them later only affects pages created
        // afterwards.
        pageState.adapter.stickerClickListener = stickerClickListener;
        pageState.adapter.stickerLongClickListener = stickerLongClickListener;
        pageState.gridView.setAdapter(pageState.adapter);
        return pageState;
    }
}
