/*
 * Keeps the image, badge and root views of an inflated item, so each id lookup happens once per
 * view.
 */
package com.cysavik.ui.view;

import android.view.View;

import com.cysavik.cnsn.R;

public final class ImageBadgeHolder {
    private static final String TAG = EditChatHeader.class.getSimpleName();
    public CustomImageView image;
    public View badge;

    public ImageBadgeHolder(View view) {
        // The cast requires imgView to resolve to a CustomImageView; badge is null if the view
        // lacks that id.
        image = (CustomImageView) view.findViewById(R.id.imgView);
        badge = view.findViewById(R.id.badge);
        root = view;
    }

    public View root;
}
