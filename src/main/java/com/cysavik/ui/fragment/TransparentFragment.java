/*
 * A navigation page one pixel tall with no list, which forwards its lifecycle and selection events
 * to the host NavigationActivity's editor calls. Resume starts the editor and selection resumes it
 * only when isPagerFull is true; unselection hides it under the same check, while pause always
 * stops it. Because getRecyclerView returns null, the base class sets the app bar scroll view to
 * null on both resume and pause.
 */
package com.cysavik.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.NavigationActivity;

public class TransparentFragment extends NavigationBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_transparent, container, false);
        return view;
    }

    @Nullable
    @Override
    public RecyclerView getRecyclerView() {
        // With no list, nothing is registered as the app bar scroll target.
        return  null;
    }

    @Override
    public void onCustomResume(@NonNull NavigationActivity activity) {
        new StringBuilder("dsfgfgdg onCustomResume ").append(activity.getCurrentPage());
        super.onCustomResume(activity);
        // The host is fetched again through getNavigationActivity rather than taken from the
        // parameter, so it must still be a NavigationActivity here.
        if (getNavigationActivity().isPagerFull())
            getNavigationActivity().runEditorStart();
    }

    @Override
    public void onCustomPause(@NonNull NavigationActivity activity) {
        super.onCustomPause(activity);
        // Stop runs without the isPagerFull check, so it also follows a resume that did not start
        // the editor.
        getNavigationActivity().runEditorStop();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Collapse the view to a single pixel in height
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = 1;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onSelected(NavigationActivity activity) {
        super.onSelected(activity);
        // Selection resumes the editor only while the pager is full; unselection below hides it
        // under the same check.
        if (getNavigationActivity().isPagerFull())
            getNavigationActivity().runEditorResume();
    }

    @Override
    public void onUnselected(@NonNull NavigationActivity activity) {
        super.onUnselected(activity);
        if (getNavigationActivity().isPagerFull())
            getNavigationActivity().runEditorHide();
    }
}
