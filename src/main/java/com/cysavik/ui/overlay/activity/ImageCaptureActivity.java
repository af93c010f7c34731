/*
 * Lets the user choose a gallery photo or take a camera photo, then passes a cropped copy to
 * StickerOverlayActivity. The screen has two modes, 0 for gallery and 1 for camera. setMode swaps
 * the fragment in R.id.container between an ImageOverlayFragment and a CameraOverlayFragment, and
 * it keeps at most one of the two fragment fields non-null. Next takes the crop from whichever
 * fragment is held, writes it to MediaStorage's temp image file and starts the sticker screen for
 * request code 1001; a 1001 result closes this screen as well. Permission results, result code 210
 * and the CaptureMechanism.ResultView callbacks feed images into the gallery fragment, and a
 * stored boolean decides whether the tutorial popup is shown.
 */
package com.cysavik.ui.overlay.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.BaseMediaActivity;
import com.cysavik.ui.overlay.camera.CameraOverlayFragment;
import com.cysavik.ui.overlay.camera.ImageOverlayFragment;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.ui.view.popup.CustomPopup;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.PermissionUtils;

import java.io.File;

public class ImageCaptureActivity extends BaseMediaActivity implements CaptureMechanism.ResultView {
    /**
     * Preference key that onCreate sets to true the first time this screen opens; the put only
     * runs while the stored value is still false.
     */
    private static final String KEY_HAS_INITIALISED = "asdasdasd12335rt1";

    private FrameLayout stubContainer;
    private ImageView stubIcon;
    private ImageOverlayFragment cropFragment;

    /**
     * setMode assigns this only after the fragment swap, so inside setMode the field still holds
     * the previous mode.
     */
    private int mode = 0; // 0 - gallery 1 - camera

    private CameraOverlayFragment cameraFragment;

    private TextView nextButton;
    private CustomImageView backButton;
    private ImageView galleryButton, cameraButton;
    private TextView titleView;

