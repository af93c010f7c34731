/*
 * Shows a picked sticker enlarged over the chat and lets the user attach either a text comment or
 * a voice recording before sending it. The arguments give the sticker and the square it was tapped
 * in, and setCurrentPage scales the sticker around that square and places the two choice buttons
 * beside it. Choosing a button opens the comment or audio panel and moves the sticker next to that
 * panel once layout has run. Choosing the comment panel also registers the fragment for keyboard
 * height changes. The presenter is attached in onViewCreated and detached in onDestroyView. The
 * comment draft is kept under a stored preference key across pause and configuration changes, and
 * onConfigurationChanged re-inflates the layout in place and reopens whichever panel was showing.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.AudioRecordView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.chat.attachments.KeyboardSizeListener;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerPresenter;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerPresenter.CommentWatcher;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerView;
import com.cysavik.ui.view.sticker.ListsStickerViewForPager;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.tutor.TutorHandler;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Subclasses supply the scale ratio, extra sticker setup, the analytics screen name and
 * initDependencies. initDependencies runs at the end of onCreate, and presenter has to be set by
 * the time onViewCreated calls attachView.
 */
public abstract class StickerAttachmentFragment<Presenter extends ChatStickerPresenter>
    extends Fragment
    implements ChatStickerView, KeyboardSizeListener {

    private final String TAG = getClass().getSimpleName();

    @Inject public Presenter presenter;

    public Sticker sticker;

    /**
     * Left, top and side of the square the sticker was tapped in, read from the arguments;
     * setCurrentPage centres the enlarged sticker on this square.
     */
    public int xCoord;
    public int yCoord;
    public int sideSize;

    /**
     * Starts from the stored height for the current orientation and is replaced by each
     * onKeyboardSizeChanged call.
     */
    protected int keyboardHeight;

    /**
     * True while the screen was opened from sticker search; opening either panel clears it, so
     * later calls to setCurrentPage take the tapped-square branch.
     */
    protected boolean fromStickerSearch;

    /**
     * draftText holds the last restored draft; initialText comes from the arguments, is applied
     * once in onCreateView and is emptied by restoreDraft.
     */
    private String draftText;
    private String initialText;

    protected View commentNameView;
    protected View audioNameView;
    private View audioAttachView;
    private View commentAttachView;
    private ViewGroup stickerContainer;
    public ListsStickerViewForPager stickerView;
    public View rootView;
    private AudioRecordView audioRecordView;
    private HelveticaEditText commentEditText;
    private TextView textCounter;

    public View buttonsContainer;
    public View commentStickerButton;
    public View audioStickerButton;
    public View squareView;
    /**
     * Set by closeAttachments after a send; it suppresses the cancel event in onDestroy and lets
     * onDestroyView hide an active camera popup.
     */
    private boolean finished;
    /**
     * Record which panel is open so that onResume, onPause and onConfigurationChanged can save,
     * restore or reopen it.
     */
    public boolean commentOpened;
    public boolean audioOpened;
    private int screenWidth;
    private int screenHeight;
    /**
     * Keeps the "User printed the message" event to one per fragment instance.
     */
    private boolean userTyped;
    /**
     * Set only by close(), so onDestroy can tell a tap on empty space from the X buttons.
     */
    private boolean closedByEmptySpace;

    /**
     * Factor by which setCurrentPage enlarges sideSize; a ratio of 1.5 turns a side of 100 into
     * 150.
     */
    protected abstract double getSizeRatio();
    protected abstract void setupSticker(Sticker sticker);
    protected abstract void initDependencies();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            sticker = args.getParcelable("key_sticker");
            xCoord = args.getInt("key_xcoord");
            yCoord = args.getInt("key_ycoord");
            sideSize = args.getInt("key_side");
            fromStickerSearch = args.getBoolean("key_from_sticker_search");
            initialText = args.getString("text");
            new StringBuilder("xCoord: ").append(xCoord);
            new StringBuilder("yCoord: ").append(yCoord);
            new StringBuilder("oldSideSize: ").append(sideSize);
        }

        // Keyboard height is stored separately per orientation, so the value matching the current
        // one is used until the keyboard reports a real size.
        if (isLandscape()) {
            keyboardHeight = TinyDbWrap.getInstance().getLandscapeKeyboardHeight();
        } else {
            keyboardHeight = TinyDbWrap.getInstance().getPortraitKeyboardHeight();
        }

        // Runs last, so subclasses see the parsed arguments and the keyboard height.
        initDependencies();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sticker_attachment, container, false);

        // Empties the stored draft, so a new attachment screen does not pick up text left by an
        // earlier one when restoreDraft later reads the key.
        TinyDbWrap.getInstance().putString("jjiotreikgopekopergkbopdhdew", "");

        initViews(rootView);

        // The tutorial flag set here is cleared again in onDestroyView.
        if (TutorHandler.getInstance().isTutorial) {
            TutorHandler.getInstance().bugFlag = true;
        }
        advanceTutorial();

        // Prefills the comment with text passed in the arguments and puts the cursor at its end.
        if (!TextUtils.isEmpty(initialText)) {
            commentEditText.setText(initialText);
            commentEditText.setSelection(initialText.length());
        }

        return rootView;
    }

    /**
     * Looks up every view of a freshly inflated layout and wires its listeners. Both onCreateView
     * and onConfigurationChanged call this method, so the view fields follow whichever layout is
     * currently on screen.
     */
    private void initViews(View rootView) {
        stickerContainer = (ViewGroup) rootView.findViewById(R.id.sticker_container);
        audioAttachView = rootView.findViewById(R.id.audio_attach);
        commentAttachView = rootView.findViewById(R.id.comment_attach);

        commentNameView = rootView.findViewById(R.id.comment_name);
        audioNameView = rootView.findViewById(R.id.audio_name);
        // Both panels start hidden; only the two choice buttons show until one is picked.
        commentAttachView.setVisibility(View.GONE);
        audioAttachView.setVisibility(View.GONE);
        audioRecordView = (AudioRecordView) rootView.findViewById(R.id.audio_record);
        textCounter = (TextView) rootView.findViewById(R.id.text_counter);
        squareView = rootView.findViewById(R.id.square);
        rootView.findViewById(R.id.audio_close).setOnClickListener(v -> onAudioCloseClick(v));
        rootView.findViewById(R.id.comment_close).setOnClickListener(v -> onCommentCloseClick(v));
        stickerView = (ListsStickerViewForPager) rootView.findViewById(R.id.sticker);
        stickerView.setInSampleSize(StickerFrameCache.getInstance().isSmallScreen() ? 2 : 1);

        // A tap on the background closes the screen through close(), which marks the close as
        // empty space.
        rootView.setOnClickListener(v -> onRootClick(v));
        commentNameView.setOnClickListener(v -> onCommentNameClick(v));
        audioNameView.setOnClickListener(v -> onAudioNameClick(v));
        buttonsContainer = rootView.findViewById(R.id.buttons_container);
        commentStickerButton = rootView.findViewById(R.id.comment_sticker);
        audioStickerButton = rootView.findViewById(R.id.audio_sticker);
        commentStickerButton.setOnClickListener(v -> onCommentStickerClick(v));
        audioStickerButton.setOnClickListener(v -> onAudioStickerClick(v));
        commentEditText = (HelveticaEditText) rootView.findViewById(R.id.comment_text);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The event fires on the first non-empty text only; clearing and retyping does not
                // send it again, because userTyped stays true.
                if (!TextUtils.isEmpty(charSequence) && !userTyped) {
                    GoogleAnalyticsTracker.sendEvent(getScreenName(), "User printed the message",
                        sticker.getServer_id().toString());
                    userTyped = true;
                }

                // Every edit also gives the tutorial a chance to reset its timeout.
                advanceTutorial();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        rootView.findViewById(R.id.root_audio)
            .setBackgroundResource(R.drawable.popup_audio_gradient_bottom_corners);
        rootView.findViewById(R.id.send_comment).setOnClickListener(v -> onSendCommentClick(v));

        // The sticker view was just re-found, so it must be bound again after each inflation.
        bindStickerView();

        // The host must be a BaseAppCompatActivity; getChatActivity also casts it to ChatActivity.
        audioRecordView.setActivity((BaseAppCompatActivity) getActivity());
        audioRecordView.setSecondLimit(30);
        audioRecordView.setStyle("chat");
        audioRecordView.setTime(0);
        audioRecordView.setProgress(0);

        audioRecordView
            .setControlsEnabled(getChatActivity().checkPermissions(ChatAttachmentsPresenter.storagePermissions).length != 0);
        audioRecordView.setResultCodePermission(104);
        audioRecordView.setHelpText(getString(R.string.audio_sticker_screen_record_hold));
        // Screen size feeds the button placement in setCurrentPage and the audio layout in
        // positionStickerAboveAudio.
        Display display = getChatActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * The X buttons pop the back stack without setting closedByEmptySpace, so onDestroy reports
     * "Button X pressed".
     */
    private void onAudioCloseClick(View v) {
        getFragmentManager().popBackStack();
    }

    private void onCommentCloseClick(View v) {
        getFragmentManager().popBackStack();
    }

    private void onRootClick(View v) {
        close();
    }

    private static void onCommentNameClick(View v) {

    }

    private static void onAudioNameClick(View v) {

    }

    private void onCommentStickerClick(View v) {
        showCommentSticker();
        GoogleAnalyticsTracker.sendEvent(getScreenName(), "Commented sticker chosen", sticker.getServer_id().toString());
        advanceTutorial();
    }

    private void onAudioStickerClick(View v) {
        showAudioSticker();
        GoogleAnalyticsTracker.sendEvent(getScreenName(), "Audio sticker chosen", sticker.getServer_id().toString());
        advanceTutorial();
    }

    /**
     * Reads the text, sticker and activity through the presenter's attached view rather than
     * through this fragment's fields.
     */
    private void onSendCommentClick(View v) {
        ChatStickerPresenter stickerPresenter = presenter;
        ChatStickerView mvpView = (ChatStickerView) stickerPresenter.getMvpView();
        String text = mvpView.getInputText();
        // Blank or whitespace-only text sends nothing and shows a toast instead.
        if (text != null && !text.trim().isEmpty()) {
            ChatStickerPresenter.bumpTutorCounter();
            Sticker commentSticker = mvpView.getSticker();
            ChatActivity chatActivity = mvpView.getChatActivity();
            boolean sendFlag = stickerPresenter.isSpecialSticker();
            boolean handledByTutorial = false;
            new StringBuilder("TutorHandler.getInstance().isTutorial()").append(TutorHandler.getInstance().isTutorial);
            // When the tutor accepts the text as its expected response, the sticker is handed to
            // it with a fresh local id, and the normal send further down is skipped.
            if (TutorHandler.getInstance().isTutorial) {
                long currentTimeMillis = System.currentTimeMillis();
                handledByTutorial = TutorHandler.getInstance().onUserResponse(currentTimeMillis, "text_sticker", text);
                if (handledByTutorial) {
                    TutorHandler.getInstance().setCommentSticker(commentSticker, ChatMessages.nextLocalId(), text, null);
                }
            }
            // During the tutorial the tutor handler sends the sticker itself
            if (!handledByTutorial) {
                chatActivity.sendSticker(commentSticker, text, null, sendFlag);
            }
            // closeAttachments sets finished before popping, so onDestroy does not log a cancel.
            mvpView.closeAttachments();
            GoogleAnalyticsTracker.sendEvent(mvpView.getScreenName(), "Commented sticker sent",
                commentSticker.getServer_id().toString(), Long.valueOf(text.length()));
            return;
        }
        MessageHelper.showStringToastDefault(R.string.enter_your_message);
    }

    /**
     * Acts only during the tutorial and only on six screens, where it calls pauseTimeout and then
     * resumeTimeout; on other screens it does nothing.
     */
    public static void advanceTutorial() {
        TutorHandler model = TutorHandler.getInstance();
        if (model.isTutorial) {
            if(
                    model.currentScreen == TutorHandler.Screen.ANIMATED_3D_3
                            || model.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
                            || model.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4
                            || model.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
                            || model.currentScreen == TutorHandler.Screen.PREDICTION_2
                            || model.currentScreen == TutorHandler.Screen.PREDICTION_3
                            ) {
                model.pauseTimeout();
                model.resumeTimeout();
            }
        }
    }

    /**
     * Marks the close as a tap on empty space for the analytics event in onDestroy.
     */
    public final void close() {
        closedByEmptySpace = true;
        getFragmentManager().popBackStack();

    }

    /**
     * Small screens get an in-sample size of 2, other screens 1.
     */
    public final void bindStickerView() {
        stickerView.setSticker(sticker);
        int inSampleSize = 1;
        if (StickerFrameCache.getInstance().isSmallScreen()) {
            inSampleSize = 2;
        }
        stickerView.setInSampleSize(inSampleSize);
        stickerView.setStopAutomatically(true);
    }

    /**
     * Both buttons bounce in over 250 ms at the same time.
     */
    public final void animateButtons() {
        final YoYo.AnimationComposer commentBuilder = YoYo.with(Techniques.BounceInUp);
        commentBuilder.duration(250L);
        commentBuilder.playOn(commentStickerButton);
        final YoYo.AnimationComposer audioBuilder = YoYo.with(Techniques.BounceInUp);
        audioBuilder.duration(250L);
        audioBuilder.playOn(audioStickerButton);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is attached before setupSticker, so subclass setup can already use the
        // presenter's view.
        presenter.attachView(this);
        setupSticker(sticker);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings back the draft saved in onPause and moves the sticker above the reopened comment
        // panel.
        if (commentOpened) {
            restoreDraft();
            positionAboveView(commentAttachView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the comment text under the same key that restoreDraft reads.
        if (commentOpened) {
            TinyDbWrap.getInstance()
                .putString("jjiotreikgopekopergkbopdhdew", commentEditText.getText().toString());
        }
    }

    @Override
    public void onStop() {
        // Undoes the keyboard callback registered in showCommentSticker, so a stopped fragment no
        // longer receives size changes.
        super.onStop();
        ((ChatActivity) getActivity()).setAttachmentCallback((KeyboardSizeListener) null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // When the screen came from sticker search, a ChatDeletedEvent is posted instead of hiding
        // the keyboard.
        if (!fromStickerSearch) {
            AppUtils.hideKeyboard(getActivity(), commentEditText);
        } else {
            EventBus.getDefault().post(new Event.ChatDeletedEvent());
        }
        ChatActivity parentActivity = getChatActivity();
        if (parentActivity != null) {
            parentActivity.hideChatInput();
            // The camera attachment popup is hidden only after a send or while a panel was open,
            // and only if it is active.
            if (finished || commentOpened || audioOpened) {
                ChatFragment chatFragment = parentActivity.getChatFragment();
                if (chatFragment != null && chatFragment.attachmentController != null
                    && chatFragment.attachmentController.isCameraPopupActive()) {
                    chatFragment.attachmentController.hideAttachments(true);
                }
            }
        }
        presenter.detachView();
        // Gives orientation control back to the user when the screen goes away.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        if (TutorHandler.getInstance().isTutorial) {
            TutorHandler.getInstance().bugFlag = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter = null;
        // Logs a cancel when the screen closes without a send; the action names the open panel and
        // the reason tells empty space from the X buttons.
        if (!finished) {
            String action = "Special sticker cancelled";
            if (commentAttachView.getVisibility() == View.VISIBLE) {
                action = "Commented sticker cancelled";
            }

            // Audio is checked last, so it would win if both panels were visible.
            if (audioAttachView.getVisibility() == View.VISIBLE) {
                action = "Audio sticker cancelled";
            }

            String reason = closedByEmptySpace ? "Empty space" : "Button X pressed";
            GoogleAnalyticsTracker.sendEvent(getScreenName(), action, reason);
        }
    }

    /**
     * The sticker grows to side = ratio × sideSize and is shifted by side_diff so it stays centred
     * on the tapped square. For example, with sideSize 100, ratio 1.5, x 200, y 600, status bar 50
     * and barSize 100, side is 150 and side_diff is 25. The sticker then gets left 175 and top
     * 425, while the square sits at left 200 and top 450, 25 inside the sticker on each side.
     */
    @Override
    public void setCurrentPage(int barSize) {
        final double scale = getSizeRatio();
        int side = (int) (scale * sideSize);
        int side_diff = side / 2 - sideSize / 2;
        int statusBarHeight = AppUtils.getStatusBarOffsetForActivity(getChatActivity());

        FrameLayout.LayoutParams stickerParams = (FrameLayout.LayoutParams) stickerView
            .getLayoutParams();
        stickerParams.width = side;
        stickerParams.height = stickerParams.width;
        // From search in portrait, the sticker is centred across the visible width and its top is
        // worked out from the keyboard height instead of the tapped square.
        if (fromStickerSearch && !isLandscape()) {
            stickerParams.leftMargin = AppUtils.getVisibleRightEdge(getChatActivity()) / 2 - side / 2;
            stickerParams.gravity = Gravity.LEFT;
            stickerParams.topMargin = keyboardHeight - side_diff - barSize - side - statusBarHeight;
        } else if (fromStickerSearch && isLandscape()) {
            stickerParams.leftMargin = xCoord - side_diff;
            stickerParams.gravity = Gravity.LEFT;
            stickerParams.topMargin = yCoord - side_diff - statusBarHeight;
        } else {
            stickerParams.leftMargin = xCoord -side_diff;
            stickerParams.gravity = Gravity.LEFT;
            stickerParams.topMargin = yCoord - statusBarHeight - side_diff - barSize;
        }
        stickerView.setLayoutParams(stickerParams);
        FrameLayout.LayoutParams squareParams = (FrameLayout.LayoutParams) squareView
            .getLayoutParams();
        // The square keeps the original size and position.
        squareParams.width = sideSize;
        squareParams.height = squareParams.width;
        squareParams.leftMargin = xCoord;
        squareParams.gravity = Gravity.LEFT;
        squareParams.topMargin = yCoord - statusBarHeight - barSize;
        squareView.setLayoutParams(squareParams);

        if (isLandscape()) {
            final FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) buttonsContainer.getLayoutParams();
            buttonParams.gravity = Gravity.LEFT;
            // In landscape, the buttons go left of the sticker when its centre lies in the right
            // half of the screen, and to its right otherwise.
            if (xCoord + side_diff >= screenWidth / 2) {
                buttonParams.leftMargin = xCoord - side_diff - buttonParams.width;
            } else {
                buttonParams.leftMargin = (xCoord - side_diff) + stickerParams.width;
            }

            buttonParams.topMargin = yCoord - side_diff - statusBarHeight;
            buttonsContainer.setLayoutParams(buttonParams);
        } else {
            // Portrait: beside the sticker where it now lies, right of it while they fit, else left
            final FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) buttonsContainer.getLayoutParams();
            buttonParams.gravity = Gravity.LEFT;
            // With a screen width of 1080, sticker left 175, side 150 and buttons 120 wide, 175 +
            // 150 + 120 = 445 fits, so the buttons start at 325.
            buttonParams.leftMargin = stickerParams.leftMargin + side + buttonParams.width <= screenWidth
                ? stickerParams.leftMargin + side : stickerParams.leftMargin - buttonParams.width;
            buttonParams.topMargin = stickerParams.topMargin;
            buttonsContainer.setLayoutParams(buttonParams);
        }
    }

    /**
     * Hides the choice buttons and the comment panel and shows the audio panel.
     */
    private void showAudioSticker() {
        commentStickerButton.setVisibility(View.GONE);
        audioStickerButton.setVisibility(View.GONE);
        commentAttachView.setVisibility(View.GONE);
        audioAttachView.setVisibility(View.VISIBLE);
        audioOpened = true;
        // Leaving search mode hides the keyboard and the square, and clears the flag so later
        // layout uses the tapped coordinates.
        if (fromStickerSearch) {
            AppUtils.hideKeyboardForActivity(getActivity());
            squareView.setVisibility(View.GONE);
            fromStickerSearch = false;
        }

        // In landscape, the audio panel is pinned to the end side at 350 dp. Positioning is posted
        // so that it reads the panel's size after layout.
        if (isLandscape()) {
            ((FrameLayout.LayoutParams) audioAttachView.getLayoutParams()).gravity = Gravity.END;
            ((FrameLayout.LayoutParams) audioAttachView.getLayoutParams()).width = AppUtils.dpToPx(350, getContext());
            audioAttachView.post(() -> positionStickerAboveAudio());
        } else {
            // In portrait, the 200 ms delay gives the panel time to be laid out before the sticker
            // is placed above it.
            audioAttachView.postDelayed(() -> positionStickerAudio(), 200L);
        }
    }

    private void positionStickerAboveAudio() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        // Vertically centres the sticker on the audio panel and horizontally centres it in the
        // width the panel leaves free. With a screen width of 2000, a panel width of 700 and a
        // sticker width of 150, the left margin is 1300 / 2 − 75 = 575. In an RTL locale the
        // panel's width is added, giving 1275.
        layoutParams.topMargin = (audioAttachView.getTop()) + (audioAttachView.getHeight() / 2) - (layoutParams.height / 2);
        if (AppUtils.isRtlLocale()) {
            layoutParams.leftMargin = ((screenWidth - audioAttachView.getWidth()) / 2) - (layoutParams.width / 2) + audioAttachView.getWidth();
        } else {
            layoutParams.leftMargin = ((screenWidth - audioAttachView.getWidth()) / 2) - (layoutParams.width / 2);
        }

        stickerView.setLayoutParams(layoutParams);
    }

    private void positionStickerAudio() {
        positionAboveView(audioAttachView);
    }

    /**
     * Registers this fragment for keyboard height changes; onStop removes it again.
     */
    private void showCommentSticker() {
        ((ChatActivity) getActivity()).setAttachmentCallback(this);
        commentStickerButton.setVisibility(View.GONE);
        audioStickerButton.setVisibility(View.GONE);
        audioAttachView.setVisibility(View.GONE);
        commentAttachView.setVisibility(View.VISIBLE);
        // The presenter watches the comment input
        ChatStickerPresenter stickerPresenter = presenter;
        // A new CommentWatcher is installed on the current edit text each time the panel is shown,
        // including after re-inflation.
        stickerPresenter.textWatcher = new CommentWatcher(stickerPresenter);
        ((ChatStickerView) stickerPresenter.getMvpView()).getEditText().addTextChangedListener(stickerPresenter.textWatcher);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commentAttachView.getLayoutParams();
        // The bottom margin equal to the keyboard height keeps the panel above the keyboard.
        layoutParams.bottomMargin = keyboardHeight;
        commentOpened = true;
        // Coming from search, the search view of the chat fragment is hidden and the flag is
        // cleared.
        if (fromStickerSearch) {
            squareView.setVisibility(View.GONE);
            ChatActivity chatActivity = getChatActivity();
            if (chatActivity.getChatFragment() != null) {
                chatActivity.getChatFragment().stickerSearchView.setVisibility(View.GONE);
                chatActivity.getChatFragment().setStickerSearchVisible(false);
            }
            fromStickerSearch = false;
        }
        // Runs after a 200 ms delay, so the panel has a laid-out position to measure.
        commentAttachView.postDelayed(() -> updateStickerPosition(), 200L);
    }

    private void updateStickerPosition() {
        // The delayed call can arrive after the fragment was removed, in which case the views must
        // not be touched.
        if (!isAdded()) {
            return;
        }
        if (isLandscape()) {
            if (AppUtils.isRtlLocale()) {
                layoutAttachRight(commentAttachView);
            } else {
                layoutAttachLeft(commentAttachView);
            }
        } else {
            positionAboveView(commentAttachView);
        }
        // Focuses the comment field and raises the keyboard once the sticker is in place.
        AppUtils.focusAndShowKeyboard((Context) getActivity(), (EditText) commentEditText);
    }

    /**
     * Narrows the container to 400 dp, centred horizontally, and places the sticker at its left
     * edge, level with the top of the attach view.
     */
    private void layoutAttachLeft(View attachView) {
        FrameLayout.LayoutParams stickerParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) stickerContainer.getLayoutParams();
        containerLayoutParams.width = AppUtils.dpToPx(400, getContext());
        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        stickerParams.topMargin = attachView.getTop();
        stickerParams.leftMargin = 0;
        stickerContainer.setLayoutParams(containerLayoutParams);
        stickerView.setLayoutParams(stickerParams);
    }

    private void layoutAttachRight(View attachView) {
        FrameLayout.LayoutParams stickerParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        FrameLayout.LayoutParams containerLayoutParams = (FrameLayout.LayoutParams) stickerContainer.getLayoutParams();
        containerLayoutParams.width = AppUtils.dpToPx(400, getContext());
        containerLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        stickerParams.topMargin = attachView.getTop();
        // Aligns the sticker to the right edge of the container; a container of 1000 and a sticker
        // of 150 give a left margin of 850.
        stickerParams.leftMargin = containerLayoutParams.width - stickerParams.width;
        stickerContainer.setLayoutParams(containerLayoutParams);
        stickerView.setLayoutParams(stickerParams);
    }

    /**
     * getBottom minus the height equals the view's top, so the sticker's bottom edge lands on the
     * view's top edge, and its width doubles as its height. For a view 1080 wide with its top at
     * 1200 and a sticker of 150, the margins are left 465 and top 1050.
     */
    private void positionAboveView(View view) {
        int viewHeight = view.getHeight();
        int viewWidth = view.getWidth();
        FrameLayout.LayoutParams stickerLayoutParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        stickerLayoutParams.leftMargin = viewWidth / 2 - stickerLayoutParams.width / 2;
        stickerLayoutParams.topMargin = view.getBottom() - viewHeight - stickerLayoutParams.width;
        stickerView.setLayoutParams(stickerLayoutParams);
    }

    @Override
    public void onKeyboardSizeChanged(int size) {
        keyboardHeight = size;
        if (keyboardHeight != 0) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) commentAttachView.getLayoutParams();
            layoutParams.bottomMargin = keyboardHeight;
            commentAttachView.setLayoutParams(layoutParams);

            if (isLandscape()) {
                commentAttachView.post(() -> updateCommentAttachPosition());
            } else {
                commentAttachView.post(() -> alignCommentAttachBottom());
            }
        } else if (getFragmentManager() != null && !isStateSaved()) {
            getFragmentManager().popBackStack();
        }
    }

    private void updateCommentAttachPosition() {
        if (AppUtils.isRtlLocale()) {
            layoutAttachRight(commentAttachView);
        } else {
            layoutAttachLeft(commentAttachView);
        }
    }

    private void alignCommentAttachBottom() {
        positionAboveView(commentAttachView);
    }

    public final boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (commentAttachView.getVisibility() == View.VISIBLE) {
            commentOpened = true;
            TinyDbWrap.getInstance()
                .putString("jjiotreikgopekopergkbopdhdew", commentEditText.getText().toString());
        } else {
            commentOpened = false;
        }
        if (audioAttachView.getVisibility() == View.VISIBLE) {
            audioOpened = true;
        } else {
            audioOpened = false;
        }

        // Swaps the new layout into the existing root and rebinds the presenter to the new views.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        View newView = inflater.inflate(R.layout.fragment_sticker_attachment, null);

        ViewGroup root = (ViewGroup) this.getView();
        if (root != null) {
            root.removeAllViews();
            presenter.detachView();
            root.addView(newView);
        }

        initViews(newView);
        rootView = newView;
        presenter.attachView(this);

        // Reloads the stored keyboard height for the new orientation before refreshView lays out
        // the sticker.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                keyboardHeight = TinyDbWrap.getInstance().getPortraitKeyboardHeight();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                keyboardHeight = TinyDbWrap.getInstance().getLandscapeKeyboardHeight();
                break;
        }

        refreshView();

        // Reopens the panel that was showing and puts the saved draft back.
        if (commentOpened) {
            showCommentSticker();
            restoreDraft();
        }
        if (audioOpened) {
            showAudioSticker();
        }

    }

    /**
     * Reads the draft saved under the preference key, or an empty string if there is none. It also
     * empties initialText and puts the cursor at the end of the text.
     */
    private void restoreDraft() {
        TinyDbWrap.getInstance();
        draftText = TinyDbWrap.getInstance().getString("jjiotreikgopekopergkbopdhdew", "");
        initialText = "";
        commentEditText.setText(draftText);
        commentEditText.setSelection(commentEditText.getText().length());
    }

    @Override
    public final void setPresenterListener(AudioRecorder.RecordingCallback listener) {
        audioRecordView.setRecordCallback(listener);
    }

    @Override
    public final String getInputText() {
        return commentEditText.getText().toString();
    }

    @Override
    public Sticker getSticker() {
        // Returns the sticker bound to the view rather than the field.
        return stickerView.getSticker();
    }

    @Override
    public final HelveticaEditText getEditText() {
        return commentEditText;
    }

    @Override
    public final void showCharCounter(String s) {
        textCounter.setText(s);
    }

    @Override
    public ChatActivity getChatActivity() {
        return (ChatActivity) getActivity();
    }

    @Override
    public void refreshView() {
        // Lays out again using the host activity's call bar height as barSize.
        setCurrentPage(((ActivityHost) getActivity()).getHeightCallBar());
    }

    @Override
    public final void closeAttachments() {
        finished = true;
        final ChatActivity mChatActivity = this.getChatActivity();
        if (mChatActivity != null && !mChatActivity.isSavedInstanceState()) {
            this.getFragmentManager().popBackStack();
        }
        commentOpened = false;
        audioOpened = false;
    }

    @Override
    @NonNull
    public abstract String getScreenName();

    public final void onPermissionsGranted() {
        audioRecordView.setControlsEnabled(false);
    }
}
