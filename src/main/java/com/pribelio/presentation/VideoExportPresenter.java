/*
 * Presenter that finishes a video export. Stopping first stops every effect engine in thumbnails,
 * then the muxer, and hands the view a task that grabs one frame at the video size. That frame is
 * shrunk to a tenth, blurred, and the file is passed to the media scanner. Unless the stop was
 * marked exported, the path and blurred preview then go to the share callback on the main thread.
 */
package com.pribelio.presentation;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.timing.MediaMuxerWrapper;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.util.AppUtils;
import com.pribelio.data.EffectEngine;
import com.pribelio.presentation.contract.AudioSampleView;
import com.pribelio.presentation.contract.ShareCallback;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) public class VideoExportPresenter
        extends BasePresenter<AudioSampleView, ShareCallback>
{
    private static final String LOG_TAG = "e";

    public MediaMuxerWrapper recorder;
    private int videoWidth;
    private int videoHeight;
    private VideoEncoder glFilter;
    public CompositeDisposable disposables = new CompositeDisposable();
    public List<EffectEngine.EngineDisposable> thumbnails = new ArrayList<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stops the engine of each entry; the entries stay in the list.
     */
    public final void disposeAll()
    {
        for (EffectEngine.EngineDisposable engineDisposable : thumbnails)
        {
            engineDisposable.engine.stop();
        }
    }

    public final void stopRecording(final boolean exported)
    {
        new StringBuilder("stopRecording:mMuxer=").append(recorder);

        disposeAll();

        if (recorder != null)
        {
            // The path is read before the recorder field is cleared, because the frame callback
            // runs later and needs it; with recorder null, a second stopRecording skips this
            // block.
            final String path = recorder.outputPath;
            disposables.add(recorder.stopRecording().subscribe());
            recorder = null;
            glFilter = null;

            ObtainBitmapTask task = new ObtainBitmapTask(bitmap -> processExportedFrame(path, exported, bitmap), 0,
                    videoWidth,
                    videoHeight);
            getMvpView().setSample(task);
        }
    }

    private void processExportedFrame(String path, boolean exported, Bitmap bitmap)
    {
        Matrix tMatrix = new Matrix();
        // A 720x720 frame becomes 72x72 before a blur of 7; each source bitmap is recycled once
        // used, so the bitmap passed in must not be used afterwards.
        tMatrix.setScale(0.1f, 0.1f);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), tMatrix, true);

        bitmap.recycle();

        Bitmap blur = AppUtils.blurBitmap(bmp, 7);
        bmp.recycle();

        MediaScannerConnection.scanFile(CysavikApp.getInstance(), new String[] {path}, null, null);

        if (!exported)
        {
            // Sharing is posted to mainHandler so that it runs on the main thread whatever thread
            // delivered the frame.
            mainHandler.post(() -> saveBitmap(path, blur));
        }
    }

    private void saveBitmap(String path, Bitmap blur)
    {
        router.shareImage(path, blur);
    }

    public static Disposable emptyDisposable() {
        return null;
    }

    public static void onStart() {
    }

    public static void onStop() {
    }
}
