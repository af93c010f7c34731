package com.cysavik.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.basemvp.MainRouter;
import com.cysavik.cnsn.R;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.database2.ChatARObject;
import com.cysavik.map.ui.ARChinaCityTourFragment;
import com.cysavik.map.ui.CityTourFragment;
import com.cysavik.profile.presentation.ui.ProfileFragment;
import com.cysavik.ui.NavigationTabCallback;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.NavigationBaseFragment;
import com.cysavik.ui.fragment.TransparentFragment;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.cysavik.ui.view.LockableViewPager;
import com.telrorix.presentation.main.EditorView;

import dagger.android.AndroidInjection;

/**
 * The main screen: four pages in a pager under a tab bar (the camera editor behind a transparent
 * page, the city-tour map, the chat list and my profile). Pages learn when they are selected,
 * resumed and paused through {@link NavigationTabCallback}.
 */
public class NavigationActivity extends MainActivity implements TabNavigator, MainRouter, EditorView.ActionProvider {

    /** The result of asking for a page. */
    public enum SettingCurrentPageState {
        /** The pager moved to the asked page. */
        CORRECT_SETTING_NEW_POSITION,
        /** The asked page was already shown. */
        ALREADY_SELECTED,
        /** There is no such page (or no pager yet). */
        INCORRECT_POSITION
    }

    /** True while the main screen is resumed. */
    public static volatile boolean isForeground;

