/*
 * Shows a just-saved video looping on a surface over a background bitmap, with buttons to share it
 * to several targets, including an in-app VK upload. The caller passes the file path and bitmap as
 * extras, and only the accept button sets result code 360 before finishing. Playback is driven
 * from two sides: onResume resumes the existing player or builds one, while the SurfaceHolder
 * callbacks build one when a surface appears and release it when the surface is destroyed. VK
 * sharing runs login through onActivityResult, then a confirm dialog, then an RxJava upload whose
 * Disposable is disposed in onDestroy.
 */
package com.pribelio.presentation.onlineeditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.config.VkConfig;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.view.StickerOverlayContainer;
import com.cysavik.util.AppUtils;
import com.vk.sdk.VKSdk;

import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) public class SharingVideoActivity extends LifecycleActivity implements SurfaceHolder.Callback, View.OnClickListener {
    public static final String TAG = "SharingVideoActivity";
    protected SurfaceView videoSurface;
    public StickerOverlayContainer resizableContainer;
    public View descriptionView;
    public View bottomView;
    private String videoPath;
    private Bitmap bgBitmap;
    private SurfaceHolder surfaceHolder;
    /**
     * Null until startPlayback builds a player and again after releasePlayer; onPause, onResume
     * and surfaceCreated test it before use.
     */
    private MediaPlayer mediaPlayer;
    public ImageView closeButton;
    private View progressView;
    /**
     * Holds the VK upload subscription so onDestroy can dispose it if it is still running.
     */
    private io.reactivex.disposables.Disposable disposable;
    private View snaapButton;
    /**
     * These extra keys are also used as the saved-state keys in onSaveInstanceState.
     */
    private static String EXTRA_PATH = "path";
    private static String EXTRA_BG_BITMAP = "bg_bitmap";

    private View muteButton;

    public static void start(Activity activity, String path,  Bitmap bitmap) {
        launchForResult(activity, path, bitmap, SharingVideoActivity.class);
    }

    /**
     * Takes the activity class as a parameter so another class can be launched with the same
     * extras; the caller's onActivityResult sees request code 300.
     */
    public static void launchForResult(Activity activity, String path, Bitmap bgBitmap, Class<?> clss) {
        Intent intent = new Intent(activity, clss);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_BG_BITMAP, bgBitmap);
        activity.startActivityForResult(intent, 300);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat on, the window may extend past the screen decorations; together with
        // FLAG_FULLSCREEN below, the screen has no status bar area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video_sharig);

        findViewById(R.id.change_hero_img).setVisibility(View.GONE);
        findViewById(R.id.coming_soon).setVisibility(View.GONE);

        progressView = findViewById(R.id.share_progress);
        resizableContainer = findViewById(R.id.resizable_container);
        resizableContainer.setAspectRatio(getAspectRatio());

        videoSurface = findViewById(R.id.surfaceView);
        // Keeps the video surface beneath the window's other views rather than above them.
        videoSurface.setZOrderOnTop(false);

        videoPath = getIntent().getStringExtra(EXTRA_PATH);

        descriptionView = findViewById(R.id.editor_sharing_description);
        bottomView = findViewById(R.id.editor_sharing_bottom);

        // The bitmap extra may be missing, in which case the background image view is left empty.
        bgBitmap = getIntent().getParcelableExtra(EXTRA_BG_BITMAP);
        ImageView bg = findViewById(R.id.bg);
        bg.setImageBitmap(bgBitmap);

        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // On the API levels this class requires, the system sets the surface type itself and
        // ignores this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        findViewById(R.id.another_clip).setVisibility(View.VISIBLE);
        findViewById(R.id.record_btn).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.another_clip_text)).setText(getString(R.string.videoeditor_another_clip));


        snaapButton = findViewById(R.id.snaap_btn);
        snaapButton.setOnClickListener(this::onSnaapClick);
        // Starts disabled and becomes enabled the first time any share button reaches onClick.
        AppUtils.setEnabledWithAlpha(snaapButton, false);

        View changeEditorView = findViewById(R.id.change_editor_view);
        changeEditorView.setVisibility(View.GONE);

        findViewById(R.id.change_hero).setVisibility(View.GONE);

        closeButton = findViewById(R.id.close_sharing);
        closeButton.setOnClickListener(this::onCloseClick);

        View acceptButton = findViewById(R.id.accept_sharing);
        acceptButton.setOnClickListener(this::onAcceptClick);

        View playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this::onPlayClick);

        muteButton = findViewById(R.id.mute);
        muteButton.setOnClickListener(this::onMuteClick);

        findViewById(R.id.share_cysavik).setOnClickListener(this);
        findViewById(R.id.share_inst).setOnClickListener(this);
        View shareVkView = findViewById(R.id.share_vk);
        // VK sharing is only offered for the supported device languages
        if (VkConfig.VK_LANGUAGES.contains(Locale.getDefault().getLanguage())) {
            shareVkView.setOnClickListener(this);
        } else {
            shareVkView.setVisibility(View.GONE);
        }
        findViewById(R.id.share_all).setOnClickListener(this);

        // Deferred through the view's message queue so hideOverlay runs after onCreate has
        // returned.
        resizableContainer.post(this::hideOverlay);

        int navBarHeight = AppUtils.getNavBarHeight(getWindowManager());
        boolean hasNavBar = AppUtils.hasNavigationBar(getResources());

        new StringBuilder("navBarHeight ").append(navBarHeight).append(" hasNavBar ").append(hasNavBar);
        // Only when a navigation bar exists and reports a nonzero height is the container lifted,
        // e.g. a 144-pixel bar gives a 144-pixel bottom margin; the cast assumes the container
        // sits in a FrameLayout.
        if (hasNavBar && navBarHeight!=0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)resizableContainer.getLayoutParams();
            params.bottomMargin = navBarHeight;
            resizableContainer.setLayoutParams(params);
        }

        MessageHelper.showStringToast(R.string.video_gallery_saved, 0);

        // Sets the app-wide flag to true on the first open; later opens leave it as is.
        if (!CysavikApp.getInstance().getSyncHelper().sharingOpened) {
            CysavikApp.getInstance().getSyncHelper().sharingOpened = true;
        }
    }

    private void onSnaapClick(View view) {
        finish();
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onAcceptClick(View view) {
        // The result is set before finish so it reaches the launching activity; the app-wide
        // pendingShare is cleared afterwards.
        setResult(360);
        finish();
        CysavikApp.getInstance().pendingShare = null;
    }

    private void onPlayClick(View view) {
        // The play button's alpha doubles as the play state: 0 means playing with the button
        // hidden, so a tap pauses and fades it in; 1 means paused, so a tap starts playback and
        // fades it out. While the 200 ms fade runs the alpha is in between, so taps are ignored
        // until it ends.
        if (view.getAlpha() == 0) {
            mediaPlayer.pause();
            view.animate().setDuration(200).alpha(1);
        } else if (view.getAlpha() == 1) {
            mediaPlayer.start();
            view.animate().setDuration(200).alpha(0);
        }

    }


    private void onMuteClick(View v) {
        // The selected state is the mute flag; startPlayback reads it again so a rebuilt player
        // stays muted.
        if (v.isSelected()) {
            v.setSelected(false);
            mediaPlayer.setVolume(1,1);
        } else {
            v.setSelected(true);
            mediaPlayer.setVolume(0,0);
        }
    }

    private void hideOverlay() {
        resizableContainer.layoutChildren(false);
    }

    /**
     * Only pauses; the player itself is released in surfaceDestroyed when the surface goes away.
     */
    @Override public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override public void onResume() {
        super.onResume();
        new StringBuilder("onResume mMediaPlayer exist = ").append(mediaPlayer != null);
        surfaceHolder.addCallback(this);
        // A surviving player resumes where it paused; otherwise startPlayback builds one, and
        // surfaceCreated tries again later if it is not playing by then.
        if (mediaPlayer != null) {
            mediaPlayer.start();
        } else {
            startPlayback(surfaceHolder);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, videoPath);
        outState.putParcelable(EXTRA_BG_BITMAP, bgBitmap);
        super.onSaveInstanceState(outState);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Clearing sharedLink means the VK branch of onClick no longer matches VK_SHARE_KEY until
        // it is set again, so the next VK tap goes through login.
        releasePlayer();
        CysavikApp.getInstance().sharedLink = "";
        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
            surfaceHolder.getSurface().release();
        }
        if (disposable!=null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * The finally block nulls the field even when release throws, so later checks see no player;
     * the display is detached before release.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mediaPlayer = null;
        }
    }

    /**
     * Does nothing without a path and leaves a playing player alone. Otherwise it releases any old
     * player, then prepares a new one synchronously from the file, loops it, mutes it if the mute
     * button is selected and starts it. Any exception, e.g. a missing file or a surface not ready,
     * is swallowed; the unstarted player stays in the field and is replaced on the next attempt
     * because it is not playing.
     */
    private void startPlayback(SurfaceHolder holder) {
        if (videoPath == null) {
            return;
        }

        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            try {
                new StringBuilder("playVideo holder exist ").append((holder != null));
                releasePlayer();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDisplay(holder);
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepare();
                mediaPlayer.setLooping(true);
                if (muteButton.isSelected()) {
                    mediaPlayer.setVolume(0,0);
                }
                mediaPlayer.start();
                new StringBuilder("playVideo ").append(mediaPlayer.getDuration());
            } catch (Exception e) {
                new StringBuilder("playVideo error ").append(e.getMessage());
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the field on the live holder, then builds playback unless a player is already
        // running.
        surfaceHolder = holder;
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            startPlayback(holder);
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //nothing to do
    }

    /**
     * The player must not outlive its surface, so it is released here and rebuilt in
     * surfaceCreated or onResume.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        releasePlayer();
    }

    @Override public void onClick(View v) {
        AppUtils.setEnabledWithAlpha(snaapButton, true);
        switch (v.getId()) {
        case R.id.share_cysavik:
            AppUtils.shareVideoToCysavik(this, videoPath);
            CysavikApp.getInstance().pendingShare = null;
            break;
        case R.id.share_inst:
            AppUtils.shareVideoToInstagram(this, videoPath);
            break;
        case R.id.share_fb:
            AppUtils.shareVideoToFacebook(this, videoPath);
            break;
        case R.id.share_vk:

            // Shares straight away only if logged in and the app-wide sharedLink equals
            // VK_SHARE_KEY; otherwise login starts with that string as the single scope entry, and
            // onActivityResult shows the dialog when login succeeds.
            if (VKSdk.isLoggedIn() && VK_SHARE_KEY.equals(CysavikApp.getInstance().sharedLink)) {
                showVkShareDialog(videoPath);
            }  else {
                VKSdk.login(this, new String[]{VK_SHARE_KEY});

            }
            break;
        // Covers share_all and every other id through the generic share path.
        default:
            AppUtils.shareVideo(this, videoPath);
            break;
        }
    }
    /**
     * Scope string passed to VK login and compared with sharedLink to decide whether login can be
     * skipped.
     */
    private static final String VK_SHARE_KEY = "friends, video, wall";

    private void showVkShareDialog(String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.startJustifyTheme);
        builder.setMessage(getString(R.string.sharevk_msg))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.sharevk_cancel) , SharingVideoActivity::cancelDialog)
                .setPositiveButton(getString(R.string.sharevk_ok), (di, i) -> uploadToVk(path, di, i));
        AlertDialog alert = builder.create();
        alert.show();
        // The dialog's message view exists only after show(), so the text size is set afterwards
        // and the lookup is null-checked.
        TextView textView = (TextView) alert.findViewById(android.R.id.message);
        if (textView!=null) {
            textView.setTextSize(16);
        }
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Shows the progress view, then runs the upload through ApiService.subscribeOnIo with success
     * and error handlers, keeping the Disposable for onDestroy; the dialog and button arguments
     * are not used.
     */
    private void uploadToVk(String path, DialogInterface di, int d) {
        progressView.setVisibility(View.VISIBLE);
        ApiService.getInstance();
        disposable = ApiService.subscribeOnIo(ApiService.getInstance().shareVideoToVkAsync(path), this::onVkUploadResult,
                this::onVkUploadError);
    }

    /**
     * Both outcomes hide the progress view; true shows the done toast, false the error toast.
     */
    private void onVkUploadResult(Boolean result) throws Exception {
        new StringBuilder("result = ").append(result);
        progressView.setVisibility(View.GONE);
        if (result) {
            Toast.makeText(this, getString(R.string.sharevk_done), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.sharevk_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A thrown error gets the same toast as a false result.
     */
    private void onVkUploadError(Throwable throwable) throws Exception {
        Toast.makeText(this, getString(R.string.sharevk_error), Toast.LENGTH_SHORT).show();
        progressView.setVisibility(View.GONE);
    }

    /**
     * VKSdk sees every result first; the base class gets only the results VKSdk does not handle. A
     * successful login shows the share dialog, and a failed one changes nothing.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new com.vk.sdk.VKCallback<com.vk.sdk.VKAccessToken>() {
            @Override public final void onResult(com.vk.sdk.VKAccessToken result) {
                showVkShareDialog(videoPath);
            }

            @Override public final void onError(com.vk.sdk.api.VKError error) {

            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public float getAspectRatio() {
        // 3/4f forces float division and yields 0.75; in integers 3/4 would be 0.
        return 3/4f;
    }

    /**
     * Reports no status bar height, matching the full-screen window set in onCreate.
     */
    @Override public int getStatusBarHeight() {
        return 0;
    }
}
