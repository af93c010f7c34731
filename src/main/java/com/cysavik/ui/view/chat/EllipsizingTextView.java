/*
 * TextView that, for START ellipsizing, trims text from the front itself, so only the last
 * maxLines lines show, led by the ellipsis string. setSpannableString measures candidates with
 * StaticLayouts built from the view's paint, its current width minus padding, and the line spacing
 * mirrored by setLineSpacing. The line limit is read through reflection in getMaxLines. The
 * settingText flag keeps the view's own setText from marking the text for recompute. Results
 * depend on the current width: before layout getWidth() is 0, and the measuring width then clamps
 * to 0.
 */
package com.cysavik.ui.view.chat;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;

import java.lang.reflect.Field;

public class EllipsizingTextView extends TextView {
    /**
     * Static, so every instance shares one value; each constructor reloads it from
     * R.string.ellipsis.
     */
    private static String ellipsis;
    /**
     * Starts true and is set true again by any outside text change; setSpannableString rebuilds
     * the shown text only while it is true.
     */
    private boolean needsRecompute = true;
    /**
     * Full, untrimmed text last passed to setSpannableString; trimming works on subsequences of
     * it.
     */
    private SpannableString text;
    /**
     * True only while setSpannableString calls setText, so onTextChanged can tell that change from
     * others.
     */
    private boolean settingText;
    /**
     * Mirrors of the values given to setLineSpacing, defaulting to 1x and 0 extra, passed to
     * createLayout so measuring layouts space lines the same way as the view.
     */
    private float lineSpacingMultiplier = 1.f;
    private float lineSpacingExtra = 0.f;
    private boolean ellipsized;

    public EllipsizingTextView(Context context) {
        super(context);
        ellipsis = context.getString(R.string.ellipsis);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ellipsis = context.getString(R.string.ellipsis);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ellipsis = context.getString(R.string.ellipsis);
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.lineSpacingExtra = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Text set from outside marks the stored text for a rebuild; the view's own setText is
        // skipped.
        if (!settingText) {
            needsRecompute = true;
        }
    }

    /**
     * Stores the text and sets the shown text, trimmed and prefixed with the ellipsis when it
     * overflows maxLines with START ellipsizing.
     */
    public void setSpannableString(final SpannableString text) {
        this.text = text;

        if (needsRecompute) {
            int maxLines = getMaxLines();
            boolean ellipsize = false;
            SpannableString newText = this.text;
            // -1 means no line limit, or a limit that couldn't be read, so the text is shown
            // whole.
            if (maxLines != -1) {
                final Layout layout = createLayout(newText.toString());
                final int linesCount = layout.getLineCount();

                if (linesCount > maxLines) {
                    // Other ellipsize modes leave the text unchanged here.
                    if (getEllipsize() == TextUtils.TruncateAt.START) {
                        ellipsize = true;
                        newText = (SpannableString) this.text
                                .subSequence(layout.getLineStart(linesCount - maxLines - 1), this.text.length());
                        // drop leading words (or single characters) until the ellipsized text fits
                        while (newText.length() > 0 && createLayout(ellipsis + newText).getLineCount() > maxLines) {
                            final String newTextString = newText.toString();
                            // A space cuts through to just after it, dropping the leading word;
                            // with no space left, one character goes. E.g. "foo bar baz" becomes
                            // "bar baz", then "baz", then "az". If the text empties, only the
                            // ellipsis shows.
                            int index = newTextString.indexOf(' ');
                            if (index == -1) {
                                newText = (SpannableString) newText.subSequence(1, newText.length());
                            } else {
                                newText = (SpannableString) newText.subSequence(index + 1, newText.length());
                            }
                        }
                    }
                }
            }
            // Raises the guard so this setText doesn't set needsRecompute; finally lowers it even
            // if setText throws.
            settingText = true;
            try {
                if (ellipsize) {
                    // TextUtils.concat keeps the spans of newText in the result.
                    setText(TextUtils.concat(ellipsis, newText));
                } else {
                    setText(newText);
                }
            } finally {
                settingText = false;
            }

            if (ellipsize != ellipsized) {
                this.ellipsized = ellipsize;
            }
        }
    }

    /**
     * Get the maximum number of lines of this TextView, or -1 if it is not limited by lines.
     */
    @Override
    public int getMaxLines() {
        // Any reflection failure, such as a field not found, is reported as non-fatal and treated
        // as unlimited (-1).
        try {
            Field mMaxModeField = TextView.class.getDeclaredField("mMaxMode");
            Field mMaximumField = TextView.class.getDeclaredField("mMaximum");
            Field LINES = TextView.class.getDeclaredField("LINES");
            mMaxModeField.setAccessible(true);
            mMaximumField.setAccessible(true);
            LINES.setAccessible(true);
            int mMaxMode = mMaxModeField.getInt(this);
            int mMaximum = mMaximumField.getInt(this);
            int lines = LINES.getInt(this);
            // mMaximum is returned only when mMaxMode equals the LINES value; any other mode gives
            // -1.
            return mMaxMode == lines ? mMaximum : -1;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return -1;
        }
    }

    private Layout createLayout(final String text) {
        // Width is clamped at 0, so padding wider than the view never yields a negative layout
        // width.
        return new StaticLayout(text, getPaint(), Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, false);
    }
}