    /** Set when the selected page changed while the screen was paused: the page's own onResume then forwards its resume. */
    public boolean pageChangePending;
    /** Where page menus (the settings menu of my profile) drop down from. */
    public View menuAnchor;
    protected LockableViewPager pager;
    protected View tabBar;
    @Nullable
    protected EditorView editorView;
    private PagesAdapter pagesAdapter;
    private int lastSelected = -1;
    /** What the editor's gallery was opened for: 1 photos, 2 videos. */
    private int galleryType;
    /** The page shown before the current one (-1 before the first change). */
    private int previousPage = -1;
    /** Page indexes of the home page (chat list) and of the city-tour map (both map variants). */
    public int homePage = -1;
    public int mapPage = -1;
    public int arCityTourPage = -1;
    private long lastChatId;
    @Nullable
    private RecyclerView appBarScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        prepareLayout();
    }

    /** The pager is set up as soon as MainActivity sets the content view, before it routes the start intent. */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        if (findViewById(R.id.pager) != null) {
            prepareLayout();
        }
    }

    @Override
    public void prepareLayout() {
        if (layoutReady) {
            return;
        }
        pager = findViewById(R.id.pager);
        tabBar = findViewById(R.id.tab_bar);
        editorView = findViewById(R.id.editor_view);
        menuAnchor = findViewById(R.id.tab_profile);
        snackbarAnchorView = findViewById(R.id.main_content);
        contentView = snackbarAnchorView;
        pagesAdapter = new PagesAdapter(getSupportFragmentManager());
        pager.setOffscreenPageLimit(pageCount);
        pager.setAdapter(pagesAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });
        bindTab(R.id.tab_camera, getFirstPosition());
        bindTab(R.id.tab_map, getSecondPosition());
        bindTab(R.id.tab_chats, getThirdPosition());
        bindTab(R.id.tab_profile, getFourthPosition());
        homePage = getThirdPosition();
        mapPage = getSecondPosition();
        arCityTourPage = mapPage;
        layoutReady = true;
        if (editorView != null) {
            editorView.setOpenFrom(EditorV2Fragment.OpenFrom.MAIN);
            editorView.setActionProvider(this);
            editorView.onCreateEditor();
        }
        pager.setCurrentItem(getThirdPosition(), false);
        onPageChanged(getThirdPosition());
    }

    private void bindTab(int tabId, final int page) {
        View tab = findViewById(tabId);
        if (tab != null) {
            tab.setOnClickListener(v -> {
                // a tap on the tab of the page shown opens that page's search
                if (setCurrentPage(page) == SettingCurrentPageState.ALREADY_SELECTED && getPageFragment(page) instanceof NavigationBaseFragment) {
                    ((NavigationBaseFragment) getPageFragment(page)).onShowSearch();
                }
            });
        }
    }

    private void onPageChanged(int position) {
        if (position == lastSelected) {
            return;
        }
        NavigationTabCallback previous = tabCallback(lastSelected);
        if (previous != null) {
            previous.onUnselected(this);
            previous.onCustomPause(this);
        }
        previousPage = lastSelected;
        lastSelected = position;
        currentPosition = position;
        // the camera page is transparent: while it shows, touches go through the pager to the editor beneath
        pager.setSwipeLocked(position == getFirstPosition());
        pageChangePending = isPaused();
        NavigationTabCallback next = tabCallback(position);
        if (next != null) {
            next.onSelected(this);
            if (!pageChangePending) {
                next.onCustomResume(this);
            }
        }
        if (tabBar != null) {
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    private NavigationTabCallback tabCallback(int position) {
        Fragment fragment = getPageFragment(position);
        return fragment instanceof NavigationTabCallback ? (NavigationTabCallback) fragment : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
        NavigationTabCallback current = tabCallback(getCurrentPage());
        if (current != null && !pageChangePending) {
            current.onCustomResume(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The pages have resumed by now, so a pending page change has been forwarded.
        pageChangePending = false;
    }

    @Override
    public void onPause() {
        isForeground = false;
        NavigationTabCallback current = tabCallback(getCurrentPage());
        if (current != null) {
            current.onCustomPause(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (editorView != null) {
            editorView.onDestroyEditor();
        }
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------
    // pages
    // ---------------------------------------------------------------------------------------

    /** The fragment shown at the pager position, or null while it is not created. */
    @Nullable
    public Fragment getPageFragment(int position) {
        if (pagesAdapter == null || position < 0 || position >= pageCount) {
            return null;
        }
        return pagesAdapter.getCreated(position);
    }

    @Override
    public Fragment getFragment(int page) {
        return getPageFragment(page);
    }

    public int getPreviousPage() {
        return previousPage;
    }

    @Override
    public int getCurrentPage() {
        return pager != null ? pager.getCurrentItem() : currentPosition;
    }

    /** Moves the pager to the page; tells whether it moved. */
    public SettingCurrentPageState setCurrentPage(int position) {
        if (pager == null || position < 0 || position >= pageCount) {
            return SettingCurrentPageState.INCORRECT_POSITION;
        }
        if (pager.getCurrentItem() == position) {
            return SettingCurrentPageState.ALREADY_SELECTED;
        }
        pager.setCurrentItem(position, true);
        return SettingCurrentPageState.CORRECT_SETTING_NEW_POSITION;
    }

    public void selectPage(int position) {
        setCurrentPage(position);
    }

    @Override
    public SettingCurrentPageState getPageState(int currentPage) {
        return setCurrentPage(currentPage);
    }

    @Override
    public SettingCurrentPageState getPageStateForTab(int page) {
        return setCurrentPage(page);
    }

    /** The chat list is home. */
    public void showHomePage() {
        setCurrentPage(getThirdPosition());
    }

    /** The fragment of the page selected now (pages compare themselves with it). */
    @Nullable
    public Fragment selectFourthPage() {
        return getPageFragment(getCurrentPage());
    }

    /** Opens the settings screen. */
    public void showSettings() {
        startActivity(new Intent(this, GeneralSettingsActivity.class));
    }

    /** True once every page of the pager has been created. */
    public boolean isPagerFull() {
        if (pagesAdapter == null) {
            return false;
        }
        for (int i = 0; i < pageCount; i++) {
            if (pagesAdapter.getCreated(i) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected CityTourFragment getMapFragment() {
        Fragment fragment = getPageFragment(getSecondPosition());
        return fragment instanceof CityTourFragment ? (CityTourFragment) fragment : null;
    }

    /** The list that scrolls the app bar of the current page (null for pages without one). */
    public void setAppBarScrollView(@Nullable RecyclerView recyclerView) {
        appBarScrollView = recyclerView;
    }

    @Nullable
    public RecyclerView getAppBarScrollView() {
        return appBarScrollView;
    }

    @Override
    public void removeChat(long chatId) {
        if (lastChatId == chatId) {
            lastChatId = 0L;
        }
    }

    @Override
    public void setLastChatId(long chatId) {
        lastChatId = chatId;
    }

    @Override
    public void hideTabBar() {
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshTabs() {
        if (tabBar != null) {
            tabBar.setVisibility(View.VISIBLE);
        }
        if (pagesAdapter != null) {
            pagesAdapter.notifyDataSetChanged();
        }
    }

    // ---------------------------------------------------------------------------------------
    // the camera editor behind the first page
    // ---------------------------------------------------------------------------------------

    public void runEditorStart() {
        if (editorView != null) {
            editorView.onResumeEditor();
        }
    }

    public void runEditorStop() {
        if (editorView != null) {
            editorView.stopPreview(false, null);
            editorView.arAnimationController.onPause();
        }
    }

    public void runEditorResume() {
        if (editorView != null) {
            editorView.setPreviewActive(true);
        }
    }

    public void runEditorHide() {
        if (editorView != null) {
            editorView.setPreviewActive(false);
        }
    }

    // the editor's actions, as EditorV2Fragment takes them for its own editor

    @Override
    public void onPopupDismissed() {
    }

    /** Opens the gallery: 1 for photos, 2 for videos; the pick goes to post-processing. */
    @Override
    public void onActionIndex(int i) {
        galleryType = i;
        startActivityForResult(EditorV2Fragment.galleryIntent(this, i), EditorV2Fragment.REQUEST_GALLERY);
    }

    /** An AR message goes to the chats the user picks (their result, 1002, opens the chat). */
    @Override
    public void onActionArObject(ChatARObject arObject) {
        startActivityForResult(new Intent(this, ShareChatterChooserActivity.class)
                .putExtra("w98r9w789r78w9e87r21", "ar").putExtra("ar_content", arObject), 1002);
    }

    /** An AR message to be left at a place: the map picks it. */
    @Override
    public void onActionMoisheObject(ChatARObject arObject) {
        startActivityForResult(new Intent(this, ChinaMoisheActivity.class).putExtra("ar_content", arObject), 300);
    }

    /** An AR object posted to my wall, as my profile page posts one. */
    @Override
    public void onActionPostObject(ChatARObject arObject) {
        ProfileFragment profile = getMyProfileFragment();
        if (profile != null) {
            profile.myProfilePresenter.postArToWall(arObject);
        }
    }

    @Override
    public void onActionSelectIndex(int i) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EditorV2Fragment.REQUEST_GALLERY && resultCode == RESULT_OK && data != null && editorView != null) {
            EditorV2Fragment.openPicked(editorView, data, galleryType);
        }
    }

    /** The pages in layout order (reversed for right-to-left layouts). */
    private final class PagesAdapter extends FragmentPagerAdapter {
        private final Fragment[] created = new Fragment[pageCount];

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == getFirstPosition()) {
                return new TransparentFragment();
            } else if (position == getSecondPosition()) {
                return new ARChinaCityTourFragment();
            } else if (position == getThirdPosition()) {
                return new ChatListFragment();
            } else {
                return new ProfileFragment();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            created[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            created[position] = null;
            super.destroyItem(container, position, object);
        }

        @Nullable
        Fragment getCreated(int position) {
            return created[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
