/*
 * Shared editor screen that hosts two fragments in the content frame, a control panel and an
 * editor, and wires them together. On resume it passes the control panel, as editor view, and its
 * camera's flash controller through the host callbacks into the editor fragment. On devices below
 * the required API it shows a popup that closes the screen. Otherwise it shows a one-time intro
 * popup, then requests storage, camera and audio permissions, and starts the camera preview once
 * all are granted. Subclasses choose image or video mode, the preference key and the popup layout,
 * and must set progressView in onCreate.
 */
package com.pribelio.presentation;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.exception.NonFatalException;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BitmapCallbackActivity;
import com.cysavik.ui.activity.ImageRectCropActivity;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.ui.overlay.camera.DragStickerFragment.DragListener;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.ui.view.popup.CustomPopup;
import com.cysavik.util.AppUtils;
import com.pribelio.presentation.contract.ShareCallback;
import com.pribelio.presentation.onlineeditor.OnlineEditorFragment;
import com.pribelio.presentation.onlineeditor.SharingVideoActivity;
import com.pribelio.presentation.onlineeditor.VideoEditorFragment;

import dagger.android.AndroidInjection;

import java.io.InputStream;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public abstract class BaseEditorActivity extends BitmapCallbackActivity
        implements
        DragListener, ShareCallback, OnlineEditorFragment.OnlineEditorHost, VideoEditorFragment.EditorHost
{
    /**
     * Requested together under request code 107; onRequestPermissionsResult finishes the activity
     * if any one of them is denied.
     */
    protected static final String[] REQUIRED_PERMISSIONS = new String[] {
            permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE,
            permission.CAMERA,
            permission.RECORD_AUDIO
    };

    /**
     * Old-version popup; it is non-null only from its creation in onResume until
     * dismissInvitePopup clears it.
     */
    private ActivityPopupWindow invitePopup;
    /**
     * First-run intro popup created in checkCameraPermission; onPause dismisses it and clears the
     * field.
     */
    protected ActivityPopupWindow popupWindow;
    /**
     * Its handler carries the delayed popup shows, so onPause can cancel them by clearing that
     * handler's queue.
     */
    protected View progressView;

    private VideoEditorFragment controlPanelFragment;
    private OnlineEditorFragment editorFragment;

    @Override public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Injection runs before super.onCreate, and the title feature is requested before any
        // content is set, as Android requires.
        AndroidInjection.inject(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager restores fragments, so each is looked up by its
        // tag and only created when absent; the control panel is tagged with the simple class name
        // and the editor with the full name, and later lookups use the same forms.
        controlPanelFragment = (VideoEditorFragment) fragmentManager.findFragmentByTag(
                VideoEditorFragment.class.getSimpleName());
        if (controlPanelFragment == null)
        {
            controlPanelFragment = (VideoEditorFragment)
                    VideoEditorFragment.instantiate(this, VideoEditorFragment.class.getName());
            fragmentManager.beginTransaction()
                    .add(R.id.content, controlPanelFragment, VideoEditorFragment.class.getSimpleName())
                    .commit();
        }

        // The editor fragment reads "editor_type" to learn whether it works on video (true) or
        // images (false); only a newly created fragment gets these arguments, and a restored one
        // keeps its own.
        Bundle data = new Bundle();
        data.putBoolean("editor_type", isVideoMode());

        editorFragment = (OnlineEditorFragment) fragmentManager.findFragmentByTag(OnlineEditorFragment.class.getName());
        if (editorFragment == null)
        {
            editorFragment = (OnlineEditorFragment) OnlineEditorFragment.instantiate(CysavikApp.getInstance()
                    .getApplicationContext(), OnlineEditorFragment.class.getName());
            editorFragment.setArguments(data);
            fragmentManager.beginTransaction().add(R.id.content, editorFragment, OnlineEditorFragment.class.getName())
                    .commit();
        }
    }

    @Override public void onResume()
    {
        super.onResume();

        // The fragment's host receives the fragment as editor view and its flash controller
        VideoEditorFragment fragment = controlPanelFragment;
        // The fragment's activity is this activity, so both calls reach the setEditorCallback
        // overloads below: the first hands the control panel over as editor view, the second gives
        // the editor's flash button the camera's flash controller.
        VideoEditorFragment.EditorHost host = (VideoEditorFragment.EditorHost) fragment.getActivity();
        host.setEditorCallback(fragment);
        host.setEditorCallback(fragment.cameraView.getFlashController());

        // The class requires JELLY_BEAN_MR2, so this branch covers older devices: a popup says the
        // version is too old and its button or Back finishes the activity, and no permissions are
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (invitePopup == null)
            {
                final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_invite_popup, null);

                ImageView face = (ImageView) layout.findViewById(R.id.cysavik);
                face.setImageResource(R.drawable.update_popup_sad);

                TextView text = (TextView) layout.findViewById(R.id.invite_text_1);
                text.setText(R.string.version_old);

                TextView inviteBtn = (TextView) layout.findViewById(R.id.invite);

                inviteBtn.setText(R.string.suggestion_close);
                inviteBtn.setOnClickListener(this::onInviteClicked);

                // The popup host gives its inflated layout, no text and no delay; on dismissal it
                // clears the back-press listener set just below.
                invitePopup = new CustomPopup<>(this, new CustomPopup.PopupHost()
                {
                    @Override public ViewGroup getContainer() { return layout; }

                    @Nullable @Override public String getText() { return null; }

                    @Override public void onDismiss()
                    {
                        setOnBackPressedListener(null);
                    }

                    @Override public long getDelay() { return 0; }
                });

                setOnBackPressedListener(this::onInviteBackPressed);
                // Shown 200 ms later via progressView, so onPause can still cancel it by clearing
                // that view's handler queue.
                progressView.postDelayed(this::showInvitePopup, 200);
            }
            // Reported on every resume on such a device, even when the popup already exists.
            CysavikApp.reportNonFatal(new NonFatalException("Build.VERSION.SDK_INT < EDITOR_AVAILABLE_SDK"));
        }
        else
        {
            checkCameraPermission();
        }
    }

    @Override public void onPause()
    {
        super.onPause();

        // Drops popup shows still pending from onResume or checkCameraPermission; getHandler
        // returns null while the view is not attached, hence the check.
        if (progressView.getHandler() != null) progressView.getHandler().removeCallbacksAndMessages(null);

        if (popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow = null;
        }

        // False only removes the old-version popup without finishing, so the next resume builds
        // and shows it again.
        dismissInvitePopup(false);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 107 matches checkCameraPermission; an empty result array is ignored. For results
        // {GRANTED, DENIED, GRANTED} the loop finishes at the second entry and returns before the
        // preview starts.
        if (requestCode == 107 && grantResults.length > 0)
        {
            for (int grantResult : grantResults)
            {
                if (grantResult == PackageManager.PERMISSION_DENIED)
                {
                    finish();
                    return;
                }
            }
            // The preview starts only when every requested permission was granted.
            if (controlPanelFragment != null) controlPanelFragment.startPreview(true);
        }
    }

    /**
     * Called from onResume with the camera's flash controller; when the editor fragment exists,
     * its flash button must already be created to receive it.
     */
    @Override public final void setEditorCallback(FlashBtn.FlashController flashController)
    {

        new StringBuilder("ControlPanelFragment exist ").append(editorFragment != null)
                .append(" flashController exist ")
                .append(flashController != null);

        if (editorFragment != null)
        {
            editorFragment.flashButton.setFlashController(flashController);
        }
    }

    /**
     * Called from onResume with the control panel fragment as the editor view.
     */
    @Override public final void setEditorCallback(ImageEditorPresenter.ImageEditorView editorView)
    {
        if (editorFragment != null)
        {
            OnlineEditorFragment fragment = editorFragment;
            new StringBuilder("setEditorPerformer editorPerformer exist = ").append(editorView != null)
                    .append(" mControlPanelPresenter exist ").append(fragment.presenter != null);

            // Until the presenter exists, the view is kept on the fragment
            if (fragment.presenter != null)
            {
                // Once the presenter exists, its view field is replaced directly, so each resume
                // rebinds the current control panel.
                fragment.presenter.view = editorView;
                return;
            }
            fragment.photoRecorder = editorView;
        }
    }

    @Override public final void onDraggingChanged(boolean isDragging) { }

    @Override public final void onStickersCountChanged(int stickersCount) { }

    @Override public final void onBackgroundChanged() { }

    @Override public final boolean isDragAllowed() { return true; }

    @Override public final void onStickerTapped() { }

    @Override public void onAudioTapped() { }

    /**
     * A sticker tapped in the editor's panel goes on the photo, into the overlay the editor
     * fragment shows over it.
     */
    @Override public final void onStickerTextEvent(Event.StickerTextEvent event)
    {
        // The overlay is a child fragment of the editor, found by its simple class name; when the
        // editor or the overlay is missing, the sticker is dropped.
        DragStickerFragment overlay = editorFragment == null ? null : (DragStickerFragment) editorFragment
                .getChildFragmentManager().findFragmentByTag(DragStickerFragment.class.getSimpleName());
        if (overlay != null) overlay.addSticker(event.sticker);
    }

    @Override public final void onStickerRemoved() { }

    @Override public final void onPrivateStickerEvent(Event.PrivateStickerEvent event) { }

    @Override public final int getMaxStickers() { return 0; }

    private void onInviteClicked(View view)
    {
        dismissInvitePopup(true);
    }

    private void onInviteBackPressed()
    {
        dismissInvitePopup(true);
    }

    private void showInvitePopup()
    {
        invitePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * True, from the popup's button or Back, closes the activity; false, from onPause, only
     * removes the popup.
     */
    private void dismissInvitePopup(boolean finish)
    {
        if (invitePopup != null)
        {
            invitePopup.dismiss();
            invitePopup = null;
        }
        if (finish)
        {
            finish();
        }
    }

    /**
     * The path and preview bitmap are handed to the sharing screen as received.
     */
    @Override public final void shareImage(String path, Bitmap bitmap)
    {
        // start sharing
        SharingVideoActivity.start(this, path, bitmap);
    }

    @Override public final void onSearchShown()
    {
        if (editorFragment != null)
        {
            editorFragment.setStickerPanelVisible(true);
        }
    }

    @Override public final void onSearchHidden()
    {
        if (editorFragment != null)
        {
            editorFragment.resetStickerPosition();
        }
    }

    protected abstract boolean isVideoMode();

    /**
     * Returns false while the intro popup is pending, and its dismissal then requests the
     * permissions; once the preference is set, permissions are requested at once and that call's
     * result is returned.
     */
    @Override public final boolean checkCameraPermission()
    {
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean(getPreferenceKey(), false))
        {
            final LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(getLayoutResId(), null);

            popupWindow = new CustomPopup<>(this, new CustomPopup.PopupHost()
            {
                @Override @NonNull public ViewGroup getContainer() { return layout; }

                @Override @Nullable public String getText() { return null; }

                @Override public void onDismiss()
                {
                    setOnBackPressedListener(null);
                    // Dismissing the intro popup, by Back or otherwise, is what leads to the
                    // permission request.
                    checkAndRequestPermissions(REQUIRED_PERMISSIONS, 107);
                }

                @Override public long getDelay() { return 0; }
            });

            setOnBackPressedListener(this::dismissPopup);
            // Shown after 200 ms; showPopup checks popupWindow for null because onPause may have
            // cleared it meanwhile.
            progressView.postDelayed(this::showPopup, 200);
            return false;
        }

        return checkAndRequestPermissions(REQUIRED_PERMISSIONS, 107);
    }

    public abstract String getPreferenceKey();

    public abstract int getLayoutResId();

    /**
     * Taken from the screen resolution, not from this activity's own window size.
     */
    @Override public final int getWindowHeight()
    {
        return getScreenResolution().height;
    }

    /**
     * Among non-OK results, 350 is ignored, 360 is passed to this activity's caller before
     * finishing, and 87237 carries an image URI under "image-path" that is decoded and given to
     * the editor fragment.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result is handled only for request 11037, the photo pick; an OK result for request
        // 300, the crop started below, has no action here.
        if (resultCode != RESULT_OK)
        {
            if (resultCode == 350)
            {
                return;
            }
            if (resultCode == 360)
            {
                setResult(360);
                finish();
            }
            else if (resultCode == 87237)
            {
                try
                {
                    Uri uri = data.getParcelableExtra("image-path");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // Any exception, such as a missing extra or an unreadable URI, shows a
                    // load-failure toast; a null from decodeStream is passed on to onBitmapReady
                    // as it is.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    onBitmapReady(bitmap);
                }
                catch (Exception e)
                {
                    MessageHelper.showStringToastDefault(R.string.load_image_failed);
                }

                // Sets the shared photoEdited flag the first time this result arrives; the early
                // return only skips setting it again.
                if (CysavikApp.getInstance().getSyncHelper().photoEdited)
                {
                    return;
                }
                CysavikApp.getInstance().getSyncHelper().photoEdited = true;
            }
        }
        else if (requestCode == 11037)
        {
            // The picked image is compressed and then cropped by ImageRectCropActivity into a
            // temporary file, with the result expected under request code 300; a failure shows a
            // toast and is reported.
            try
            {
                Uri source = data.getData();
                Uri cropOutput = Uri.fromFile(MediaStorage.getTempImageFile());
                Uri uri = AppUtils.compressUriImage(source);

                Intent intent = new Intent(getActivity(), ImageRectCropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.putExtra("sdfsdfs34", cropOutput);
                intent.putExtra("s98df0s98df", 1920);

                intent.putExtra("sdfhfhgjkldw2", true);
                startActivityForResult(intent, 300);
            }
            catch (Exception e)
            {
                MessageHelper.showStringToast(R.string.error_choose_photo, 1);
                CysavikApp.reportNonFatal(e);
            }

            // Same pattern for photoChosen, which is set even when launching the crop failed.
            if (CysavikApp.getInstance().getSyncHelper().photoChosen)
            {
                return;
            }
            CysavikApp.getInstance().getSyncHelper().photoChosen = true;
        }
    }

    public final View getProgressView()
    {
        return progressView;
    }

    /**
     * Back while the intro popup is up dismisses it, which then triggers the permission request.
     */
    private void dismissPopup()
    {
        popupWindow.dismiss();
    }

    /**
     * The preference is written only when the popup is actually shown, so a popup cancelled by
     * onPause before its delay ends is offered again on the next resume.
     */
    private void showPopup()
    {
        if (popupWindow != null)
        {
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean(getPreferenceKey(), true);
        }
    }

    /**
     * Looks up the editor by its full class name tag; a missing or detached fragment gets no
     * bitmap, and a tag match of another type is reported, the app is scheduled to exit, and the
     * bitmap is dropped.
     */
    @Override public final void onBitmapReady(Bitmap bitmap)
    {
        OnlineEditorFragment fragment = null;
        Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(
                OnlineEditorFragment.class.getName());
        if (fragmentByTag != null && !fragmentByTag.isDetached())
        {
            if (!(fragmentByTag instanceof OnlineEditorFragment))
            {
                CysavikApp.reportNonFatal(new NonFatalException(
                        "!(fragment instanceof ControlPanelFragment). This should only be when switching the language"));
                CysavikApp.scheduleExit();
            }
            else
            {
                fragment = (OnlineEditorFragment) fragmentByTag;
            }
        }

        if (fragment != null)
        {
            fragment.setBitmap(bitmap);
        }
    }

    /**
     * A showing intro popup is closed first; only when none is showing does Back leave the screen.
     */
    @Override public void onBackPressed()
    {
        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Cancelling the permission rationale dialog finishes the activity, just as a denial does.
     */
    @Override
    public void onRationaleDialogCancelled()
    {
        finish();
    }
}
