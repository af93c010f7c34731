/*
 * Video-mode editor screen built on the shared editor activity: it sets the common layout, hands
 * the progress view to the base class, and supplies video mode, its own first-run preference key
 * and its intro popup layout.
 */
package com.pribelio.presentation;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.cysavik.cnsn.R;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ARVideoOldEditorActivity extends BaseEditorActivity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_editor);
        progressView = findViewById(R.id.progress);
    }

    @Override public final void onAudioTapped() { }

    @Override protected final boolean isVideoMode() { return true; }

    @Override public final String getPreferenceKey() { return "asdf34kkpvnpspdf=330"; }

    @Override public final int getLayoutResId() { return R.layout.popup_online_editor; }
}
