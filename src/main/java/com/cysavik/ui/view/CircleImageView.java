/*
 * ImageView that carries an angle, a position index and a name for code that lays these images
 * out; its drawing is the plain ImageView drawing. The name starts as the first attribute of the
 * CircleImageView styleable.
 */
package com.cysavik.ui.view;

import com.cysavik.cnsn.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;


public class CircleImageView extends ImageView {
    private float angle = 0;
    private int position = 0;
    private String name;

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray attributes = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            // The shorter constructors chain here; the context-only one passes null attrs, which
            // leaves name null.
            name = attributes.getString(0);
            // TypedArrays are pooled, so this one is recycled as soon as it has been read.
            attributes.recycle();
        }
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
}
