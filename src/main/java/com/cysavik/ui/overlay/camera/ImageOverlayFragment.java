/*
 * Lets the user pick a photo for the overlay: it locks portrait, hosts a ChatGalleryFragment in
 * the attachment container and shows the chosen image in a zoomable PhotoView bounded by a crop
 * overlay. Layout sizes come from StickerOverlayContainer.layoutChildren(true) and are cached in
 * the app's stickerListener. onViewCreated applies any cached pair at once, then posts a call that
 * recomputes the pair after layout and replaces the cache. showAttachment uses that pair to size
 * the crop overlay and the gallery child, and setImageFile loads a chosen file into the photo
 * view.
 */
package com.cysavik.ui.overlay.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.view.StickerOverlayContainer;
import com.cysavik.ui.view.chat.attachments.ChatGalleryFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.overlay.GestureState;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;

public class ImageOverlayFragment extends Fragment {

    private static final String LOG_TAG = "b";

    private StickerOverlayContainer overlayContainer;
    public ChatGalleryFragment attachmentFragment;
    private FrameLayout attachmentContainer;

    private String imagePath;
    private ContentResolver contentResolver;
    public PhotoView photoView;
    private CropOverlayView cropOverlay;
    /**
     * When set, showAttachment draws it into the photo view again after each relayout.
     */
    public Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns no view here, so the layout is inflated below.
        View root = super.onCreateView(inflater, container, savedInstanceState);
        final FragmentActivity activity = getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        if (root == null) {
            root = inflater.inflate(R.layout.fragment_overlay_gallery, container, false);
        }
        contentResolver = activity.getContentResolver();

        attachmentFragment = new ChatGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("8fa7s87d9f8798ds7a9f87", false);
        attachmentFragment.setArguments(bundle);
        overlayContainer = (StickerOverlayContainer) root.findViewById(R.id.stickerOverlayContainer);
        attachmentContainer = (FrameLayout) root.findViewById(R.id.attachment);
        photoView = (PhotoView) root.findViewById(R.id.imageContainer);
        // the photo view takes its image bounds from the crop overlay
        photoView.setImageBoundsListener(new io.togoto.imagezoomcrop.photoview.IGetImageBounds() {
            @Override
            public Rect getImageBounds() {
                return cropOverlay.getImageBounds();
            }
        });
        // Assigned after the bounds listener is set; the listener reads this field only when
        // called, by which time it holds the view.
        cropOverlay = (CropOverlayView) root.findViewById(R.id.crop_overlay);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CysavikApp app = CysavikApp.getInstance();
        // A pair cached by an earlier visit is applied at once, before this view's own layout is
        // measured.
        if (app.stickerListener != null) {
            showAttachment(app.stickerListener);
        }


        // Runs after layout, so layoutChildren sees measured sizes; the fresh pair overrides the
        // cached one.
        attachmentContainer.post(this::clearAttachment);
    }

    private void clearAttachment() {
        showAttachment(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsTracker.sendScreenView("Video overlay choose photo");
        GestureState state = CysavikApp.getInstance().getSyncHelper();
        if (!state.choosePhotoShown) {
            state.choosePhotoShown = true;
            GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Show (unique)");
        }
    }

    private void showAttachment(@Nullable StickerOverlayContainer.LayoutParamsPair result) {
        final FragmentActivity activity = getActivity();
        // Returns when detached, for example when the posted call runs after the fragment has left
        // its activity.
        if (activity == null) {
            return;
        }

        if (result == null) {
            result = overlayContainer.layoutChildren(true);
            CysavikApp.getInstance().stickerListener = result;
        }
        new StringBuilder("onViewCreated mAttachment.getHeight() = ").append(result.attachmentParams.height)
                .append(" result.getContainerParams().width = ").append(result.containerParams.width);
        // The crop width equals the container width from the layout pair.
        cropOverlay.setCropSize(activity, result.containerParams.width, -1);
        attachmentFragment.setSelectedPosition(result.attachmentParams.height);


        ChatGalleryFragment fragment = attachmentFragment;
        // commitAllowingStateLoss lets the replace go through even if the posted call runs after
        // the activity saved its state, where a plain commit would throw.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.attachment, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();

        if (bitmap != null) {
            AppUtils.setPhotoViewBitmap(bitmap, photoView, getResources());
        }
    }

    public final void setImageFile(File file) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Only stored as a file-style string; the image itself is loaded through Uri.fromFile.
        imagePath = "file:///" + file.getPath();
        AppUtils.loadPhotoIntoView(Uri.fromFile(file), contentResolver, photoView, activity.getResources());
    }
}
