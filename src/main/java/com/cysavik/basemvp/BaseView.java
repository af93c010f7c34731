package com.cysavik.basemvp;

import com.cysavik.ui.activity.ActivityHost;

/**
 * The view side of the app's screens: an activity host a presenter or navigator can drive (state
 * checks, the call bar, transitions).
 */
public interface BaseView extends ActivityHost, MvpView {
}
