package com.cysavik.model.chat;

import com.cysavik.util.selection.ActionModeListener;

/**
 * Action-mode callback for multi-selection screens: reports the active state to the selection
 * listener (see ChatActionModeCallback in this package); subclasses build the bar.
 */
public abstract class MultiSelectActionModeCallback extends ChatActionModeCallback {

    public MultiSelectActionModeCallback(ActionModeListener callback) {
        super(callback);
    }
}
