/*
 * Draws an avatar tile whose circles, avatar, icons, title and description are all sized, faded
 * and placed from the view's height as it moves between maxHeight and minHeight. init builds the
 * child stack: two filled circles, two cutout circles that erase what lies beneath them, a type
 * icon, the inherited avatar views, a description, a title and a collapse icon. bind chooses the
 * icon, colors and visible children from a StoryModel. onMeasure and onLayout derive every size
 * and position from the progress t = (maxHeight - height) / (maxHeight - minHeight), which is 0 at
 * full height and 1 at the smallest.
 */
package com.cysavik.ui.view.avatar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.StoryModel;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.image.ImageOptions;

public class NoticeAvatarView extends AvatarView  {

    /**
     * Title text size at full height; onMeasure scales it by alpha down to 0 at minHeight.
     */
    private final int titleSize = 18;
    private final int descriptionSize = 14;

    private View firstCircle;
    private View secondCircle;
    private View firstCutoutCircle;
    private View secondCutoutCircle;
    private ImageView collapseIcon;
    private ImageView addIcon;
    private HelveticaTextView descriptionView;
    private HelveticaTextView titleView;

    private float aspectRatio;
    private int maxHeight;
    private int minHeight;
    /**
     * Side of the small top-right group (firstCircle, secondCutoutCircle, addIcon), recomputed in
     * each onMeasure.
     */
    private int typedCircleSize;
    private int contentWidth;
    private int smallPadding;
    /**
     * Avatar side as a fraction of innerSize: 0.8 at full height, 0.75 at minHeight.
     */
    private float avatarScale;
    private int color;

    public NoticeAvatarView(Context context) {
        this(context, null);
    }

    public NoticeAvatarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoticeAvatarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // The false flag keeps the superclass from inflating, so init can add the circles and icon
        // before the avatar layout and have them drawn beneath it.
        super(context, false);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NoticeAvatarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Worked sizes used below, at a scale where dpToPx(n) returns n: maxHeight 100, minHeight
        // 40, contentWidth 86, aspectRatio 0.86.
        smallPadding = AppUtils.dpToPx(2, getContext());
        maxHeight = AppUtils.dpToPx(100, getContext());
        minHeight = (int) (maxHeight * 0.4F);
        contentWidth = (int) (maxHeight - AppUtils.dpToPx(14, getContext()));
        aspectRatio = (float) contentWidth / (float) maxHeight;
        new StringBuilder("maxHeight ").append(maxHeight).append(" maxWidth ").append(contentWidth).append(" aspectRatio ").append(aspectRatio);

        // Hardware layers so the DST_OUT cutout circles punch through the circles below them.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        firstCircle = new View(getContext());
        firstCircle.setBackgroundResource(R.drawable.bg_circle);
        addView(firstCircle, layoutParams);

        secondCircle = new View(getContext());
        secondCircle.setBackgroundResource(R.drawable.bg_circle);
        addView(secondCircle, layoutParams);

        // DST_OUT keeps what is already drawn only where the source is transparent, so each cutout
        // view, composited with this paint, erases earlier children wherever its background is
        // opaque. firstCutoutCircle gets secondCircle's size and place, and secondCutoutCircle
        // gets those of firstCircle.
        Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        firstCutoutCircle = new View(getContext());
        firstCutoutCircle.setLayerType(LAYER_TYPE_HARDWARE, cutoutPaint);
        firstCutoutCircle.setBackgroundResource(R.drawable.bg_circle_padding);
        addView(firstCutoutCircle, layoutParams);

        secondCutoutCircle = new View(getContext());
        secondCutoutCircle.setLayerType(LAYER_TYPE_HARDWARE, cutoutPaint);
        secondCutoutCircle.setBackgroundResource(R.drawable.bg_circle_padding);
        addView(secondCutoutCircle, layoutParams);

        addIcon = new ImageView(getContext());
        int iconPadding = AppUtils.dpToPx(6, getContext());
        addIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        addIcon.setImageResource(R.drawable.taxi_new_add_full);
        addView(addIcon, layoutParams);

        // The avatar layout is inflated here, after the circles and icon, so its views draw above
        // them; the description, title and collapse icon added next draw above the avatar.
        super.initViews(getContext());

        descriptionView = new HelveticaTextView(getContext());
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        descriptionView.setIncludeFontPadding(false);
        descriptionView.setLines(1);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        addView(descriptionView);

