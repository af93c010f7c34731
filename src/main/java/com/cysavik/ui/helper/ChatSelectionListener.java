/*
 * Callbacks fired when a chat selection is cleared or changes.
 */
package com.cysavik.ui.helper;

public interface ChatSelectionListener {

    void onSelectionCleared();

    void onSelectionChanged();

}
