/*
 * Splits this layout between exactly two children: child 0, a content container, is sized to
 * aspectRatio (width over height) inside the height left after child 1, and child 1 then gets the
 * remaining height at full width. onMeasure measures once to learn the sizes, layoutChildren
 * rewrites both children's LayoutParams, and a second measure applies them. Callers can also run
 * layoutChildren with inLine true to get the same params objects back.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class StickerOverlayContainer extends LinearLayout {

    /**
     * Width divided by height for child 0; 1 means square. Read in layoutChildren, so a new value
     * shows at the next measure.
     */
    private float aspectRatio = 1;

    public StickerOverlayContainer(Context context) {
        super(context);
    }

    public StickerOverlayContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerOverlayContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass supplies the measured sizes layoutChildren reads; the second re-measures
        // with the rewritten params.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        layoutChildren(/*inLine=*/ false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final String TAG = "StickerOverlayContainer";

    @SuppressWarnings("ConstantConditions")
    @Nullable
    public final LayoutParamsPair layoutChildren(boolean inLine) {
        // Exactly two children are required; any other count throws, also when reached from
        // onMeasure.
        if (getChildCount() != 2) {
            throw new IllegalArgumentException("parent must have 2 children");
        }
        View container =  getChildAt(0);
        View attachments = getChildAt(1);

        final int w = getMeasuredWidth();
        final int parentHeight = getMeasuredHeight();
        int attachmentsHeight;
        // getMinimumHeight exists only from Jelly Bean on, so older versions use the measured
        // height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            attachmentsHeight = attachments.getMeasuredHeight();
        }
        else {
            attachmentsHeight = attachments.getMinimumHeight();
            // fall back to the measured height when no minimum height is set
            if (attachmentsHeight == 0) {
                attachmentsHeight = attachments.getMeasuredHeight();
            }
        }

        int containerFinalHeight;
        int containerFinalWidth;

        // Example: a 1080×1500 parent with 300px attachments leaves 1200, a parentRatio of 0.9.
        int availableHeight = parentHeight - attachmentsHeight;

        float parentRatio = w / (float) availableHeight;

        // With aspectRatio 0.5 (below 0.9) the container is 600×1200; with 1.0 (above 0.9) it is
        // 1080×1080. If availableHeight is 0 the float ratio is infinite and the container gets
        // 0×0; if the width is also 0 the ratio is NaN, both comparisons fail and the last branch
        // runs.
        if (aspectRatio < parentRatio) {
            // height is the limiting side, width follows from it
            containerFinalHeight = availableHeight;
            containerFinalWidth = (int)(availableHeight * aspectRatio);
        } else if (aspectRatio > parentRatio) {
            // width is the limiting side, height follows from it
            containerFinalWidth = w;
            // The int cast truncates: 1080 / 1.7777 gives 607.
            containerFinalHeight = (int)(w / aspectRatio);
        } else {
            // same ratio, equalize values
            // final aspect ratio will be same
            containerFinalHeight = availableHeight;
            containerFinalWidth = w;
        }

        new StringBuilder("width = ").append(w)
                .append(" availableHeight = ").append(availableHeight)
                .append(" newWidth = ").append(containerFinalWidth)
                .append(" newHeight ").append(containerFinalHeight);

        // The LayoutParams objects are changed in place and set back, which requests a new layout.
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        //noinspection WrongConstant
        containerParams.height = containerFinalHeight;
        //noinspection WrongConstant
        containerParams.width = containerFinalWidth;
        container.setLayoutParams(containerParams);

        new StringBuilder("onMeasure containerParams.height = ").append(containerParams.height)
                .append(" containerParams.width = ").append(containerParams.width);

        // Attachments get whatever height the container leaves, so a 1080×1080 container in a
        // 1500px parent gives them 420px, more than their 300px.
        LinearLayout.LayoutParams attachmentParams = (LinearLayout.LayoutParams) attachments.getLayoutParams();
        //noinspection WrongConstant
        attachmentParams.height = (parentHeight - containerFinalHeight);
        //noinspection WrongConstant
        attachmentParams.width = w;
        attachments.setLayoutParams(attachmentParams);

        new StringBuilder("onMeasure attachmentParams.height = ").append(attachmentParams.height)
                .append(" attachmentParams.width = ").append(attachmentParams.width);
        // With inLine the caller gets the same params objects now set on the children; otherwise
        // null.
        if (inLine) {
            return new LayoutParamsPair(containerParams, attachmentParams);
        }

        return null;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Holder for the two params objects that layoutChildren returns when inLine is true.
     */
    public static final class LayoutParamsPair {

        @NonNull
        public LinearLayout.LayoutParams containerParams;
        @NonNull
        public LinearLayout.LayoutParams attachmentParams;

        public LayoutParamsPair(@NonNull LinearLayout.LayoutParams containerParams, @NonNull LinearLayout.LayoutParams attachmentParams) {
            this.containerParams = containerParams;
            this.attachmentParams = attachmentParams;
        }
    }
}
