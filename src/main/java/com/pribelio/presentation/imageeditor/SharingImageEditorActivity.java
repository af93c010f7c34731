/*
 * Sharing screen for the image editor's saved video, reusing SharingVideoActivity with a square
 * preview. startSharing hands the path, the thumbnail and this class to the inherited
 * launchForResult. onCreate adjusts the inherited views after super.onCreate has run: the preview
 * container moves below the editor bar, the description is shown, the bottom area gets a minimum
 * height and the close button shows a back icon.
 */
package com.pribelio.presentation.imageeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;
import com.pribelio.presentation.onlineeditor.SharingVideoActivity;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SharingImageEditorActivity extends SharingVideoActivity
{
    public static void startSharing(Activity activity, String path, Bitmap thumbnail) { launchForResult(activity, path, thumbnail, SharingImageEditorActivity.class);}

    @Override
    public final float getAspectRatio()
    {
        return 1.0f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) resizableContainer.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.editor_bar_height);
        resizableContainer.setLayoutParams(params);

        descriptionView.setVisibility(View.VISIBLE);
        bottomView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.image_editor_sharing_bottom_height));
        closeButton.setImageResource(R.drawable.spet_back_editor);
    }
}
