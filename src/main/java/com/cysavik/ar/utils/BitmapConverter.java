/*
 * Converts Android data into libGDX types. toPixmap repacks ARGB bitmap pixels into an RGBA8888
 * Pixmap, and setMatrixValues writes an affine transform into a Matrix4's column-major value
 * array.
 */
package com.cysavik.ar.utils;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Matrix4;

public final class BitmapConverter {
    /**
     * Converts the ARGB pixels of a bitmap into an RGBA8888 pixmap.
     */
    public static Pixmap toPixmap(Bitmap bmp) {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Precedence groups this as (pixel << 8) | ((pixel >> 24) & 0xff): RGB moves to the
            // top three bytes and alpha to the lowest, so 0xFF336699 becomes 0x336699FF. The mask
            // drops the sign bits that >> copies in.
            pixels[i] = pixel << 8 | pixel >> 24 & 0xff;
        }
        Pixmap pixmap = new Pixmap(bmp.getWidth(), bmp.getHeight(), Pixmap.Format.RGBA8888);
        pixmap.getPixels().asIntBuffer().put(pixels);
        return pixmap;
    }

    public static Matrix4 setMatrixValues(Matrix4 mat, float m00, float m01, float m02, float m10, float m11, float m20,
                                          float m22, float m03, float m13, float m23) {
        // libGDX stores Matrix4 column-major, so val[4] is row 0, column 1, and getValues returns
        // the backing array, so these writes change mat itself. The entries for m12 and m21 are
        // forced to 0 and the bottom row to 0, 0, 0, 1.
        float[] val = mat.getValues();

        val[0] = m00;
        val[4] = m01;
        val[8] = m02;
        val[1] = m10;
        val[5] = m11;
        val[9] = 0;
        val[2] = m20;
        val[6] = 0;
        val[10] = m22;
        val[12] = m03;
        val[13] = m13;
        val[14] = m23;
        val[3] = 0;
        val[7] = 0;
        val[11] = 0;
        val[15] = 1;

        return mat;
    }
}
