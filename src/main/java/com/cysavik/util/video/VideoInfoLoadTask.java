/*
 * Background task that takes one VideoMetadata, loads its next window of preview frames with
 * VideoUtils.extendPreview at the given step and hands the result to the listener when it
 * finishes.
 */
package com.cysavik.util.video;

import com.cysavik.model.Video.MetadataListener;
import com.cysavik.model.Video.VideoMetadata;
import com.cysavik.util.CysavikAsyncTask;

public final class VideoInfoLoadTask extends CysavikAsyncTask {

    final MetadataListener listener;

    final int step;

    public VideoInfoLoadTask(int step, MetadataListener listener) {
        this.step = step;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        VideoMetadata[] metas = (VideoMetadata[]) params;
        // Missing input yields null, which onPostExecute still passes to the listener.
        if (metas == null || metas.length == 0 || metas[0] == null) {
            return null;
        }
        return VideoUtils.extendPreview(metas[0], step);
    }

    @Override
    protected void onPostExecute(Object result) {
        VideoMetadata res = (VideoMetadata) result;
        super.onPostExecute(res);
        listener.onMetadataLoaded(res);
    }

}
