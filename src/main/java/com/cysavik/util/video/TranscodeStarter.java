/*
 * Runnable that VideoTranscoder.startNext hands to the app's common pool. When run, it builds a
 * TrimRange from the source URI and the start and end times in milliseconds. It then launches a
 * VideoTranscodeTask with that range and the transcoder's preview-controls callback.
 */
package com.cysavik.util.video;

import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.cysavik.model.Video.PreviewControls;
import com.cysavik.model.Video.TrimRange;
import com.cysavik.model.Video.Trimmable;

final class TranscodeStarter implements Runnable
{
    final Uri              uri;
    final long             startMs;
    final long             endMs;
    final VideoTranscoder  transcoder;
    final PreviewControls decodeCallback;

    TranscodeStarter(VideoTranscoder videoTranscoder,
                     final Uri uri,
                     final long start,
                     final long end,
                     final PreviewControls callback)
    {
        this.transcoder = videoTranscoder;
        this.uri = uri;
        this.startMs = start;
        this.endMs = end;
        this.decodeCallback = callback;
    }

    @Override
    public final void run()
    {
        final TrimRange trimRange = new TrimRange();
        trimRange.uri = uri;

        trimRange.startTime = startMs;
        trimRange.endTime = endMs;
        // The range goes first and the callback second in the Trimmable array passed to the task
        // executor.
        new VideoTranscodeTask(CysavikApp.getInstance()).executeOnAppExecutor(new Trimmable[]{trimRange, decodeCallback});
    }
}
