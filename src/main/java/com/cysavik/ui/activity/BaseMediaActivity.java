/*
 * Declares the callbacks an activity must implement to receive a picked media item or file, the
 * status of the first loaded media, or a cancellation, plus a static helper that shows a toast
 * when storage memory is unavailable.
 */
package com.cysavik.ui.activity;

import android.net.Uri;
import android.support.annotation.Nullable;

import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;

import java.io.File;

public abstract class BaseMediaActivity extends LifecycleActivity {

    public static void showMemoryUnavailable() {
        MessageHelper.showStringToastDefault(R.string.memory_not_available);
    }

    public abstract void onMediaReceived(Uri uri, String filePath, Double duration);

    public abstract void onFileReceived(File file, String fileName);

    public abstract void onFirstMediaLoaded(@Nullable String status);

    public abstract void onCancelled();

}
