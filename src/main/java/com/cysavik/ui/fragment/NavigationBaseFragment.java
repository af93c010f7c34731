/*
 * Base for tab pages in a navigation activity, tying each page's lifecycle to the activity's app
 * bar scroll target. onCustomResume hands the page's RecyclerView to the activity and
 * onCustomPause clears it. onResume and onPause call these only when this fragment equals the
 * result of selectFourthPage, and resume also needs pageChangePending; onDestroyView calls
 * onCustomPause whenever the host is a NavigationActivity. The class also keeps a weak reference
 * to a MainActivity host and builds popup menus anchored to the activity's menuAnchor.
 */
package com.cysavik.ui.fragment;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.cysavik.ui.NavigationTabCallback;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public abstract class NavigationBaseFragment extends BaseFragment implements NavigationTabCallback {

	private static final String TAG = "k";

	/**
	 * Weak, so the fragment does not keep the activity alive; obtainMainActivity returns null
	 * before a MainActivity attaches.
	 */
	protected WeakReference<MainActivity> mMainActivity;
	protected AppBarLayout.OnOffsetChangedListener mOnOffsetChangedListener;
	protected PopupMenu popupMenu;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentActivity activity = getActivity();
		// Only a MainActivity host is recorded; any other host leaves mMainActivity as it was.
		if (activity instanceof MainActivity) {
			setMainActivity((MainActivity)activity);
		}
	}

	@Override
	public void onSelected(NavigationActivity activity) {
	}

	@Override
	public void onUnselected(@NonNull NavigationActivity activity) {
	}

	@Override
	public void onCustomResume(@NonNull NavigationActivity activity) {
		// A subclass whose getRecyclerView returns null passes null here, the same value used when
		// pausing.
		activity.setAppBarScrollView(getRecyclerView());
	}

	@Override
	public void onCustomPause(@NonNull NavigationActivity activity) {
		activity.setAppBarScrollView(null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		final NavigationActivity activity = getNavigationActivity();
		if (activity != null) {
			// Detaches the scroll view whenever the view is torn down, whether or not this page
			// matched selectFourthPage.
			onCustomPause(activity);
		}
	}

	/**
	 * Subclasses supply the list that drives the app bar, or null if they have none.
	 */
	@Nullable
	public abstract RecyclerView getRecyclerView();

	public NavigationActivity getNavigationActivity() {
		return getActivity() instanceof NavigationActivity ? (NavigationActivity)getActivity() : null;
	}

	@Override
	public void onResume() {
		super.onResume();
		final NavigationActivity activity = getNavigationActivity();
		if (activity != null && equals(activity.selectFourthPage())) {
			if (activity.pageChangePending) {
				new StringBuilder("onResume ").append(activity.selectFourthPage()).append(" pos ").append(getNavigationActivity().getCurrentPage());
				onCustomResume(activity);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		final NavigationActivity activity = getNavigationActivity();
		if (activity != null && equals(activity.selectFourthPage())) {
			onCustomPause(activity);
		}
	}

	public MainActivity obtainMainActivity() {
		return mMainActivity == null ? null : mMainActivity.get();
	}

	public void setMainActivity(MainActivity mainActivity) {
		mMainActivity = new WeakReference<>(mainActivity);
	}

	public void onShowSearch() {

	}

	public void openInvite(View view) {
		AppUtils.openInvite(getActivity(), view);
	}

	public void initMenu(@MenuRes int menu, PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
		// Needs a NavigationActivity host, since the anchor is read from getNavigationActivity()
		// without a null check. Each call replaces the menu held in popupMenu.
		popupMenu = new PopupMenu(getActivity(), getNavigationActivity().menuAnchor, Gravity.END);
		popupMenu.inflate(menu);
		popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
	}
}
