/*
 * Receives the result of checking a just-recorded video and either opens ActivityVideoTrim for it
 * or reports a failure. Nothing happens once the fragment is no longer added.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Intent;
import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.cysavik.model.Video.CheckResult;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.Video.VideoTrimCheckType;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.ui.activity.ActivityVideoTrim;
import com.cysavik.util.CustomRuntimeException;

final class CapturedVideoCheckCallback implements CheckResultCallback {
    final ChatFragment chatFragment;
    /**
     * Always false here; it is sent to the trim screen as its boolean extra.
     */
    final boolean recordMode;

    CapturedVideoCheckCallback(ChatFragment fragment) {
        chatFragment = fragment;
        recordMode = false;
    }


    @Override
    public final void onCheckResult(CheckResult checkResult, Uri videoUri) {
        new StringBuilder().append("onCheckFinished ").append(videoUri).append(" pCheckResult ").append(checkResult.isValid);
        if (!chatFragment.isAdded())
            return;
        // Called on both the success and the failure path.
        ChatAttachmentsPresenter.onChatDestroy();
        // The trimming screen opens only when every check passed
        if (checkResult.isValid && checkResult.isCompressed && checkResult.isTrimmed && checkResult.isLong && checkResult.trimType != VideoTrimCheckType.NOT_TRIMMED && checkResult.isShort) {
            // The trim screen gets the video's file path, the fixed string "Record" and
            // recordMode. Its result comes back to ChatFragment with request code 2.
            chatFragment.hideAttachments();
            Intent intent = new Intent(chatFragment.chatActivity, ActivityVideoTrim.class);
            intent.putExtra("drfvbgtyhnj", videoUri.getPath());
            intent.putExtra("78bv6n87v6bn876", "Record");
            intent.putExtra("12edsg6hfdsf3r4ghj", recordMode);
            chatFragment.startActivityForResult(intent, 2);
            return;
        }
        // Any failed check reports a runtime error and then hands over to ChatFragment's static
        // failure handler.
        CysavikApp.reportRuntimeError(new CustomRuntimeException("video check failed for just captured video"));
        ChatFragment.handleVideoCheckFailure();
    }
}
