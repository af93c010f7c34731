/*
 * Lets the user pick where to forward a message, using a tabbed pager of page fragments with a
 * search bar that filters every page at once. onCreate wires up the toolbar, the tabs and the
 * search controls. Typing in the search field sends the query to each page fragment and shows or
 * hides the clear button. setSearchMode is the one switch between the normal and search layouts,
 * and onBackPressed uses its return value to decide whether back only closes search or cancels the
 * screen. Cancelling also clears two app-wide objects held on CysavikApp.
 */
package com.cysavik.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.adapter.tabs.MainPagerAdapter;
import com.cysavik.ui.fragment.forward.AbstractForwardFragment;
import com.cysavik.ui.view.CustomCoordinatorLayout;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaEditText;
import com.cysavik.util.AppUtils;

import dagger.android.AndroidInjection;

public class ForwardMessageActivity extends LifecycleActivity {

    private static final String className = ForwardMessageActivity.class.getSimpleName();
    /**
     * Filled from the launching intent in onCreate; stays -1 when that extra is absent.
     */
    public long targetId = -1;
    private Toolbar toolbar;
    private CustomCoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    MainPagerAdapter adapter;
    ViewPager viewPager;
    private TabLayout tabLayout;
    private int tabLayoutHeight;
    private int toolbarHeight;

    private View searchBar;
    private HelveticaEditText searchEditText;
    private CustomImageView deleteButton;
    private TextWatcher searchTextWatcher;
    private View searchMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so injected members are already set when the base
        // activity starts.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);

        if (getIntent().hasExtra("jqoievnzmnka")) {
            targetId = getIntent().getLongExtra("jqoievnzmnka", -1);
        }
        TextView toolbarTitle = findViewById(com.cysavik.cnsn.R.id.title);
        assert toolbarTitle != null;
        toolbarTitle.setText(getString(R.string.select));
        View backButton = findViewById(R.id.action_bar_forward_back);
        assert backButton != null;
        backButton.setOnClickListener(this::onBackClick);

        tabLayoutHeight = (int) getResources().getDimension(R.dimen.tab_layout_height);
        toolbarHeight = (int) getResources().getDimension(R.dimen.toolbar_height);

