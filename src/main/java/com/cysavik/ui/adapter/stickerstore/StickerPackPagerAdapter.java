/*
 * Supplies a two-page pager: page 0 is the store list and page 1 is the reorder screen. Both
 * fragments receive the same pack type through setPosition.
 */
package com.cysavik.ui.adapter.stickerstore;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cysavik.ui.fragment.store.StoreListFragment;
import com.cysavik.ui.fragment.store.StoreReorderFragment;

public final class StickerPackPagerAdapter extends FragmentPagerAdapter {

    private final int packType;

    public StickerPackPagerAdapter(FragmentManager supportFragmentManager, int packType) {
        super(supportFragmentManager);
        this.packType = packType;
    }

    @Override
    public Fragment getItem(int position) {
        // Since getCount is 2, the default branch only ever serves position 1.
        switch (position) {
            case 0:
                StoreListFragment storeListFragment = new StoreListFragment();
                storeListFragment.setPosition(packType);
                return storeListFragment;
            default:
                StoreReorderFragment storeReorderFragment = new StoreReorderFragment();
                storeReorderFragment.setPosition(packType);
                return storeReorderFragment;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
