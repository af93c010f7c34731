/*
 * Holds one object's drawable state: bitmap, position, rotation, opacity, scale, layer and sort
 * position. Each setter records whether the new value differs from the old one, and compareTo
 * orders frames by position for sorting.
 */
package com.pribelio.data.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

public final class Frame implements Comparable {
    private String  name;
    public Bitmap bitmap;
    public float    rotation;
    public float    x;
    public float    y;
    public float    alpha;
    public float    scale;
    public float    defaultSize;

    public boolean rotationUpdated;
    private boolean scaleUpdated;
    private boolean alphaUpdated;
    private boolean bitmapUpdated;
    private boolean xUpdated;
    private boolean yUpdated;
    /**
     * True only for frames built from a SceneObject.
     */
    private boolean           firstUpdate;
    public  int               layer;
    public  int               position;

    @Override
    public final int compareTo(@NonNull Object another) {
        // Any argument that is not a Frame throws ClassCastException.
        Frame f = (Frame) another;
        // Sorts in ascending position; equal positions compare as 0, so their order after a sort
        // follows the stable sort.
        if (this.position > f.position) {
            return 1;
        } else if (this.position < f.position) {
            return -1;
        }
        return 0;
    }

    public Frame() {}

    /**
     * Starts at the origin with full opacity and unit scale.
     */
    public Frame(Bitmap bitmap, float defaultSize) {
        this.bitmap = bitmap;
        this.x = 0;
        this.y = 0;
        this.alpha = 1.0f;
        this.scale = 1.0f;
        this.defaultSize = defaultSize;
        this.position = 0;
    }

    /**
     * Initializes its properties from a source object.
     */
    public Frame(SceneObject o) {
        this.name = o.name;
        this.rotation = o.rotation;
        this.alpha = o.opacity;
        this.x = o.startX;
        this.y = o.startY;
        this.scale = o.scale;
        this.defaultSize = o.defaultSize;
        this.firstUpdate = true;
    }

    public final void setBitmap(Bitmap bitmap) {
        // Compares references, so a different Bitmap with the same pixels still counts as a
        // change.
        this.bitmapUpdated = this.bitmap != bitmap;
        this.bitmap = bitmap;
    }

    public final void setX(float x) {
        // A NaN argument always counts as a change, because NaN != NaN.
        this.xUpdated = this.x != x;
        this.x = x;
    }

    public final void setY(float y) {
        this.yUpdated = this.y != y;
        this.y = y;
    }

    public final void setAlpha(float alpha) {
        this.alphaUpdated = this.alpha != alpha;
        this.alpha = alpha;
    }

    public final void setScale(float scale) {
        this.scaleUpdated = this.scale != scale;
        this.scale = scale;
    }

    @Override
    public final String toString() {
        return "EffectFrame{" +
               "name='" + name + '\'' +
               ", mBitmap=" + bitmap +
               ", rotation=" + rotation +
               ", x=" + x +
               ", y=" + y +
               ", alpha=" + alpha +
               ", scale=" + scale +
               ", defaultSize=" + defaultSize +
               ", scaleUpdated=" + scaleUpdated +
               ", rotationUpdated=" + rotationUpdated +
               ", alphaUpdated=" + alphaUpdated +
               ", bitmapUpdated=" + bitmapUpdated +
               ", xUpdated=" + xUpdated +
               ", yUpdated=" + yUpdated +
               ", position=" + position +
               ", isFirstUpdate=" + firstUpdate +
               '}';
    }
}
