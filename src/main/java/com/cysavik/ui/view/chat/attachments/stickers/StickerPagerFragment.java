/*
 * Base for sticker pager fragments: a subclass fills adapter and indicatorMargin, then calls
 * setupPager to wire the ViewPager to a circle indicator. Page changes are converted to logical
 * positions for right-to-left locales, stored in currentPosition and passed to onPageChanged.
 * showHintIfNeeded controls a swipe hint stored in hintView, using preferences to limit how often
 * it appears and animates.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.stickers.PagedStickerAdapter;
import com.cysavik.ui.fragment.BaseFragment;
import com.cysavik.util.AppUtils;
import com.cysavik.util.tutor.TutorHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public abstract class StickerPagerFragment extends BaseFragment implements PageSource {


    protected ViewPager pager;
    protected PagedStickerAdapter adapter;
    /**
     * Logical page index, mirrored in right-to-left locales, while getCurrentItem returns the raw
     * pager index.
     */
    protected int currentPosition;

    protected int indicatorMargin;

    protected PageIndicator indicator;

    protected TextView hintView;

    protected final void setupPager(View view) {

        pager = view.findViewById(R.id.pager);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        if (AppUtils.isRtlLocale()) {
            // In right-to-left locales the pager starts at the far end so the logical first page
            // is shown first.
            pager.setCurrentItem(adapter.getCount());
        }

        indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        ((LinearLayout.LayoutParams) ((View) indicator).getLayoutParams()).bottomMargin = indicatorMargin;

        indicator.setViewPager(pager);

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public final void onPageScrollStateChanged(int state) {

            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public final void onPageSelected(int position) {


                // In right-to-left locales the raw position is mirrored against the page count
                // before being stored.
                int posNew = AppUtils.isRtlLocale() ? AppUtils.mirrorPosition(position, adapter.getCount()) : position;

                currentPosition = posNew;

                onPageChanged(posNew);

                TutorHandler tutorHandler = TutorHandler.getInstance();

                if (tutorHandler.isTutorial) {
                    if (tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_3 ||
                            tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_4 ||
                            tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4 ||
                            tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5 ||
                            tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_2 ||
                            tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_3) {
                        // On the listed tutorial screens a page change pauses and immediately
                        // resumes the tutorial timeout.
                        tutorHandler.pauseTimeout();
                        tutorHandler.resumeTimeout();
                    }
                }

            }

        });


    }

    protected abstract void onPageChanged(int page);

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Needs setupPager to have run, since pager is assigned there.
     */
    public final int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public abstract boolean isSpecialPage();

    /**
     * False when no hint view has been set.
     */
    public final boolean isHintShown() {
        return hintView != null && hintView.getVisibility() == View.VISIBLE;
    }


    //shows the hint in portrait chat screens; animates it at most once a week
    protected final void showHintIfNeeded() {

        int configOrientation = getActivity().getResources().getConfiguration().orientation;
        boolean landscape = false;
        // An undefined orientation is treated as landscape, so the hint stays hidden then.
        if (configOrientation == Configuration.ORIENTATION_UNDEFINED || configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }

        int shownCount = TinyDbWrap.TinyDbHolder.getInstance().getInt("34bdfgpo2334dfg-szine2la2", 0);

        boolean isChatActivity = getActivity() instanceof ChatActivity;

        // The hint is hidden outside ChatActivity, in landscape, or once the stored counter
        // reaches 5; this method only reads that counter.
        if (!isChatActivity || landscape || shownCount>=5) {
            hintView.setVisibility(View.GONE);
            return;
        }

        hintView.setVisibility(View.VISIBLE);

        long stickerKbt = TinyDbWrap.TinyDbHolder.getInstance().getLong("asmk;klnn23-dfgdfg23l1", 0L);

        final long crtime = System.currentTimeMillis();

        // With the default stored time of 0 the difference is huge, so the first call animates and
        // stores the current time.
        final long dif = crtime - stickerKbt;

        //  7 days
        if (dif <= 604800000L) {
            hintView.setTextColor(ContextCompat.getColor(getContext(), R.color.new_hint_color));
            return;
        } else {
            // Storing the time before animating makes later calls within the window only recolor
            // the hint.
            TinyDbWrap.TinyDbHolder.getInstance().putLong("asmk;klnn23-dfgdfg23l1", crtime);
        }


        final long time = 550;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(hintView, "alpha", 0.3f, 1f);
        ObjectAnimator animatorSX = ObjectAnimator.ofFloat(hintView, "scaleX", 0.5f, 1.2f, 0.8f, 1f);
        ObjectAnimator animatorSY = ObjectAnimator.ofFloat(hintView, "scaleY", 0.5f, 1.2f, 0.8f, 1f);

        // The three animators run together for 550 ms: alpha goes from 0.3 to 1, and both scales
        // pass through 0.5, 1.2, 0.8 and end at 1.
        set.play(animatorAlpha).with(animatorSX).with(animatorSY);

        set.setDuration(time);
        set.start();
    }

}
