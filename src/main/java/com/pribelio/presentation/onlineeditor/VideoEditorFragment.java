/*
 * Hosts the video editor's camera preview: a CameraGLView fed by a CameraPreview provider, with a
 * VideoExportPresenter injected through Dagger and attached with this fragment as its view. The
 * host activity must implement both ShareCallback, which becomes the presenter's router, and
 * EditorHost, which receives this fragment and, one second after each preview start, the camera's
 * flash controller. The preview runs between onResume and onPause under the previewRunning flag,
 * and onDestroyView tears down the presenter's tasks, handler messages and recorder plus the
 * shutter sounds. getBitmap requests a frame from the GL view and plays a shutter click.
 */
package com.pribelio.presentation.onlineeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.camera.CameraPreview;
import com.cysavik.cnsn.R;
import com.cysavik.gl.audiovideosample.CameraGLView;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.timing.MediaEncoder;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.ui.view.FlashBtn;
import com.pribelio.data.EffectEngine;
import com.pribelio.presentation.ImageEditorPresenter;
import com.pribelio.presentation.VideoExportPresenter;
import com.pribelio.presentation.contract.AudioSampleView;
import com.pribelio.presentation.contract.ShareCallback;

import java.io.File;

import javax.inject.Inject;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) public class VideoEditorFragment extends Fragment implements AudioSampleView {
    private final static String TAG = "c";
    public CameraGLView cameraView;

    @Inject
    public VideoExportPresenter presenter;
    /**
     * A prepared VideoEncoder is handed to the camera view and cleared again when it stops; other
     * encoder types are ignored.
     */
    private final MediaEncoder.MediaEncoderListener trackListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public final void onPrepared(final MediaEncoder track) {
            new StringBuilder("onPrepared:mediaTrack=").append(track);
            if (track instanceof VideoEncoder) {
                cameraView.setVideoEncoder((VideoEncoder) track);
            }
        }

        @Override
        public final void onStopped(final MediaEncoder track) {
            new StringBuilder("onStopped:mediaTrack=").append(track);
            if (track instanceof VideoEncoder) {
                cameraView.setVideoEncoder(null);
            }
        }
    };
    private MediaPlayer shutterPlayer;
    private MediaActionSound shutterSound;
    /**
     * True from startPreview until onPause, so repeated onResume calls do not resume the GL view
     * twice.
     */
    private boolean previewRunning;

    @Override
    public void onAttach(Context context) {
        // Injects the presenter before super.onAttach, ahead of every later callback that reads
        // it.
        dagger.android.support.AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once so onPause can remove the same Runnable that startPreview posted.
        flashUpdater = this::notifyFlashController;
    }

    /**
     * Casts the context, so the hosting activity must implement EditorHost.
     */
    private void notifyFlashController() {
        ((EditorHost)getContext()).setEditorCallback(cameraView.getFlashController());
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        cameraView = (CameraGLView)inflater.inflate(R.layout.fragment_video_editor_camera, container, false);

        FragmentActivity activity = getActivity();

        if (activity!=null) {
            CameraPreview provider = new CameraPreview(activity);
            cameraView.setupContentGLProvider(provider);
            cameraView.setExecutorService(CysavikApp.getInstance().getSingleThreadExecutor());
            // Paused right after setup so the GL view stays idle until startPreview resumes it;
            // without an activity, view creation fails with a NullPointerException instead.
            cameraView.onPause();
        } else {
            throw new NullPointerException("activity is null");
        }

        return cameraView;
    }

    private Runnable flashUpdater;

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both casts require the host activity to implement ShareCallback and EditorHost.
        presenter.router = (ShareCallback)getActivity();
        presenter.attachView(this);

        ((EditorHost)getActivity()).setEditorCallback(this);
    }

    @Override public final void setSample(ObtainBitmapTask bitmapTask) {
        cameraView.setObtainBitmapTask(bitmapTask);
    }


    @Override public void onResume() {
        super.onResume();
        startPreview(false);
    }

    @Override public void onPause() {
        new StringBuilder("stopPreview ").append(previewRunning);
        // Pauses the GL view only if startPreview resumed it, then drops any pending flash update
        // so it cannot fire while paused.
        if (previewRunning) {
            previewRunning = false;
            cameraView.onPause();
        }
        super.onPause();
        getView().removeCallbacks(flashUpdater);
    }

    @Override public void onStop() {
        super.onStop();
    }

    /**
     * force resumes the GL view even when the flag says it is running. The flash controller
     * reaches the host 1000 ms after each start unless onPause removes the post first.
     */
    public final void startPreview(boolean force) {
        if (force || !previewRunning) {
            if (cameraView!=null) {
                previewRunning = true;
                cameraView.onResume();
                getView().postDelayed(flashUpdater, 1000);
            }
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        VideoExportPresenter exportPresenter = presenter;
        // Thumbnail entries may be null or already disposed; only live ones are disposed.
        for (EffectEngine.EngineDisposable task : exportPresenter.thumbnails) {
            if (task != null && !task.isDisposed()) {
                task.dispose();
            }
        }
        exportPresenter.disposeAll();
        // Removing every callback and message from the presenter's handler keeps queued work from
        // reaching a view that is being destroyed.
        exportPresenter.mainHandler.removeCallbacksAndMessages(null);
        if (exportPresenter.recorder != null) exportPresenter.recorder.release();
        exportPresenter.detachView();
        if (shutterPlayer != null) {
            shutterPlayer.release();
            shutterPlayer = null;
        }
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
        ((EditorHost)getActivity()).setEditorCallback((ImageEditorPresenter.ImageEditorView) null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        VideoExportPresenter.onStop();
    }

    @Override public final void getBitmap(final io.reactivex.functions.Consumer<Bitmap> bitmapConsumer) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        // The task gets the bitmap callback, height minus width and the width twice; on a 1080 by
        // 1920 display that is 840, 1080 and 1080.
        setSample(new ObtainBitmapTask(bitmap -> postBitmap(bitmapConsumer, bitmap), height - width, width, width));
        try {
            AudioManager mgr = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // prefer the system shutter sound file, fall back to MediaActionSound
            if (new File("/system/media/audio/ui/camera_click.ogg").exists()) {
                // The system file plays only when notification volume is not zero;
                // MediaPlayer.create can return null, so the cached player is checked before
                // starting.
                if (mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                    if (shutterPlayer == null) {
                        shutterPlayer = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                    }
                    if (shutterPlayer!=null)
                        shutterPlayer.start();
                }
            } else {
                // The fallback plays only in normal ringer mode, so silent and vibrate stay quiet.
                if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (shutterSound == null) {
                        shutterSound = new MediaActionSound();
                    }
                    shutterSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }
        } catch (Exception e) {
            // A failing shutter sound is printed and ignored; the frame request has already been
            // made above.
            e.printStackTrace();
        }
    }

    /**
     * Delivery goes through the app-wide main handler, so the consumer runs there whatever thread
     * produced the bitmap.
     */
    private static void postBitmap(io.reactivex.functions.Consumer bitmapConsumer, Bitmap bitmap) {
        CysavikApp.getInstance().mainHandler.post(() -> acceptBitmap(bitmapConsumer, bitmap));
    }

    /**
     * Consumer.accept declares Exception, so a failing consumer is printed rather than thrown out
     * of the handler.
     */
    private static void acceptBitmap(io.reactivex.functions.Consumer bitmapConsumer, Bitmap bitmap) {
        try {
            bitmapConsumer.accept(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public final void stopCamera() {
        presenter.disposeAll();
    }

    @Override public final void startRecording() {
        VideoExportPresenter.onStart();
    }

    @Override public final void setEnabled(boolean force) {
        presenter.stopRecording(force);
    }

    /**
     * Returns the presenter's empty Disposable; this fragment starts no download.
     */
    @Override public final io.reactivex.disposables.Disposable subscribeDownload() {
        return VideoExportPresenter.emptyDisposable();
    }

    @Override public final void switchCamera() {
        cameraView.sendCameraMessage();
    }

    /**
     * Must be implemented by the hosting activity; one overload receives the flash controller, the
     * other this editor view or null on teardown.
     */
    public interface EditorHost {
        void setEditorCallback(FlashBtn.FlashController controller);

        void setEditorCallback(ImageEditorPresenter.ImageEditorView editorCallback);
    }

}
