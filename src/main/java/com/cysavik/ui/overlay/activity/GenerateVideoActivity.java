/*
 * Shows a video and lets the user share it. The video either arrives ready through the intent's
 * "video_path" extra or is rendered here from the "request" extra by a StickerOverlayWorker. While
 * rendering, the worker reports percentages to onProgress, and a debounced observer stores each
 * emitted path, switches the screen to share mode through updateShareState(true) and starts
 * looping playback on completion. Playback runs on a 720x720 SurfaceView through one MediaPlayer
 * field that playVideo creates and releaseMediaPlayer clears, and the lifecycle and surface
 * callbacks share that field and the surfaceWasDestroyed flag. Share buttons hand videoPath to
 * AppUtils helpers, while VK first needs a login whose result comes back through onActivityResult.
 */
package com.cysavik.ui.overlay.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.overlay.StickerOverlayWorker;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.StickerOverlayContainer;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.overlay.GestureState;
import com.cysavik.util.ProgressObserver;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ffmpeg.wrapper.FFmpegWrapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class GenerateVideoActivity extends LifecycleActivity implements SurfaceHolder.Callback, View.OnClickListener, StickerOverlayWorker.ProgressListener {
    public static final String TAG = GenerateVideoActivity.class.getSimpleName();
    private View shareSnaapppyButton;
    private View shareInstaButton;
    private View shareFbButton;
    private DonutProgress progressView;
    private View shareAllButton;
    private View shareVkButton;

    /**
     * Set by onClick for any share button; onBackPressed keeps the video file on disk only when
     * this is true.
     */
    private boolean shareClicked;
    private View shareTopHint;
    private View shareProgress;
    private View shareBottomHint;
    private View bottomContainer;
    private View doneButton;
    private TextView titleView;
    private CustomImageView previewImage;
    private StickerOverlayContainer overlayContainer;
    private SurfaceView surfaceView;
    private View backButton;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    /**
     * Set once surfaceDestroyed fires and never reset in this class; from then on onStop leaves
     * releasing the player to surfaceDestroyed.
     */
    private boolean surfaceWasDestroyed = false;
    /**
     * Null until the intent supplies it or rendering emits it; playVideo returns without doing
     * anything while it is null.
     */
    String videoPath;
    private StickerOverlayWorker.OverlayRequest overlayRequest;
    private StickerOverlayWorker worker;
    private Bitmap backgroundBitmap;
    /**
     * Created only when the video must be rendered; it disposes itself on completion, and
     * onDestroy disposes it if rendering is still running.
     */
    private ProgressObserver<String> videoObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_video);

        previewImage = (CustomImageView) findViewById(R.id.preview);
        progressView = (DonutProgress) findViewById(R.id.progress);

        shareSnaapppyButton = findViewById(R.id.share_cysavik);
        shareInstaButton = findViewById(R.id.share_insta);

        shareVkButton = findViewById(R.id.share_vk);

        // Outside the Russian locale the VK button is hidden and gets no listener, and
        // updateShareState skips it as well.
        if (AppUtils.isRussianLocale()) {
            shareVkButton.setOnClickListener(this);
        } else {
            shareVkButton.setVisibility(View.GONE);
        }
        shareFbButton = findViewById(R.id.share_fb);
        shareAllButton = findViewById(R.id.share_all);

        shareSnaapppyButton.setOnClickListener(this);
        shareInstaButton.setOnClickListener(this);

        shareFbButton.setOnClickListener(this);
        shareAllButton.setOnClickListener(this);

        shareTopHint = findViewById(R.id.share_top_hint);
        shareProgress = findViewById(R.id.share_progress);
        shareProgress.setVisibility(View.GONE);

        shareBottomHint = findViewById(R.id.share_bottom_hint);
        shareBottomHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the hashtag on the clipboard so the user can paste it into whatever app
                // they share to.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("#Cysavik_messenger", "#Cysavik_messenger");
                clipboard.setPrimaryClip(clip);

                MessageHelper.showToast(getString(R.string.text_copied));
            }
        });


        bottomContainer = findViewById(R.id.bottom_container);
        backButton = findViewById(R.id.back);
        assert backButton != null;
        backButton.setOnClickListener(this::onBackButtonClicked);

        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done finishes with result 1001 and asks the media scanner to index the file so
                // other apps can find it.
                finishWithResult(1001);
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{videoPath}, null, null);
            }
        });

        titleView = (TextView) findViewById(com.cysavik.cnsn.R.id.title);
        surfaceView = (SurfaceView) findViewById(R.id.texture_view);
        // Drawing the surface on top with a transparent pixel format keeps the video above the
        // blurred preview image behind it.
        surfaceView.setZOrderOnTop(true);
        surfaceHolder = surfaceView.getHolder();
        // The buffer is fixed at 720x720 whatever the view's size, and the surface scales it to
        // the view.
        surfaceHolder.setFixedSize(720, 720);
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        overlayContainer = (StickerOverlayContainer) findViewById(R.id.stickerOverlayContainer);


        // Posting defers layoutChildren(false) until after the first layout pass, when the overlay
        // container has its measured size.
        bottomContainer.post(this::resetOverlay);
        // The activity is passed as the worker's ProgressListener, so render progress arrives in
        // onProgress.
        worker = new StickerOverlayWorker(this);

        Intent intent = getIntent();
        if (intent != null) {
            overlayRequest = intent.getParcelableExtra("request");
            backgroundBitmap = intent.getParcelableExtra("background");
            if (backgroundBitmap != null) {
                // The preview behind the video is a blurred copy of the background bitmap, with
                // blur radius 5.
                previewImage.setImageBitmap(AppUtils.blurBitmap(backgroundBitmap, 5));
            }
            videoPath = intent.getStringExtra("video_path");
        }

        // With a ready path the screen opens straight in share mode; without one it shows progress
        // and starts rendering.
        if (videoPath != null) {
            doneButton.setVisibility(View.VISIBLE);
            updateShareState(true);
        } else {
            doneButton.setVisibility(View.GONE);
            updateShareState(false);

            videoObserver = new ProgressObserver<String>() {
                @Override
                public void onNext(String result) {
                    // Each path that passes the debounce replaces videoPath and enables the share
                    // buttons.
                    videoPath = result;
                    updateShareState(true);
                }

                @Override
                public void onComplete() {
                    // On completion the path exists, so Done is shown and playback can start; the
                    // observer then disposes itself.
                    doneButton.setVisibility(View.VISIBLE);
                    playVideo(surfaceHolder);
                    videoObserver.dispose();
                }

                @Override
                public void onError(Throwable e) {
                    new StringBuilder("onError ").append(e);

                    // A render failure shows a toast and finishes with the same result code, 1001,
                    // that Done uses.
                    MessageHelper.showToast(getString(R.string.something_wrong));

                    setResult(1001);
                    finish();
                }
            };
            // debounce forwards an item only after 150 ms pass with no newer one, so a quick burst
            // of emissions reaches onNext as its last item only.
            worker.render(overlayRequest)
                    .debounce(150, TimeUnit.MILLISECONDS)
                    .subscribe(videoObserver);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the path, request and background under the same keys onCreate reads from the
        // intent.
        if (videoPath != null) {
            outState.putString("video_path", videoPath);
        }
        outState.putParcelable("request", overlayRequest);
        outState.putParcelable("background", backgroundBitmap);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    private void onBackButtonClicked(View view) {
        // Unlike onBackPressed, this button finishes with result 0 without deleting the video
        // file.
        finishWithResult(0);
        GoogleAnalyticsTracker.sendEvent("Video overlay share video", "Screen closed", "Button back");
    }

    private void resetOverlay() {
        overlayContainer.layoutChildren(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            // Only pauses; onResume starts the same player again.
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        new StringBuilder("onResume mMediaPlayer exist = ").append(mediaPlayer != null);
        surfaceHolder.addCallback(this);

        // An existing player is resumed. Otherwise playVideo starts one, and it does nothing
        // while rendering has not produced a path yet.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            playVideo(surfaceHolder);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // If stop throws, the player is released and dropped right away, so releaseMediaPlayer
            // below finds nothing to stop.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        // The player is released here only while surfaceDestroyed has not fired; after that,
        // surfaceDestroyed releases it.
        if (!surfaceWasDestroyed) {
            releaseMediaPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels any FFmpeg job still running, releases the wrapper and clears the worker's
        // listener reference to this activity before the player is released.
        FFmpegWrapper.getInstance(this).cancel();
        FFmpegWrapper.release();
        worker.listener = null;
        releaseMediaPlayer();

        if (surfaceHolder != null) {
            // Unregisters the surface callback and releases the surface so no later surface event
            // reaches this destroyed activity.
            surfaceHolder.removeCallback(this);
            surfaceHolder.getSurface().release();
        }

        // On a configuration change the saved state hands the same bitmap to the recreated screen.
        if (backgroundBitmap != null && !isChangingConfigurations()) {
            backgroundBitmap.recycle();
        }

        // Disposes the render observer only if it has not already disposed itself on completion.
        if (videoObserver != null && !videoObserver.isDisposed()) {
            videoObserver.dispose();
        }
    }

    /**
     * The field is always cleared, even if stop or release throws, so the next playVideo call
     * builds a fresh player.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {

        } finally {
            mediaPlayer = null;
        }
    }


    /**
     * finished=true shows the hints and back button, hides the donut, sets the share title,
     * enables the share buttons with full alpha and switches to the toolbar colour; false reverses
     * each of these.
     */
    private void updateShareState(boolean finished) {
        shareTopHint.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        shareBottomHint.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        // While rendering, the back button is removed from the layout (GONE) rather than just
        // hidden like the hints.
        backButton.setVisibility(finished ? View.VISIBLE : View.GONE);

        progressView.setVisibility(finished ? View.INVISIBLE : View.VISIBLE);

        titleView.setText(getString(finished ? R.string.share_video : R.string.gen_video));

        AppUtils.setEnabledWithAlpha(shareSnaapppyButton, finished);
        AppUtils.setEnabledWithAlpha(shareInstaButton, finished);
        AppUtils.setEnabledWithAlpha(shareFbButton, finished);
        AppUtils.setEnabledWithAlpha(shareAllButton, finished);
        if (AppUtils.isRussianLocale()) {
            AppUtils.setEnabledWithAlpha(shareVkButton, finished);
        }
        if (finished) {
            bottomContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_color));


            GestureState state = CysavikApp.getInstance().getSyncHelper();

            // The flag lives on the app-wide GestureState, so the unique "created" event is sent
            // only while that flag is still false; its label depends on whether the request
            // carries audio.
            if (!state.overlayVideoCreated) {
                state.overlayVideoCreated = true;
                GoogleAnalyticsTracker.sendEvent("Video overlay share video", "Overlay video created (unique)", overlayRequest.audio == null ? "No sound" : "Sound");
            }

            GoogleAnalyticsTracker.sendScreenView("Video overlay share video");
        } else {
            bottomContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.overlay_camera_bottom_color));
        }
    }

    private void playVideo(SurfaceHolder surfaceHolder) {
        // Returns early with no path or with a player already playing; otherwise it builds a new
        // player bound to the given holder.
        if (videoPath == null || (mediaPlayer != null && mediaPlayer.isPlaying())) {
            return;
        }
        try {
            new StringBuilder("playVideo holder exist ").append(surfaceHolder != null);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(videoPath);
            // prepare is synchronous, so this call waits until the file is opened and ready before
            // looping playback starts.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();

            new StringBuilder("playVideo ").append(mediaPlayer.getDuration());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the current holder and tries playback, which succeeds here once a path exists; the
        // isPlaying check stops a second start when onResume already began playing.
        surfaceHolder = holder;
        playVideo(holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marks the surface as gone so onStop stops releasing the player, and releases it now
        // because its display surface no longer exists.
        surfaceWasDestroyed = true;
        releaseMediaPlayer();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void onBackPressed() {
        if (!shareClicked && videoPath != null) {
            // The rendered file is deleted when the user leaves without sharing; after any share
            // tap it is kept.
            new File(videoPath).delete();
        }
        finishWithResult(0);
        GoogleAnalyticsTracker.sendEvent("Video overlay share video", "Screen closed", "Back");
    }

    /**
     * Calls super.onBackPressed directly, so finishing here does not run this class's
     * onBackPressed and never deletes the file.
     */
    public final void finishWithResult(int i) {
        setResult(i);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        shareClicked = true;
        String action;
        switch (view.getId()) {
            // Listeners are set only on the five share buttons, so the default branch serves
            // share_all with the generic share intent.
            default:
                AppUtils.shareVideo(this, videoPath);
                action = "Default";
                break;
            case R.id.share_insta:
                AppUtils.shareVideoToInstagram(this, videoPath);
                action = "Instagram";
                break;
            case R.id.share_fb:
                AppUtils.shareVideoToFacebook(this, videoPath);
                action = "Facebook";
                break;
            case R.id.share_cysavik:
                AppUtils.shareVideoToCysavik(this, videoPath);
                action = "Cysavik";
                break;
            case R.id.share_vk:
                // The dialog opens directly only when VK is logged in and sharedLink holds the
                // scope string stored by a successful login in onActivityResult; otherwise login
                // starts and the marker is cleared until that login succeeds.
                if (VKSdk.isLoggedIn() && "friends, video, wall".equals(CysavikApp.getInstance().sharedLink)) {
                    showVkShareDialog(videoPath);
                } else {
                    VKSdk.login(this, new String[]{"friends, video, wall"});
                    CysavikApp.getInstance().sharedLink = "";
                }
                action = "VK";
                break;
        }
        GoogleAnalyticsTracker.sendEvent("Video overlay share video", "Button share pressed", action);

    }

    private void showVkShareDialog(String videoPath){
        AlertDialog.Builder builder = new AlertDialog.Builder(GenerateVideoActivity.this, R.style.startJustifyTheme);
        builder.setMessage(getString(R.string.sharevk_msg))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.sharevk_cancel),
                        (dialog, id) -> {
                            GenerateVideoActivity.cancelDialog(dialog, id);
                        })
                .setPositiveButton(getString(R.string.sharevk_ok),
                        (dialog, id) -> {
                            uploadToVk(videoPath, dialog, id);
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The message view is looked up after show and resized to 16 only if it is found.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (null != textView)
            textView.setTextSize(16);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void uploadToVk(String videoPath, DialogInterface dialog, int id) {
        // Hides the video and shows the progress view while the upload runs on an IO thread
        // through ApiService; both result handlers restore the two views.
        surfaceView.setVisibility(View.INVISIBLE);
        shareProgress.setVisibility(View.VISIBLE);
        ApiService.getInstance().subscribeOnIo(ApiService.getInstance().shareVideoToVkAsync(videoPath),
                (result) -> onVkUploadResult(result),
                (error) -> onVkUploadError(error));
    }

    private void onVkUploadResult(Boolean result) throws Exception {
        new StringBuilder("result = ").append(result);
        surfaceView.setVisibility(View.VISIBLE);
        shareProgress.setVisibility(View.GONE);
        // A false result from the upload call gets the same error toast as a thrown error.
        if (result) {
            Toast.makeText(this, getString(R.string.sharevk_done), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.sharevk_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void onVkUploadError(Throwable throwable) throws Exception {
        Toast.makeText(this, getString(R.string.sharevk_error), Toast.LENGTH_SHORT).show();
        surfaceView.setVisibility(View.VISIBLE);
        shareProgress.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk gets the first chance at the result; only request codes it does not handle fall
        // through to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback() {
            @Override
            public void onResult(Object o) {
                // After a successful login the share dialog opens at once, and the stored scope
                // string lets the next VK tap skip login.
                showVkShareDialog(videoPath);
                CysavikApp.getInstance().sharedLink = "friends, video, wall";
            }

            @Override
            public void onError(VKError vkError) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onProgress(int progress) {
        // Forwards the worker's render progress to the donut view.
        progressView.setProgress(progress);
    }
}
