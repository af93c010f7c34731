/*
 * Contract, extending MvpView, for the view side of AR capture: it supplies bitmaps and an encoder
 * listener, takes a bitmap task, toggles capture, and is told of capture start and saved video or
 * photo paths.
 */
package com.cysavik.ar;

import android.graphics.Bitmap;

import com.cysavik.basemvp.MvpView;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;

interface ShowARCallbacks extends MvpView {
    Bitmap getEmptyBitmap();

    Bitmap getWaterMark();

    com.cysavik.gl.timing.MediaEncoder.MediaEncoderListener getMediaEncoderListener();

    void setObtainBitmapTask(ObtainBitmapTask obtainBitmapTask);

    void setCaptureEnabled(boolean enabled);

    void onVideoRecorded(String path);

    void onPhotoCaptured(String path);

    void onCaptureStarted();

}
