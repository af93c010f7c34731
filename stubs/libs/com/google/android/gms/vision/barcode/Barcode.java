// Stand-in for Play services vision (com.google.android.gms.vision.barcode): one decoded barcode.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public static final int QR_CODE = 256;

    public int format;
    public String rawValue;
    public String displayValue;
    private final Rect boundingBox;

    public Barcode(int format, String value, Rect boundingBox) {
        this.format = format;
        this.rawValue = value;
        this.displayValue = value;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
