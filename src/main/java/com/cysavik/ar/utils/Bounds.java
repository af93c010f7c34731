package com.cysavik.ar.utils;

/**
 * A mutable float holder. toString prints x, y, width, height in that order.
 */
public final class Bounds {

    public float x;

    public float y;

    public float width;

    public float height;

    @Override
    public String toString() {
        return "[" + x + " " + y + " " + width + " " + height + "]";
    }
}
