/*
 * Check-result callback used after a failed decode while the transcoder was stopped. It relays the
 * result to the transcoder's checkCallback, which must be set, and then resumes the queue with
 * startNext.
 */
package com.cysavik.util.video;

import android.net.Uri;

import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.CheckResultCallback;

final class AfterCheckFailCallback implements CheckResultCallback
{
    final VideoTranscoder transcoder;

    AfterCheckFailCallback(VideoTranscoder videoTranscoder)
    {
        transcoder = videoTranscoder;
    }

    @Override
    public final void onCheckResult(CheckResult result, Uri uri)
    {
        transcoder.checkCallback.onCheckResult(result, uri);
        transcoder.startNext();
    }
}
