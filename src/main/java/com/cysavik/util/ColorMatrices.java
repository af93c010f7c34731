package com.cysavik.util;

import android.graphics.ColorMatrix;

/**
 * Colour filters for list items: grey for disabled or unavailable items, faded for inactive
 * ones, grey and faded for missing ones.
 */
public final class ColorMatrices {

    private ColorMatrices() {
    }

    /** No colour at all. */
    public static final ColorMatrix grayscale = AppUtils.createGrayscaleMatrix();
    public static final ColorMatrix grayscaleMatrix = grayscale;

    /** Grey, for an item that cannot be used. */
    public static final ColorMatrix DISABLED = grayscale;

    /** Half transparent, for an item not chosen yet. */
    public static final ColorMatrix INACTIVE = new ColorMatrix(new float[]{
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 0.5f, 0});

    /** Grey and half transparent, for an item whose content is not downloaded. */
    public static final ColorMatrix MISSING = new ColorMatrix(new float[]{
            0.33f, 0.33f, 0.33f, 0, 0,
            0.33f, 0.33f, 0.33f, 0, 0,
            0.33f, 0.33f, 0.33f, 0, 0,
            0, 0, 0, 0.5f, 0});
}
