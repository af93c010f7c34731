/*
 * Implements ChatterListener with empty bodies, so a subclass overrides only the callbacks it
 * needs.
 */
package com.cysavik.ui.adapter.listeners;

import android.view.ContextMenu;

import com.cysavik.domain_layer.chatter.Chatter;

public class ChatterListenerStub implements ChatterListener {
    @Override public void onChatterClick( final Chatter chatter ) {

    }

    @Override
    public void onChatterContextMenu( final Chatter chatter, final ContextMenu menu ) {

    }

    /**
     * Declared final, so subclasses cannot override this callback and it always does nothing.
     */
    @Override public final void onChatterIdClick( final Long chat_id ) {

    }
}
