/*
 * Image-mode editor screen built on the shared editor activity. It reports non-video mode and
 * supplies its own first-run preference key and intro popup layout. On creation it keeps the
 * content clear of the navigation bar: when the bar has a height, the content frame is lifted by
 * that height, and a plain view in the editor panel colour is added at the bottom of the root
 * frame to fill the strip the bar covers.
 */
package com.pribelio.presentation;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ARImageOldEditorActivity extends BaseEditorActivity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_editor);
        // progressView must be set after setContentView; the base class posts delayed popups on it
        // and reads its handler in onPause.
        progressView = findViewById(R.id.progress);

        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, which is why the
        // bottom margin and the filler view below are needed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // A height of zero or less means there is no navigation bar, so the layout is left as
        // inflated.
        int navBarHeight = AppUtils.getNavBarHeight(getWindowManager());
        if (navBarHeight > 0)
        {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.content)
                    .getLayoutParams();
            layoutParams.bottomMargin = navBarHeight;

            // Fills the area behind the navigation bar with the panel colour
            View view = new View(getActivity());
            view.setBackgroundColor(getResources().getColor(R.color.editor_panel_background));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.height = navBarHeight;
            params.gravity = Gravity.BOTTOM;
            ((FrameLayout) findViewById(R.id.root)).addView(view, params);
        }
    }

    @Override protected final boolean isVideoMode() { return false; }

    @Override public final void onAudioTapped() { }

    /**
     * Key under which the base class records that this mode's intro popup was shown; it differs
     * from the video mode's key, so each mode shows its own popup once.
     */
    @Override public final String getPreferenceKey() { return "jhdskff=sdfsfgdfgh563dd34"; }

    /**
     * Layout inflated into the intro popup that checkCameraPermission shows on first run.
     */
    @Override public final int getLayoutResId() { return R.layout.popup_image_editor; }
}
