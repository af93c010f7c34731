/*
 * Draws an AR animation tile from the ItemState the adapter prepares. The preview drawable is
 * found by resource name and cached through the image view's tag, so a rebind to the same
 * animation skips the lookup. A selected animation is shrunk to 80 percent and centred, gets the
 * grayscale-matrix filter and a coloured background, and is numbered by its 1-based order. An
 * unselected one returns to the inflated size and gets the inactive filter only when six or more
 * are selected. Highlighted tiles run the progress view's filling animation, tracked through that
 * view's tag.
 */
package com.telrorix.presentation.main.control.holder;

import android.content.res.Resources;
import android.graphics.ColorMatrixColorFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telrorix.effects.model.EffectItem;
import com.cysavik.cnsn.R;
import com.cysavik.snapbutton.FillingShapeView;
import com.cysavik.ui.view.CircleWithTextView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;

import io.reactivex.subjects.PublishSubject;

public final class AnimationViewHolder extends BaseViewHolder {
    private ImageView previewImage;
    private CircleWithTextView numberBadge;
    private FillingShapeView progressView;

    private FrameLayout.LayoutParams selectedLayoutParams;
    private FrameLayout.LayoutParams defaultLayoutParams;

    private ColorMatrixColorFilter activeFilter;
    private ColorMatrixColorFilter inactiveFilter;

    public AnimationViewHolder(View itemView, PublishSubject<EffectItem> clicks) {
        super(itemView, clicks);

        previewImage = (ImageView) itemView.findViewById(R.id.preview_image);
        numberBadge = (CircleWithTextView) itemView.findViewById(R.id.circle_number);
        progressView = (FillingShapeView) itemView.findViewById(R.id.progress);

        activeFilter = new ColorMatrixColorFilter(AppUtils.createGrayscaleMatrix());
        inactiveFilter = new ColorMatrixColorFilter(ColorMatrices.INACTIVE);
        // The inflated layout params serve as the unselected size and as the base for the smaller
        // selected size.
        defaultLayoutParams = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
    }

    @Override
    public final void bind(EffectItem item, ItemState state) {
        super.bind(item, state);

        new StringBuilder("name ").append(item.getArAnimation()).append(" pos ").append(state.position);

        if (selectedLayoutParams == null) {
            // Built once, from the default size: 100 by 100 pixels becomes 80 by 80, with
            // fractions truncated.
            selectedLayoutParams = new FrameLayout.LayoutParams(((int) (defaultLayoutParams.width * 0.8f)), (int) ((defaultLayoutParams.height * 0.8f)));
            selectedLayoutParams.gravity = Gravity.CENTER;
        }

        // Reload the preview only when the animation changed
        if (previewImage.getTag() == null || !previewImage.getTag().equals(item.getArAnimation())) {
            String stickerName = "preview_icon_" + item.getArAnimation();
            Resources resources = itemView.getContext().getResources();
            // The built name must match a drawable in the app package; otherwise getIdentifier
            // returns 0 and getDrawable throws.
            previewImage.setImageDrawable(resources.getDrawable(resources.getIdentifier(stickerName, "drawable", itemView.getContext().getPackageName())));
            previewImage.setTag(item.getArAnimation());
        }

        if (state.position != -1) {
            progressView.setBackgroundColor(itemView.getResources().getColor(R.color.brick_bg));
            previewImage.setLayoutParams(selectedLayoutParams);
            previewImage.setColorFilter(activeFilter);
            // position is zero-based, so the first selected animation shows 1.
            numberBadge.setText(Integer.toString(state.position + 1));
            numberBadge.setVisibility(View.VISIBLE);
        } else {
            progressView.setBackgroundColor(itemView.getResources().getColor(R.color.transparent));
            previewImage.setLayoutParams(defaultLayoutParams);
            numberBadge.setVisibility(View.GONE);

            // Once six animations are selected, the unselected ones get the inactive filter; with
            // five or fewer they keep full colour.
            if (state.totalCount < 6) {
                previewImage.clearColorFilter();
            } else {
                previewImage.setColorFilter(inactiveFilter);
            }
        }

        // Run the filling animation only for highlighted items
        if (state.highlighted) {
            // A holder recycled from another animation stops its old filling first. The running
            // flag then stops a rebind of the same highlighted tile from posting the runnable
            // twice.
            if (!item.getArAnimation().equals(progressView.getTag())) {
                progressView.stopProgress();
            }
            if (!progressView.running) {
                progressView.running = true;
                progressView.post(progressView.progressRunnable);
            }
        } else {
            progressView.stopProgress();
        }

        // Records which animation the progress view now belongs to, for the check above on the
        // next bind.
        progressView.setTag(item.getArAnimation());
    }
}
