// Stand-in for Play services base (com.google.android.gms.common.images): an immutable width and height.
package com.google.android.gms.common.images;

public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
