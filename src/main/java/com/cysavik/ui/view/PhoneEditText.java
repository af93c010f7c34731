/*
 * Formats phone-number input against a template, where each non-space character of the template is
 * a placeholder for one digit. setPattern shows the template with its unfilled part in gray. On
 * each edit, the watcher gathers the leading digits and writes them over the template's
 * placeholders in order. It then puts the cursor right after the filled digits.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

public class PhoneEditText extends HelveticaEditText {

    /**
     * Template text; while it is null or empty, every watcher callback returns at once and no
     * formatting happens.
     */
    private String pattern;
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (TextUtils.isEmpty(pattern)) return;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(pattern)) return;

            String str = s.toString();
            int prefixLength = getPrefixLength(str);
            // Example with pattern "XXX XXX": typing 1 at the start gives "1XXX XXX", the prefix
            // is "1", and the rebuilt text is "1XX XXX".
            String number = str.substring(0, prefixLength).replaceAll(" ", "");
            StringBuilder stringBuilder = new StringBuilder(pattern);
            if (!TextUtils.isEmpty(number)) {
                int j = 0;
                for (int i = 0; i < stringBuilder.length(); i++) {
                    if (stringBuilder.charAt(i) != ' ') {
                        stringBuilder.setCharAt(i, number.charAt(j));
                        j++;
                        // If there are more digits than placeholders, the loop ends without this
                        // break and the extra digits are dropped.
                        if (j == number.length()) {
                            break;
                        }
                    }
                }
                str = stringBuilder.toString();
            }
            // Detaching the watcher keeps setText from calling onTextChanged again, which would
            // recurse.
            removeTextChangedListener(textWatcher);
            setText(str);
            addTextChangedListener(textWatcher);
            setSelection(getPrefixLength(str));
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(pattern)) return;

        }
    };

    public PhoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(textWatcher);
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
        setSpannableText(pattern);
    }

    private void setSpannableText(String text) {
        int prefixLength = getPrefixLength(text);
        Spannable spannable = new SpannableString(text);
        // Only the text after the digit prefix, the unfilled part of the template, is shown in
        // gray.
        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), prefixLength, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannable);
        setSelection(prefixLength);
    }

    // Length of the leading part made of digits and spaces only.
    private static int getPrefixLength(String str) {
        int prefixLength = 0;
        // The bound includes str.length() so that a string made only of digits and spaces counts
        // whole. An empty substring passes isDigitsOnly, so the result is at least 0.
        for (int i = 0; i <= str.length(); i++) {
            if ((i > 0 && str.charAt(i - 1) == ' ') || TextUtils.isDigitsOnly(str.substring(0, i).replace(" ", ""))) {
                prefixLength = i;
            } else {
                break;
            }
        }
        return prefixLength;
    }

}
