/*
 * Declares one callback that receives the selected MenuItem.
 */
package com.cysavik.ui.view;

import android.view.MenuItem;

public interface MenuItemListener {
    void onMenuItemSelected(MenuItem item);
}
