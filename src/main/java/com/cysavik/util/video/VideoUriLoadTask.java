/*
 * Background task that loads a video's metadata and first window of preview frames from a Uri
 * through VideoUtils.loadMetadata, then passes the result, possibly null, to the listener.
 */
package com.cysavik.util.video;

import android.net.Uri;

import com.cysavik.model.Video.MetadataListener;
import com.cysavik.model.Video.VideoMetadata;
import com.cysavik.util.CysavikAsyncTask;

public final class VideoUriLoadTask extends CysavikAsyncTask {

    final MetadataListener listener;

    final int step;

    public VideoUriLoadTask(int step, MetadataListener listener) {
        this.step = step;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Uri[] uris = (Uri[]) params;
        // A null, missing or empty Uri returns null without opening a retriever.
        if (uris == null || uris.length == 0 || uris[0] == null || uris[0].toString().length() == 0) {
            return null;
        }

        return VideoUtils.loadMetadata(uris[0], false, step);
    }

    @Override
    protected void onPostExecute(Object result) {
        VideoMetadata res = (VideoMetadata) result;
        super.onPostExecute(res);
        listener.onMetadataLoaded(res);
    }

}
