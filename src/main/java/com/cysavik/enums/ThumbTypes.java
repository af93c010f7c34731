package com.cysavik.enums;

/**
 * The type of thumb.
 */
public enum ThumbTypes {
    /**
     * values() holds exactly these two thumb types, in this order.
     */
    MIN,

    MAX
}
