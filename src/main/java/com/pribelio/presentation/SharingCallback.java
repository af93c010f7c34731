/*
 * Receives the path and preview bitmap of a saved video.
 */
package com.pribelio.presentation;

import android.graphics.Bitmap;

public interface SharingCallback
{
    void onVideoSaved(String path, Bitmap bitmap);
}
