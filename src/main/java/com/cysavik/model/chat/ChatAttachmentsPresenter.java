/*
 * Coordinates the chat screen's bottom attachment area: the sticker, gallery and audio panels
 * hosted as child fragments in a footer container, a separate editor activity, a camera options
 * dialog and a fast reply popup. One shared click listener routes button presses to the show
 * methods, which reset button selection, set currentFragment and swap the footer fragment;
 * hideAttachments and doBack undo them. Keyboard heights reported by a size-notifying popup window
 * are saved per orientation and passed to onStateChanged, which sizes the footer and refreshes
 * keyboardVisible. initAttachments must run before any panel is shown, since it creates the
 * fragments and keyboardPopup that the other methods read. While a panel or popup is open, the
 * presenter registers itself as the activity's back listener and clears that registration once
 * nothing is shown.
 */
package com.cysavik.model.chat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.EditorV2Activity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.cysavik.ui.view.chat.DispatchKeyLinearLayout;
import com.cysavik.ui.view.chat.attachments.AudioRecordFragment;
import com.cysavik.ui.view.chat.attachments.AudioRecordStateListener;
import com.cysavik.ui.view.chat.attachments.ChatGalleryFragment;
import com.cysavik.ui.view.chat.attachments.KeyboardSizeListener;
import com.cysavik.ui.view.chat.attachments.SizeNotifierPopupWindow;
import com.cysavik.ui.view.chat.attachments.StickerPopupWindow;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.SpecialStickerFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.tutor.TutorHandler;
import com.dalromex.CallSessionManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class ChatAttachmentsPresenter implements BackListener, DispatchKeyLinearLayout.KeyboardBackListener, AudioRecordStateListener, StickerPopupWindow.DismissListener {

    public static final String[] cameraPermissions = {
            android.Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Recomputed in onStateChanged from keyboardPopup.keyboardSize being non-zero. doBack,
     * prepareInputPanel and showFastReplyPopup all branch on it.
     */
    public boolean keyboardVisible;
    /**
     * Set in initAttachments: the navigation bar height on Lollipop and later, 0 below it.
     */
    public int navigationBarHeight;
    public ChatFragment chatFragment;
    /**
     * Rebuilt on every showFastReplyPopup call and null until the first one; this presenter is its
     * dismiss listener.
     */
    public StickerPopupWindow fastReplyPopup;

    /**
     * Set by showEditor to the panel that was open before the editor started.
     */
    public Object previousFragment;
    /**
     * The open panel: one of the three panel fragments, editorToken while the editor activity is
     * open, or null when nothing is open. It is typed Object because editorToken is not a
     * Fragment.
     */
    public Object currentFragment;
    /**
     * These three fragments are created once in initAttachments and reused each time their panel
     * opens.
     */
    public ChatStickersFragment stickersFragment;
    public ChatGalleryFragment galleryFragment;
    public AudioRecordFragment audioFragment;
    /**
     * Holds the dialog built by showCameraOptions; its dismiss listener sets this back to null.
     */
    public AlertDialog cameraOptionsDialog;
    /**
     * Built in the constructor but attached to the buttons only in initAttachments.
     */
    public View.OnClickListener clickListener;

    /**
     * Stored keyboard height for the current orientation, used as the panel height when the panel
     * replaces the keyboard.
     */
    private int popupHeight;

    /**
     * Marker stored in currentFragment while the editor activity is open, so isEditorShown can
     * tell it apart by identity from any real panel fragment.
     */
    private Object editorToken = new Object();
    public static String editorTag = "editor";
    /**
     * Time of the last accepted toggleStickerPanel call, used for its 500 ms debounce.
     */
    private long lastClickTime;

    /**
     * Optional outside listener that receives the clamped height after applyKeyboardHeight has
     * resized the footer.
     */
    public KeyboardSizeListener keyboardSizeListener;

    /**
     * Created in initAttachments only when the chat activity exists. Its keyboardSize field holds
     * the last clamped keyboard height and decides keyboardVisible.
     */
    public SizeNotifierPopupWindow keyboardPopup;

    /**
     * Opens the sticker panel at the stored keyboard height for the current orientation. The page
     * is reset to 0 when the fragment is replaced, then set to pageNumber only when stickerPack is
     * non-null, so a null pack always opens page 0 and pageNumber is ignored.
     */
    public final void showStickerPanel(final ChatFragment chatFragment, final int pageNumber, final StickerPack stickerPack, final int position) {
        if (chatFragment.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            chatFragment.toolbar.setVisibility(View.GONE);
        }
        prepareInputPanel();

        chatFragment.stickerButton.setSelected(true);

        currentFragment = stickersFragment;
        if (this.chatFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            chatFragment.toolbar.setVisibility(View.GONE);
            popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getLandscapeKeyboardHeight();
        } else {
            popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getPortraitKeyboardHeight();
        }
        // Sizes the footer to popupHeight; per onStateChanged this only takes effect when it
        // exceeds the navigation bar height by more than 100 px.
        onStateChanged(popupHeight, true);

        // The transaction is skipped when the activity is gone or finishing, but currentFragment
        // has already been set above.
        if (chatFragment.getActivity() != null && !chatFragment.getActivity().isFinishing()) {
            replaceFooterFragment(stickersFragment);
            stickersFragment.setPageNumber(0);
        }
        if (stickerPack != null) {
            stickersFragment.selectedPack = stickerPack;
            stickersFragment.selectedPosition = position;
            stickersFragment.setPageNumber(pageNumber);
        }
        chatFragment.scrollToBottomIfNeeded(false);
        chatFragment.hintView.setVisibility(View.GONE);
        TutorHandler tutorHandler = TutorHandler.getInstance();
        if (tutorHandler.isTutorial && (tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_3
                || tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
                || tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4
                || tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
                || tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_2
                || tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
            tutorHandler.pauseTimeout();
            tutorHandler.resumeTimeout();
        }
    }

    /**
     * Registers as the bottom panel's back listener and builds the click listener. While a call
     * session exists, the camera and mic buttons start disabled.
     */
    public ChatAttachmentsPresenter(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
        chatFragment.bottomPanel.setBackPressedListener(this);
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every press makes this presenter the activity's back handler, so the next back
                // press reaches doBack or consumeBackPress first.
                chatFragment.chatActivity.setOnBackPressedListener(ChatAttachmentsPresenter.this);
                // The keyboard stays up for fast reply; every other button hides it before its
                // panel opens.
                if (v.getId() != R.id.fast_reply) {
                    chatFragment.hideKeyboard();
                }
                switch (v.getId()) {
                    case R.id.china_mic:
                    case R.id.mic:
                        // A selected button means its panel is already open, so a repeat press
                        // does nothing instead of reopening it; the gallery, camera and sticker
                        // cases follow the same rule.
                        if (!chatFragment.micButton.isSelected()) {
                            showAudio();
                            GoogleAnalyticsTracker.sendEvent("Chat room", "Audio show");
                        }
                        break;
                    case R.id.fast_reply:
                        final ChatAttachmentsPresenter presenter = ChatAttachmentsPresenter.this;
                        final ChatFragment fragment = chatFragment;

                        // Only acts when no popup is showing; a press while it shows does nothing
                        // here.
                        if (presenter.fastReplyPopup == null || !presenter.fastReplyPopup.isShowing()) {
                            // In landscape the keyboard and any open panel are closed first and
                            // the popup is built 100 ms later; in portrait it is posted to the
                            // view's queue. Either way showFastReplyPopup runs after this click
                            // returns and reads the button's window position then.
                            if (fragment.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                fragment.hideKeyboard();
                                presenter.hideAttachments(true);
                                fragment.chatActivity.setOnBackPressedListener(presenter);
                                v.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.showFastReplyPopup(v);
                                    }
                                }, 100);
                            } else {
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        presenter.showFastReplyPopup(v);
                                    }
                                });
                            }
                        }
                        break;
                    case R.id.gallery:
                        if (!chatFragment.galleryButton.isSelected()) {
                            showGallery();
                        }
                        break;
                    case R.id.camera:
                        if (!chatFragment.cameraButton.isSelected()) {
                            showEditor();
                            GoogleAnalyticsTracker.sendEvent("Chat room", "Photo show");
                        }
                        break;
                    case R.id.snap:
                        if (!chatFragment.stickerButton.isSelected()) {
                            showStickerPanel(chatFragment, 0, null, 0);
                            GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker show");
                        }
                        break;
                    // This button toggles the gallery through toggleStickerPanel rather than a
                    // show method, so it can also close the panel.
                    case R.id.add_user_create_chat:
                        toggleStickerPanel();
                        break;
                    default:
                        break;
                }
            }
        };

        if (CallSessionManager.getInstance().existSession()) {
            AppUtils.setEnabledWithAlpha(chatFragment.cameraButton, false);
            AppUtils.setEnabledWithAlpha(chatFragment.micButton, false);
        }
    }

    /**
     * Must run once the chat fragment's views and activity exist. Stickers and audio share the
     * same Bundle object, carrying the popupHeight read here, so their initial height follows the
     * orientation at this moment.
     */
    public final void initAttachments() {
        DisplayMetrics dm = new DisplayMetrics();
        chatFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (chatFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getLandscapeKeyboardHeight();
        } else {
            popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getPortraitKeyboardHeight();
        }
        new StringBuilder("popupHeight h = ").append(popupHeight).append(" display h = ").append(dm.heightPixels);
        new StringBuilder("cameraPopupWindow.setCameraParams dm.widthPixels = ").append(dm.widthPixels)
                .append(" dm.heightPixels = ").append(dm.heightPixels);
        stickersFragment = new ChatStickersFragment();
        Bundle args = new Bundle();
        args.putString("style", "chat");
        args.putInt("asdfghjk", popupHeight);
        stickersFragment.setArguments(args);

        galleryFragment = new ChatGalleryFragment();

        audioFragment = new AudioRecordFragment();
        audioFragment.setArguments(args);

        //keyboard
        final ChatActivity activity = chatFragment.chatActivity;
        // When the activity is missing, keyboardPopup stays null.
        if (chatFragment != null && activity != null) {
            keyboardPopup = new SizeNotifierPopupWindow<>(activity, chatFragment, true, new KeyboardSizeListener() {
                @Override
                public void onKeyboardSizeChanged(int height) {
                    applyKeyboardHeight(activity, height);
                }
            });
        }

        chatFragment.attachButton.setOnClickListener(clickListener);
        chatFragment.galleryButton.setOnClickListener(clickListener);
        chatFragment.cameraButton.setOnClickListener(clickListener);
        chatFragment.stickerButton.setOnClickListener(clickListener);
        chatFragment.micButton.setOnClickListener(clickListener);
        chatFragment.fastReplyButton.setOnClickListener(clickListener);
        // Stays 0 below Lollipop, where the navigation bar height is not queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationBarHeight = AppUtils.getNavBarHeight(chatFragment.getActivity().getWindowManager());
        } else {
            navigationBarHeight = 0;
        }
    }

    /**
     * Positive heights are saved per orientation; in landscape the navigation bar height is added
     * first, so a 600 px keyboard with a 48 px bar is stored and passed on as 648. Negative
     * heights become 0, and that clamped value is what keyboardPopup, onStateChanged and
     * keyboardSizeListener receive.
     */
    private void applyKeyboardHeight(ChatActivity activity, int height) {
        if (height > 0) {
            if (chatFragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("dfjdflakfjoqei", height);
            } else {
                int softKeysHeight = AppUtils.getNavBarHeight(activity.getWindow().getWindowManager());
                height = softKeysHeight > 0 ? height + softKeysHeight : height;
                TinyDbWrap.TinyDbHolder.getInstance().putInt("rieopiterptgtrhk", height);
                new StringBuilder("setLandscapeKeyboardHeight = ").append(height).append(" softKeysHeight ").append(softKeysHeight);
            }
        }
        height = height < 0 ? 0 : height;
        keyboardPopup.keyboardSize = height;
        onStateChanged(height, true);
        if (keyboardSizeListener != null) {
            keyboardSizeListener.onKeyboardSizeChanged(height);
        }
    }

    /**
     * Handles exactly one step per back press, in priority order: dismiss the chat fragment's
     * active popup, else pop a SpecialStickerFragment, else hide an open keyboard, and only then
     * close the panel.
     */
    @Override
    public void doBack() {
        ChatFragment chatFragment = this.chatFragment;
        boolean result = false;
        if (chatFragment.activePopup != null && chatFragment.activePopup.isShowing()) {
            chatFragment.activePopup.dismiss();
            result = true;
        }
        if (result) {
            return;
        }
        if (chatFragment.getFragmentManager().findFragmentByTag(SpecialStickerFragment.class.getName()) != null) {
            if (isLandscape()) {
                this.chatFragment.toolbar.setVisibility(View.GONE);
            }
            // Pops the back stack of the manager that holds the special sticker fragment, found
            // again by its class-name tag.
            this.chatFragment.getFragmentManager().findFragmentByTag(SpecialStickerFragment.class.getName()).getFragmentManager().popBackStack();
        } else if (keyboardVisible) {
            // pressing back should hide the keyboard because
            // the next back should close the attachment panel
            chatFragment.hideKeyboard();
        } else {
            hideAttachments(true);
        }
    }

    /**
     * Does nothing unless a SpecialStickerFragment is found under its class-name tag.
     */
    public final void removeAttachmentFragment() {
        if (this.chatFragment.getFragmentManager().findFragmentByTag(SpecialStickerFragment.class.getName()) != null) {
            this.chatFragment.getFragmentManager().popBackStack();
        }
    }

    /**
     * Returns at once while the editor is shown, leaving all state untouched. A showing fast reply
     * popup is handled first; only when none shows is the panel fragment removed and
     * currentFragment cleared. When isShowKeyboard is true the footer collapses through
     * onStateChanged(0, true) and the toolbar is shown; when false the footer height is left as it
     * is.
     */
    public final void hideAttachments(boolean isShowKeyboard) {
        if (isEditorShown()) {
            ChatActivity.noOp();
            return;
        }
        final ChatFragment fragment = chatFragment;
        // In landscape the toolbar stays hidden while the keyboard is up, to leave room for the
        // input.
        if (isLandscape() && keyboardVisible) {
            this.chatFragment.toolbar.setVisibility(View.GONE);
        } else {
            this.chatFragment.toolbar.setVisibility(View.VISIBLE);
        }
        resetPanelButtons();
        chatFragment.setInputReturnedValue(false);
        chatFragment.setPanelOpened(false);
        fragment.attachButton.setSelected(false);
        fragment.attachIndicator.setVisibility(View.GONE);

        if (fastReplyPopup != null && fastReplyPopup.isShowing()) {
            // performFabClick's result decides whether the popup is also dismissed here and the
            // fast reply button restored to full opacity.
            if (fastReplyPopup.performFabClick()) { // dismissing if popup was shown
                fastReplyPopup.dismiss();
                fragment.fastReplyButton.setVisibility(View.VISIBLE);
                this.chatFragment.fastReplyButton.setAlpha(1.0f);
            }
            if (!isAttachmentShown()) {
                this.chatFragment.chatActivity.setOnBackPressedListener(null);
            }
        } else if (isAttachmentShown()) {
            // Removal is skipped when the fragment is detached or its activity gone, but
            // currentFragment is still cleared below.
            if (!AppUtils.isFragmentDetached(this.chatFragment) && !AppUtils.isActivityGone(this.chatFragment.getActivity())) {
                if (currentFragment instanceof Fragment) {
                    FragmentManager fm = chatFragment.getChildFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove((Fragment) currentFragment);
                    // executePendingTransactions applies the removal now instead of on a later
                    // frame.
                    ft.commitAllowingStateLoss();
                    fm.executePendingTransactions();
                }
                if (isEditorShown()) {
                    ChatActivity.noOp();
                }
            }


            // Restores the three-line input that toggleStickerPanel shrinks to one line.
            chatFragment.messageInput.setMaxLines(3);
            chatFragment.chatActivity.setOnBackPressedListener(null);
            if (isShowKeyboard) {
                onStateChanged(0, true);
                fragment.toolbar.setVisibility(View.VISIBLE);
            }
            currentFragment = null;
            // Shows send when the input has text and fast reply otherwise.
            toggleInputBar(!chatFragment.isInputEmpty());
        } else {
            if (isShowKeyboard) {
                onStateChanged(0, true);
                fragment.toolbar.setVisibility(View.VISIBLE);
            }
            if (!isAttachmentShown()) {
                chatFragment.chatActivity.setOnBackPressedListener(null);
            }
        }
    }

    /**
     * Heights that exceed the navigation bar by 100 px or less leave the footer size unchanged:
     * with a 48 px bar, 140 is ignored and 300 sets the footer to 300. When isWidthGreater and the
     * sticker hint shows, the sticker search height is added. A zero height with no panel open
     * hides the footer.
     */
    @Override
    public final void onStateChanged(int height, boolean isWidthGreater) {
        new StringBuilder("changeKeyboard height = ").append(height).append(" ").append(keyboardPopup.keyboardSize);
        if (chatFragment == null) {
            CysavikApp.reportRuntimeError(new CustomRuntimeException(ChatAttachmentsPresenter.class.getSimpleName() + " changeKeyboardHeight chatfragment null"));
            return;
        }

        ChatActivity activity = chatFragment.chatActivity;
        if (activity == null) {
            CysavikApp.reportRuntimeError(new CustomRuntimeException(ChatAttachmentsPresenter.class.getSimpleName() + " changeKeyboardHeight getChatActivity null"));
            return;
        }

        int navHeight = AppUtils.getNavBarHeight(chatFragment.chatActivity.getWindowManager());
        if (height - navHeight > 100) {
            final ChatFragment fragment = chatFragment;
            fragment.footerContainer.setVisibility(View.VISIBLE);
            int maxHeight = 0;
            if (isWidthGreater && isCameraPopupActive()) {
                maxHeight = (int) fragment.getResources().getDimension(R.dimen.sticker_search_height);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fragment.footerContainer.getLayoutParams();
            params.height = maxHeight + height;
            int setHeight = fragment.footerContainer.getLayoutParams().height;
            if (currentFragment != null && currentFragment instanceof ChatStickersFragment && StickerFrameCache.getInstance().smallScreen && setHeight >= height) {
                // the sticker panel on small screens is not laid out again
            } else {
                fragment.footerContainer.setLayoutParams(params);
            }
        }

        // Taken from keyboardPopup rather than the height argument, so panel-height calls such as
        // onStateChanged(popupHeight, true) do not mark the keyboard as visible.
        keyboardVisible = keyboardPopup.keyboardSize != 0;
        if (height == 0 && !isAttachmentShown()) {
            chatFragment.footerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * First step of each show method: clears every button selection and opens the footer unless a
     * visible keyboard already holds that space.
     */
    private void prepareInputPanel() {
        new StringBuilder("ololo prepare isKeyBoardVisible = ").append(keyboardVisible);
        resetPanelButtons();
        if (!keyboardVisible) {
            chatFragment.footerContainer.setVisibility(View.VISIBLE);
        }
    }

    private void resetPanelButtons() {
        chatFragment.galleryButton.setSelected(false);
        chatFragment.cameraButton.setSelected(false);
        chatFragment.stickerButton.setSelected(false);
        chatFragment.micButton.setSelected(false);
    }

    /**
     * Send and fast reply buttons are never visible together.
     */
    public final void toggleInputBar(boolean msgIsNotEmpty) {
        final ChatFragment fragment = chatFragment;
        if (msgIsNotEmpty) {
            fragment.sendButton.setVisibility(View.VISIBLE);
            fragment.fastReplyButton.setVisibility(View.GONE);
        } else {
            fragment.sendButton.setVisibility(View.GONE);
            fragment.fastReplyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores a hidden toolbar on every call, then consumes the press only when the fast reply
     * popup is showing, closing it through performFabClick; otherwise returns false and leaves the
     * press unconsumed.
     */
    @Override
    public final boolean consumeBackPress() {
        int visibility = chatFragment.toolbar.getVisibility();
        if (visibility == View.GONE) {
            chatFragment.toolbar.setVisibility(View.VISIBLE);
            chatFragment.setBarTopMargin(true);
        }
        if (fastReplyPopup != null && fastReplyPopup.isShowing()) {
            fastReplyPopup.performFabClick(); // to dismiss
            if (!isAttachmentShown()) {
                chatFragment.chatActivity.setOnBackPressedListener(null);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Undoes the setInputReturnedValue(true) made when the popup opened, and drops the back
     * listener unless a panel is still open.
     */
    @Override
    public final void onPopupDismissed() {
        chatFragment.setInputReturnedValue(false);
        if (!isAttachmentShown()) {
            chatFragment.chatActivity.setOnBackPressedListener(null);
        }

    }

    /**
     * Presses within 500 ms of the last accepted one are ignored. A selected attach button means
     * the gallery is open: that branch closes it and brings back the keyboard. Otherwise the
     * gallery opens at the stored keyboard height with a one-line input, and fast reply is shown
     * in place of send.
     */
    public final void toggleStickerPanel() {
        if (System.currentTimeMillis() - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis();
            final int currentOrientation = chatFragment.getResources().getConfiguration().orientation;
            if (chatFragment.attachButton.isSelected()) {
                showPopup();
                chatFragment.messageInput.setMaxLines(3);
                chatFragment.toolbar.setVisibility(View.VISIBLE);
                chatFragment.scrollToBottomIfNeeded(false);
                chatFragment.attachButton.setSelected(false);
                chatFragment.galleryButton.setSelected(false);
                // True only in landscape, so only there does this close collapse the footer and
                // show the toolbar inside hideAttachments.
                hideAttachments(currentOrientation == Configuration.ORIENTATION_LANDSCAPE);
                chatFragment.showKeyboard();
                if (!chatFragment.isInputEmpty()) {
                    chatFragment.fastReplyButton.setVisibility(View.GONE);
                    chatFragment.sendButton.setVisibility(View.VISIBLE);
                }
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    chatFragment.toolbar.setVisibility(View.GONE);
                }
            } else {
                chatFragment.messageInput.setMaxLines(1);
                chatFragment.messageInput.clearFocus();
                prepareInputPanel();
                chatFragment.fastReplyButton.setVisibility(View.VISIBLE);
                chatFragment.sendButton.setVisibility(View.GONE);
                chatFragment.attachButton.setSelected(true);
                chatFragment.attachIndicator.setVisibility(View.VISIBLE);
                chatFragment.galleryButton.setSelected(true);
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    chatFragment.toolbar.setVisibility(View.GONE);
                    popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getLandscapeKeyboardHeight();
                } else {
                    popupHeight = TinyDbWrap.TinyDbHolder.getInstance().getPortraitKeyboardHeight();
                }
                // The gallery receives the panel height through setSelectedPosition, here and in
                // showGallery.
                galleryFragment.setSelectedPosition(popupHeight);
                currentFragment = galleryFragment;
                if (chatFragment.getActivity() != null && !chatFragment.getActivity().isFinishing()) {
                    replaceFooterFragment(galleryFragment);
                }
                onStateChanged(popupHeight, true);
                chatFragment.scrollToBottomIfNeeded(false);
            }
        }
    }

    /**
     * Opens the editor as its own activity for the current chat instead of a footer panel.
     * currentFragment becomes editorToken, so hideAttachments refuses to close anything while it
     * is open. The launch is skipped once the activity has saved its state, but the token is still
     * set.
     */
    public final void showEditor(){
        previousFragment = currentFragment;
        prepareInputPanel();
        chatFragment.cameraButton.setSelected(true);
        currentFragment = editorToken;
        ChatActivity activity = chatFragment.chatActivity;
        if (!activity.isSavedInstanceState()) {
            Intent intent = new Intent(activity, EditorV2Activity.class);
            intent.putExtra("rtjkdjhsfh", activity.chatId);
            intent.putExtra("s786f98sd90f8a70s9df7a0978sf", EditorV2Fragment.OpenFrom.CHAT.name());
            activity.startActivityForResult(intent, 1112);
        }
    }

    /**
     * Unlike toggleStickerPanel, this does not call onStateChanged, so the footer keeps whatever
     * height it already had.
     */
    public final void showGallery() {
        prepareInputPanel();
        chatFragment.galleryButton.setSelected(true);
        currentFragment = galleryFragment;
        galleryFragment.setSelectedPosition(popupHeight);
        if (chatFragment.getActivity() != null && !chatFragment.getActivity().isFinishing()) {
            replaceFooterFragment(galleryFragment);
        }
    }

    public final void showAudio() {
        prepareInputPanel();
        // Recording callbacks go to the chat activity, set before the panel opens.
        audioFragment.setRecordCallback(chatFragment.chatActivity);
        chatFragment.micButton.setSelected(true);
        currentFragment = audioFragment;
        if (chatFragment.getActivity() != null && !chatFragment.getActivity().isFinishing()) {
            replaceFooterFragment(audioFragment);
        }
    }

    /**
     * Skipped when the popup was never created, is already showing, or the activity has saved its
     * state.
     */
    public final void showPopup() {
        if (keyboardPopup != null && !keyboardPopup.isShowing() && !chatFragment.chatActivity.isSavedInstanceState()) {
            keyboardPopup.showAtLocation(chatFragment.bottomPanel, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * The tag is the fragment's simple class name, which isAttachmentShown uses to look it up;
     * commitAllowingStateLoss also allows the change after state is saved.
     */
    private void replaceFooterFragment(Fragment f) {
        chatFragment.getChildFragmentManager().
                beginTransaction().
                replace(R.id.footer_for_emoticons, f, f.getClass().getSimpleName()).
                commitAllowingStateLoss();
    }

    /**
     * True for the editor token, or for a panel fragment that the child manager still finds under
     * its simple class name; any other value counts as not shown.
     */
    public final boolean isAttachmentShown() {
        if (currentFragment == null) {
            return false;
        } else if (isEditorShown()) {
            return true;
        } else if (currentFragment instanceof Fragment) {
            return !(chatFragment.getChildFragmentManager().findFragmentByTag(currentFragment.getClass().getSimpleName()) == null);
        }
        return false;
    }

    /**
     * Called once the camera permission that showCameraOptions asked for is granted.
     */
    public final void onPermissionsGranted() {
        showCameraOptions();
    }

    /**
     * When the permission check returns false, nothing is shown here.
     */
    public final void showCameraOptions() {
        if (((BaseAppCompatActivity) chatFragment.getActivity()).checkAndRequestPermissions(new String[]{android.Manifest.permission.CAMERA}, 102)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(chatFragment.getContext(), R.style.startJustifyTheme);
            builder.setTitle(R.string.camera_change_options)
                    .setItems(R.array.standart_camera_value, (di, which) -> onCameraOptionSelected(di, which));
            cameraOptionsDialog = builder.create();
            cameraOptionsDialog.setOnDismissListener(di -> onCameraOptionsDismissed(di));
            cameraOptionsDialog.show();
        }
    }

    /**
     * Item 0 starts image capture into a timestamped file in the image directory, such as
     * "12345cf.jpg"; item 1 starts video capture into a timestamped ".mp4" in the video directory;
     * item 2 only dismisses. The Uri is stored on the chat fragment before launch, and a missing
     * capture app shows a toast instead.
     */
    private void onCameraOptionSelected(DialogInterface di, int which) {
        switch (which) {
            case 0: {
                ChatFragment fragment = chatFragment;
                File directory = MediaStorage.getImageDir();
                String fileName = System.currentTimeMillis() + "cf.jpg";
                fragment.photoUri = AppUtils.getUriForFile(new File(directory, fileName));
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", fragment.photoUri);
                try {
                    fragment.startActivityForResult(intent, 1010);
                } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
                }
                break;
            }
            case 1: {
                ChatFragment fragment = chatFragment;
                // The video directory is created with mkdirs if it is missing; the image directory
                // is used as getImageDir returns it.
                File directory = new File(MediaStorage.VIDEO_DIR);
                directory.mkdirs();
                String fileName = System.currentTimeMillis() + ".mp4";
                fragment.videoUri = AppUtils.getUriForFile(new File(directory, fileName));
                Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
                intent.putExtra("output", fragment.videoUri);
                try {
                    fragment.startActivityForResult(intent, 1011);
                } catch (ActivityNotFoundException e) {
                    MessageHelper.showStringToast(R.string.no_appropriate_apps, Toast.LENGTH_LONG);
                }
                break;
            }
            case 2:
                di.dismiss();
                break;
            default:
                break;
        }
    }

    private void onCameraOptionsDismissed(DialogInterface di) {
        // Dropping the reference lets a later showCameraOptions start with no stale dialog.
        cameraOptionsDialog = null;
    }

    private boolean isLandscape() {
        return chatFragment.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Runs the same routing as a real press, including taking over back handling and hiding the
     * keyboard for every button except fast reply.
     */
    public final void simulateClick(View view) {
        clickListener.onClick(view);
    }

    /**
     * True only when the sticker panel is current and its pager fragment shows its hint;
     * onStateChanged then adds the search height to the footer.
     */
    public final boolean isCameraPopupActive() {
        if (currentFragment == null || !(currentFragment instanceof ChatStickersFragment)) {
            return false;
        }
        ChatStickersFragment stickersFragment = (ChatStickersFragment) currentFragment;
        return stickersFragment.getPagerFragment() != null && stickersFragment.getPagerFragment().isHintShown();
    }

    public final boolean isEditorShown() {
        // Compared by identity, since editorToken is a private object that nothing else can equal.
        return currentFragment != null && currentFragment == editorToken;
    }

    /**
     * If the audio panel or the editor is current, one doBack runs first; it follows doBack's
     * priority order, so it may only dismiss a popup or hide the keyboard.
     */
    public final void hideAttachmentButtons() {
        if (currentFragment instanceof AudioRecordFragment || editorToken == currentFragment) {
            this.doBack();
        }
        AppUtils.setEnabledWithAlpha(chatFragment.cameraButton, false);
        AppUtils.setEnabledWithAlpha(chatFragment.micButton, false);
    }

    /**
     * Enables or disables the camera and mic buttons.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            showAttachmentButtons();
        } else {
            hideAttachmentButtons();
        }
    }

    /**
     * Closes the open panel and leaves the keyboard to show.
     */
    public final void hide() {
        hideAttachments(true);
    }

    public final void showAttachmentButtons() {
        AppUtils.setEnabledWithAlpha(chatFragment.cameraButton, true);
        AppUtils.setEnabledWithAlpha(chatFragment.micButton, true);
    }

    // builds the fast reply popup above the pressed button and shows it
    private void showFastReplyPopup(View view) {
        // Skipped when the fragment is detached or the activity has saved state. The button is
        // measured unconstrained and the popup is placed from its window coordinates and the
        // navigation bar height.
        if (!AppUtils.isFragmentDetached(chatFragment)) {
            ChatActivity hostActivity = chatFragment.chatActivity;
            if (!hostActivity.isSavedInstanceState()) {
                long chatId = chatFragment.chatId;
                CysavikApp.getInstance().getFastReplyManager().prepareFor(chatId);
                int[] coords = new int[2];
                view.getLocationInWindow(coords);
                new StringBuilder("coords[0]").append(coords[0]).append(", coords[1]").append(coords[1]);
                view.measure(0, 0);
                int navHeight = AppUtils.getNavBarHeight(hostActivity.getWindowManager());
                fastReplyPopup = new StickerPopupWindow(chatFragment.chatActivity, new WeakReference<>(chatFragment), coords, view, navHeight);
                fastReplyPopup.dismissListener = this;
                fastReplyPopup.setClippingEnabled(false);
                // When no keyboard is open, on Lollipop MR1 and later, the popup is not attached
                // to the decor frame, so the window's insets do not limit where it is placed.
                if (!keyboardVisible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    fastReplyPopup.setAttachedInDecor(false);
                }
                // Set true here and reset to false in onPopupDismissed and hideAttachments.
                chatFragment.setInputReturnedValue(true);
                GoogleAnalyticsTracker.sendEvent("Chat room", "Fast-reply show");
                fastReplyPopup.showAtLocation(chatFragment.bottomPanel, Gravity.BOTTOM, 0, 0);
            }
        }
    }

    /**
     * These three lifecycle hooks have empty bodies, so calling them has no effect.
     */
    public static void onChatResume() {}

    public static void onChatPause() {}

    public static void onChatDestroy() {}
}
