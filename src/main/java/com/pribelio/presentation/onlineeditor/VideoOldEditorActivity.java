/*
 * Hosts VideoEditorFragment, adds close, flash and switch-camera controls, and asks for four
 * runtime permissions. The first launch shows an intro popup and asks for permissions once it is
 * dismissed; later launches ask at once. Any denied permission closes the screen. shareImage,
 * reached through ShareCallback because the fragment registers this activity as its presenter's
 * router, opens SharingVideoActivity for the given file and bitmap.
 */
package com.pribelio.presentation.onlineeditor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.ui.view.popup.CustomPopup;
import com.cysavik.util.AppUtils;
import com.pribelio.presentation.contract.ShareCallback;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2) public class VideoOldEditorActivity extends LifecycleActivity implements ShareCallback {
    private FlashBtn flashButton;
    private View nextButton;
    private VideoEditorFragment editorFragment;
    /**
     * All four must be granted; checkAndRequestPermissions is called with request code 107, which
     * onRequestPermissionsResult matches.
     */
    String[] requiredPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    private Handler handler;
    private ActivityPopupWindow popupDialog;
    @Override public void onCreate(Bundle savedInstanceState) {
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);
        handler = new Handler(Looper.getMainLooper());

        // Reuses a fragment the FragmentManager restored under its tag, so recreation does not add
        // a second copy.
        editorFragment = (VideoEditorFragment)getSupportFragmentManager().findFragmentByTag(VideoEditorFragment.class.getSimpleName());
        if (editorFragment == null) {
            editorFragment = (VideoEditorFragment)VideoEditorFragment.instantiate(this, VideoEditorFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.root, editorFragment, VideoEditorFragment.class.getSimpleName()).commit();
        }

        findViewById(R.id.editor_close).setOnClickListener(this::onCloseClick);

        flashButton = findViewById(R.id.editor_flash);
        flashButton.setStayUpForeverMode(true);

        findViewById(R.id.editor_switch_camera).setOnClickListener(this::onSwitchCameraClick);

        nextButton = findViewById(R.id.editor_next);
        AppUtils.setEnabledWithAlpha(nextButton, false);

        // the intro popup is shown only once, permissions are requested after it is dismissed
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdf34kkpvnpspdf=330", false)) {
            final LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.popup_online_editor, null);
            // Constant false, so getDelay always returns 1000 ms.
            final boolean noDelay = false;
            popupDialog = new CustomPopup<>(this,
                    new CustomPopup.PopupHost() {
                        @NonNull @Override public ViewGroup getContainer() {
                            return layout;
                        }

                        @Override public long getDelay() {
                            if (noDelay) {
                                return 0;
                            }
                            return 1000;
                        }

                        @Override public String getText() {
                            return null;
                        }

                        // Dismissal removes the back override first and only then asks for the
                        // permissions.
                        @Override public void onDismiss() {
                            setOnBackPressedListener(null);
                            checkAndRequestPermissions(requiredPermissions, 107);
                        }
                    });
            // While the popup is up, Back dismisses it instead of leaving the screen.
            setOnBackPressedListener(this::dismissPopup);
            // The flag is stored before the popup shows, so it appears at most once even if the
            // screen closes while it is open.
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("asdf34kkpvnpspdf=330", true);
            popupDialog.onPreShow();
        } else {
            checkAndRequestPermissions(requiredPermissions, 107);
        }
    }

    private void onCloseClick(View v) {
        finish();
    }

    private void onSwitchCameraClick(View v) {
        editorFragment.cameraView.sendCameraMessage();
        // The flash button refreshes a second later, after the camera switch has had time to
        // happen.
        flashButton.refreshDelayed(1000);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 107 the first denied permission finishes the activity; an empty results
        // array, as for a cancelled request, leaves the screen open.
        if (requestCode == 107 && grantResults.length > 0) {
            for (int res : grantResults) {
                if (res == PackageManager.PERMISSION_DENIED) {
                    finish();
                    return;
                }
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // A popup still showing is dismissed so its window does not outlive the activity; then the
        // flash controller is detached and queued handler work is dropped.
        if (popupDialog!=null && popupDialog.isShowing()) {
            popupDialog.dismiss();
        }
        flashButton.setFlashController(null);
        handler.removeCallbacksAndMessages(null);
    }

    @Override public final void shareImage(String file, Bitmap bitmap) {
        // Launched for result, so the sharing screen's result returns here under request code 300.
        SharingVideoActivity.start(this, file, bitmap);
    }

    private void dismissPopup() {
        popupDialog.dismiss();
    }

    @Override public void onBackPressed() {
        // A registered back listener, the popup's dismiss while it is up, takes over Back
        // entirely.
        if (mOnBackPressedListener!=null) {
            mOnBackPressedListener.doBack();
        } else {
            super.onBackPressed();
        }
    }
}
