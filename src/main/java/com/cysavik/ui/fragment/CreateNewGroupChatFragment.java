/*
 * Lets the user pick participants for a group chat, either adding them to a chat loaded from the
 * arguments or creating a new group. attachActivity creates the adapter, restoreArguments loads
 * the chat, and initViews prepares the list and header according to the mode. The selection lives
 * in the base class's chosenUsers, and the accept button wired in initBackButton checks it before
 * calling ChatUsersAdder or CreateGroupChatUseCase. A visible progress view marks a request in
 * flight and blocks repeat presses.
 */
package com.cysavik.ui.fragment;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatUsersAdder;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.usecase.CreateGroupChatUseCase;
import com.cysavik.model.chat.BackListener;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.activity.CreateNewChatActivity;
import com.cysavik.ui.adapter.chat.UserFilterAdapter;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.BackPressKeyboardListener;
import com.cysavik.ui.view.chat.contacts.SelectedContactView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.ui.MessageHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class CreateNewGroupChatFragment extends BaseCreateChatFragment<User, UserFilterAdapter>
        implements BackListener, BackPressKeyboardListener, CaptureMechanism.ResultView {

    protected Chat chat;
    /**
     * The chat is loaded only when the arguments carry this key; otherwise chat stays null and
     * onShared reports it.
     */
    private static final String CHAT_ID_ARGUMENT = "rtjkdjhsfh";

    @Override
    protected final void attachActivity() {
        super.attachActivity();
        // The adapter is built here; initViews, setupAdapter and onSearchTextChanged all use it.
        adapter = new UserFilterAdapter(getActivity(), true);
    }

    @Override
    protected final void restoreArguments(Bundle arguments) {
        super.restoreArguments(arguments);
        if (arguments.containsKey(CHAT_ID_ARGUMENT)) {
            // The lookup may still leave chat null, which the shared modes check through onShared.
            chat = Chat.getChatNullExceptionWithUsers(arguments.getLong(CHAT_ID_ARGUMENT));
        }
    }

    @Override
    public final void initViews(View view) {
        super.initViews(view);
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        view.findViewById(R.id.container_select_all).setVisibility(View.GONE);
        // mode 1 adds users to an existing chat, 2 starts from a private chat, 3 creates a new group
        switch (mode) {
            case 1:
                // When onShared fails, the error is already shown and initViews returns, so
                // setupRecycler and the empty-state setup are skipped.
                if (!onShared()) return;
                AppUtils.setScrollFlags(false, headerExpandPanel);
                chatHeader.setVisibility(View.GONE);
                break;
            case 2:
                middleExpandPanel.setVisibility(View.VISIBLE);
                resetListPadding();
                if (!onShared()) return;

                // The other participant of the private chat; when it is null an error is shown and
                // setup stops.
                User mUser = chat.getOtherUserThrowNonFatalCrash();
                if (mUser == null) {
                    showError();
                    return;
                }
                SelectedContactView contactView = new SelectedContactView(host);
                // That participant is preselected, and its close button is hidden, so it cannot be
                // removed from the selection.
                chosenUsers.add(mUser);

                contactView.setVisibility(View.VISIBLE);
                contactView.bind(mUser);
                contactView.setTag(mUser.getId());
                contactView.closeButton.setVisibility(View.GONE);
                bottomContent.addView(contactView);
                setupChatNameListeners();
                break;
            case 3:
                // Here the current user is added only to the adapter list, not to chosenUsers.
                User myUser = CurrentUser.getCurrentUserOrLogout();
                if (myUser == null) {
                    showError();
                    return;
                } else {
                    new StringBuilder("myUser id =").append(myUser.getName()).append(" ").append(myUser.getId());
                    ArrayList<User> addUser = new ArrayList<>();
                    addUser.add(myUser);
                    adapter.addUsers(addUser);
                }
                setupChatNameListeners();
                break;
        }
        setupRecycler();
        ViewGroup stubView = (ViewGroup) view.findViewById(R.id.stub);
        TextView stubButton = (TextView) view.findViewById(R.id.stub_button);
        stubButton.setOnClickListener(this::hideKeyboardFor);
        if (adapter.getItemCount() == 0) {
            stubView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onSearchTextChanged(final CharSequence charSequence) {
        if (adapter != null) {
            // The match count is passed to the callback but unused; only the query text is
            // forwarded to onTextChangedHook.
            adapter.getFilter().filter(charSequence, count -> onFilterResult(charSequence, count));
        }
    }

    private void onFilterResult(CharSequence charSequence, int count) {
            onTextChangedHook(charSequence);
        }

    @Override
    protected final void setupAdapter() {
        adapter.reload();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Returns false and reports a non-fatal error when no chat was loaded; otherwise fills the
     * adapter with the chat's members.
     */
    private boolean onShared() {
        if (chat == null) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("chat == null"));
            showError();
            return false;
        }
        adapter.addUsers(chat.getNotNullUserListThrowNonFatalCrash());
        return true;
    }

    @Override
    public final void initBackButton() {
        super.initBackButton();
        toolbar.setContentInsetsAbsolute(0, 0);
        HelveticaTextView textView = (HelveticaTextView) toolbar.findViewById(R.id.menu_item_accept_text);
        if (mode == 1) {
            textView.setText(R.string.add_user_to_chat);
        } else {
            textView.setText(R.string.create_group_button);
        }
        footerView = toolbar.findViewById(R.id.menu_item_accept);
        // The accept button starts disabled; in the adding mode animateViewVisibility re-enables
        // it once a user is chosen.
        setFooterEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Creating a group needs at least 2 chosen users and adding needs at least 1;
                // creating with 1 chosen only shows a toast. A null list skips this check.
                if (chosenUsers != null && (((chosenUsers.size() < 2 && mode != 1) || chosenUsers.size() <= 0))) {
                    MessageHelper.showStringToastAt(R.string.select_participants, Toast.LENGTH_LONG, Gravity.TOP | Gravity.END, (int) host.getResources().getDimension(R.dimen.toolbar_standard_size));
                    return;
                }

                // A footer that is not fully opaque is treated as an invalid name: the app bar is
                // expanded and, 350 ms later, the name field is focused with a toast.
                if (footerView.getAlpha() != 1) {
                    appBarLayout.setExpanded(true, true);
                    CysavikApp.getInstance().mainHandler.postDelayed(this::showInvalidName, 350);
                    return;
                }

                if (progressView.getVisibility() == View.VISIBLE) return;
                AppUtils.hideKeyboard(getActivity(), chatHeader.getChatNameEditText());
                progressView.setVisibility(View.VISIBLE);
                if (mode == 1) {
                    if (chat == null) {
                        CysavikApp.reportNonFatal(new CustomRuntimeException("chat == null"));
                        showError();
                    } else {
                        CreateNewChatActivity activity = (CreateNewChatActivity) host;
                        try {
                            // The selection is read from the fragment in root_layout and copied,
                            // so later changes to the selection do not affect the request; any
                            // failure is only reported.
                            CreateNewGroupChatFragment fragment = (CreateNewGroupChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
                            ArrayList<User> users = new ArrayList<>(fragment.chosenUsers);
                            if (users.size() == 0) {
                                MessageHelper.showStringToastDefault(R.string.select_participants);
                            } else {
                                ChatUsersAdder.addUsersToChat(users, chat)
                                        .subscribe(new CreateNewChatActivity.AddUsersSubscriber(activity));
                            }
                        } catch (Exception e) {
                            CysavikApp.reportNonFatal(e);
                        }
                    }
                } else {
                    String customChatAvatar = chatHeader.getCustomChatAvatar();
                    // A custom avatar key is resolved to its file path in the image loader's disk
                    // cache; with no custom avatar, null is passed.
                    String avatar = TextUtils.isEmpty(customChatAvatar) ? null : ImageLoader.getInstance().getDiskCache().get(customChatAvatar).getAbsolutePath();
                    CreateNewChatActivity activity = (CreateNewChatActivity) host;
                    ArrayList<User> userCopy = chosenUsers == null ? null : new ArrayList<>(chosenUsers);
                    String chatName = chatHeader.getText();
                    boolean started = false;
                    if (userCopy == null || userCopy.isEmpty()) {
                        MessageHelper.showStringToast(R.string.select_participants, Toast.LENGTH_LONG);
                    } else if (Chat.isTwosome(userCopy)) {
                        CysavikApp.reportNonFatal(new RuntimeException("create twosome from CreateNewGroupChatFragment"));
                        MessageHelper.showStringToast(R.string.select_participants, Toast.LENGTH_LONG);
                    } else {
                        // The use case works on the app's common pool and delivers to the main
                        // thread; the disposable is tied to the host activity.
                        activity.addDisposable(new CreateGroupChatUseCase(
                                Schedulers.from(CysavikApp.getInstance().commonPool),
                                AndroidSchedulers.mainThread(),
                                ChatRepository.getInstance())
                                .execute(new CreateGroupChatUseCase.Params(userCopy, chatName, avatar),
                                        new CreateNewChatActivity.CreateChatObserver(activity)));
                        started = true;
                    }
                    // When no request was started, the progress view is hidden again at once so
                    // the button can be pressed again.
                    if (!started) {
                        hideProgress();
                    }
                    // Sent whenever this branch runs, whether or not creation started.
                    GoogleAnalyticsTracker.sendEvent(
                            getAnalyticsScreenName(),
                            "Chat created",
                            "Group");
                }
            }

            // The toast sits below the toolbar plus 70% of the header height; with a 56 px toolbar
            // and a 100 px header the offset is 56 + 70 = 126 px.
            private void showInvalidName() {
                AppUtils.focusAndShowKeyboard(host, ((EditText) chatHeader.getChatNameEditText()));
                MessageHelper.showStringToastAt(
                        R.string.invalid_name,
                        Toast.LENGTH_LONG,
                        Gravity.TOP | Gravity.END,
                        (int) (host.getResources().getDimension(R.dimen.toolbar_standard_size)
                                + host.getResources().getDimension(R.dimen.edit_chat_header_height) * .7f));
            }
        });
    }

    @Override
    protected final void animateViewVisibility(boolean visible, View view) {
        // In the adding mode the footer tracks the selection: enabled with one or more chosen
        // users, disabled with none.
        if (mode == 1)
            setFooterEnabled(chosenUsers.size() > 0);
        super.animateViewVisibility(visible, view);
    }

    @Override
    public void doBack() {
        super.doBack();
        // After the base handling, this fragment is popped from the host's back stack.
        host.popBackStack(this);
    }
}
