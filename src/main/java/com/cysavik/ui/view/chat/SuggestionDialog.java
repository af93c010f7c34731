/*
 * Full-screen popup over ChatActivity for a suggested chat, offering show, block and remove. Show
 * asks the server to accept the suggestion; on a true result it saves the chat without its
 * inviter, posts a SUGGESTION_STATUS event and dismisses. Block deletes the chat locally,
 * blacklists the other user and pops the back stack. Remove crossfades to a second panel and turns
 * suggestions off on the server. chat must be set before any button is tapped. Rx subscriptions
 * share one CompositeDisposable that dismiss disposes.
 */
package com.cysavik.ui.view.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.api.ApiService;
import com.cysavik.asynctask.blacklist.BlacklistLoader;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.model.blacklist.BlacklistAddCallback;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import io.reactivex.disposables.CompositeDisposable;

public class SuggestionDialog extends ActivityPopupWindow<ChatActivity> {
    private static String TAG = "f";

    /**
     * Set by the caller; show and block read it, so a null chat throws on tap.
     */
    public Chat chat;
    /**
     * Becomes true only after the server accepts the suggestion.
     */
    public boolean suggestionAccepted;
    View firstDialog;
    private View secondDialog;
    /**
     * Once dismiss disposes it, RxJava's CompositeDisposable disposes anything added later at
     * once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private View contentView;

    public SuggestionDialog(ChatActivity activity, int suggestMessagesCount) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, activity);
        contentView = activity.getLayoutInflater().inflate(R.layout.dialog_suggestion_start, null);
        setContentView(contentView);
        firstDialog = contentView.findViewById(R.id.first_dialog);
        secondDialog = contentView.findViewById(R.id.second_dialog);
        SwitchCompat suggestSwitch = (SwitchCompat) contentView.findViewById(R.id.suggest_option_switch);
        // Starts checked and disabled, so the user can't flip it; only toggleSwitch changes it.
        suggestSwitch.setChecked(true);
        suggestSwitch.setEnabled(false);
        View.OnClickListener onShowMessagesClicked = v -> onShowMessagesClicked(v);
        View.OnClickListener onBlockMessagesClicked = v -> onBlockClicked(v);
        TextView showMessagesTextView = (TextView) contentView.findViewById(R.id.show_messages);
        showMessagesTextView.setOnClickListener(onShowMessagesClicked);
        // With more than one suggested message the label becomes
        // R.string.suggestions_show_messages; otherwise the layout's text stays.
        if (suggestMessagesCount > 1) {
            showMessagesTextView.setText(activity.getString(R.string.suggestions_show_messages));
        }
        contentView.findViewById(R.id.block_suggest).setOnClickListener(onBlockMessagesClicked);
        contentView.findViewById(R.id.remove_suggest).setOnClickListener(v -> onRemoveClicked(suggestSwitch, v));
        // show_messages and show share one listener, as do block_suggest and block.
        contentView.findViewById(R.id.show).setOnClickListener(onShowMessagesClicked);
        contentView.findViewById(R.id.block).setOnClickListener(onBlockMessagesClicked);
    }

    private void onShowMessagesClicked(View view) {
        ApiService.getInstance();
        // Runs through ApiService.subscribeOnIo; an error shows the network-failure toast and
        // leaves the dialog open.
        disposables.add(ApiService.subscribeOnIo(ApiService.getInstance().acceptSuggestChatAsync(chat.getId()),
                b -> onSuggestionResult(b), e -> onRemoveError(e)));
        GoogleAnalyticsTracker.sendEvent("Suggestion from user", "Button Show message pressed");
    }

    private void onBlockClicked(View view) {
        ChatRepository chatRepository = ChatRepository.getInstance();
        Chat chatToDelete = chat;
        // Local deletion doesn't depend on the blacklist call, which runs only when the chat has
        // another user.
        ChatRepository.markChatDeleted(chatToDelete);
        chatRepository.notifyChatDeleted(chatToDelete);
        User user = chat.getOtherUserThrowNonFatalCrash();
        if (user != null)
            BlacklistLoader.addToBlacklist((BlacklistAddCallback) () -> showBlacklistedToast(), user);
        getActivity().popBackStack();
        GoogleAnalyticsTracker.sendEvent("Suggestion from user", "Button Block pressed");
    }

    private static void showBlacklistedToast() {
        MessageHelper.showStringToastDefault(R.string.user_added_to_blacklist);
    }

    private static void toggleSwitch(SwitchCompat suggestSwitch) {
        suggestSwitch.toggle();
    }

    private void onRemoveClicked(SwitchCompat suggestSwitch, View view) {
        secondDialog.setAlpha(0.f);
        secondDialog.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on the view's reused ViewPropertyAnimator.
        secondDialog.animate().alpha(1.f).setDuration(300).setListener(null);
        // firstDialog goes GONE only when its fade ends, so both panels crossfade over the same
        // 300 ms.
        firstDialog.animate().alpha(0.f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                firstDialog.setVisibility(View.GONE);
            }
        });
        // The switch flips 100 ms after the crossfade begins, before the server replies, so it
        // shows the off state right away.
        suggestSwitch.postDelayed(() -> toggleSwitch(suggestSwitch), 100);
        ApiService.getInstance();
        // Success is ignored. On failure the switch is flipped back and a network-failure toast is shown.
        disposables.add(ApiService.subscribeOnIo(ApiService.getInstance().changeSuggestionAsync(false),
                u -> onRemoveSuccess(u), b -> {
                    toggleSwitch(suggestSwitch);
                    onRemoveError(b);
                }));
        GoogleAnalyticsTracker.sendEvent("Suggestion from user", "Button Remove me pressed");
    }

    private static void onRemoveSuccess(User user) throws Exception {

    }

    private static void onBlockError(Throwable throwable) throws Exception {

    }

    private void onSuggestionResult(Boolean result) throws Exception {
        // A false result leaves the dialog open and changes nothing.
        if (result) {
            suggestionAccepted = true;
            ChatRepository chatRepository = ChatRepository.getInstance();
            // The inviter is cleared on the Chat returned by saveOrUpdateChat and saved by
            // update() before the event is posted, so listeners read the changed chat.
            Chat modifiedChat = chatRepository.saveOrUpdateChat(chat);
            modifiedChat.clearInviter();

            modifiedChat.update();
            chatRepository.postChatEvent(
                    new Event.ChatChangeEvent(modifiedChat, ChatChangeEventType.SUGGESTION_STATUS));
            dismiss();
        }
    }

    private static void onRemoveError(Throwable throwable) throws Exception {
        MessageHelper.showStringToastDefault(R.string.error_network_fail);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        int statusBarHeight = AppUtils.getStatusBarOffsetForActivity(getActivity());
        // Includes the status bar, e.g. a 24 px status bar plus a 56 px toolbar gives 80. This
        // bounds the pass-through area and the backdrop.
        final int toolbarHeight = statusBarHeight + getActivity().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        new StringBuilder("status bar ").append(AppUtils.getStatusBarOffsetForActivity(getActivity()));
        BitmapDrawable blurredBmp =
                AppUtils.createBlurredDrawable(rootView, toolbarHeight, AppUtils.getNavBarHeight(getActivity().getWindowManager()));
        View bg = contentView.findViewById(R.id.dialog_suggest_bg);
        // setBackground exists from API 16; older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            bg.setBackgroundDrawable(blurredBmp);
        } else {
            bg.setBackground(blurredBmp);
        }
        // On API 21 and lower the backdrop is pushed down by the toolbar height. The margin is
        // changed in place, so each call adds it again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            ((FrameLayout.LayoutParams) bg.getLayoutParams()).topMargin += toolbarHeight;
        }
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setTouchable(true);
        setTouchInterceptor((v, event) -> onOutsideTouch(toolbarHeight, v, event));
        // Back presses pop the activity's back stack while the popup is shown; dismiss clears this
        // listener.
        getActivity().setOnBackPressedListener(() -> onBackPressed());

        super.showAtLocation(parent, gravity, x, y);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.f, 1.f);
        // fillAfter keeps the content opaque once the 400 ms fade-in ends.
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        contentView.setAnimation(alphaAnimation);
    }

    // touches on the toolbar area are passed through to the activity
    private boolean onOutsideTouch(int toolbarHeight, View v, MotionEvent event) {
        Activity activity = getActivity();
        // Only y is checked, and the edge counts as toolbar: with toolbarHeight 80, a touch at y
        // 80 goes to the activity and is consumed. Nothing is dispatched once the activity is
        // gone.
        if (!AppUtils.isActivityGone(activity) && event.getY() <= toolbarHeight) {
            activity.dispatchTouchEvent(event);
            return true;
        } else {
            return false;
        }
    }

    private void onBackPressed() {
        getActivity().popBackStack();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Disposing cancels pending show or remove requests, so their callbacks don't run on a
        // dismissed popup.
        disposables.dispose();
        getActivity().setOnBackPressedListener(null);
    }

}
