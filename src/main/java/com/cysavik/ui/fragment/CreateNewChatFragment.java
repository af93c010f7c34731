/*
 * Shows the contacts for starting a private chat, with a header row that hands off to another chat
 * screen, a search bar that filters the list and an invite button. onCreate builds the adapter and
 * registers on the EventBus, and onCreateView wires every view and fills the adapter with filtered
 * users. Tapping a contact asks the host activity to open or create the chat and shows a progress
 * view, which is hidden again by the error callback or by a NEW chat change event. Back presses
 * come through doBack, which closes the search bar first and finishes the activity otherwise.
 * onDestroyView detaches the listeners and onDestroy unregisters from the bus and the host.
 */
package com.cysavik.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.model.blacklist.UserFilter;
import com.cysavik.model.chat.BackListener;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.adapter.blacklist.ContactsAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.chat.ChatItem;
import com.cysavik.ui.view.chat.GroupChatMenuItem;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CallbackSubscriber;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Registered with the host activity as its back listener, so doBack runs in place of the normal
 * back handling.
 */
public class CreateNewChatFragment extends Fragment implements BackListener {

    private static final String TAG = "e";
    ContactsAdapter adapter;
    private CreateNewChatActivity activity;
    View progressView;

    private View backButton;
    private CustomImageView inviteButton;
    private ArrayList<User> users;
    private Toolbar toolbar;
    private View searchButton;
    private View searchBar;
    HelveticaEditText searchEditText;
    CustomImageView searchDeleteButton;
    private View searchBackButton;
    private RecyclerView recyclerView;
    private ArrayList<ChatItem> menuItems = new ArrayList<>();
    private TextWatcher searchWatcher;
    private TextView stubButton;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Set for the length of onContactClick, so a click delivered while one is still being handled
     * is dropped.
     */
    private boolean itemClickBusy;
    /**
     * A one-shot 2-second timer; onFinish sets timerExpired and nulls the field, so later onResume
     * calls never start it again.
     */
    CountDownTimer delayTimer;
    boolean timerExpired;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the host to be CreateNewChatActivity; any other host throws
        // ClassCastException here.
        activity = (CreateNewChatActivity) getActivity();
        adapter = new ContactsAdapter(activity, 6);
        // Checking first avoids registering twice, which greenrobot EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The base Fragment returns null here unless it was given a layout, so the inflate below
        // is the usual path.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_create_new_chat, container, false);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.contacts);

        toolbar = (Toolbar) rootView.findViewById(R.id.createNewChatToolbar);
        progressView = rootView.findViewById(R.id.progress);
        users = new ArrayList<>();

        toolbar.setContentInsetsAbsolute(0, 0);

