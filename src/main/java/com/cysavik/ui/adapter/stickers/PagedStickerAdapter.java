/*
 * Base pager adapter that shows stickers in pages of eight. A subclass supplies createHolder and
 * bindHolder. instantiateItem builds each holder lazily and keeps it in the holders list for the
 * adapter's lifetime. The page index is mirrored for right-to-left locales. Each page's container
 * view is itself the pager object, which is why isViewFromObject compares by identity. The items
 * list must be assigned before the pager asks for getCount, because getItemCount reads it
 * directly.
 */
package com.cysavik.ui.adapter.stickers;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.database2.Sticker;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedStickerAdapter<T extends StickerPageHolder, V> extends PagerAdapter {
    protected BaseAppCompatActivity activity;
    protected List<V> items;
    protected ArrayList<T> holders = new ArrayList<>();

    protected abstract T createHolder(final ViewGroup container, final int position);

    protected abstract void bindHolder(final T holder);

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Object instantiateItem(final ViewGroup collection, final int position) {
        // In a right-to-left locale the pager position is passed through AppUtils.mirrorPosition,
        // so holders are indexed by the adjusted position rather than the raw one.
        int adjustedPosition = AppUtils.isRtlLocale() ?
                AppUtils.mirrorPosition(position, getCount()) :
                position;
        // Creates and binds every missing holder up to the requested index in order, so
        // holders.get(i) is always the page for index i. Example: with no holders, a request for
        // index 2 builds holders 0, 1 and 2.
        if (holders.size() <= adjustedPosition) {
            for (int i = holders.size(); i <= adjustedPosition; i++) {
                T holder = createHolder(collection, i);
                holders.add(i, holder);
                bindHolder(holder);
            }
        }
        final ViewGroup container = holders.get(adjustedPosition).container;
        // A container already attached to a parent is not added again, because destroyItem leaves
        // views in place and a page may be instantiated more than once.
        if (container.getParent() == null) {
            collection.addView(container);
        }
        return container;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
    }

    @Override
    public boolean isViewFromObject(final View arg0, final Object arg1) {
        return arg0 == arg1;
    }

    public void onPageSelected(final int position) {

    }

    @Override
    public int getCount() {
        // Eight stickers per page, rounded up. Example: 17 items give ceil(2.125) = 3 pages, and 0
        // items give 0 pages.
        return (int) Math.ceil(getItemCount() / 8.0);
    }

    public final int getItemCount() {
        return items.size();
    }

    public void setStopped(final boolean stop) {

    }

    public int[] getStickerLocation(final Sticker sticker) {
        return null;
    }

    public final V getFirstItem() {
        // Returns null when the list is null or empty.
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    public boolean isStopped() {
        return false;
    }
}
