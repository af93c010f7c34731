package com.cysavik.ar.utils;

/**
 * A mutable float holder. toString prints left, top, right, bottom in that order.
 */
public final class Bounds {

    public float left;

    public float top;

    public float right;

    public float bottom;

    @Override
    public String toString() {
        return "[" + left + " " + top + " " + right + " " + bottom + "]";
    }
}
