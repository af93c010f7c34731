/*
 * Shows the user's blacklist in a RecyclerView with a search bar that filters it, opens a profile
 * when a row is tapped, and removes a user through a context menu. The list is fetched through
 * BlacklistLoader, and each load callback builds a new adapter; when the list comes back empty,
 * the fragment pops itself off the activity's back stack. A removal calls the loader, and on
 * success the whole list is reloaded instead of the row being edited in place. While search is
 * open, the fragment is the activity's back-pressed listener, and doBack, hideSearch and
 * onDestroyView clear that listener.
 */
package com.cysavik.ui.fragment.blacklist;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.blacklist.BlacklistLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.model.blacklist.BlacklistRemoveCallback;
import com.cysavik.model.blacklist.UserListCallback;
import com.cysavik.model.chat.BackListener;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.MainSettingsActivity;
import com.cysavik.ui.activity.ProfileActivity;
import com.cysavik.ui.adapter.blacklist.ContactsAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.ui.view.MenuItemListener;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BlacklistFragment extends Fragment implements BackListener, MenuItemListener {
    private static final String TAG = "a";
    //Vars
    private ContactsAdapter adapter;
    /**
     * Kept in a field so onDestroyView can remove this same watcher instance.
     */
    private TextWatcher searchTextWatcher;

    //Views
    private MainSettingsActivity activity;
    private CustomImageView searchButton, searchDeleteButton, backButton;
    private ViewGroup searchBar, contactsBar;
    private HelveticaEditText searchEditText;

    private RecyclerView contactsList;


    //Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainSettingsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blacklist, container, false);

        // Locks the host activity to portrait while this view exists.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        searchDeleteButton = (CustomImageView) view.findViewById(R.id.search_delete_button);
        // The clear button starts hidden and disabled, and afterTextChanged keeps it in step with
        // whether the field holds text.
        AppUtils.setEnabledWithHide(searchDeleteButton, false);
        searchDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which filters with an empty query and
                // hides this button.
                searchEditText.setText("");
                AppUtils.setEnabledWithHide(searchDeleteButton, false);
            }
        });

        searchEditText = (HelveticaEditText) view.findViewById(R.id.search_edit_text);

        searchTextWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the first load arrives is not filtered, because no adapter
                // exists yet.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                AppUtils.setEnabledWithHide(searchDeleteButton, searchEditText.getEditableText().length() > 0);
            }
        };

        searchEditText.addTextChangedListener(searchTextWatcher);

        searchButton = (CustomImageView) view.findViewById(R.id.search_button);
        // Opening search through the search button and closing it through the bar's back arrow.
        searchButton.setOnClickListener(this::showSearch);

        backButton = (CustomImageView) view.findViewById(R.id.search_button_back);
        backButton.setOnClickListener(this::hideSearch);

        searchBar = (ViewGroup) view.findViewById(R.id.search_bar);
        contactsBar = (ViewGroup) view.findViewById(R.id.ui_fragment_contacts_bar);
        contactsList = (RecyclerView) view.findViewById(R.id.ui_fragment_contacts_list);
        contactsList.setHasFixedSize(true);
        contactsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        loadBlacklist();

        // The field is reused for the toolbar back arrow, which leaves the screen; the search
        // arrow's listener stays on its own view.
        backButton = (CustomImageView) view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.popBackStack(BlacklistFragment.this);
            }
        });
        return view;
    }

    private void showSearch(View v) {
        AppUtils.showWithReveal(searchBar, searchButton);
        AppUtils.focusAndShowKeyboard(getActivity(), searchEditText);
        // hideSearch keeps the text, so reopening search re-applies it; for example, "ann" left in
        // the field filters by "ann" again.
        if (searchEditText.getText().toString().length() > 0) {
            adapter.getFilter().filter(searchEditText.getText().toString());
        }
        // A back press now reaches doBack, which closes search instead of leaving the screen.
        activity.setOnBackPressedListener(this);
    }

    /**
     * Unlike doBack, this keeps the typed query in the field.
     */
    private void hideSearch(View v) {
        AppUtils.hideWithReveal(searchBar, searchButton);
        AppUtils.hideKeyboard(activity, searchEditText);
        activity.setOnBackPressedListener(null);
    }

    private void loadBlacklist() {
        // Both callbacks have the same body, so the result is handled alike whichever one the
        // loader calls.
        BlacklistLoader.fetchBlacklist(new UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> newusers) {
                // Drops results that arrive after detach or after the activity saved its state,
                // when a back-stack change is not allowed.
                if (AppUtils.isFragmentDetached(BlacklistFragment.this) || activity.isSavedInstanceState()) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }
                // A null or empty list closes the screen, which also happens when the last
                // blacklisted user has been removed and the list reloads.
                if (newusers == null || newusers.isEmpty()) {
                    activity.popBackStack(BlacklistFragment.this);
                    return;
                }
                // Copied into an Object list, the element type the adapter is given.
                ArrayList<Object> users = new ArrayList<>(newusers);

                if (adapter != null) {
                    adapter.clearActivityRef();
                }
                adapter = new ContactsAdapter(activity, users, 2, BlacklistFragment.this);
                contactsList.setAdapter(adapter);
                // Attaches the context menu whose delete item onContextItemSelected handles.
                registerForContextMenu(contactsList);

                adapter.itemClickListener = BlacklistFragment.this::openProfile;
            }

            @Override
            public void onUserArrayListLoaded(ArrayList<User> newusers) {
                if (AppUtils.isFragmentDetached(BlacklistFragment.this) || activity.isSavedInstanceState()) {
                    return;
                }
                if (!isAdded()) {
                    return;
                }

                if (newusers == null || newusers.isEmpty()) {
                    activity.popBackStack(BlacklistFragment.this);
                    return;
                }
                final ArrayList<Object> users = new ArrayList<>(newusers);

                if (adapter != null) {
                    adapter.clearActivityRef();
                }
                adapter = new ContactsAdapter(activity, users, 2, BlacklistFragment.this);
                contactsList.setAdapter(adapter);
                registerForContextMenu(contactsList);

                adapter.itemClickListener = BlacklistFragment.this::openProfile;

            }
        });
    }

    private void openProfile(View v) {
        // Rows whose tag is not a User, including a null tag, open nothing.
        if (v.getTag() == null || !(v.getTag() instanceof User)) {
            return;
        }

        User user = (User) v.getTag();

        Bundle extras = new Bundle();
        // The profile screen receives the user both as a Parcelable and by id, along with a
        // boolean flag.
        extras.putBoolean("bddsazfhrujfda", true);
        extras.putParcelable("afagadgadgczb", user);
        extras.putLong("jqoievnzmnka", user.getId());

        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 300);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        User user;

        try {
            // If the adapter is still null, the NullPointerException is reported as non-fatal and
            // default handling is used.
            position = adapter.lastPosition;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return super.onContextItemSelected(item);
        }
        if (item.getItemId() == R.id.id_context_menu_blacklist_delete) {
            // The adapter shows its items followed by its extra items
            Object selected = null;
            // Positions past displayedItems index into users, for example with 3 displayed and 5
            // users, position 4 picks users.get(1) and position 9 picks nothing since 6 is not
            // below 5.
            if (position >= adapter.displayedItems.size()) {
                if (position - adapter.displayedItems.size() < adapter.users.size()) {
                    selected = adapter.users.get(position - adapter.displayedItems.size());
                }
            } else if (adapter.displayedItems.size() != 0) {
                selected = adapter.displayedItems.get(position);
            }

            if (selected != null && selected instanceof User) {
                user = (User) selected;
                // On success the list is reloaded from the loader, which redraws the rows or
                // closes the screen if none are left.
                BlacklistLoader.removeFromBlacklist(new BlacklistRemoveCallback() {
                    @Override
                    public void onRemoveFromBlacklistSuccess() {
                        if (AppUtils.isFragmentDetached(BlacklistFragment.this) || activity.isSavedInstanceState()) {
                            return;
                        }
                        loadBlacklist();
                    }
                }, user);

            }
        }
        // Returns the default result even after a delete was handled.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setOnBackPressedListener(null);
        // Detaches the watcher so the edit text stops calling into this fragment after its view is
        // gone.
        searchEditText.removeTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Resets a persisted boolean flag to false whenever this fragment is destroyed.
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("dfkshjgksjf767863dgasg4", false);
        if (adapter != null) {
            adapter.clearActivityRef();
        }
        super.onDestroy();
    }

    @Override
    public void doBack() {
        // With search open, back closes the bar and clears the query, and through the watcher that
        // resets the filter.
        if (searchBar.getVisibility() == View.VISIBLE) {
            AppUtils.hideWithReveal(searchBar, searchButton);
            searchEditText.setText("");
        }
        // Cleared so the next back press goes to the activity's normal handling.
        activity.setOnBackPressedListener(null);

    }

    @Override
    public final void onMenuItemSelected(MenuItem item) {
        // Menu items from MenuItemListener take the same path as context menu items.
        onContextItemSelected(item);
    }
}
