/*
 * Screen inside MainSettingsActivity that lists a chat's members other than the current user, lets
 * one of them be picked, and sends that pick to the chat repository before returning the updated
 * chat to the activity. onCreate reads the chat id and a mode from the fragment arguments and
 * loads the chat. onCreateView fills the adapter and registers for EventBus chat changes, and
 * onDestroyView unregisters and disposes any pending request. Back and continue clicks both lead
 * to assignAdmin when a user is selected. Its success path, like a back click with no selection,
 * ends in finishWithResult, which puts the chat into the result intent and finishes the activity.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.model.chat.BackListener;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.adapter.chat.AddContactToChatAdapter;

import de.greenrobot.event.EventBus;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssignAdminFragment extends Fragment implements BackListener {

    /**
     * Read from the arguments with a default of -1. Only the value 1 is tested, in
     * onEventMainThread, where it stops the member list from being refilled.
     */
    private int mode;

    private MainSettingsActivity activity;
    private View rootView;
    private Chat chat;
    /**
     * Members of the chat as loaded, rebuilt from the chat in onCreateView and on membership
     * events. It stays null when onCreate exits early, and onCreateView checks for that.
     */
    private Set<User> selectedUsers;
    private AddContactToChatAdapter adapter;
    /**
     * Pending repository request started by assignAdmin. It is disposed in onDestroyView so its
     * callbacks are no longer delivered once the view is gone.
     */
    private Disposable disposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainSettingsActivity, or this cast fails.
        activity=(MainSettingsActivity)getActivity();
        // Registered before the argument checks, so back presses reach doBack even when the
        // arguments are invalid. onDestroy clears it again.
        activity.setOnBackPressedListener(this);
        // Missing arguments, or an id of -1 or below (the default when the key is absent), show an
        // error and finish the activity, leaving chat and selectedUsers null.
        if(getArguments() == null){
            MessageHelper.showSomethingWrong();
            activity.finish();
            return;
        }
        mode = getArguments().getInt("adfadgadgazv", -1);
        long id=getArguments().getLong("rtjkdjhsfh", -1);
        if(id<=-1){
            MessageHelper.showSomethingWrong();
            activity.finish();
            return;
        }
        chat = Chat.getChatWithUsers(id);
        selectedUsers=new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_assign_admin,container,false);
        // After an early exit in onCreate, the bare layout is returned with no click listeners or
        // adapter, so the handlers that read adapter are never wired.
        if(chat==null||selectedUsers==null){
            return rootView;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        RecyclerView rv  = (RecyclerView) rootView.findViewById(R.id.contacts);
        final AssignAdminFragment r=this;
        rootView.findViewById(R.id.back).setOnClickListener(view -> r.onBackClick(view));
        rootView.findViewById(R.id.continue_layout).setOnClickListener(view -> r.onContinueClick(view));
        activity.invalidateOptionsMenu();
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false));
        selectedUsers.clear();
        // The set drops duplicate users before they are copied into the adapter's list, so the
        // list order follows the HashSet rather than the chat.
        selectedUsers.addAll(this.chat.getNotNullUserListThrowNonFatalCrash());
        adapter=new AddContactToChatAdapter(new ArrayList<>(Arrays.asList(selectedUsers.toArray(new User[selectedUsers.size()])
        )));
        // The chat's current admin is handed to the adapter as its initial selection.
        adapter.selectedUserId = this.chat.getAdmin();
        adapter.selectable=true;
        // The current user is removed from the shown list only; selectedUsers still holds them.
        User currU=CurrentUser.getCurrentUserOrReport();
        adapter.users.remove(currU);
        adapter.notifyDataSetChanged();
        rv.setAdapter(adapter);
        adapter.itemClickListener = (v) -> r.onUserTagClick(v);
        // Guarded so the fragment is registered only once, even when the view is created again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }


    /**
     * Handles membership changes of this chat only; events with no chat or for another chat are
     * ignored. Except in mode 1, the local chat takes the event's user list, and both the set and
     * the adapter are refilled, the adapter again without the current user. In mode 1 the set is
     * emptied and the adapter keeps its list.
     */
    public void onEventMainThread(Event.ChatChangeEvent chatChangeEvent) {
        Chat chatFromEvent = chatChangeEvent.getChat();
        if (chatFromEvent == null) {
            return;
        }
        if (!chatChangeEvent.isForChat(this.chat)) {
            return;
        }
        if (chatChangeEvent.containsAny(ChatChangeEventType.ADD_OR_REMOVE_USERS)) {
            this.selectedUsers.clear();
            if (this.mode != 1) {
                this.chat.updateUserList(chatFromEvent);
                List<User> newUserList = this.chat.getNotNullUserListThrowNonFatalCrash();
                this.selectedUsers.addAll(newUserList);
                List<User> shownUsers = new ArrayList<>(newUserList);
                shownUsers.remove(CurrentUser.getCurrentUserOrReport());
                this.adapter.setUsers(shownUsers);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    private void onUserTagClick(View requestedContactInfoBtn) {
        User user = (User) requestedContactInfoBtn.getTag();
        this.activity.openUserProfileFromUserList(user);
    }

    private void onBackClick(View backBtn) {
        // A back click with a pick sends it first. Without a pick, the activity finishes with the
        // chat unchanged.
        if(adapter.selectedUser!=null) {
            assignAdmin(adapter.selectedUser);
        }else {
            finishWithResult();
        }
    }

    private void onContinueClick(View continueBtn) {
        // Continue needs a pick. Otherwise a toast is shown and nothing is sent.
        if(adapter.selectedUser==null) {
            MessageHelper.showStringToastDefault(R.string.assign_new_admin_title);
            return;
        }
        assignAdmin(adapter.selectedUser);
    }

    @Override
    public void onDestroyView() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if(disposable!=null&&!disposable.isDisposed()){
            disposable.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener set in onCreate so the activity stops calling back into this
        // fragment.
        activity.setOnBackPressedListener(null);
    }

    private void assignAdmin(User user2Admin){
        ApiService instance = ApiService.getInstance();
        final AssignAdminFragment r=this;
        // Runs ChatRepository.removeUserFromChatAsync with the chat id and the chosen user through
        // ApiService.subscribeOnIo. The returned chat goes to onAdminAssigned, and any error goes
        // to showAssignError.
        disposable=ApiService.subscribeOnIo(ChatRepository.getInstance().removeUserFromChatAsync(this.chat.getId(), user2Admin),
                admin-> r.onAdminAssigned(admin),(e)->showAssignError(e));
    }

    private void onAdminAssigned(Chat result) throws Exception {
        // The chat returned by the server replaces the local one, so finishWithResult passes back
        // the updated copy.
        this.chat=result;
        finishWithResult();
    }

    private static void showAssignError(Throwable throwable) throws Exception {
        // NetworkFailException and ApiException each get their own message. Any other error shows
        // the generic assign-admin string.
        if(throwable instanceof NetworkFailException){
            MessageHelper.showNetworkError();return;
        }
        if(throwable instanceof ApiException){
            MessageHelper.showNoConnectionError();return;
        }
        MessageHelper.showStringToastDefault( R.string.assign_new_admin_title);
    }



    private void finishWithResult(){
        Intent re=new Intent();
        re.putExtra("d98gf79d8f7g987987dfg",this.chat);
        // getArguments is non-null here, because the click handlers are wired only after onCreate
        // passed its checks. The boolean argument is passed back under the same key, or false if
        // it is absent.
        re.putExtra("dfgd87fg987d9f8g7", getArguments().getBoolean("dfgd87fg987d9f8g7", false));
        // Sets result code 1009 carrying the chat and the flag; the activity finishes right after.
        this.activity.setResult(1009, re);
        activity.finish();
    }

    @Override
    public void doBack() {
        // A system back press finishes without setting any result.
        this.activity.finish();
    }
}
