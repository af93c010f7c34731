/*
 * Lets the user pan and zoom an image under a fixed rectangular overlay and save the framed area.
 * Options and the source and destination URIs come from intent extras. The bitmap at outputUri
 * loads asynchronously and is fitted into PhotoView, which takes its bounds from the overlay.
 * Accepting writes the cropped bitmap to imagePath and returns that URI; back or a failed load
 * ends with RESULT_CANCELED.
 */
package com.cysavik.ui.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

public class ImageRectCropActivity extends LifecycleActivity {

    /**
     * Source of the image to crop, read from MediaStore.EXTRA_OUTPUT; when it is absent nothing is
     * loaded.
     */
    private Uri outputUri;
    private int maxSize;
    /**
     * Destination for the cropped bitmap, also returned to the caller on success.
     */
    private Uri imagePath;
    private boolean hasBottomMargin;
    private boolean fullWidth;

    private View moveResizeText;

    PhotoView photoView;
    CropOverlayView cropOverlay;
    View acceptButton;
    View backButton;
    private ContentResolver contentResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getIntent().getExtras();
        if (args != null) {
            // Both flags are read before the overlay is set up because its bottom margin and frame
            // size depend on them.
            hasBottomMargin = args.getBoolean("w980rt9809485j", false);
            fullWidth = args.getBoolean("sdfhfhgjkldw2");
        }

        setContentView(R.layout.activity_image_rect_crop);

        contentResolver = getContentResolver();
        photoView = findViewById(R.id.iv_photo);
        cropOverlay = findViewById(R.id.crop_overlay);
        cropOverlay.setIsCircle(false);
        if (hasBottomMargin) {
            cropOverlay.setMarginBottom(getResources().getDimensionPixelSize(R.dimen.chat_bottom_bar_height));
        }
        this.moveResizeText = findViewById(R.id.tv_move_resize_txt);
        acceptButton = findViewById(R.id.image_crop_accept);
        backButton = findViewById(R.id.image_crop_back);

        acceptButton.setOnClickListener(this::onAcceptClick);
        backButton.setOnClickListener(this::onCancelClick);

        if (args != null) {
            maxSize = args.getInt("s98df0s98df");
            outputUri = args.getParcelable(MediaStore.EXTRA_OUTPUT);
            imagePath = args.getParcelable("sdfsdfs34");
        }

        if (outputUri != null) {
            final Resources resources  = getResources();
            int             frameWidth = resources.getDisplayMetrics().widthPixels;

            CropOverlayView cropOverlayView = cropOverlay;
            int frameHeight;
            // fullWidth gives a square frame as wide as the screen. Otherwise the frame height is
            // the screen height less the status bar offset and the toolbar height, e.g. 1920 - 63
            // - 168 = 1689 pixels on a 1080 x 1920 screen.
            if (fullWidth) {
                frameHeight = frameWidth;
            } else {
                frameHeight = (int) (resources.getDisplayMetrics().heightPixels
                        - AppUtils.getStatusBarOffsetForActivity(getActivity())
                        - resources.getDimension(R.dimen.toolbar_height));
            }
            cropOverlayView.setCropSize(this, frameWidth, frameHeight);
            // A maxSize of 0, which is what a missing extra yields, loads the bitmap with a limit
            // of 1024; the load is registered through addDisposable.
            addDisposable(AppUtils.loadBitmapAsync(outputUri, contentResolver, maxSize == 0 ? 1024 : maxSize, this::onImageLoaded));
        }

        photoView.setImageBoundsListener(this::getImageBounds);
    }

    private void onCancelClick(View view) {
        // Sets the cancelled result explicitly before leaving through onBackPressed.
        setResult(RESULT_CANCELED, new Intent());
        onBackPressed();
    }

    /**
     * Supplies the overlay's crop rectangle to PhotoView as its image bounds.
     */
    private Rect getImageBounds() {
        return cropOverlay.getImageBounds();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void onImageLoaded(Bitmap bitmap, Throwable throwable) throws Exception {
        // A null bitmap shows an error and closes the screen as cancelled.
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // Zoom steps are multiples of the fit scale: a fit scale of 0.5 gives a medium scale
            // of 1.0 and a maximum of 1.5.
            float initialScale = photoView.getMinimumScaleToFit(drawable);
            photoView.setMaximumScale(3 * initialScale);
            photoView.setMediumScale(2 * initialScale);
            photoView.setScale(initialScale);
            photoView.setImageDrawable(drawable);
        } else {
            Toast.makeText(this, "Unable to load Image.", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the values under the same keys that are read from the intent extras.
        outState.putInt("s98df0s98df", maxSize);
        outState.putParcelable(MediaStore.EXTRA_OUTPUT, outputUri);
        outState.putParcelable("sdfsdfs34", imagePath);
    }

    private void onAcceptClick(View view) {
        if (AppUtils.saveBitmapToUri(photoView.getCroppedImage(), contentResolver, imagePath)) {
            Intent intent = new Intent();
            intent.putExtra("image-path", imagePath);
            // Success is reported with result code 87237 and the saved URI under "image-path"; if
            // saving fails, the screen stays open so the user can try again.
            setResult(87237, intent);
            finish();
        } else {
            Toast.makeText(this, "Unable to save Image into your device.", Toast.LENGTH_LONG).show();
        }
    }
}
