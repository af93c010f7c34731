/*
 * Sends gallery picks one at a time. Each run sends the uri at the fragment's galleryIndex,
 * advances that index, and reposts itself after 100 ms until the list ends or index 10 is reached.
 */
package com.cysavik.ui.fragment.chat;

import android.net.Uri;

import com.cysavik.app.CysavikApp;

import java.util.ArrayList;

final class GalleryUploadRunnable implements Runnable {
    final ChatFragment fragment;
    final ArrayList uris;

    GalleryUploadRunnable(ChatFragment frag, ArrayList ur) {
        fragment = frag;
        uris = ur;
    }

    @Override
    public final void run() {
        fragment.sendMediaFromUri((Uri) uris.get(fragment.galleryIndex), "Gallery");
        fragment.galleryIndex++;
        if (fragment.galleryIndex < uris.size() && fragment.galleryIndex < 10)
            CysavikApp.getInstance().mainHandler.postDelayed(this, 100L);
    }
}
