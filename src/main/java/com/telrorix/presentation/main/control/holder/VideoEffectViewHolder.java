/*
 * Draws a video effect tile. Each bind first applies the item number through updateLinearProgress,
 * then the download progress through updateProgress, both on the same progress view. It reloads
 * the preview only when the effect differs from the one stored in the image view's tag.
 */
package com.telrorix.presentation.main.control.holder;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;

import com.telrorix.effects.model.EffectItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.snapbutton.FillingShapeView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;

import io.reactivex.subjects.PublishSubject;

public final class VideoEffectViewHolder extends BaseViewHolder {
    private ImageView previewImage;
    private FillingShapeView progressView;

    private ColorMatrixColorFilter unavailableFilter;

    public VideoEffectViewHolder(View itemView, PublishSubject<EffectItem> clicks) {
        super(itemView, clicks);

        previewImage = (ImageView) itemView.findViewById(R.id.preview_image);
        progressView = (FillingShapeView) itemView.findViewById(R.id.progress);

        ColorMatrix grayscaleMatrix = AppUtils.createGrayscaleMatrix();
        selectedFilter = new ColorMatrixColorFilter(grayscaleMatrix);
        unavailableFilter = new ColorMatrixColorFilter(ColorMatrices.INACTIVE);
    }

    @Override
    public final void bind(EffectItem item, ItemState state) {
        super.bind(item, state);

        updateLinearProgress(state.itemNumber);

        updateProgress(state.downloadProgress);

        if (!item.getVideoEffect().equals(previewImage.getTag())) {
            ImageLoader.getInstance().displayImage(item.getVideoEffect().getPreview(), previewImage);
            previewImage.setTag(item.getVideoEffect());
        }

        // Filter precedence: a selected tile gets the grayscale-matrix filter set in the
        // constructor, an effect whose exist() is false gets the inactive filter, and anything
        // else gets none.
        if (state.selected) {
            previewImage.setColorFilter(selectedFilter);
        } else if (!item.getVideoEffect().exist()) {
            previewImage.setColorFilter(unavailableFilter);
        } else {
            previewImage.clearColorFilter();
        }
    }

    @Override
    public final void updateLinearProgress(int p) {
        // At 0 the circle setting is left as it was.
        if (p > 0) progressView.setCircle(false);
        progressView.setProgress(p);
    }

    @Override
    public final void updateProgress(int progress) {
        // Positive download progress is drawn as a circle; 0 switches back to the non-circle form.
        if (progress > 0) progressView.setCircle(true);
        else progressView.setCircle(false);
        progressView.setProgress(progress);
    }
}
