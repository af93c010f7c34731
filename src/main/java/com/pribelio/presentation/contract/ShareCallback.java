/*
 * Receives the file path and bitmap of an image to share.
 */
package com.pribelio.presentation.contract;

import android.graphics.Bitmap;

public interface ShareCallback {
    void shareImage(String path, Bitmap bitmap);
}
