/*
 * Each run sends the uri at the fragment's galleryIndex with the shared duration and advances the
 * index. It reposts itself after 100 ms while the index stays below both the list size and 10.
 */
package com.cysavik.ui.fragment.chat;

import android.net.Uri;

import com.cysavik.app.CysavikApp;

import java.util.ArrayList;

final class GalleryUploadWithDurationRunnable implements Runnable {
    final ChatFragment fragment;
    final ArrayList uris;
    final Double duration;

    GalleryUploadWithDurationRunnable(ChatFragment frag, ArrayList ur, Double dur) {
        fragment = frag;
        uris = ur;
        duration = dur;
    }

    @Override
    public final void run() {
        fragment.sendMediaFromUriWithDuration((Uri) uris.get(fragment.galleryIndex), "Gallery", duration);
        fragment.galleryIndex++;
        // The index lives on the fragment, so for example a run starting at 3 on 15 uris sends
        // items 3 through 9 and stops.
        if (fragment.galleryIndex < uris.size() && fragment.galleryIndex < 10)
            CysavikApp.getInstance().mainHandler.postDelayed(this, 100L);
    }
}
