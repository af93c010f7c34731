/*
 * Shows one sticker Animation in a row, with its preview image, a fill or circle progress
 * indicator and a color filter for disabled or missing stickers. Taps pass the animation to the
 * listener given at construction.
 */
package com.pribelio.presentation.view;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database1.Animation;
import com.cysavik.snapbutton.FillingShapeView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;
import com.pribelio.presentation.onlineeditor.StickerAdapter.OnItemClickListener;

public final class StickerViewHolder extends RecyclerView.ViewHolder  {

    private ImageView previewImage;
    private FillingShapeView progressView;
    private OnItemClickListener listener;
    /**
     * Created once per holder and reused across binds; disabled uses a grayscale matrix and
     * missing uses ColorMatrices.MISSING.
     */
    private ColorMatrixColorFilter disabledFilter, missingFilter;

    public StickerViewHolder(View view, OnItemClickListener listener) {
        super(view);
        previewImage = (ImageView) view.findViewById(R.id.preview_image);
        progressView = (FillingShapeView) view.findViewById(R.id.progress);
        this.listener = listener;
        ColorMatrix disabledMatrix = AppUtils.createGrayscaleMatrix();
        this.disabledFilter = new ColorMatrixColorFilter(disabledMatrix);
        this.missingFilter = new ColorMatrixColorFilter(ColorMatrices.MISSING);
    }

    public void bind(Animation animation, int progress, int secondaryProgress, boolean disabled) {
        // Both setters write the same progress view, so the second call decides the final mode and
        // value: a secondary progress of 0 leaves a non-circle shape at 0.
        setProgress(progress);
        setCircleProgress(secondaryProgress);
        itemView.setOnClickListener(v -> onClick(animation, v));
        // The tag holds the Animation last loaded, so rebinding an equal animation skips reloading
        // the image.
        if (!animation.equals(previewImage.getTag())) {
            ImageLoader.getInstance().displayImage(animation.getPreview(), previewImage);
            previewImage.setTag(animation);
        }
        // Disabled takes precedence: the grayscale filter is used even for a missing sticker.
        if (disabled) {
            previewImage.setColorFilter(disabledFilter);
        } else {
            if (!animation.exist()) {
                previewImage.setColorFilter(missingFilter);
            } else {
                previewImage.clearColorFilter();
            }
        }

    }

    private void onClick(Animation a, View v) {
        // With a null listener, taps do nothing.
        if (listener != null) {
            listener.onItemClick(a);
        }
    }

    public void setProgress(int progress) {
        // Only a positive value switches to fill mode; 0 keeps whatever mode is already set.
        if (progress > 0) {
            progressView.setCircle(false);
        }
        progressView.setProgress(progress);
    }

    public void setCircleProgress(int progress) {
        if (progress > 0) {
            progressView.setCircle(true);
        } else {
            progressView.setCircle(false);
        }
        progressView.setProgress(progress);
    }

}
