/*
 * Image view whose background turns semi-transparent white while it is selected and transparent
 * otherwise. The background is updated on every setSelected call.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;

public class CustomSelectorImageView extends CustomImageView {
    public CustomSelectorImageView(Context context) {
        super(context);
    }

    public CustomSelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSelectorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            // Context.getColor only exists from API 23, so older versions use the Resources
            // method. Both branches resolve the colour through the application instance rather
            // than this view's context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.setBackgroundColor(
                        CysavikApp.getInstance().getColor(R.color.white_semitransparent));
            } else {
                this.setBackgroundColor(
                        CysavikApp.getInstance().getResources().getColor(R.color.white_semitransparent));
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.setBackgroundColor(CysavikApp.getInstance().getColor(R.color.transparent));
            } else {
                this.setBackgroundColor(
                        CysavikApp.getInstance().getResources().getColor(R.color.transparent));
            }
        }
    }
}