    /**
     * Kept so onBackPressed can close the popup before leaving, and so showTutorial does not build
     * a second popup while one is showing.
     */
    private ActivityPopupWindow<ImageCaptureActivity> tutorialPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_capture);

        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean(KEY_HAS_INITIALISED, false)) {
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean(KEY_HAS_INITIALISED, true);
        }

        nextButton = ((TextView) findViewById(R.id.action));
        nextButton.setText(getString(R.string.next));
        nextButton.setOnClickListener(v -> {

            Bitmap bitmap = null;

            // cropFragment is checked first, but setMode nulls the other field, so at most one of
            // the two is set here.
            if (cropFragment != null) {
                bitmap = cropFragment.photoView.getCroppedImage();
            } else if (cameraFragment != null) {
                bitmap = cameraFragment.getCroppedBitmap();
            }

            // With no fragment or no crop, a non-fatal report is sent and the user stays on this
            // screen.
            if (bitmap == null) {
                CysavikApp.reportNonFatal(new IllegalStateException("crappedImage == null"));
                return;
            }

            if (mode == 0) {
                GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Button next pressed");
            } else {
                GoogleAnalyticsTracker.sendEvent("Video overlay take photo", "Button next pressed");
            }

            // StickerOverlayActivity hands this same temp file path to its DragStickerFragment, so
            // the bitmap must be written before that activity starts.
            File tempImage = MediaStorage.getTempImageFile();
            AppUtils.writeBitmapToUri(bitmap, getContentResolver(), Uri.fromFile(tempImage), tempImage);

            Intent intent = new Intent(getActivity(), StickerOverlayActivity.class);
            // StickerOverlayActivity sets result 1001 once video generation reports 1001, and
            // onActivityResult then finishes this screen, so the whole flow closes together.
            startActivityForResult(intent, 1001);
        });

        backButton = ((CustomImageView) findViewById(R.id.back));
        backButton.setOnClickListener(this::onBackClicked);

        stubIcon = ((ImageView) findViewById(R.id.stub_icon));
        stubContainer = ((FrameLayout) findViewById(R.id.stub));
        stubContainer = ((FrameLayout) findViewById(R.id.stub));
        titleView = ((TextView) findViewById(com.cysavik.cnsn.R.id.title));

        galleryButton = ((ImageView) findViewById(R.id.button_gallery));
        cameraButton = ((ImageView) findViewById(R.id.button_camera));

        galleryButton.setOnClickListener(this::onGalleryClicked);
        cameraButton.setOnClickListener(this::onCameraClicked);

        TinyDbWrap.TinyDbHolder.getInstance();
        // The flag defaults to true, so the tutorial shows until it is dismissed. It is posted 500
        // ms later on the main handler, and showTutorial re-checks isFinishing before it shows.
        if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("zvdagdqqrtwrt", true)) {
            CysavikApp.getInstance().mainHandler.postDelayed(this::showTutorial, 500L);
        }

        // Gallery mode is set up only on a fresh start; the fragment manager brings back the
        // earlier fragment when state is restored.
        if (!mFragmentRestoreFromSavedInstanceState) {
            setMode(0);
        }

        // The gallery button is marked selected whatever the mode, including after a restore.
        galleryButton.setSelected(true);
    }

    private void onBackClicked(View v) {
        // The event is still sent after finish(), and the current mode picks its category.
        finish();
        if (mode == 0) {
            GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Screen closed", "Button X");
        } else {
            GoogleAnalyticsTracker.sendEvent("Video overlay take photo", "Screen closed", "Button X");
        }
    }

    private void onGalleryClicked(View v) {
        if (mode == 0) {
            return;
        }
        setMode(0);
        GoogleAnalyticsTracker.sendEvent("Video overlay take photo", "Button gallery pressed");
    }

    private void onCameraClicked(View v) {
        if (mode == 1) {
            return;
        }

        // On Android 6 and later, if PermissionUtils reports the camera permission missing, the
        // switch stops here. A later grant under request code 103 reaches selectCamera through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)) {
                return;
            }
        }
        setMode(1);
        GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Button camera pressed");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The current crop is read before the fragment is replaced. Example: in camera mode, a gallery
     * tap takes cameraFragment.getCroppedBitmap() into the new ImageOverlayFragment's bitmap, and
     * onFirstMediaLoaded then skips loading the first gallery file. A switch to camera drops the
     * image.
     */
    private void setMode(int mode) {

        Bitmap image = null;

        if (cropFragment != null) {
            image = cropFragment.photoView.getCroppedImage();
        } else if (cameraFragment != null) {
            image = cameraFragment.getCroppedBitmap();
        }

        if (mode == 0) {
            // In gallery mode the stub shows only while the storage read permission is reported
            // granted; camera mode always shows it. hideStub later fades it out.
            if (!PermissionUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                stubContainer.setVisibility(View.GONE);
            } else {
                stubIcon.setImageResource(R.drawable.selector_gallery_button);
                stubContainer.setVisibility(View.VISIBLE);
            }
        } else {
            stubIcon.setImageResource(R.drawable.selector_camera_button);
            stubContainer.setVisibility(View.VISIBLE);
        }

        if (mode == 0) {
            galleryButton.setSelected(true);
            cameraButton.setSelected(false);
            titleView.setText(getString(R.string.overlay_title_gallery));

            // Only the gallery branch enables Next; the camera branch leaves the button in its
            // earlier state.
            setNextEnabled(true);

            cameraFragment = null;
            cropFragment = new ImageOverlayFragment();
            cropFragment.bitmap = image;
            // commit() runs asynchronously, so the new fragment is not yet attached when setMode
            // returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, cropFragment, ImageOverlayFragment.class.getName()).commit();
        } else {

            galleryButton.setSelected(false);
            cameraButton.setSelected(true);

            titleView.setText(getString(R.string.overlay_title_camera));

            cropFragment = null;
            cameraFragment = new CameraOverlayFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, cameraFragment, CameraOverlayFragment.class.getName()).commit();
        }

        this.mode = mode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 84 is logged under the choose-photo category. A grant hides the stub in the
        // gallery fragment's attachment view, if that fragment is present.
        if (requestCode == 84) {
            String result = "Denied";
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result = "Allowed";
                if (cropFragment != null) {
                    cropFragment.attachmentFragment.setStubVisible(false);
                }
            }

            GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Permission", result);
        } else if (requestCode == 103) // camera
        {
            String result = "Denied";

            // The camera request counts as allowed only when every result is granted. Example:
            // [granted, denied] gives granted = 1, which is not 2, so the result is "Denied" and
            // the camera is not selected. An empty array is also "Denied".
            if (grantResults.length > 0) {

                int granted = 0;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_GRANTED) {
                        granted++;
                    }
                }

                if (granted == grantResults.length) {
                    result = "Allowed";
                    CysavikApp.getInstance().mainHandler.postDelayed(this::selectCamera, 300L);
                }
            }

            GoogleAnalyticsTracker.sendEvent("Video overlay take photo", "Permission", result);
        }
    }

    private void selectCamera() {
        setMode(1);
    }

    @Override
    public void onBackPressed() {
        // While the tutorial is open, Back only closes it; a second Back leaves the screen.
        if (tutorialPopup != null && tutorialPopup.isShowing()) {
            tutorialPopup.dismiss();
        } else {
            super.onBackPressed();
            if (mode == 0) {
                GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Screen closed", "Back");
            } else {
                GoogleAnalyticsTracker.sendEvent("Video overlay take photo", "Screen closed", "Back");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // No return follows finish(), so the code-210 check below still runs.
        if (requestCode == 1001 && resultCode == 1001) {
            finish();
        }

        // Result code 210 carries a picked image Uri under the key shown. It is applied only while
        // the gallery fragment is held, and the request code is not checked.
        if (resultCode == 210) {

            Bundle bundle = data.getExtras();
            Uri imageUri = bundle.getParcelable("sadfadfasdfsadf89sdf");
            if (imageUri != null && cropFragment != null) {
                File imageFile = new File(imageUri.getPath());
                cropFragment.setImageFile(imageFile);
                GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Image changed");
            }
        }
    }

    /**
     * Stores false so later visits do not show the tutorial; the popup's own onDismiss stores the
     * same value.
     */
    private void onTutorialDismissed(View view) {
        tutorialPopup.dismiss();
        GoogleAnalyticsTracker.sendEvent("Video overlay tutorial", "Tutorial clicked");
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("zvdagdqqrtwrt", false);
    }

    public final void setNextEnabled(boolean enabled) {
        AppUtils.setEnabledWithAlpha(nextButton, enabled);
    }

    @Override
    public final boolean isAlive() {
        return false;
    }

    /**
     * Opens GalleryActivity with request code 100 and false under the key shown. Its reply is
     * handled by the resultCode 210 branch of onActivityResult.
     */
    @Override
    public final void onCancelled() {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("8fa7s87d9f8798ds7a9f87", false);
        startActivityForResult(intent, 100);
        GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Button folders pressed");
    }

    @Override
    public final void onFileReceived(File file, String fileName) {
        if (cropFragment != null) {
            cropFragment.setImageFile(file);
            GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Image changed");
        }
    }

    @Override
    public final void onMediaReceived(Uri uri, String mediaType, Double duration) {

    }

    @Override
    public final void onFirstMediaLoaded(@Nullable String path) {
        if (this.cropFragment != null) {
            ImageOverlayFragment cropFragment = this.cropFragment;
            // only load the file when no image was handed over before
            if (cropFragment.bitmap == null && !TextUtils.isEmpty(path)) {
                cropFragment.setImageFile(new File(path));
            }
            // The fragment's activity is non-null only while the fragment is attached. During a
            // saved-state restore the stub is left as it is.
            FragmentActivity activity = cropFragment.getActivity();
            if (activity != null) {
                ImageCaptureActivity captureActivity = (ImageCaptureActivity) activity;
                if (!captureActivity.isSavedInstanceState()) {
                    captureActivity.hideStub();
                }
            }
        }
    }

    @Override
    public final void prepareCropIntent(Intent intent) {

    }

    @Override
    public final void onPhotoReady() {

    }

    /**
     * Fades the stub from alpha 1 to 0 over 200 ms and sets it GONE only in onAnimationEnd. An
     * AlphaAnimation does not change the view's real visibility, so without that step the stub
     * would reappear once the fade ends.
     */
    public final void hideStub() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        stubContainer.setAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {

            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                stubContainer.setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });
        animation.start();
    }

    /**
     * Builds the popup from view_overlay_popup, gives both text views the medium typeface and
     * wires the close button to onTutorialDismissed.
     */
    private void showTutorial() {
        if (tutorialPopup == null || !tutorialPopup.isShowing()) {
            final ViewGroup group = (LinearLayout) getLayoutInflater().inflate(R.layout.view_overlay_popup, null);

            final TextView title = (TextView) group.findViewById(R.id.title_text);
            AppFonts.InstanceHolder.getInstance().applyMediumTypeface(title);
            final TextView closeBtn = (TextView) group.findViewById(R.id.create);
            AppFonts.InstanceHolder.getInstance().applyMediumTypeface(closeBtn);

            closeBtn.setOnClickListener(this::onTutorialDismissed);

            tutorialPopup = new CustomPopup<ImageCaptureActivity>(this, new CustomPopup.PopupHost() {
                @NonNull
                @Override
                public ViewGroup getContainer() {
                    return group;
                }

                @Nullable
                @Override
                public String getText() {
                    return null;
                }

                @Override
                public void onDismiss() {
                    // Closing through the popup also clears the flag, so the tutorial does not
                    // return on later visits.
                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("zvdagdqqrtwrt", false);
                }

                @Override
                public long getDelay() {
                    return 0;
                }
            });

            // Stops if the activity is finishing or the popup finds no showable activity for the
            // decor view. In that case the analytics event is not sent either.
            if (isFinishing() || tutorialPopup.getActivityIfShowable(getWindow().getDecorView()) == null) return;
            GoogleAnalyticsTracker.sendEvent("Video overlay tutorial");
            tutorialPopup.showSafely(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
