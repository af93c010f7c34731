/*
 * Interface for a tab-based screen: it looks up page state and fragments by page index, updates
 * chat ids, and controls the tab bar. The page state type comes from NavigationActivity.
 */
package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

public interface TabNavigator {
  void removeChat(long chatId);

  NavigationActivity.SettingCurrentPageState getPageState(int currentPage);

  void setLastChatId(long chatId);

  NavigationActivity.SettingCurrentPageState getPageStateForTab(int page);

  void hideTabBar();

  void refreshTabs();

  int getCurrentPage();

  Fragment getFragment(int page);
}
