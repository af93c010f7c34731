/*
 * An EditText that takes one of the app's fonts from an XML attribute, reports pre-IME keys to an
 * optional listener and clears focus on back. getText is overridden to fall back to a reflective
 * read when the view holds no Editable.
 */
package com.cysavik.ui.view;

import com.cysavik.cnsn.R;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.cysavik.util.AppFonts;

import java.lang.reflect.Field;

public class HelveticaEditText extends EditText {

    private KeyPreImeListener keyPreImeListener;

    public HelveticaEditText(final Context context) {
        this(context, null);
    }

    public HelveticaEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips loading the app fonts and keeps the default font.
        if (isInEditMode()) {
            return;
        }

        applyTypeface(attrs);
    }

    public HelveticaEditText(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }

        applyTypeface(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HelveticaEditText(final Context context, final AttributeSet attrs,
                             final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        if (isInEditMode()) {
            return;
        }

        applyTypeface(attrs);
    }


    /**
     * Without attributes, or without the font attribute, the value is 3. The values map as 2 to
     * light, 4 to medium, and 3 or anything else to regular.
     */
    private void applyTypeface(AttributeSet attrs) {
        int tfVal = 3;
        if (attrs != null) {
            TypedArray styleAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.HelveticaTextView);
            tfVal = styleAttrs.getInt(0, 3);
            styleAttrs.recycle();
        }

        Typeface typeface;
        switch (tfVal) {

            case 3:
                typeface = AppFonts.InstanceHolder.getInstance().regularTypeface;
                break;
            case 2:
                typeface = AppFonts.InstanceHolder.getInstance().lightTypeface;
                break;
            case 4:
                typeface = AppFonts.InstanceHolder.getInstance().mediumTypeface;
                break;
            default:
                typeface = AppFonts.InstanceHolder.getInstance().regularTypeface;
                break;
        }
        setTypeface(typeface);
    }

    public void setOnKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }


    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {

        // The listener is told first and its answer is ignored. super.onKeyPreIme alone decides
        // whether the key was handled.
        if (keyPreImeListener != null) keyPreImeListener.onKeyPreIme(keyCode, event);

        // Back clears focus here, before the IME can act on the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);

    }

    /**
     * Returns the editable text when there is one, otherwise builds it from the
     * {@code mText} field read by reflection.
     *
     * @return the text, or null if the reflective read fails
     */
    @Override
    public Editable getText() {
        if (super.getEditableText() != null) return super.getText();
        try {
            Field mTextField = TextView.class.getDeclaredField("mText");
            mTextField.setAccessible(true);

            CharSequence str = (CharSequence) mTextField.get(this);
            // newEditable copies the characters, so changes to the returned Editable do not reach
            // the view.
            Editable editable = Editable.Factory.getInstance().newEditable(str);

            return editable;
        } catch (Exception e) {
            return null;
        }
    }
}
