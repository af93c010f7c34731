/*
 * Callbacks the preview adapter fires while binding rows near the end.
 */
package com.cysavik.ui.adapter.preview;

public interface PreviewScrollListener {
    void onNearEnd(final int boundPosition);

    void onLastItemBound();
}
