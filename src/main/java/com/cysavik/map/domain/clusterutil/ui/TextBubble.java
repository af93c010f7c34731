/*
 * Inflates the text bubble layout and keeps handles to its parts: the root group, the rotation
 * layout that is its first child, and the text view with the text id inside it, which is also
 * exposed as view. The constructor then applies the text_view style to that text view.
 */
package com.cysavik.map.domain.clusterutil.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;

public final class TextBubble {
    public final Context    context;
    public       ViewGroup  bubble;
    public       RotationLayout rotationLayout;
    public       TextView           textView;
    public       View               view;
    public       int                zIndex;
    private float anchorX = 0.5f;
    private float anchorY = 1f;

    public TextBubble(final Context context) {
        this.context = context;
        bubble = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.text_bubble, null);
        rotationLayout = (RotationLayout) bubble.getChildAt(0);
        view = textView = (TextView) rotationLayout.findViewById(com.cysavik.cnsn.R.id.text);
        applyTextAppearance(context, R.style.text_view);
    }

    public final void applyTextAppearance(Context context, int textAppearance) {
        // The guard skips the style when the rotation layout holds no view with the text id.
        if (textView != null) {
            textView.setTextAppearance(context, textAppearance);
        }
    }
}
