/*
 * Base action mode callback that tells an ActionModeListener when a session first prepares and
 * whether a session is active; subclasses supply the create and click handlers.
 */
package com.cysavik.model.chat;

import android.view.ActionMode;
import android.view.Menu;

public abstract class ChatActionModeCallback implements ActionMode.Callback {
    private boolean firstPrepare = true;
    public com.cysavik.util.selection.ActionModeListener callback;

    public ChatActionModeCallback(com.cysavik.util.selection.ActionModeListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (firstPrepare) {
            firstPrepare = false;
            callback.onFirstPrepare();
        }
        callback.setActionModeActive(true);
        // Returning false tells Android that the menu was left unchanged.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        callback.setActionModeActive(false);
        firstPrepare = true;
    }
}
