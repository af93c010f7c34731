/*
 * A TextView that takes one of the app's fonts from an XML attribute. All constructors chain into
 * the three-argument one, and any failure while setting the font is reported instead of thrown, so
 * inflation still succeeds.
 */
package com.cysavik.ui.view;

import com.cysavik.cnsn.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.FatalException;
import com.cysavik.util.AppFonts;

public class HelveticaTextView extends TextView {

    public HelveticaTextView(final Context context) {
        this(context, null);
    }

    public HelveticaTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HelveticaTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        try {
            // The layout editor preview keeps the default font.
            if (isInEditMode()) {
                return;
            }
            int tfVal = 3;
            if (attrs != null) {
                TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HelveticaTextView);
                tfVal = styleAttrs.getInt(0, 3);
                styleAttrs.recycle();
            }
            setTypeface(typefaceFor(tfVal));
        } catch (Exception e) {
            // The view stays constructed with its default font; the error is only reported through
            // CysavikApp.
            CysavikApp.reportRuntimeError(new FatalException("inflate crash", e));
        }
    }

    /**
     * Shared mapping: 2 gives light, 4 gives medium, and 3 or any other value gives regular.
     */
    public static Typeface typefaceFor(int tfVal) {
        Typeface regularTypeface;
        switch (tfVal) {

            case 3:
                regularTypeface = AppFonts.InstanceHolder.getInstance().regularTypeface;
                break;
            case 2:
                regularTypeface = AppFonts.InstanceHolder.getInstance().lightTypeface;
                break;
            case 4:
                regularTypeface = AppFonts.InstanceHolder.getInstance().mediumTypeface;
                break;
            default:
                regularTypeface = AppFonts.InstanceHolder.getInstance().regularTypeface;
                break;
        }
        return  regularTypeface;
    }
}
