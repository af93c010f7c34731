/*
 * Two-page fragment pager adapter: page 0 shows ForwardToChatFragment and page 1 shows
 * ForwardToUserFragment. titleIds lists the tab titles in the same order.
 */
package com.cysavik.ui.adapter.tabs;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.fragment.forward.ForwardToChatFragment;
import com.cysavik.ui.fragment.forward.ForwardToUserFragment;

public final class MainPagerAdapter extends FragmentPagerAdapter {
    final int pageCount = 2;
    private Context context;
    @StringRes public int[] titleIds;

    public MainPagerAdapter(final FragmentManager fm, final Context context) {
        super(fm);
        this.context = context;
        CysavikApp.getInstance().getResources();
        titleIds = new int[]{
                R.string.chats,
                R.string.contaсts
        };

    }

    /**
     * Every position other than 0 yields ForwardToUserFragment. FragmentPagerAdapter calls this
     * only when no fragment exists yet for the position.
     */
    @Override public final Fragment getItem(final int position) {
        return position == 0 ?
                new ForwardToChatFragment() :
                new ForwardToUserFragment();
    }

    @Override public final int getCount() {
        return pageCount;
    }
}
