package com.alsavio;

import android.content.Context;
import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

/**
 * Builds the media sources the app's players play: progressive media read through the shared
 * disk cache of CacheDataSourceFactory.
 */
public final class PlayerActivity {

    private PlayerActivity() {
    }

    public static MediaSource buildMediaSource(Uri uri, Context context) {
        return new ProgressiveMediaSource.Factory(new CacheDataSourceFactory(context)).createMediaSource(uri);
    }

    public static MediaSource buildMediaSource(Uri uri) {
        return buildMediaSource(uri, CysavikApp.getInstance());
    }
}
