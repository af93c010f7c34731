/*
 * Shows a full-screen quick-reply overlay in the chat: a floating button at given screen
 * coordinates opens a circular menu of five sticker buttons over a dimming shadow. Tapping a
 * sticker looks it up by name in the sticker table, sends it through ChatActivity and closes the
 * menu. showAtLocation shows the window only for a resumed, attached ChatFragment, then fades out
 * the anchor view and clicks the button to open the menu. Closing the menu fades the button out
 * and brings the anchor back. dismiss cancels a running anchor fade and notifies dismissListener
 * once.
 */
package com.cysavik.ui.view.chat.attachments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ids.PopupVisibilityHandler;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class StickerPopupWindow extends ActivityPopupWindow<ChatActivity> {
    private static final String TAG = "e";
    /**
     * Called from dismiss and then cleared, so it must be set again before the next dismiss.
     */
    public DismissListener dismissListener;

    /**
     * Weak, so the popup does not keep the fragment alive. It is checked before showing and used
     * to reset the fragment's input value when the menu closes.
     */
    private WeakReference<ChatFragment> fragmentRef;
    private final View shadowView;
    private View fabButton;
    /**
     * View the overlay covers. It may be null, and then no anchor fade happens on show or on
     * close.
     */
    private final View anchorView;
    private final int offsetY;
    private com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu menu;
    /**
     * True after construction. The visibility handler's reset callback sets it false, and
     * performFabClick returns it.
     */
    private boolean handled;

    private Animation shadowFadeIn;
    private Animation shadowFadeOut;
    /**
     * Kept so dismiss can cancel the anchor fade started in showAtLocation.
     */
    private ObjectAnimator hideAnimator;

    public StickerPopupWindow(final ChatActivity activity, WeakReference<ChatFragment> fragmentRef, int[] location, View anchorView, int offsetY) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, activity);
        this.anchorView = anchorView;
        this.offsetY = offsetY;
        this.fragmentRef = fragmentRef;
        final View mainPopupView = activity.getLayoutInflater().inflate(R.layout.popup_chat_quick_button, null);
        setContentView(mainPopupView);
        this.fabButton = mainPopupView.findViewById(com.cysavik.cnsn.R.id.button);
        // In landscape the button is shifted right from the given x by AppUtils.dpToPx(30, ...).
        // The y value is used as given in both orientations.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.fabButton.setX(location[0]);
        } else {
            this.fabButton.setX(location[0] + AppUtils.dpToPx(30, getActivity()));
        }
        this.fabButton.setY(location[1]);
        final int[] topCoord = {0, 0};
        mainPopupView.findViewById(R.id.testView).getLocationOnScreen(topCoord);
        this.shadowView = mainPopupView.findViewById(R.id.shadow);


        // Each sticker button carries its sticker name as a String tag. Clicks on a view without
        // one, or after the activity is gone, do nothing.
        View.OnClickListener stickerOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity activity = getActiveActivity();
                if (activity == null || v.getTag() == null || !(v.getTag() instanceof String)) {
                    return;
                }
                try {
                    String stickerName = (String) v.getTag();
                    // unique() expects at most one sticker with this name. Any exception from the
                    // lookup, the send or the analytics call is reported as non-fatal instead of
                    // escaping the click handler.
                    Sticker sticker = CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                            .where(StickerDao.Properties.Name.eq(stickerName))
                            .unique();
                    activity.sendSticker(sticker, false);
                    menu.close(true);

                    final Chat currentChat = activity.getCurrentChat();
                    // Tutor chats log a bot-message event; other chats log the sticker's server id
                    // and group.
                    if (currentChat != null && currentChat.isTutorChat()) {
                        GoogleAnalyticsTracker.sendEvent("Chat room", "Message to bot sent", "Sent fast-reply");
                    } else {
                        GoogleAnalyticsTracker.sendEvent("Chat room", "Sent fast-reply", String.format(Locale.getDefault(), "%d, %d", sticker.getServer_id(), sticker.getGroup()));
                    }
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        };

        CustomImageView angry = new CustomImageView(activity);
        CustomImageView laugh = new CustomImageView(activity);
        CustomImageView love = new CustomImageView(activity);
        CustomImageView snapDown = new CustomImageView(activity);
        CustomImageView snapUp = new CustomImageView(activity);

        // В теги пока записываем имя стикера
        angry.setTag("sticker_angry_normal");
        angry.setOnClickListener(stickerOnClickListener);

        laugh.setTag("sticker_laugh");
        laugh.setOnClickListener(stickerOnClickListener);

        love.setTag("sticker_flying_kiss");
        love.setOnClickListener(stickerOnClickListener);

        snapDown.setTag("sticker_snap_thumb_down_unloice");
        snapDown.setOnClickListener(stickerOnClickListener);

        snapUp.setTag("sticker_snap_thumb_up_loice");
        snapUp.setOnClickListener(stickerOnClickListener);

        angry.setImageDrawable(activity.getResources().getDrawable(R.drawable.fr_angry));
        laugh.setImageDrawable(activity.getResources().getDrawable(R.drawable.fr_laugh));
        love.setImageDrawable(activity.getResources().getDrawable(R.drawable.fr_love));
        snapDown.setImageDrawable(activity.getResources().getDrawable(R.drawable.fr_no));
        snapUp.setImageDrawable(activity.getResources().getDrawable(R.drawable.fr_yes));

        // Each sub-button gets this value as both width and height.
        final int imageSize = AppUtils.dpToPx(54, activity);

        // onInvalid dismisses the popup only while it is showing and both the activity and the
        // fragment are still usable. onReset clears handled.
        PopupVisibilityHandler visibilityHandler = new PopupVisibilityHandler(new PopupVisibilityHandler.OnInvalidListener() {
            @Override
            public void onInvalid() {
                ChatActivity activity = getActivityOrNull();
                if (activity == null) {
                    return;
                }
                ChatFragment fragment = StickerPopupWindow.this.fragmentRef.get();
                if (AppUtils.isFragmentDetached(fragment)) {
                    return;
                }
                if (StickerPopupWindow.this.isShowing()) {
                    dismiss();
                }
            }
        }, new PopupVisibilityHandler.OnResetListener() {
            @Override
            public void onReset() {
                handled = false;
            }
        });

        com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder builder =
                new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.Builder(activity);
        // Sub-buttons fan out over the 80-degree arc from 185 to 265 degrees at radius_large, in
        // the order angry, love, laugh, snapDown, snapUp.
        builder.setStartAngle(185);
        builder.setEndAngle(265);
        builder.setRadius(fragmentRef.get().getActivity().getResources().getDimensionPixelSize(R.dimen.radius_large));
        builder = builder.addSubActionView(angry, imageSize, imageSize)
                .addSubActionView(love, imageSize, imageSize)
                .addSubActionView(laugh, imageSize, imageSize)
                .addSubActionView(snapDown, imageSize, imageSize)
                .addSubActionView(snapUp, imageSize, imageSize);
        builder.attachTo(this.fabButton);
        builder.enableAnimations();
        // The state listener reads shadowFadeIn and shadowFadeOut only when the menu opens or
        // closes. That happens after the constructor has assigned them below.
        menu = builder.build();
        menu.setStateChangeListener(new com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu floatingActionMenu) {
                shadowView.startAnimation(shadowFadeIn);
                // Open sequence: the button jumps to 45 degrees and turns to 180 over 250 ms. As
                // that turn starts, it fades to full opacity over 150 ms and is made visible even
                // if the fade is cancelled.
                fabButton.setRotation(45);

                PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 180f);
                ObjectAnimator result = ObjectAnimator.ofPropertyValuesHolder(fabButton, rotation);
                result.setInterpolator(new AccelerateDecelerateInterpolator());
                result.setDuration(250L);
                result.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
                        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(fabButton, alpha);
                        animator.setDuration(150L);
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fabButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                fabButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animator.start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                result.start();
            }

            @Override
            public void onMenuClosed(com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu floatingActionMenu) {
                // Close sequence: the button turns from 180 back to 45 degrees over 400 ms.
                // Starting 200 ms in, it fades to transparent over 200 ms, so both animations end
                // together at 400 ms.
                shadowView.startAnimation(shadowFadeOut);
                fabButton.setRotation(180f);
                PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 45f);
                ObjectAnimator rotate = ObjectAnimator.ofPropertyValuesHolder(fabButton, rotation);
                rotate.setDuration(400L);
                rotate.setInterpolator(new AccelerateDecelerateInterpolator());
                PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
                ObjectAnimator visibility = ObjectAnimator.ofPropertyValuesHolder(fabButton, alpha);
                visibility.setDuration(200L);
                visibility.setStartDelay(200L);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(rotate);
                animatorSet.play(visibility);
                animatorSet.start();

                // The anchor fades back to full opacity over 150 ms. At the end it is made visible
                // and the fragment's input value is set to false; a cancel only restores
                // visibility.
                if (anchorView != null) {
                    PropertyValuesHolder s_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
                    ObjectAnimator showAnchor = ObjectAnimator.ofPropertyValuesHolder(anchorView, s_alpha);
                    showAnchor.setDuration(150L);
                    showAnchor.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            anchorView.setVisibility(View.VISIBLE);
                            if (StickerPopupWindow.this.fragmentRef != null) {
                                ChatFragment fragment = StickerPopupWindow.this.fragmentRef.get();
                                if (fragment != null) {
                                    fragment.setInputReturnedValue(false);
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            anchorView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    showAnchor.start();
                }
            }
        });
        // Loaded with the application context. Fade-in makes the shadow visible as it starts, and
        // fade-out makes it GONE when it ends, so the shadow takes no touches while the menu is
        // closed.
        shadowFadeIn = AnimationUtils.loadAnimation(CysavikApp.getInstance().getApplicationContext(), R.anim.chat_shadow_like_fade_in);
        shadowFadeOut = AnimationUtils.loadAnimation(CysavikApp.getInstance().getApplicationContext(), R.anim.chat_shadow_like_fade_out);

        shadowFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shadowView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shadowView.setVisibility(View.VISIBLE);
                int[] topCoord = {0, 0};
                fabButton.getLocationInWindow(topCoord);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        shadowFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shadowView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        handled = true;
    }

    /**
     * Returns without showing unless the activity can show popups and the fragment is attached and
     * resumed.
     */
    public void showAtLocation(final View anchor, final int gravity, final int x, final int y) {
        ChatActivity activity = getActivityIfShowable(anchor);
        if (activity == null) {
            return;
        }
        final ChatFragment fragment = fragmentRef.get();
        if (fragment == null || AppUtils.isFragmentDetached(fragment) || !fragment.isResumed()) {
            return;
        }
        showSafely(anchor, gravity, x, y);
        // Posted to the button so it runs after showSafely, once the window content is in the view
        // hierarchy; the menu is then opened by clicking the button.
        fabButton.post(new Runnable() {
            @Override
            public void run() {
                // A tap on the shadow clicks the button, which toggles the open menu closed.
                shadowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fabButton.callOnClick();
                    }
                });
                if (anchorView != null) {
                    // The anchor fades to transparent over 150 ms after a 100 ms delay. It turns
                    // INVISIBLE only if the fade was not cancelled and the popup is still showing.
                    PropertyValuesHolder s_alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
                    hideAnimator = ObjectAnimator.ofPropertyValuesHolder(anchorView, s_alpha);
                    hideAnimator.setDuration(150L);
                    hideAnimator.setStartDelay(100L);
                    hideAnimator.addListener(new Animator.AnimatorListener() {
                        // A cancelled animator also receives onAnimationEnd. This flag keeps that
                        // end call from hiding the anchor after the cancel has restored it.
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!cancelled && isShowing()) {
                                anchorView.setVisibility(View.INVISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                            anchorView.setVisibility(View.VISIBLE);
                            anchorView.setAlpha(1);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    hideAnimator.start();
                }
                fabButton.callOnClick();
            }
        });
    }

    @Override
    public void dismiss() {
        // Cancelling the anchor fade runs its cancel callback, which makes the anchor visible
        // again at full opacity.
        if (anchorView != null && hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (dismissListener != null) {
            dismissListener.onPopupDismissed();
        }
        dismissListener = null;
        // The listener runs before this check, so it is notified even when the activity is gone
        // and dismissSafely is skipped.
        ChatActivity activity = getActivityOrNull();
        if (activity == null) {
            return;
        }
        dismissSafely();
    }

    @Override
    public void setHeight(int height) {
        // Always match parent, whatever height the caller passes.
        super.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Toggles the menu through the button, as a user tap would, and reports whether handled is
     * still set.
     */
    public final boolean performFabClick() {
        fabButton.callOnClick();
        return handled;
    }

    /**
     * Implemented by whoever sets dismissListener; it is told when dismiss runs.
     */
    public interface DismissListener {
        void onPopupDismissed();
    }

}
