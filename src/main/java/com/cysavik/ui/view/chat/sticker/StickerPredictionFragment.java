/*
 * Shows a chosen sticker with a ring of six circles around it, filled with predicted stickers, a
 * gallery button and download placeholders. onCreate reads the sticker and the predicted list from
 * the arguments, and onCreateView fills the circles from that list in reading direction.
 * setCurrentPage sizes and places the sticker, a background disc and the circle menu around the
 * sticker's on-screen square. A tap sends the circle's sticker or prediction id to the presenter.
 * A long tap zooms the sticker into the centre, and highlightSticker turns a placeholder into a
 * real sticker when one arrives with a matching server id.
 */
package com.cysavik.ui.view.chat.sticker;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.PredictionData;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.CircleImageView;
import com.cysavik.ui.view.PredictionCircleLayout;
import com.cysavik.ui.view.chat.attachments.KeyboardSizeListener;
import com.cysavik.ui.view.chat.attachments.stickers.StickerAttachmentFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.image.ImageOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dagger.android.support.AndroidSupportInjection;

public class StickerPredictionFragment extends StickerAttachmentFragment<StickerPredictionPresenter> implements KeyboardSizeListener, PredictionView {
    /**
     * The six circle views in fixed order, indices 0 to 5. Fill order and RTL mirroring both
     * depend on this order.
     */
    private List<CircleImageView> circleImages;
    private View specialMenu;
    private View circleBackground;
    private List<Sticker> stickers;
    /**
     * Scale for the background disc and circle menu: 1.0 in portrait and 0.7 in landscape, reduced
     * further on screens narrower than 360 dp.
     */
    private double circleScale = 1.0;
    private PredictionCircleLayout circleLayout;
    private static final String TAG = StickerPredictionFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Without prediction data the fragment pops itself and skips the rest of setup.
            // stickers stays null, so onCreateView leaves the circles empty.
            @Nullable final PredictionData data = arguments.getParcelable("key_prediction_data");
            if (data == null) {
                getFragmentManager().popBackStack();
                return;
            }
            sticker = data.sticker;
            stickers = data.stickers;
        }
        // If the host is not a ChatActivity this cast throws. A missing activity or chat fragment
        // just skips the call.
        ChatActivity activity = (ChatActivity) getActivity();
        if (activity != null) {
            ChatFragment fragment = activity.getChatFragment();
            if (fragment != null) {
                fragment.setAdapterOutgoing(true);
            }
        }
    }

    @Override
    protected final void initDependencies() {
        AndroidSupportInjection.inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The comment and audio buttons stay hidden until zoomToSticker shows them.
        commentStickerButton.setVisibility(View.GONE);
        audioStickerButton.setVisibility(View.GONE);
        int screenWidth;
        // In landscape the screen height in dp stands in for the width when scaling.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            circleScale = 0.7;
            screenWidth = getResources().getConfiguration().screenHeightDp;
        } else {
            circleScale = 1.0;
            screenWidth = getResources().getConfiguration().screenWidthDp;
        }
        if (screenWidth < 360) {
            // For example, a 320 dp portrait screen gives 1.0 × 320/360 ≈ 0.889. In landscape with
            // a 320 dp height it gives 0.7 × 0.889 ≈ 0.622.
            circleScale = circleScale * (double)((float)screenWidth / 360);
            getTag();
            new StringBuilder().append("reduction mCircleScale = ").append(circleScale).append(" screenWidth = ").append(screenWidth);
        }
        specialMenu = rootView.findViewById(R.id.prediction_sticker_spacial_menu);
        specialMenu.setVisibility(View.VISIBLE);

        circleBackground = rootView.findViewById(R.id.circle_background);
        circleBackground.setVisibility(View.VISIBLE);

        squareView.setVisibility(View.GONE);
        circleLayout = (PredictionCircleLayout) rootView.findViewById(R.id.main_circle_layout);
        circleLayout.setVisibility(View.VISIBLE);
        // The order of the adds sets which circle receives which prediction.
        circleImages = new ArrayList<>(6);
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_0));
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_1));
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_2));
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_3));
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_4));
        circleImages.add((CircleImageView) rootView.findViewById(R.id.prediction_cirlce_5));

        if (stickers != null) {
            showAudioSticker();
        }

        // Every circle starts fully transparent.
        for (CircleImageView view : circleImages) {
            view.setAlpha(0f);
        }
        circleLayout.setOnItemClickListener(this::onItemClick);
        circleLayout.setOnLongTapListener(this::onLongTap);
        circleLayout.setOnTapOutCircleListener(this::showCommentSticker);
        return rootView;
    }


    /**
     * bindSticker puts a Sticker in a circle's plain tag, and fillCircle puts a prediction id in a
     * keyed tag. A gallery circle or an empty placeholder has neither, and sends a null sticker.
     */
    private void onItemClick(View view, CircleImageView circleImageView) {
        final Object tag = circleImageView.getTag();
        if (tag instanceof Sticker) {
            Sticker stickerTag = (Sticker) tag;
            presenter.onStickerClicked(stickerTag);
        } else {
            // tag key holding the server id of a prediction sticker that is not loaded yet
            final Object tagId = circleImageView.getTag(1250155053);
            if (tagId instanceof Long) {
                presenter.onPredictionClicked((Long) tagId);
            } else {
                presenter.onStickerClicked((Sticker) null);
            }
        }
    }

    /**
     * A long tap on a bound sticker zooms to it, logs an event and advances the tutorial. On a
     * circle without a sticker, including placeholders and the gallery circle, it opens the
     * gallery.
     */
    private void onLongTap(View view, CircleImageView circleImageView) {
        Sticker sticker = circleImageView.getTag() instanceof Sticker
                ? (Sticker) circleImageView.getTag()
                : null;
        StickerPredictionPresenter presenter = this.presenter;
        if (sticker != null) {
            presenter.getMvpView().zoomToSticker(sticker, view);

            GoogleAnalyticsTracker.sendEvent(
                    "Sticker prediction",
                    "Special sticker clicked",
                    GoogleAnalyticsTracker.describeStickerKey(sticker)
            );
            presenter.getMvpView().getChatActivity().advanceTutorial();

        } else {
            presenter.openGallery();
        }

    }

    /**
     * A tap outside the circle closes the fragment.
     */
    private void showCommentSticker() {
        close();
    }

    /**
     * Right-to-left fills from the last circle backward. With three stickers in RTL, circles 5, 4
     * and 3 get stickers and circles 2 to 0 fall through to the fallbacks.
     */
    private void showAudioSticker() {

        final Iterator<Sticker> iterator = stickers.iterator();
        final boolean rtl = AppUtils.isRtlDirection();
        final int count = circleImages.size();

        if (rtl && count != 0) {
            for (int i = count - 1; i >= 0; i--) {
                fillCircle(iterator, i, true);
            }
        } else {
            for (int i = 0; i < count; i++) {
                fillCircle(iterator, i, false);
            }
        }
    }

    /**
     * Each circle takes the next sticker while any remain. After that, a circle that
     * AppUtils.isEdgeItem marks as the edge for this direction becomes the gallery button, and the
     * rest show a download placeholder.
     */
    private void fillCircle(final Iterator<Sticker> iterator, int positionOfCircle, boolean isRtl) {
        final CircleImageView circleImage = circleImages.get(positionOfCircle);
        if (iterator.hasNext()) {
            bindSticker(circleImage, iterator.next());
        } else if (AppUtils.isEdgeItem(circleImages, positionOfCircle, isRtl)) {
            circleImage.setImageResource(R.drawable.choose_from_gallery);
        } else {
            circleImage.setBackgroundResource(R.drawable.stiker_chat_download);
            // Prediction ids are indexed by circle position, not by how many stickers were used,
            // so circle 4 takes the id at index 4. When the list is shorter than that, the circle
            // keeps only the placeholder background and no id.
            final List<Long> predictionSids = sticker.getPredictionIdList();

            if (predictionSids != null && positionOfCircle < predictionSids.size()) {
                // The 18 dp padding shrinks the arrow inside the circle. bindSticker resets the
                // padding to zero if a sticker later replaces it.
                int padding = AppUtils.dpToPx(18, CysavikApp.getInstance());
                circleImage.setPadding(padding, padding, padding, padding);
                circleImage.setImageResource(R.drawable.stiker_chat_download_arrow);

                circleImage.setTag(1250155053, predictionSids.get(positionOfCircle));
            }
        }
    }

    /**
     * The Sticker tag set here is what onItemClick and onLongTap read. Clearing the background
     * removes the download placeholder. setBackground exists only from API 16, so older versions
     * use setBackgroundDrawable.
     */
    private static void bindSticker(CircleImageView stickerView, Sticker sticker) {
        stickerView.setTag(sticker);
        stickerView.setPadding(0, 0, 0, 0);
        ImageLoader.getInstance().displayImage(sticker.obtainPreview(), stickerView, ImageOptions.getInstance().bannerOptions);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            stickerView.setBackground(null);
        } else {
            stickerView.setBackgroundDrawable(null);
        }
    }

    /**
     * Runs once over 400 ms with a decelerating curve. propertyName must match a float setter on
     * the view, because ObjectAnimator looks it up by name.
     */
    private static ObjectAnimator createAnimator(String propertyName, View view, float from, float to) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, from, to);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.setDuration(400);
        animator.setStartDelay(0);
        animator.setRepeatCount(0);
        return animator;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
    }

    @Override
    protected final void setupSticker(Sticker sticker) {
        GoogleAnalyticsTracker.sendScreenView("Sticker prediction");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cast requires the host to be a ChatActivity.
     */
    @Override
    public void onDestroyView() {
        ((ChatActivity) getActivity()).advanceTutorial();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final Sticker getSticker() {
        return this.stickerView.getSticker();
    }

    @Override
    public final ChatActivity getChatActivity() {
        return (ChatActivity) this.getActivity();
    }

    @Override
    public final void refreshView() {

        // The host must implement ActivityHost. Its call bar height is subtracted from every top
        // margin in setCurrentPage.
        ActivityHost host = (ActivityHost) this.getActivity();

        this.setCurrentPage(host.getHeightCallBar());
    }


    @Override
    public final void setCurrentPage(int heightsBar) {
        // The sticker is a square centred on the original square's centre. For example, in
        // landscape with xCoord 200 and sideSize 200, the size is 160 px, x is 300 and the left
        // margin is 220.
        final int currentHeightSticker = (int) (this.getSizeRatio() * (double) this.sideSize);
        final int x = this.xCoord + this.sideSize / 2;
        final int y = this.yCoord + this.sideSize / 2;
        final int roundRadius = currentHeightSticker / 2;

        Rect r = new Rect();
        Window window = this.getActivity().getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        // The gap between the visible frame's top and the content view's top is counted as a bar
        // above the content and added to every top margin.
        int statusBar = r.top;
        View view = window.findViewById(android.R.id.content);
        int contentTop = view.getTop();
        int topBarHeight = contentTop - statusBar;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        params.width = currentHeightSticker;
        params.height = params.width;
        params.gravity = Gravity.LEFT;
        params.leftMargin = x - roundRadius;
        params.topMargin = y + topBarHeight - roundRadius - heightsBar;

        stickerView.setLayoutParams(params);

        double multiplier = 3.65;
        // The disc is 3.65 times sideSize times circleScale. For sideSize 200 in portrait that
        // gives 730 px, with radius 365.
        final int circleBackgroundSize = (int) (sideSize * multiplier * circleScale);
        final int circleBackgroundRadius = circleBackgroundSize / 2;


        FrameLayout.LayoutParams circleBackgroundLayoutParams = ((FrameLayout.LayoutParams) circleBackground.getLayoutParams());
        circleBackgroundLayoutParams.width = circleBackgroundSize;
        circleBackgroundLayoutParams.height = circleBackgroundLayoutParams.width;
        circleBackgroundLayoutParams.gravity = Gravity.LEFT;
        circleBackgroundLayoutParams.leftMargin = x - circleBackgroundRadius;
        int screenWidth = ((ChatActivity) getActivity()).getScreenResolution().width;
        if (AppUtils.isRtlDirection()) {
            // In RTL the right margin is the distance from the disc's right edge to the screen
            // edge. On a 1080 px screen with x 300 and radius 365, that is 415.
            circleBackgroundLayoutParams.rightMargin = screenWidth - (x + circleBackgroundRadius);
        } else {
            circleBackgroundLayoutParams.leftMargin = x - circleBackgroundRadius;
        }
        circleBackgroundLayoutParams.topMargin = y + topBarHeight - circleBackgroundRadius - heightsBar;

        circleBackground.setLayoutParams(circleBackgroundLayoutParams);


        multiplier = 4.5;
        // The menu is 4.5 times sideSize times circleScale, 900 px for sideSize 200 in portrait.
        // It gets new params with no gravity set.
        final int menuSize = (int) (sideSize * multiplier * circleScale);
        final int menuRadius = menuSize / 2;

        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(menuSize, menuSize);
        menuParams.width = menuSize;
        menuParams.height = menuParams.width;
        if (AppUtils.isRtlDirection()) {
            menuParams.rightMargin = screenWidth - (x + menuRadius);
        } else {
            menuParams.leftMargin = x - menuRadius;
        }
        menuParams.topMargin = y + topBarHeight - menuRadius - heightsBar;
        circleLayout.setLayoutParams(menuParams);

        // In landscape the special menu starts at the disc's far edge. A disc with left margin 100
        // and width 500 puts the menu at a left margin of 600.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FrameLayout.LayoutParams specialMenuParams = (FrameLayout.LayoutParams) specialMenu.getLayoutParams();
            if (AppUtils.isRtlDirection()) {
                specialMenuParams.rightMargin = circleBackgroundLayoutParams.rightMargin + circleBackgroundLayoutParams.width;
            } else {
                specialMenuParams.leftMargin = circleBackgroundLayoutParams.leftMargin + circleBackgroundLayoutParams.width;
            }
            specialMenu.setLayoutParams(specialMenuParams);
        }

    }

    @Override
    protected final double getSizeRatio() {
        double result = 1.0D;
        // Landscape shrinks the sticker to 80 % of sideSize, which setCurrentPage applies.
        if (this.isLandscape()) {
            result = 0.8;
        }
        return result;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Hides the ring and rebinds the main sticker view to the chosen sticker. It moves the view by
     * margins to the horizontal centre and to 75 % of the root height, or 50 % in landscape. It
     * then animates scale and translation from the tapped circle's size and centre back to
     * identity, so the sticker seems to grow out of the circle.
     */
    @Override
    public final void zoomToSticker(@NonNull Sticker sticker, View targetView) {

        commentStickerButton.setVisibility(View.VISIBLE);
        audioStickerButton.setVisibility(View.VISIBLE);
        animateButtons();

        circleLayout.setVisibility(View.GONE);
        circleBackground.setVisibility(View.GONE);
        specialMenu.setVisibility(View.GONE);
        this.sticker = sticker;
        stickerView.release();
        bindStickerView();

        AnimatorSet animatorSet = new AnimatorSet();
        float widthHalf = stickerView.getWidth() / 2F;
        float heightHalf = stickerView.getHeight() / 2F;
        View root = (View) stickerView.getParent();


        FrameLayout.LayoutParams stickerLayout = (FrameLayout.LayoutParams) stickerView.getLayoutParams();

        float targetDy = 0.75F;

        if (isLandscape()) {
            // In landscape the buttons container is centred at 80 % of the root width, and both
            // buttons lose their bottom margin.
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) buttonsContainer.getLayoutParams();
            rootParams.gravity = Gravity.CENTER;
            rootParams.width = (int) (root.getWidth() * 0.8F);
            buttonsContainer.setLayoutParams(rootParams);
            targetDy = 0.5F;

            LinearLayout.LayoutParams commentButtonParams = (LinearLayout.LayoutParams) commentStickerButton.getLayoutParams();
            commentButtonParams.gravity = Gravity.CENTER;
            commentButtonParams.bottomMargin = 0;
            commentStickerButton.setLayoutParams(commentButtonParams);

            LinearLayout.LayoutParams audioButtonParams = (LinearLayout.LayoutParams) audioStickerButton.getLayoutParams();
            audioButtonParams.gravity = Gravity.CENTER;
            audioButtonParams.bottomMargin = 0;
            audioStickerButton.setLayoutParams(audioButtonParams);
        }

        // For example, with root width 1080 and a 400 px sticker at x 100: dx = 540 − 200 − 100 =
        // 240, so the left margin moves 240 px right.
        float dx = (root.getWidth() * 0.5F) - widthHalf - stickerView.getX();
        stickerLayout.leftMargin += (int) dx;
        float dy = (root.getHeight() * targetDy) - heightHalf - stickerView.getY();
        stickerLayout.topMargin += (int) dy;
        stickerView.setLayoutParams(stickerLayout);


        // The tapped circle's centre in root coordinates, taken relative to the sticker's new
        // position. As the starting translation, it puts the sticker's centre on the circle's
        // centre.
        float circleOffsetByX = circleLayout.getX() + targetView.getX() + targetView.getWidth() / 2 - widthHalf - stickerLayout.leftMargin;
        float circleOffsetByY = circleLayout.getY() + targetView.getY() + targetView.getHeight() / 2 - heightHalf - stickerLayout.topMargin;

        // The starting scale is circle size over sticker size. A 120 px circle and a 400 px
        // sticker start at 0.3.
        float scaleX = (float) targetView.getWidth() / stickerView.getWidth();
        float scaleY = (float) targetView.getHeight() / stickerView.getHeight();

        animatorSet.playTogether(
                createAnimator("scaleX", stickerView, scaleX, 1.0F),
                createAnimator("scaleY", stickerView, scaleY, 1.0F),
                createAnimator("translationX", stickerView, circleOffsetByX, 0.0F),
                createAnimator("translationY", stickerView, circleOffsetByY, 0.0F)
        );

        animatorSet.start();
    }


    /**
     * Binds the sticker into the first circle whose keyed id equals its server id. If no circle
     * matches, nothing changes.
     */
    @Override
    public final void highlightSticker(@NonNull Sticker sticker) {
        for (final CircleImageView pModel : this.circleImages) {
            final Object tag = pModel.getTag(1250155053);
            if (Long.class.isInstance(tag) && ((Long) tag).equals(sticker.getServer_id())) {
                bindSticker(pModel, sticker);
                return;
            }
        }
    }

    @Override
    @NonNull
    public final String getScreenName() {
        return "Sticker prediction";
    }
}