        coordinatorLayout = findViewById(R.id.forward_coordinator_layout);
        appBarLayout = findViewById(R.id.app_bar);
        viewPager = findViewById(R.id.viewpager);
        adapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.sliding_tabs);
        assert tabLayout != null;
        tabLayout.setupWithViewPager(viewPager);
        // Tab labels come from the adapter's titleIds by position, so that array needs at least as
        // many entries as the pager has tabs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(adapter.titleIds[i]);
            }
        }

        toolbar = findViewById(R.id.forward_toolbar);
        deleteButton = findViewById(R.id.search_delete_button);
        assert deleteButton != null;
        // The clear button starts hidden and disabled because the search field is empty at
        // creation.
        AppUtils.setEnabledWithHide(deleteButton, false);
        deleteButton.setOnClickListener(this::onSearchDeleteClick);
        searchMenuItem = findViewById(R.id.menu_item_search);
        assert searchMenuItem != null;
        searchMenuItem.setOnClickListener(this::onSearchMenuClick);
        View searchBackButton = findViewById(R.id.search_button_back);
        assert searchBackButton != null;
        searchBackButton.setOnClickListener(this::onSearchBackClick);
        searchBar = findViewById(com.cysavik.cnsn.R.id.search_bar);
        searchEditText = findViewById(R.id.search_edit_text);
        assert searchEditText != null;
        searchEditText.setOnFocusChangeListener(this::onSearchFocusChange);
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Every page gets the same query, so switching tabs after typing shows results
                // that are already filtered; instantiateItem supplies the page object for each
                // position.
                for (int x = 0; x < adapter.getCount(); x++) {
                    Object o = adapter.instantiateItem(viewPager, x);
                    AbstractForwardFragment fragment;
                    if (o instanceof AbstractForwardFragment) {
                        fragment = (AbstractForwardFragment) o;
                    } else {
                        // A page that is not an AbstractForwardFragment is reported as a runtime
                        // error and skipped, so the remaining pages are still filtered.
                        CysavikApp.reportRuntimeError(new RuntimeException("!o instanceof ForwardMessagesFragment"));
                        fragment = null;
                    }
                    if (fragment != null) {
                        fragment.onQueryChanged(s);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each edit, including the clear from setSearchMode, so the clear
                // button shows only while the field has text.
                AppUtils.setEnabledWithHide(deleteButton, !TextUtils.isEmpty(searchEditText.getText()));
            }
        };
        searchEditText.addTextChangedListener(searchTextWatcher);

        AppUtils.refreshPager(viewPager);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onSearchDeleteClick(View view) {
        // Clearing the editable fires the watcher, which sends an empty query to every page.
        searchEditText.getEditableText().clear();
        AppUtils.setEnabledWithHide(deleteButton, false);
    }

    private void onSearchMenuClick(View view) {
        setSearchMode(View.VISIBLE);
        // The keyboard request is posted 150 ms later, after setSearchMode has already made the
        // search bar visible, so focus goes to a field that is on screen.
        CysavikApp.getInstance().mainHandler.postDelayed(this::showKeyboard, 150);
    }

    private void showKeyboard() {
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onSearchBackClick(View view) {
        searchEditText.clearFocus();
        setSearchMode(View.GONE);
    }

    private void onSearchFocusChange(View view, boolean focused) {
        if (!focused) {
            // The keyboard is hidden 300 ms after focus is lost; gaining focus does nothing here.
            CysavikApp.getInstance().mainHandler.postDelayed(this::hideSearchKeyboard, 300);
        }
    }

    private void hideSearchKeyboard() {
        AppUtils.hideKeyboard(this, searchEditText);
    }

    @Override
    public void onBackPressed() {
        // A back press already handled by the inherited handleBackPressed stops here.
        if (handleBackPressed()) {
            return;
        }
        // While the search bar is open, back only closes it; the activity ends with
        // RESULT_CANCELED only when search was already closed.
        boolean changed = setSearchMode(View.GONE);
        if (!changed) {
            setResult(RESULT_CANCELED);
            CysavikApp.getInstance().externalContent = null;
            CysavikApp.getInstance().arObject       = null;
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when the layout actually switched. Asking for the current visibility
     * returns false, and going from INVISIBLE to GONE only hides the bar and also returns false,
     * so onBackPressed treats both cases as nothing to close.
     */
    private boolean setSearchMode(int visibility) {
        if (visibility == searchBar.getVisibility()) {
            return false;
        }
        if (searchBar.getVisibility() == View.INVISIBLE && visibility == View.GONE) {
            searchBar.setVisibility(visibility);
            return false;
        }
        searchBar.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            tabLayout.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.INVISIBLE);
            // While searching, the toolbar takes the tab-strip height and the tab strip takes the
            // toolbar height, coordinator scrolling is blocked and the app bar collapses; the else
            // branch restores both heights, scrolling and expansion.
            toolbar.getLayoutParams().height = tabLayoutHeight;
            tabLayout.getLayoutParams().height = toolbarHeight;
            coordinatorLayout.setAllowForScroll(false);
            appBarLayout.setExpanded(false, true);
            AppUtils.showWithReveal(searchBar, searchMenuItem);
        } else {
            AppUtils.hideWithReveal(searchBar, searchMenuItem);
            coordinatorLayout.setAllowForScroll(true);
            tabLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            appBarLayout.setExpanded(true, true);
            toolbar.getLayoutParams().height = toolbarHeight;
            tabLayout.getLayoutParams().height = tabLayoutHeight;
            // Emptying the text fires the watcher, so leaving search resets the filter on every
            // page.
            searchEditText.setText("");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The watcher is detached so it is not called on this activity after it is destroyed.
        searchEditText.removeTextChangedListener(searchTextWatcher);
        super.onDestroy();
    }
}
