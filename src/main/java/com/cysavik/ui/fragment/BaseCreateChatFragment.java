/*
 * Builds a new chat: it lists choosable items in a RecyclerView, lets the user tick them, and
 * shows each pick as an animated chip in bottomContent while a middle panel slides in above the
 * list. onCreate reads the arguments and binds the host activity before onCreateView runs
 * initViews, and subclasses then call setupRecycler, which has them build the adapter, and assign
 * footerView, which setFooterEnabled uses. Picks enter chosenUsers through onChoosableClicked or
 * restored state and become chips in addChosenItem. They leave through removeChosenItem or the
 * chip close listener, both of which use animateViewVisibility. pendingRemovals there makes footer
 * and panel decisions count only the chips that will stay. The chat name length and the chip count
 * together decide whether the footer looks enabled.
 */
package com.cysavik.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.enums.StateListChats;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.model.chat.BackListener;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.adapter.chat.Choosable;
import com.cysavik.ui.adapter.chat.ChoosableAdapterApi;
import com.cysavik.ui.view.BackPressKeyboardListener;
import com.cysavik.ui.view.CustomCoordinatorLayout;
import com.cysavik.ui.view.EditChatHeader;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.chat.contacts.SelectedContactView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseCreateChatFragment<T extends Choosable, A extends ChoosableAdapterApi> extends Fragment implements BackListener, BackPressKeyboardListener, CaptureMechanism.ResultView {

    /**
     * Formats to "chat_avatar_-1". The same tag is used to load the header avatar, to name a
     * freshly cropped photo in onPhotoReady and to find the image again.
     */
    private static final String AVATAR_TAG = String.format("%s%d", "chat_avatar_", -1L);

    public final String logTag = getClass().getSimpleName();

    public EditChatHeader chatHeader;
    protected View backTitleMenu;
    public TextView titleView;
    public Toolbar toolbar;
    public RecyclerView contactsList;
    public LinearLayout bottomContent;
    public A adapter;

    protected View headerExpandPanel;
    protected View middleExpandPanel;

    public ArrayList<T> chosenUsers;
    public View footerView;
    public View progressView;
    public HelveticaEditText searchEditText;

    /**
     * Compared against 1, 3 and 4 below. Only modes 3 and 4 animate the middle panel, and mode 1
     * never changes the footer alpha.
     */
    public int mode;

    /**
     * Counts chips whose hide animation has started but which are still children of bottomContent.
     * Subtracting it from getChildCount gives the chips that will remain.
     */
    public int pendingRemovals;

    private View rootView;
    protected ChosenRemoveListener closeListener;
    /**
     * Height of the middle panel in pixels. It is used both as the slide distance for the panel
     * and list and as the padding applied after the slide.
     */
    protected int middleHeight;
    protected TextWatcher chatNameWatcher;
    protected CountDownTimer countDownTimer;
    /**
     * Set once the two-second timer created in onCreateView fires, so that onResume does not start
     * it again.
     */
    protected boolean timerFinished;

    protected CreateNewChatActivity.OpenFrom openFrom;

    protected boolean avatarUploaded;
    /**
     * Records whether the list was shifted down when the panel opened, so that hideMiddlePanel and
     * the panel-end listener know whether to undo the shift and which padding to apply.
     */
    protected StateListChats listState;
    public BaseAppCompatActivity host;
    private CustomCoordinatorLayout coordinatorLayout;
    protected AppBarLayout appBarLayout;

    protected TextWatcher searchWatcher;

    /**
     * False while a middle panel slide runs. Item clicks that arrive then are retried once in
     * setupRecycler.
     */
    protected boolean clickEnabled = true;
    /**
     * Re-entrancy guard for onChoosableClicked. It is set and cleared within the same call.
     */
    protected boolean animating;

    protected abstract void onSearchTextChanged(CharSequence text);

    protected void attachActivity() {
        host = (BaseAppCompatActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before attachActivity and registration, so mode and openFrom are
        // ready before onCreateView, and initViews sends an analytics event that needs openFrom.
        Bundle arguments = getArguments();
        if (arguments != null) {
            restoreArguments(arguments);
        }

        attachActivity();

        // The guard stops a second register call for the same subscriber, which greenrobot
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onCreate(savedInstanceState);
    }

    protected void restoreArguments(Bundle args) {
        if (args.containsKey("adfadgadgazv")) mode = args.getInt("adfadgadgazv");
        if (args.containsKey("sdfsfdsdfadk89a8duf"))
            openFrom = (CreateNewChatActivity.OpenFrom) args.getSerializable("sdfsfdsdfadk89a8duf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the layout from the superclass when it provides one. Otherwise it falls back to the
        // shared group chat layout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_create_new_group_chat, container, false);
        }
        initViews(rootView);
        // One-shot timer: the tick and finish intervals are both 2000 ms, so onFinish runs once
        // after two seconds. onPause cancels it and onResume restarts it from the full two seconds
        // until it has finished.
        countDownTimer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                timerFinished = true;
                // Clearing the reference, together with timerFinished, makes the null check in
                // onResume skip any restart.
                countDownTimer = null;
            }
        };
        return rootView;
    }

    /**
     * Needs host to be set already, since it is passed to the avatar loader and used for the back
     * listener. onCreate does this through attachActivity.
     */
    public void initViews(View v) {
        contactsList = (RecyclerView) v.findViewById(R.id.contacts);
        chatHeader = (EditChatHeader) v.findViewById(R.id.edit_chat_header);
        chatHeader.setIsFromNewChat(true);
        titleView = (TextView) v.findViewById(R.id.title);
        toolbar = (Toolbar) v.findViewById(R.id.createNewChatToolbar);
        bottomContent = (LinearLayout) v.findViewById(R.id.bottom_content);
        headerExpandPanel = v.findViewById(R.id.header_expand_panel);
        middleExpandPanel = v.findViewById(R.id.middle_expand_panel);
        progressView = v.findViewById(R.id.progress);

        listState = StateListChats.NORMAL;
        chosenUsers = new ArrayList<>();

        // Must run after toolbar is assigned, because initBackButton looks up the back view inside
        // the toolbar.
        initBackButton();
        coordinatorLayout = (CustomCoordinatorLayout) v.findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) v.findViewById(R.id.app_bar);

        chatHeader.loadAvatar(host, this, AVATAR_TAG, 91, ImageOptions.getInstance().avatarOptions);
        // Focusing the name field collapses the app bar and blurring it expands the bar again. The
        // change is posted 200 ms later, and outside mode 1 the header panel's scroll flags are
        // toggled as well.
        chatHeader.getChatNameEditText().setOnFocusChangeListener((view, hasFocus) -> {
            if (mode != 1) {
                AppUtils.setScrollFlags(!hasFocus, headerExpandPanel);
            }
            CysavikApp.getInstance().mainHandler.postDelayed(() -> appBarLayout.setExpanded(!hasFocus, true), 200);
        });

        closeListener = new ChosenRemoveListener();
        middleHeight = (int) getResources().getDimension(R.dimen.create_new_chat_footer_height);

        host.setOnBackPressedListener(this);

        // Setting up search header
        searchEditText = (HelveticaEditText) v.findViewById(R.id.search_edit_text);
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        searchEditText.addTextChangedListener(searchWatcher);
        searchEditText.setOnFocusChangeListener((view, hasFocus) -> CysavikApp.getInstance().mainHandler.postDelayed(() -> appBarLayout.setExpanded(!hasFocus, true), 200));
        searchEditText.setFocusableInTouchMode(true);
        // A null KeyEvent returns false without handling, so only actions that carry a key event
        // reach handleEditorAction.
        searchEditText.setOnEditorActionListener((v1, actionId, event) -> event != null && AppUtils.handleEditorAction(actionId, event, searchEditText, host));


        GoogleAnalyticsTracker.sendEvent(getAnalyticsScreenName(), "Show", "Group");
        // Any touch on the list hides an open keyboard. Returning false lets the RecyclerView
        // still scroll and handle the touch.
        contactsList.setOnTouchListener((v1, event) -> {
            if (host.isKeyboardOpen()) {
                AppUtils.hideKeyboardForActivity(getActivity());
            }
            return false;
        });
    }

    /**
     * Subclasses must call this after initViews. setupAdapter has to assign adapter, which is
     * dereferenced on the very next line.
     */
    public final void setupRecycler() {
        setupAdapter();
        contactsList.setAdapter(adapter.getAdapter());
        contactsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(Object clicked) {
                View item = (View) clicked;
                if (clickEnabled) {
                    onChoosableClicked(item);
                } else {
                    // A click made while a 250 ms panel slide is running is tried once more after
                    // 250 ms. If clicks are still disabled then, it is dropped.
                    CysavikApp.getInstance().mainHandler.postDelayed(() -> onItemSelected(item), 250);
                }
            }

            private void onItemSelected(View item) {
                if (clickEnabled) {
                    onChoosableClicked(item);
                }
            }
        });
    }

    /**
     * openFrom must be non-null, since switching on a null enum throws a NullPointerException. The
     * only source shown is restoreArguments.
     */
    protected final @NonNull
    String getAnalyticsScreenName() {
        String screenName;
        switch (openFrom) {
            case CHAT_LIST:
                screenName = "Chat create (chat list)";
                break;
            default:
                screenName = "Chat create";
                break;
        }

        return screenName;
    }

    protected final void setupChatNameListeners() {
        chatHeader.getChatNameEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (chatHeader.handleKeyEvent(actionId, event)) {
                    AppUtils.hideKeyboard(getActivity(), chatHeader.getChatNameEditText());
                    return true;
                }
                return false;
            }
        });
        chatNameWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The footer looks enabled only when the trimmed name has more than two characters
                // and bottomContent holds at least two chips.
                setFooterEnabled(!onShared() && bottomContent.getChildCount() >= 2);
            }
        };
        chatHeader.getChatNameEditText().addTextChangedListener(chatNameWatcher);
    }

    /**
     * True when the trimmed header text has at most two characters. For example, " ab " trims to
     * "ab" of length 2, so the footer stays dimmed.
     */
    private boolean onShared() {
        return chatHeader.getText().trim().length() <= 2;
    }

    /**
     * Shows a generic error toast and then leaves this screen by popping the host's back stack.
     */
    protected final void showError() {
        MessageHelper.showStringToastDefault(R.string.something_wrong);
        host.popBackStack();
    }

    protected void hideKeyboardFor(View v) {
        AppUtils.openInvite(getActivity(), v);
    }

    protected final void resetListPadding() {
        this.contactsList.setPadding(0, this.middleHeight, 0, 0);

    }

    /**
     * Items without a tag are ignored. Stub items only trigger hideKeyboardFor, while real items
     * toggle their checked state and chip.
     */
    public void onChoosableClicked(View v) {
        if (animating) return;
        if (v.getTag() == null) return;
        animating = true;
        Choosable item = (Choosable) v.getTag();

        if (item.isStub()) {
            hideKeyboardFor(v);
        } else {
            CheckBox add_user_create_chat = (CheckBox) v.findViewById(R.id.add_user_create_chat);
            // The checkbox and the adapter are both flipped from the adapter's state before the
            // flip, so the two end up agreeing.
            add_user_create_chat.setChecked(!this.adapter.isChecked(item.getChoosableId()));
            adapter.setChecked(item.getChoosableId(), !adapter.isChecked(item.getChoosableId()));

            if (add_user_create_chat.isChecked()) {
                // Added to chosenUsers before addChosenItem, because that method branches on the
                // new list size.
                chosenUsers.add((T) item);
                addChosenItem((T) item, add_user_create_chat);
            } else {
                chosenUsers.remove(item);
                removeChosenItem(item.getChoosableId());
            }
        }
        animating = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pans the window for the keyboard while this screen is visible. onPause switches back to
        // resize with the keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (countDownTimer != null && !timerFinished) {
            countDownTimer.start();
        }
        GoogleAnalyticsTracker.sendScreenView("\u0421reate group chat");
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void initBackButton() {
        backTitleMenu = toolbar.findViewById(R.id.back_title_menu);
        backTitleMenu.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View v) {
        AppUtils.hideKeyboardForActivity(host);
        doBack();
    }

    /**
     * Delivered on the main thread by EventBus naming convention. A chat change that includes NEW
     * hides the progress view.
     */
    public void onEventMainThread(Event.ChatChangeEvent event) {
        if (event.containsAny(ChatChangeEventType.NEW)) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no event reaches this fragment after it is destroyed. The back
        // listener and host are then released so the activity no longer calls into it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        if (host != null) host.setOnBackPressedListener(null);
        host = null;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listeners added in initViews and setupChatNameListeners, and hides the
        // keyboard using the header's window token.
        super.onDestroyView();
        backTitleMenu.setOnClickListener(null);
        if (chatNameWatcher != null) {
            chatHeader.getChatNameEditText().removeTextChangedListener(chatNameWatcher);
        }
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(chatHeader.getTextWindowToken(), 0);
        searchEditText.removeTextChangedListener(searchWatcher);
        AppUtils.hideKeyboardForActivity(host);
        contactsList.setOnTouchListener(null);
    }

    public void onTextChangedHook(CharSequence text) {
    }

    public void onChosenChanged() {
    }

    public final void addChosenItem(T user, @Nullable View view) {
        // The chip starts GONE. animateViewVisibility makes it VISIBLE when its grow animation
        // starts, scaling it from 0 to full size.
        SelectedContactView viewItem = new SelectedContactView(host);
        viewItem.setVisibility(View.GONE);

        viewItem.bind(user);
        // The chip is tagged with the item id so that removeChosenItem and ChosenRemoveListener
        // can find it later.
        viewItem.setTag(user.getChoosableId());
        viewItem.setOnCloseClickListener(closeListener);

        // Callers add to chosenUsers before calling, so size 1 means the first pick. Restore also
        // adds items one at a time, so its first item runs case 1 and its second runs case 2.
        switch (chosenUsers.size()) {
            case 1:
                if (mode == 3 || mode == 4) {
                    Rect rect = new Rect();
                    contactsList.getGlobalVisibleRect(rect);
                    Rect chatName = new Rect();
                    if (view != null) {
                        view.getGlobalVisibleRect(chatName);
                    }
                    // Shifts the list down when the panel would cover the tapped row. For example,
                    // a list top of 300, a middleHeight of 120 and a row top of 400 give 420 >
                    // 400, so the list moves. With a null view chatName.top stays 0, so the shift
                    // happens whenever rect.top + middleHeight is positive.
                    if ((rect.top + middleHeight) > (chatName.top)) {
                        listState = StateListChats.TRANSLATION_WITH_MIDDLE;
                        YoYo.AnimationComposer listAnimation = YoYo.with(new BaseViewAnimator() {
                            @Override
                            protected void prepare(View target) {
                                getAnimatorAgent().play(ObjectAnimator.ofFloat(target, "translationY", 0, middleHeight));
                            }
                        });
                        listAnimation.duration(250);
                        listAnimation.playOn(contactsList);
                    } else {
                        listState = StateListChats.NORMAL;
                    }
                    YoYo.AnimationComposer panelAnimation = YoYo.with(new BaseViewAnimator() {
                        @Override
                        protected void prepare(View target) {
                            // The panel slides from fully above its place (-middleHeight) down to
                            // 0 over 250 ms. Item clicks are disabled while it moves.
                            getAnimatorAgent().play(ObjectAnimator.ofFloat(target, "translationY", -middleHeight, 0));
                        }
                    }).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            clickEnabled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            clickEnabled = true;
                            if (listState == null) {
                                listState = StateListChats.NORMAL;
                                return;
                            }
                            switch (listState) {
                                case NORMAL:
                                    // With no list shift, top padding of middleHeight keeps the
                                    // first rows out from under the panel.
                                    resetListPadding();
                                    break;
                                case TRANSLATION_WITH_MIDDLE:
                                    // The list is already translated down by middleHeight, so
                                    // bottom padding lets its last rows still scroll into view.
                                    contactsList.setPadding(0, 0, 0, middleHeight);

                                    new StringBuilder().append(" TRANSLATION_WITH_MIDDLE mMiddleHeight ").append(middleHeight).toString();

                                    break;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    panelAnimation.duration(250);
                    // bind the middle panel as target and start its animation
                    panelAnimation.playOn(middleExpandPanel);
                    middleExpandPanel.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (mode != 1) {
                    // The second chip can enable the footer, but only if the name is also longer
                    // than two characters.
                    setFooterEnabled(!onShared());
                }
                break;

        }
        new StringBuilder("type = ").append(mode).toString();
        animateViewVisibility(true, viewItem);
        bottomContent.addView(viewItem);
    }

    /**
     * Only changes the footer's alpha between 1 and 0.35. Its clickability is left as it is.
     */
    public final void setFooterEnabled(boolean enabled) {
        if (enabled) {
            footerView.setAlpha(1.f);
        } else {
            footerView.setAlpha(0.35f);
        }
    }

    public final void removeChosenItem(long id) {
        // Looks up the chip under middleExpandPanel by the id it was tagged with in addChosenItem,
        // then fades it out.
        animateViewVisibility(false, middleExpandPanel.findViewWithTag(id));
    }

    /**
     * A null listState is reset to NORMAL and nothing is animated. Otherwise the keyboard is
     * hidden, a shifted list is slid back up, and the panel slides up by middleHeight.
     */
    public final void hideMiddlePanel() {
        if (listState == null) {
            listState = StateListChats.NORMAL;
            return;
        }
        AppUtils.hideKeyboard(getActivity(), chatHeader.getChatNameEditText());
        switch (listState) {
            case NORMAL:
                break;
            case TRANSLATION_WITH_MIDDLE:
                YoYo.AnimationComposer listAnimation = YoYo.with(new BaseViewAnimator() {
                    @Override
                    protected void prepare(View target) {
                        getAnimatorAgent().play(ObjectAnimator.ofFloat(target, "translationY", middleHeight, 0));
                    }
                });
                listAnimation.duration(250);
                listAnimation.playOn(contactsList);
                break;
        }

        YoYo.AnimationComposer panelAnimation = YoYo.with(new BaseViewAnimator() {
            @Override
            protected void prepare(View target) {
                getAnimatorAgent().play(ObjectAnimator.ofFloat(target, "translationY", 0, -middleHeight));
            }
        }).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                clickEnabled = false;
                // Padding is cleared as the slide starts so the list fills the space the panel
                // gives up. The panel becomes GONE only when the slide ends.
                contactsList.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clickEnabled = true;
                middleExpandPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        panelAnimation.duration(250);
        panelAnimation.playOn(middleExpandPanel);
    }


    /**
     * Alpha runs for 200 ms and both scales for 150 ms, all together. Showing only reveals the
     * view, while hiding also updates pendingRemovals, the footer and the panel.
     */
    protected void animateViewVisibility(final boolean show, final View view) {

        float from = show ? 0f : 1f;
        float to = show ? 1f : 0f;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", from, to);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", from, to);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", from, to);

        alpha.setDuration(200);
        scaleX.setDuration(150);
        scaleY.setDuration(150);

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    pendingRemovals++;
                    // For example, with 3 chips and one already fading, a second fade makes
                    // pendingRemovals 2. That leaves 1 remaining chip, which is below 2, so the
                    // footer is dimmed outside mode 1.
                    boolean disabled = (bottomContent.getChildCount() - pendingRemovals) < 2;
                    if (disabled) {
                        if (mode != 1) {
                            setFooterEnabled(false);
                        }
                    }

                    // When no chips will remain, modes 3 and 4 close the middle panel.
                    if ((bottomContent.getChildCount() - pendingRemovals) == 0) {
                        if(mode == 3 || mode == 4) {
                            hideMiddlePanel();
                        }
                    }

                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    view.setVisibility(View.GONE);
                    // The view is removed from bottomContent only after the fade, and
                    // pendingRemovals is decremented at the same time so the count stays matched
                    // with getChildCount.
                    bottomContent.removeView(view);
                    pendingRemovals--;
                }
            }
        });
        set.play(alpha).with(scaleX).with(scaleY);
        set.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the header's capture mechanism, if it exists, so picked or cropped
        // photos reach onPhotoReady.
        if (chatHeader != null) {
            CaptureMechanism captureMechanism = chatHeader.getCaptureMechanism();
            if (captureMechanism != null) {
                captureMechanism.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void prepareCropIntent(Intent intent) {
        // Adds -1L to the crop intent, the same id that is built into AVATAR_TAG.
        intent.putExtra("sdf7s7df68s76df8", -1L);
    }

    @Override
    public final void onPhotoReady() {
        GoogleAnalyticsTracker.sendEvent(getAnalyticsScreenName(), "Upload avatar");
        // Marks the photo as new so that onViewStateRestored does not replace it with a previously
        // saved avatar.
        avatarUploaded = true;
        chatHeader.setCustomChatAvatar(AVATAR_TAG);
    }

    @Override
    public final boolean isAlive() {
        return !AppUtils.isFragmentDetached(this);
    }

    @Override
    public void doBack() {
        // Clearing the search text also runs searchWatcher, so onSearchTextChanged receives an
        // empty query.
        searchEditText.setText("");
        if (openFrom == CreateNewChatActivity.OpenFrom.CHAT_LIST) {
            GoogleAnalyticsTracker.sendEvent("Chat create (chat list)", "Back");
        }
    }

    public void onBackVisibilityChanged(boolean chosenVisible) {
    }

    protected abstract void setupAdapter();

    /**
     * Handles the close button on a chip. It reads the chip's id tag, finds the matching chosen
     * item and undoes the selection.
     */
    private final class ChosenRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // The tag is unboxed as a long. It was set from getChoosableId in addChosenItem.
            long id = (long) v.getTag();
            T deleteChoosable = null;
            for (T chosen : chosenUsers) {
                if (chosen.getChoosableId() == id) {
                    deleteChoosable = chosen;
                    break;
                }
            }

            // An id that is no longer in chosenUsers, such as one from a second tap during the
            // fade, is ignored.
            if (deleteChoosable == null) {
                return;
            }
            animateViewVisibility(false, v);
            chosenUsers.remove(deleteChoosable);
            adapter.setChecked(id, false);
            // The adapter is notified so the list's checkbox for this item redraws as unchecked.
            adapter.notifyDataSetChanged();
            onBackVisibilityChanged(false);
            onChosenChanged();
        }
    }

    public final void hideProgress() {
        // Skipped once the fragment is detached.
        if(!AppUtils.isFragmentDetached(this)) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (chosenUsers != null) {
            new StringBuilder().append("onSaveInstanceState userList count ").append(chosenUsers.size()).toString();
            // Saves the chosen items and, if one exists, the custom avatar name.
            // onViewStateRestored reads both back.
            outState.putParcelableArrayList("olmnjfuwysfb", chosenUsers);
        }

        if (chatHeader != null) {
            String chatAvatar = chatHeader.getCustomChatAvatar();
            if (chatAvatar != null) {
                outState.putString("lkadjglasd", chatAvatar);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        // Needs adapter to exist already, since every restored item is marked checked in it.
        ArrayList<T> restoredChosen = savedInstanceState.getParcelableArrayList("olmnjfuwysfb");
        if (restoredChosen != null && !restoredChosen.isEmpty()) {
            // The list is rebuilt from scratch and items are added one at a time, so addChosenItem
            // sees sizes 1, 2 and so on, just as it does for live picks.
            chosenUsers = new ArrayList<>();
            for (Choosable choosable:restoredChosen) {
                chosenUsers.add((T) choosable);
                adapter.setChecked(choosable.getChoosableId(), true);
                addChosenItem((T)choosable, null);
            }

            // The avatar is restored only inside this block, so it comes back only when at least
            // one chosen item was saved and no photo was uploaded since.
            String avatar = savedInstanceState.getString("lkadjglasd");
            if (!TextUtils.isEmpty(avatar) && !avatarUploaded) {
                chatHeader.setCustomChatAvatar(avatar);
            }

            new StringBuilder().append("onViewStateRestored chosenList count ").append(restoredChosen.size()).toString();
        }
    }

    @Override
    public boolean backPressedWhileKeyboardShown() {
        // Clearing focus fires the focus listeners, which expand the app bar again. Returning true
        // marks the back press as handled.
        chatHeader.clearFocus();
        return true;
    }
}