        backButton = toolbar.findViewById(R.id.action_bar_create_chat_back);
        backButton.setOnClickListener(v -> goBack(v));
        menuItems.clear();
        menuItems.add(new GroupChatMenuItem(getString(R.string.action_header_create_group_chat),
                v -> openGroupChatCreation(v)
        ));
        adapter.headerItems = menuItems;
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false));
        // Clicks are routed to onContactClick, which ignores any row whose tag is not a User.
        adapter.headerClickListener = view -> onContactClick(view);
        // Load the contacts, with a stub entry at the end when the adapter wants one
        UserFilter userFilter = new UserFilter();
        userFilter.filter = adapter;
        adapter.allItems = new ArrayList<>(userFilter.loadFilteredUsers());
        // The stub is added only when there is at least one real user and the adapter wants a
        // footer; for 3 loaded users allItems ends with 4 entries, the last being the nameless
        // stub.
        if (!adapter.allItems.isEmpty() && adapter.showFooter) {
            User stubUser = new User(User.STUB_USER);
            stubUser.setFull_name("");
            adapter.allItems.add(stubUser);
        }
        // A separate copy, so filtering narrows displayedItems while allItems stays whole.
        adapter.displayedItems = new ArrayList<>(adapter.allItems);
        adapter.notifyDataSetChanged();
        activity.setOnBackPressedListener(this);
        searchDeleteButton = (CustomImageView) rootView.findViewById(R.id.search_delete_button);
        inviteButton = (CustomImageView) rootView.findViewById(R.id.action_bar_create_chat_invite);
        inviteButton.setOnClickListener(v -> inviteContacts(v));
        // The delete button starts hidden; afterTextChanged and clearSearchText keep it in step
        // with the text.
        AppUtils.setEnabledWithHide(searchDeleteButton, false);
        searchDeleteButton.setOnClickListener(v -> clearSearchText(v));
        searchButton = rootView.findViewById(R.id.menu_item_search);
        searchButton.setOnClickListener(v -> showSearch(v));
        searchBackButton = rootView.findViewById(R.id.search_button_back);
        searchBackButton.setOnClickListener(v -> hideSearch(v));
        searchBar = rootView.findViewById(com.cysavik.cnsn.R.id.search_bar);
        searchEditText = (HelveticaEditText) rootView.findViewById(R.id.search_edit_text);
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> onSearchFocusChanged(v, hasFocus));

        searchWatcher = new TextWatcher() {

            @Override
            public final void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

                // Runs the adapter filter on every keystroke, so the list narrows as the query
                // grows.
                if (adapter != null)
                    adapter.getFilter().filter(charSequence);
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public final void afterTextChanged(final Editable editable) {
                AppUtils.setEnabledWithHide(searchDeleteButton, !TextUtils.isEmpty(searchEditText.getText()));
            }
        };
        searchEditText.addTextChangedListener(searchWatcher);

        ViewGroup stubView = (ViewGroup) rootView.findViewById(R.id.stub);
        stubButton = (TextView) rootView.findViewById(R.id.stub_button);
        stubButton.setOnClickListener(v -> hideKeyboard(v));
        // The empty-state view is shown only when the adapter has no rows at all once the list has
        // loaded.
        if (adapter.getItemCount() == 0) {
            stubView.setVisibility(View.VISIBLE);
        }
        GoogleAnalyticsTracker.sendEvent("Chat create", "Show", "Private");

        delayTimer = new CountDownTimer(2000L, 2000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                timerExpired = true;
                delayTimer = null;
            }
        };
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                BaseAppCompatActivity mActivity = (BaseAppCompatActivity) getActivity();
                // Scrolls while the keyboard is open close it; dy of 0, as sent after a layout
                // pass, is ignored.
                if (mActivity.isKeyboardOpen() && dy != 0) {
                    AppUtils.hideKeyboardForActivity(getActivity());
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        return rootView;
    }

    private void openGroupChatCreation(View v) {
        // Hands off to the host activity, which shows another chat fragment; the arguments are
        // passed as they stand.
        activity.showChatFragment(3, 0, CreateNewChatActivity.OpenFrom.CREATE_TWOSOME_CHAT);
    }

    private void inviteContacts(View v) {
        AppUtils.openInvite(activity, v);
    }

    private void clearSearchText(View v) {
        // Clearing the editable fires searchWatcher, so the filter reruns with empty text.
        searchEditText.getEditableText().clear();
        AppUtils.setEnabledWithHide(searchDeleteButton, false);
    }

    private void showSearch(View v) {
        setSearchBarVisibility(View.VISIBLE);

        // The field must have focus before showSoftInput, or the keyboard request has no view to
        // attach to.
        searchEditText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private void hideSearch(View v) {
        // Dropping focus fires onSearchFocusChanged, which hides the keyboard before the bar is
        // closed.
        searchEditText.clearFocus();
        setSearchBarVisibility(View.GONE);
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) AppUtils.hideKeyboard(activity, searchEditText);
    }

    private void hideKeyboard(View v) {
        AppUtils.openInvite(activity, v);
    }

    private void onContactClick(View view) {
        if (itemClickBusy) return;
        if (view.getTag() == null) return;
        if (!(view.getTag() instanceof User)) return;
        itemClickBusy = true;
        User user = (User) view.getTag();
        // The stub row does not open a chat.
        if (user.isStub()) {
            hideKeyboard(view);
        } else {
            // A visible progress view means a request is already pending, so repeat taps return
            // without starting another.
            if (progressView.getVisibility() == View.VISIBLE) {
                itemClickBusy = false;
                return;
            }
            progressView.setVisibility(View.VISIBLE);
            new StringBuilder("onItemClick user= ").append(user);
            // The progress view is hidden by onError, or by onEventMainThread when a NEW chat
            // event arrives; onNext does nothing.
            activity.openOrCreateTwosomeChat(user.getId(), true, false, new CallbackSubscriber() {
                @Override
                public void onError(Throwable e) {
                    // Once the fragment is detached its views are no longer shown, so the callback
                    // returns without touching them.
                    if (AppUtils.isFragmentDetached(CreateNewChatFragment.this))
                        return;
                    if (progressView != null) progressView.setVisibility(View.GONE);
                }

                @Override
                public void onNext(Object retChat) {

                }
            });
            GoogleAnalyticsTracker.sendEvent("Chat create", "Chat created", "Private");
        }
        // The flag is cleared before the request completes; while it is pending, the progress view
        // check above is what blocks repeat taps.
        itemClickBusy = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pan mode applies while this screen is resumed; onPause switches the window to resize
        // mode with the keyboard hidden.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // start() begins the full 2 seconds again, so a timer cancelled by onPause restarts from
        // the beginning on resume.
        if (delayTimer != null && !timerExpired) delayTimer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (delayTimer != null) {
            delayTimer.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void goBack(View v) {
        activity.onBackPressed();
    }

    /**
     * Called by greenrobot EventBus on the main thread, found by its method name, for each
     * ChatChangeEvent posted.
     */
    public void onEventMainThread(Event.ChatChangeEvent event) {
        if (event.containsAny(ChatChangeEventType.NEW)) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
        // Clears the back listener so the host does not call doBack on a destroyed fragment.
        if (activity != null) activity.setOnBackPressedListener(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        inviteButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        // The adapter's headerItems points to this same list, so clearing it also empties the
        // adapter's header rows.
        menuItems.clear();
        searchDeleteButton.setOnClickListener(null);
        searchButton.setOnClickListener(null);
        searchBackButton.setOnClickListener(null);
        searchEditText.removeTextChangedListener(searchWatcher);
        stubButton.setOnClickListener(null);
        adapter.headerClickListener = null;
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void doBack() {
        // The activity finishes only when the search bar was not open; a first back press on an
        // open bar just closes it.
        boolean closed = setSearchBarVisibility(View.GONE);
        if (!closed) activity.logBackAndFinish();
    }

    /**
     * Returns true only when the bar was animated open or closed. Asking for the current
     * visibility returns false, and INVISIBLE to GONE switches with no animation and returns
     * false, so a back press then still finishes the activity.
     */
    private boolean setSearchBarVisibility(int newVisibility) {
        if (newVisibility == searchBar.getVisibility()) return false;
        if (searchBar.getVisibility() == View.INVISIBLE && newVisibility == View.GONE) {
            searchBar.setVisibility(newVisibility);
            return false;
        }
        searchBar.setVisibility(newVisibility);
        AppUtils.setEnabledWithHide(searchDeleteButton, searchEditText.getText().length() > 0);

        if (newVisibility == View.VISIBLE) {
            AppUtils.showWithReveal(searchBar, searchButton);
        } else {
            AppUtils.hideWithReveal(searchBar, searchButton);
            // Clearing the text fires searchWatcher, which resets the filter to the full list.
            searchEditText.setText("");
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
