/*
 * Declares the callbacks for clicks, context menus and id clicks on a chatter item.
 */
package com.cysavik.ui.adapter.listeners;

import android.view.ContextMenu;

import com.cysavik.domain_layer.chatter.Chatter;

public interface ChatterListener {
    void onChatterClick( final Chatter chatter );

    void onChatterContextMenu( final Chatter chatter,
                               final ContextMenu menu );

    void onChatterIdClick(final Long chat_id);
}
