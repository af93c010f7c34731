/*
 * Draws an AR model tile. The preview is loaded through Universal Image Loader only when the model
 * differs from the one stored in the image view's tag. A selected model gets the grayscale-matrix
 * filter and is shrunk to 80 percent and centred; an unselected one returns to the inflated size
 * with no filter. Download progress comes from ItemState at bind time. The adapter can later push
 * fresh values through updateProgress, which draws them in non-circle form.
 */
package com.telrorix.presentation.main.control.holder;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telrorix.effects.model.EffectItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.snapbutton.FillingShapeView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;

import io.reactivex.subjects.PublishSubject;

public final class ModelViewHolder extends BaseViewHolder {

    private ImageView previewImage;
    private FillingShapeView progressView;

    private FrameLayout.LayoutParams selectedLayoutParams;
    private FrameLayout.LayoutParams defaultLayoutParams;

    private ColorMatrixColorFilter defaultFilter;

    private FillingShapeView progressTrack;
    private ColorMatrixColorFilter selectedFilter;

    public ModelViewHolder(View itemView, PublishSubject<EffectItem> clicks) {
        super(itemView, clicks);
        previewImage = (ImageView) itemView.findViewById(R.id.preview_image);
        progressTrack = (FillingShapeView) itemView.findViewById(R.id.progress);
        progressView = (FillingShapeView) itemView.findViewById(R.id.progress);

        defaultFilter = new ColorMatrixColorFilter(AppUtils.createGrayscaleMatrix());
        selectedFilter = new ColorMatrixColorFilter(ColorMatrices.INACTIVE);

        // The inflated params serve as the unselected size and as the base for the 80 percent
        // selected size, which is built on the first bind.
        defaultLayoutParams = (FrameLayout.LayoutParams) previewImage.getLayoutParams();

        ColorMatrix grayscaleMatrix = AppUtils.createGrayscaleMatrix();
        selectedFilter = new ColorMatrixColorFilter(grayscaleMatrix);
    }

    @Override
    public final void bind(EffectItem item, ItemState state) {
        super.bind(item, state);

        if (selectedLayoutParams == null) {
            selectedLayoutParams = new FrameLayout.LayoutParams(((int) (defaultLayoutParams.width * 0.8f)), (int) ((defaultLayoutParams.height * 0.8f)));
            selectedLayoutParams.gravity = Gravity.CENTER;
        }

        // The model itself is the cache key; on the first bind the tag is empty, so the preview
        // always loads.
        if (!item.getArModel().equals(previewImage.getTag())) {
            ImageLoader.getInstance().displayImage(item.getArModel().getPreview(), previewImage);
            previewImage.setTag(item.getArModel());
        }

        if (state.selected) {
            previewImage.setColorFilter(selectedFilter);
            previewImage.setLayoutParams(selectedLayoutParams);
        } else {
            previewImage.clearColorFilter();
            previewImage.setLayoutParams(defaultLayoutParams);
        }

        // This is 0 when the adapter holds no progress for this model's id.
        progressView.setProgress(state.downloadProgress);
    }

    @Override
    public final void updateProgress(int progress) {
        new StringBuilder("setDownloadProgress ").append(progress).append(" ").append(item.getArModel().getName());
        // Live updates always switch the progress view out of circle form, whatever the value.
        progressView.setCircle(false);
        progressView.setProgress(progress);
    }
}
