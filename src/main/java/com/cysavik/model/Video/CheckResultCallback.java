/*
 * Callback handed a CheckResult together with the Uri it applies to.
 */
package com.cysavik.model.Video;

import android.net.Uri;

public interface CheckResultCallback {
    void onCheckResult(CheckResult result, Uri uri);
}
