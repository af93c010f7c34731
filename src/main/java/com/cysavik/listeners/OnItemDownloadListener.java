package com.cysavik.listeners;

/**
 * Listener for download of item.
 */
public interface OnItemDownloadListener<T> {
    /**
     * Receives the item of type T that the download concerns.
     */
    void onItemDownload(final T selectedItem);
}
