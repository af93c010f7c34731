/*
 * Lets a tab hosted by NavigationActivity be told of the host's resume and pause and of its own
 * selection and deselection.
 */
package com.cysavik.ui;

import android.support.annotation.NonNull;

import com.cysavik.ui.activity.NavigationActivity;

public interface NavigationTabCallback {
    void onCustomResume(@NonNull NavigationActivity eventsActivity);

    void onCustomPause(@NonNull NavigationActivity hostActivity);

    /**
     * Unlike the other three, this host parameter isn't marked NonNull.
     */
    void onSelected(NavigationActivity hostActivity);

    void onUnselected(@NonNull NavigationActivity hostActivity);
}
