/*
 * Compound view that inflates view_sticker_category into itself and exposes its image and name
 * children through public fields, which every constructor fills via initViews.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public class StickerCategoryView extends FrameLayout {

    public TextView categoryName;
    public CustomImageView categoryImage;

    public StickerCategoryView(Context context) {
        super(context);
        initViews();
    }

    public StickerCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StickerCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StickerCategoryView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout's views as children, so the lookups
        // below search them. The layout must hold category_image as a CustomImageView and
        // category_name as a TextView; a wrong type fails the cast and a missing id leaves the
        // field null.
        inflate(getContext(), R.layout.view_sticker_category, this);
        categoryImage = (CustomImageView) findViewById(R.id.category_image);
        categoryName = (TextView) findViewById(R.id.category_name);
    }
}
