/*
 * Orders PlaneRenderer.PlaneEntry objects by ascending distance using Float.compare.
 */
package com.cysavik.ar.render;

import java.util.Comparator;

/**
 * Comparator for sorting planes in ascending order of distance.
 */
public final class PlaneComparator implements Comparator<Object> {
    final PlaneRenderer renderer;

    public PlaneComparator(PlaneRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public final int compare(Object first, Object second) {
        // Both arguments must be PlaneEntry, or the cast throws ClassCastException; Float.compare
        // places NaN after all numbers.
        PlaneRenderer.PlaneEntry left = (PlaneRenderer.PlaneEntry) first;
        PlaneRenderer.PlaneEntry right = (PlaneRenderer.PlaneEntry) second;
        return Float.compare(left.distance, right.distance);
    }
}
