package com.cysavik.ar.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

/** A ShapeRenderer with the gradient rects and corners that RoundedRectDrawer builds on. */
public class GradientShapeRenderer extends ShapeRenderer {
    /** Projection and transform that begin() hands to the renderer; callers may change them in place. */
    public final Matrix4 projection = new Matrix4();
    public final Matrix4 transform = new Matrix4();
    /** Set by callers after changing projection or transform directly. */
    public boolean dirty;

    public GradientShapeRenderer() {
        super();
        projection.set(getProjectionMatrix());
        transform.set(getTransformMatrix());
    }

    public void setMatrix(Matrix4 matrix) {
        projection.set(matrix);
        dirty = true;
    }

    public void applyTransform(Matrix4 matrix) {
        transform.set(matrix);
        dirty = true;
    }

    public void setShader(Color color) {
        setColor(color);
    }

    @Override
    public void begin(ShapeType type) {
        // transform may have been changed in place without dirty, so both are handed over each time.
        setProjectionMatrix(projection);
        setTransformMatrix(transform);
        dirty = false;
        super.begin(type);
    }

    /** A rect with one colour at each corner: bottom-left, bottom-right, top-right, top-left. */
    public void gradientRect(float x, float y, float width, float height, Color bottomLeft, Color bottomRight,
                             Color topRight, Color topLeft) {
        rect(x, y, width, height, bottomLeft, bottomRight, topRight, topLeft);
    }

    /**
     * A quarter disc round (x, y), starting at startAngle (degrees): from the centre to borderWidth it
     * blends center to border, from borderWidth to radius it blends border to discard.
     * size sets how many segments the quarter takes.
     */
    public void gradientCorner(float x, float y, float radius, float borderWidth, float size, float startAngle,
                               Color center, Color border, Color discard) {
        int segments = Math.max(1, (int) (6 * (float) Math.cbrt(size) / 4f) + 4);
        float step = 90f / segments;
        for (int i = 0; i < segments; i++) {
            float a1 = (startAngle + step * i) * MathUtils.degreesToRadians;
            float a2 = (startAngle + step * (i + 1)) * MathUtils.degreesToRadians;
            float c1 = MathUtils.cos(a1), s1 = MathUtils.sin(a1);
            float c2 = MathUtils.cos(a2), s2 = MathUtils.sin(a2);
            float ix1 = x + c1 * borderWidth, iy1 = y + s1 * borderWidth;
            float ix2 = x + c2 * borderWidth, iy2 = y + s2 * borderWidth;
            float ox1 = x + c1 * radius, oy1 = y + s1 * radius;
            float ox2 = x + c2 * radius, oy2 = y + s2 * radius;
            triangle(x, y, ix1, iy1, ix2, iy2, center, border, border);
            triangle(ix1, iy1, ox1, oy1, ox2, oy2, border, discard, discard);
            triangle(ix1, iy1, ox2, oy2, ix2, iy2, border, discard, border);
        }
    }

    /** A disc of radius 12 round (x, y) that blends center to edge over its outer half. */
    public void glow(float x, float y, Color center, Color edge) {
        for (int i = 0; i < 4; i++) {
            gradientCorner(x, y, 12f, 6f, 24f, 90f * i, center, edge, edge);
        }
    }
}
