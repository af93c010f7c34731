// Stand-in for ViewPagerIndicator (com.viewpagerindicator, not served): the page indicator interface.
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current. It listens to the pager itself and
 * passes the page events on to the listener set with setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void notifyDataSetChanged();
}
