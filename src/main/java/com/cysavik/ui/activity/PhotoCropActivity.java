/*
 * Shows a chosen photo in a zoomable view under a circular crop overlay and, on accept, writes the
 * cropped image into the ImageLoader disk cache under an avatar key. onCreate reads the extras,
 * wires the views and starts both a PhotoDecodeTask and an async bitmap load. The load's callback,
 * onImageLoaded, sets the zoom limits and the drawable. PhotoView asks getCropBounds for the
 * overlay's rectangle whenever it needs the crop area. The result stays RESULT_CANCELED unless the
 * save in onAcceptClicked completes.
 */
package com.cysavik.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.PhotoDecodeTask;
import com.cysavik.cnsn.R;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.image.CompressOptions;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

public class PhotoCropActivity extends LifecycleActivity {

    public PhotoView photoView;
    public View progressView;
    public View acceptButton;
    private View backButton;
    private Uri sourceUri;
    private int maxSize;
    private ImageSize targetSize;
    private CropOverlayView cropOverlay;
    private long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_crop);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default of -2 marks a missing user id; onAcceptClicked only builds a per-user
            // key when the id is greater than -2.
            userId = extras.getLong("sdf7s7df68s76df8", -2L);
            targetSize = extras.getParcelable("target_size");
            sourceUri = extras.getParcelable(CaptureMechanism.getPhotoUriKey());
            maxSize = extras.getInt("s98df0s98df");
        }

        new StringBuilder("mTargetSize = ").append(targetSize);
        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        photoView = findViewById(R.id.iv_photo);
        // Square cropping is on only when a target size exists and its sides match: 512x512 gives
        // true, while 640x480 or a null size gives false.
        photoView.setSquareCrop(!(this.targetSize == null || targetSize.getHeight() != targetSize.getWidth()));
        cropOverlay = ((CropOverlayView) findViewById(R.id.crop_overlay));
        cropOverlay.setIsCircle(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cropOverlay.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The bounds are read from the overlay on each call, so they reflect the crop size set
        // further down in this method.
        photoView.setImageBoundsListener(() -> {
            return getCropBounds();
        });
        acceptButton = findViewById(R.id.image_crop_accept);
        backButton = findViewById(R.id.image_crop_back);
        backButton.setOnClickListener(v -> {
            onBackClicked(v);
        });
        acceptButton.setOnClickListener(v -> {
            onAcceptClicked(v);
        });
        acceptButton.setClickable(false);
        new PhotoDecodeTask(this, size).executeOnAppExecutor(sourceUri);
        // This is the default result, so the back button or any other exit without a successful
        // save reports cancellation. Only onAcceptClicked switches it to RESULT_OK.
        setResult(RESULT_CANCELED);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int statusBarOffset = AppUtils.getStatusBarOffsetForActivity(getActivity());
        float toolbarHeight = getResources().getDimension(R.dimen.toolbar_height);

        // The crop area fills the screen below the status bar and toolbar. For example, 1920 - 72
        // - 168.0 gives 1680 after truncating to int.
        int squareHeight = (int) (screenHeight - statusBarOffset - toolbarHeight);
        cropOverlay.setCropSize(this, screenWidth, squareHeight);

        // A load with no maxSize extra passes 0, since Bundle.getInt defaults to 0.
        addDisposable(AppUtils.loadBitmapAsync(sourceUri, getContentResolver(), maxSize, (bitmap, throwable) -> onImageLoaded(bitmap, throwable)));
    }

    private Rect getCropBounds() {
        return cropOverlay.getImageBounds();
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onAcceptClicked(View v) {
        progressView.setVisibility(View.VISIBLE);
        try {
            String cacheKey = "avatar";
            // With a user id of 42 the key becomes "chat_avatar_42"; with no id it stays "avatar".
            if (userId > -2) {
                cacheKey = "chat_avatar_" + userId;
            }
            // The memory cache entry is dropped only when a target size was supplied, but the disk
            // entry is always replaced.
            if (targetSize != null) {
                com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(cacheKey, ImageLoader.getInstance().getMemoryCache());
            }

            // The old entry is removed before the save, so the disk cache under this key holds
            // only the new crop.
            ImageLoader.getInstance().getDiskCache().remove(cacheKey);
            final CompressOptions options = new CompressOptions(Bitmap.CompressFormat.JPEG);
            ImageLoader.getInstance().getDiskCache().save(cacheKey, photoView.getCroppedImage());
            setResult(RESULT_OK);

            GoogleAnalyticsTracker.sendEvent("User profile detailed", "Change avatar camera upload");
            finish();
        } catch (Exception e) {
            // On failure the error is reported, the result stays RESULT_CANCELED, and the activity
            // still closes below.
            CysavikApp.reportNonFatal(e);
        }
        finish();
    }

    private void onImageLoaded(Bitmap bitmap, Throwable throwable) throws Exception {
        // A null bitmap leaves the view empty, and the throwable is not inspected.
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // The zoom limits are multiples of the fit scale. A fit scale of 0.5 gives a medium
            // scale of 1.0 and a maximum of 1.5, and the view starts at the fit scale.
            float scale = photoView.getMinimumScaleToFit(drawable);
            photoView.setMaximumScale(3 * scale);
            photoView.setMediumScale(2 * scale);
            photoView.setScale(scale);
            photoView.setImageDrawable(drawable);
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the uri, target size and user id are saved, and onCreate reads its values from the
        // intent extras, not from this bundle.
        outState.putParcelable(CaptureMechanism.getPhotoUriKey(), sourceUri);
        outState.putParcelable("target_size", (android.os.Parcelable) targetSize);
        outState.putLong("sdf7s7df68s76df8", userId);
        super.onSaveInstanceState(outState);
    }
}