        titleView = new HelveticaTextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        titleView.setTextColor(getResources().getColor(R.color.white));
        titleView.setTypeface(HelveticaTextView.typefaceFor(4));
        titleView.setGravity(Gravity.CENTER);
        addView(titleView);

        collapseIcon = new ImageView(getContext());
        collapseIcon.setImageResource(R.drawable.taxi_new_add_colapse);
        collapseIcon.setVisibility(GONE);
        addView(collapseIcon);
    }

    // Children are scaled as the height goes from maxHeight down to minHeight.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each factor below is linear in t = (heightSize - maxHeight) / getDiffHeight() and none
        // is clamped, so heights beyond maxHeight or below minHeight extrapolate; alpha, for
        // instance, exceeds 1 above maxHeight.
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Integer arithmetic: with the sizes above, height 100 gives 86, and height 40 gives -60 *
        // 86 / 200 = -25 (truncated) + 86 = 61.
        final int currentWidth = (int) (heightSize - maxHeight) * contentWidth / (maxHeight * 2) + contentWidth;
        final float coeffDiff = 1 - aspectRatio * 0.9F;
        // circleRatio runs from 0.9 * aspectRatio at full height to 1 at minHeight, 0.774 to 1
        // here, so innerSize goes from 77 to 40.
        final float circleRatio = coeffDiff * (heightSize - maxHeight) / getDiffHeight() + aspectRatio * 0.9F;
        avatarScale = (heightSize - maxHeight) * -0.05F / getDiffHeight() + 0.8F;
        final float alpha = -(heightSize - maxHeight) / getDiffHeight() + 1;
        new StringBuilder("typedCircleSize ").append(typedCircleSize).append(" avatarSize ").append(avatarScale).append(" alpha ").append(alpha)
            .append(" circleRatio ").append(circleRatio);
        final int innerSize = (int)(heightSize * circleRatio);
        // The small circle shrinks to nothing: 86 * 0.4 = 34 at full height, and 61 * (0.4 -
        // 0.3996) = 0 at minHeight.
        typedCircleSize = (int)(currentWidth * ((heightSize - maxHeight) * 0.666F / maxHeight + 0.4F));
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            if (view.equals(secondCircle) || view.equals(firstCutoutCircle)) {
                view.measure(
                    MeasureSpec.makeMeasureSpec(innerSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerSize, MeasureSpec.EXACTLY));
            } else if (view.equals(firstCircle) || view.equals(secondCutoutCircle)) {
                // permanent circles
                view.measure(
                    MeasureSpec.makeMeasureSpec(typedCircleSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(typedCircleSize, MeasureSpec.EXACTLY));
            } else if (view.equals(addIcon)) {
                view.measure(
                    MeasureSpec.makeMeasureSpec(typedCircleSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(typedCircleSize, MeasureSpec.EXACTLY));
                new StringBuilder("measureChildWithMargins typed image ").append(typedCircleSize * currentWidth).append(" percent ")
                    .append(((float) heightSize / (float) maxHeight)).append(" hash ").append(hashCode());
                addIcon.setAlpha(alpha);
            } else if (view.equals(avatarImageView) || view.equals(avatarTextView)) {
                // Avatar side is innerSize * avatarScale: 61 at full height and 30 at minHeight.
                view.measure(
                    MeasureSpec.makeMeasureSpec((int)(innerSize * avatarScale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(innerSize * avatarScale), MeasureSpec.EXACTLY)
                );
            } else if (view.equals(collapseIcon)) {
                // collapseAlpha is -t, so the collapse icon grows from 0 to the avatar's size and
                // fades in as the height falls, the reverse of the add icon.
                final float collapseAlpha = alpha - 1F;
                final float abs = Math.abs(collapseAlpha);
                final int wPx = (int)(innerSize * avatarScale * abs);
                final int hPx = (int)(innerSize * avatarScale * abs);
                view.measure(
                    MeasureSpec.makeMeasureSpec(wPx, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hPx, MeasureSpec.EXACTLY)
                );
                collapseIcon.setAlpha(Math.abs(collapseAlpha));
            } else if (view.equals(descriptionView)) {
                // Squaring alpha makes the description fade faster than the title, for instance
                // 0.25 when the title is at 0.5.
                descriptionView.setAlpha(alpha * alpha);
                view.measure(
                    MeasureSpec.makeMeasureSpec((int)(contentWidth * .9f), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(14, getContext()), MeasureSpec.EXACTLY)
                );
            } else {
                if (view.equals(titleView)) {
                    // setTextSize(float) uses sp, so the title shrinks from 18 sp to 0 together
                    // with its opacity.
                    titleView.setTextSize((titleSize) * alpha);
                    titleView.setAlpha(alpha);
                }
                view.measure(
                    MeasureSpec.makeMeasureSpec(innerSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(innerSize, MeasureSpec.EXACTLY));
            }
        }
        // The width comes from the height alone; the width spec is not consulted.
        setMeasuredDimension(currentWidth, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The description top is height - descH * (1 - t): just above the bottom edge at full
        // height, and at the bottom edge, so out of sight, at minHeight.
        final int paddingTopText = getMarginTopForText();
        int count = getChildCount();
        final int width = right - left;
        final int height = bottom - top;
        // This equals descH * (1 - t), the strip left for the description; centered children are
        // centered in the height above it.
        final int render_height = getTitleHeight();
        // offsetCoeff goes from 0.03 to 0 and shifts centered children left and down by that share
        // of the height, 3 px at 100 px; coeffTyped goes from 0 to 0.3.
        final float offsetCoeff = (getMeasuredHeight() - maxHeight) * -.03f / getDiffHeight() + .03F;
        final float coeffTyped = (getMeasuredHeight() - maxHeight) * .3f / getDiffHeight();
        new StringBuilder("onLayout offsetCoeff ").append(offsetCoeff).append(" coeffTyped ").append(coeffTyped);

        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            final int childWidth = view.getMeasuredWidth();
            final int childHeight = view.getMeasuredHeight();
            int childLeft, childTop;
            FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            if (view.equals(descriptionView)) {
                childLeft = smallPadding;
                childTop = paddingTopText;
            } else if (view.equals(titleView)) {
                childLeft = ((width - (childWidth) - 0) / 2 + 0) + layoutParams.leftMargin - layoutParams.rightMargin;
                childTop = ((height - (render_height) - 0 - (childHeight)) / 2 + 0) + layoutParams.topMargin - layoutParams.bottomMargin;
                childLeft -= getMeasuredHeight() * offsetCoeff;
                childTop += getMeasuredHeight() * offsetCoeff;
            } else if (view.equals(secondCircle) || view.equals(firstCutoutCircle)) {
                childLeft = ((width - (childWidth) - 0) / 2 + 0) + layoutParams.leftMargin - layoutParams.rightMargin;
                childTop = ((height - (render_height) - 0 - (childHeight)) / 2 + 0) + layoutParams.topMargin - layoutParams.bottomMargin;
                childLeft -= getMeasuredHeight() * offsetCoeff;
                childTop += getMeasuredHeight() * offsetCoeff;
            } else if (view.equals(firstCircle) || view.equals(secondCutoutCircle)  || view.equals(addIcon)) {
                // The typed group sits in the top-right corner at full height and moves inward
                // from the right and top by getWidth() * coeffTyped as the height falls, 18 px at
                // a width of 61.
                childLeft = (int) (width - childWidth - layoutParams.rightMargin - getWidth() * coeffTyped);
                childTop = (int) (getWidth() * coeffTyped);
            } else {
                childLeft = ((width - (childWidth) - 0) / 2 + 0) + layoutParams.leftMargin - layoutParams.rightMargin;
                childTop = ((height - (render_height) - 0 - (childHeight)) / 2 + 0) + layoutParams.topMargin - layoutParams.bottomMargin;
                childLeft -= getMeasuredHeight() * offsetCoeff;
                // The extra pixel down applies only to children not matched by the branches above.
                childTop += getMeasuredHeight() * offsetCoeff + 1;
            }
            view.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        new StringBuilder("testt h ").append(h).append(" oldh ").append(oldh).append(" hash ").append(hashCode()).append(" titleH ").append(getTitleHeight());
    }

    /**
     * Equals descH * (1 - t); it reads getHeight(), so it reflects the current frame rather than
     * the size being measured.
     */
    private int getTitleHeight() {
        return getHeight() - getMarginTopForText();
    }

    private int getMarginTopForText() {
        return (int) (descriptionView.getMeasuredHeight() * (getHeight() - maxHeight) / getDiffHeight() + getHeight() - descriptionView.getMeasuredHeight());
    }

    /**
     * Negative, -60 with the sizes above; it is the divisor of t, so minHeight must differ from
     * maxHeight.
     */
    private float getDiffHeight() {
        return (minHeight - maxHeight);
    }

    /**
     * Both circle backgrounds must be LayerDrawables; layer 0 of each gets an SRC filter, which
     * paints the given color in place of the layer's own, and the description text takes the same
     * color.
     */
    private void setColor(@ColorInt int color) {
        this.color = color;
        ((LayerDrawable)secondCircle.getBackground()).getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC);
        ((LayerDrawable)firstCircle.getBackground()).getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC);
        descriptionView.setTextColor(color);
    }

    public void setDescription(String description) {
        // Non-breaking spaces make the text one unbreakable word, so the single line cannot wrap
        // at a space before it is ellipsized; a null description throws.
        this.descriptionView.setText(description.replaceAll(" ", "\u00A0"));
    }

    public final void bind(StoryModel storyModel) {
        new StringBuilder("bind storyModel = ").append(storyModel);
        // The display path that loads an image resets this background only when initials are
        // present, so this removal leaves an empty text view without a background.
        if (TextUtils.isEmpty(avatarTextView.getText())) {
            avatarTextView.setBackgroundDrawable(null);
        }
        // seenAll picks the seen icon variants, passes false to setViewEnabledAlpha for both
        // avatar views and switches the color from white to the outline color.
        final boolean seenAll = storyModel.isCommonPlayed();
        int iconId;
        boolean isAdd = false;
        // A null type throws, as any String switch does; unknown types are shown like create_ar.
        switch (storyModel.getType()) {
            case "message":
                displayUser(storyModel.getOwner(), ImageOptions.getInstance().avatarOptions, false, true);
                setDescription(storyModel.getOwner().getName());
                switch (storyModel.getContentType()) {
                    case "ar":
                        iconId = seenAll ? R.drawable.taxi_seen_ar: R.drawable.taxi_new_ar;
                        break;
                    case "geo_ar":
                        iconId = seenAll ? R.drawable.taxi_seen_geo: R.drawable.taxi_new_geo;
                        break;
                    case "video_ar":
                        iconId = seenAll ? R.drawable.taxi_seen_video: R.drawable.taxi_new_video;
                        break;
                    default:
                        iconId = seenAll ? R.drawable.taxi_seen_ar: R.drawable.taxi_new_ar;
                }
                resetTypedViews();
                break;
            case "profile":
                displayUser(storyModel.getOwner(), ImageOptions.getInstance().avatarOptions, false, true);
                setDescription(storyModel.getOwner().getName());
                resetTypedViews();
                iconId = seenAll ? R.drawable.taxi_seen_profile : R.drawable.taxi_new_profile;
                break;
            // The add tile hides the avatar, shows the title and collapse icon, restores the 6 dp
            // icon padding from init and sets isAdd so the circles get stroked backgrounds.
            case "create_ar":
            default:
                avatarImageView.setVisibility(GONE);
                avatarTextView.setVisibility(GONE);
                collapseIcon.setVisibility(VISIBLE);
                titleView.setText(getResources().getString(R.string.taximanager_bar_createar));
                titleView.setVisibility(VISIBLE);
                int padding = AppUtils.dpToPx(6, getContext());
                addIcon.setPadding(padding, padding, padding, padding);
                iconId = R.drawable.taxi_new_add_full;
                isAdd = true;
                setDescription("");
        }
        AppUtils.setViewEnabledAlpha(avatarImageView, !seenAll);
        AppUtils.setViewEnabledAlpha(avatarTextView, !seenAll);
        addIcon.setImageResource(iconId);
        // Backgrounds are replaced before setColor, which tints whatever LayerDrawables the
        // circles hold at that moment.
        secondCircle.setBackgroundResource(isAdd ? R.drawable.bg_circle_stroke : R.drawable.bg_circle);
        firstCircle.setBackgroundResource(isAdd ? R.drawable.bg_circle_stroke : R.drawable.bg_circle);
        setColor(seenAll ? getContext().getResources().getColor(R.color.out_line_color): getContext().getResources().getColor(R.color.white));
    }

    /**
     * Undoes the create_ar state for user tiles; the add icon gets 8 dp padding on three sides and
     * 10 dp at the bottom.
     */
    private void resetTypedViews() {
        titleView.setVisibility(GONE);
        collapseIcon.setVisibility(GONE);
        addIcon.setPadding(AppUtils.dpToPx(8, getContext())
                , AppUtils.dpToPx(8, getContext())
                , AppUtils.dpToPx(8, getContext())
                , AppUtils.dpToPx(10, getContext()));
    }

}
