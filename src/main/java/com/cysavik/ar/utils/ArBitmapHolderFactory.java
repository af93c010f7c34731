/*
 * Builds placeholder bitmaps for AR objects. createHolderBitmap draws prompt text over the
 * ar_shape drawable, and createBackgroundBitmap draws the ar_shape_bg drawable alone. Each type
 * gets a fixed pixel size: 700×100 for TITLE and TEXT, 400×400 for MEDIA, and 400×320 for the
 * ANIMATION text. Both delegate to private helpers that create an ARGB_8888 bitmap, bind a Canvas
 * to it and stretch the drawable over its full bounds. Colors, strings, fonts and drawables all
 * come from the application singleton's resources.
 */
package com.cysavik.ar.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.util.AppFonts;

public final class ArBitmapHolderFactory {

    /**
     * Create temporary bitmap for current desired ar object
     *
     * @param type of object
     */
    public static Bitmap createHolderBitmap(TYPE type) {
        Bitmap bitmap = null;

        // One paint is shared by every line drawn; CENTER alignment makes drawText treat the x
        // coordinate as the middle of each line rather than its left edge.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(CysavikApp.getInstance().getResources().getColor(R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(AppFonts.InstanceHolder.getInstance().regularTypeface);

        Resources resources = CysavikApp.getInstance().getResources();

        switch (type) {
            case TITLE:
                String line = resources.getString(R.string.Ar_tap_to_add_title);
                // The regex "\\n" matches a newline character, so a multi-line resource string
                // becomes one array element per line; a string with no newline yields a
                // one-element array.
                bitmap = drawTextBitmap(700, 100, textPaint, false, line.split("\\n"));
                break;
            case TEXT:
                line = resources.getString(R.string.ar_tap_to_add_message);
                bitmap = drawTextBitmap(700, 100, textPaint, false, line.split("\\n"));
                break;
            case MEDIA:
                line = resources.getString(R.string.ar_tap_to_add);
                bitmap = drawTextBitmap(400, 400, textPaint, false, line.split("\\n"));
                break;
            case ANIMATION:
                // ANIMATION passes isFly true, so its two fixed lines start at a baseline 26 px
                // from the top instead of being vertically centered.
                bitmap = drawTextBitmap(400, 320, textPaint, true, "CysaVik", "animations");
                break;
        }
        return bitmap;
    }

    /**
     * Create background bitmap for the ar object
     *
     * @param type of object
     */
    public static Bitmap createBackgroundBitmap(TYPE type) {
        Bitmap bitmap = null;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(CysavikApp.getInstance().getResources().getColor(R.color.tab_main_navigation_bg_normal));

        // ANIMATION matches no case here, so the method returns null for it.
        switch (type) {
            case TITLE:
                bitmap = drawShapeBitmap(700, 100);
                break;
            case TEXT:
                bitmap = drawShapeBitmap(700, 100);
                break;
            case MEDIA:
                bitmap = drawShapeBitmap(400, 400);
                break;
        }
        return bitmap;
    }

    private static Bitmap drawTextBitmap(int width, int height, Paint textPaint, boolean isFly, String... lines) {

        Drawable shapeRes = CysavikApp.getInstance().getResources().getDrawable(R.drawable.ar_shape);
        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        shapeRes.setBounds(0, 0, width, height);

        // Draw the background shape over the whole canvas
        shapeRes.draw(canvas);

        // This overwrites whatever size the caller's paint had, so the ascent and descent read
        // below are those of 26 px text.
        textPaint.setTextSize(26f);

        // Position the text
        final int textX = canvas.getWidth() / 2;
        // ascent is negative and descent positive, so subtracting their average moves the baseline
        // down to center the glyph box; e.g. with height 100, ascent -24 and descent 6, textY = 50
        // - (-18 / 2) = 59. Only the first line is placed this way, and each later line sits
        // lower.
        int textY = isFly ? 26 : (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

        // Draw every line of text to the canvas
        for (String text : lines) {
            canvas.drawText(text, textX, textY, textPaint);
            // Advancing by the full line height (descent minus ascent) keeps successive lines from
            // overlapping.
            textY += (int) (textPaint.descent() - textPaint.ascent());
        }
        return bitmap;
    }

    private static Bitmap drawShapeBitmap(int width, int height) {

        Drawable shapeRes = CysavikApp.getInstance().getResources().getDrawable(R.drawable.ar_shape_bg);
        Canvas canvas = new Canvas();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        shapeRes.setBounds(0, 0, width, height);

        // Draw the background shape over the whole canvas
        shapeRes.draw(canvas);

        return bitmap;
    }

    public enum TYPE {
        TITLE, MEDIA, TEXT, ANIMATION
    }
}
