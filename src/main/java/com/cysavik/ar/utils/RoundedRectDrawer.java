/*
 * Draws rounded rectangles and corner frames from axis-aligned rectangles and quarter arcs, using
 * rect, arc, gradientRect and gradientCorner from GradientShapeRenderer. Each shape is given by
 * its lower-left corner, width and height. The gradient variant builds every edge from two strips
 * whose color arguments run from discard through border to center.
 */
package com.cysavik.ar.utils;

public final class RoundedRectDrawer extends GradientShapeRenderer {
    public final void drawRoundedRect(float left, float bottom, float width, float height, float radius) {
        // Five rectangles tile the shape except its corners, and four arcs fill the corners, each
        // centered on an inner corner point; e.g. left 0, bottom 0, width 100, height 50 and
        // radius 10 give a center of 10, 10, 80, 30 and strips 10 thick on each side. Width and
        // height must be at least 2 * radius.
        float innerLeft = left + radius;
        float innerBottom = bottom + radius;
        float innerWidth = width - 2f * radius;
        float innerHeight = height - 2f * radius;
        rect(innerLeft, innerBottom, innerWidth, innerHeight);
        rect(innerLeft, bottom, innerWidth, radius);
        float innerRight = left + width - radius;
        rect(innerRight, innerBottom, radius, innerHeight);
        float innerTop = bottom + height - radius;
        rect(innerLeft, innerTop, innerWidth, radius);
        rect(left, innerBottom, radius, innerHeight);

        // Start angles 180, 270, 0 and 90 turn each quarter sweep outward at the bottom-left,
        // bottom-right, top-right and top-left corners.
        arc(innerLeft, innerBottom, radius, 180.f, 90, 10);
        arc(innerRight, innerBottom, radius, 270.f, 90, 10);
        arc(innerRight, innerTop, radius, 0.f, 90, 10);
        arc(innerLeft, innerTop, radius, 90.f, 90, 10);
    }

    public final void drawGradientRoundedRect(float left, float bottom, float width, float height, float radius, float borderWidth,
                                              com.badlogic.gdx.graphics.Color center, com.badlogic.gdx.graphics.Color border,
                                              com.badlogic.gdx.graphics.Color discard) {
        // Each edge is radius thick in total: an outer strip of radius - borderWidth and an inner
        // strip of borderWidth, so radius 10 and borderWidth 4 give strips of 6 and 4. borderWidth
        // must not exceed radius.
        float radiusDiff = radius - borderWidth;
        float outLeft = left + radius;
        float outBottom = bottom + radius;
        float doubleRadius = radius * 2f;
        float outWidth = width - doubleRadius;
        float outHeight = height - doubleRadius;

        // center
        gradientRect(outLeft, outBottom, outWidth, outHeight, center, center, center, center);
        // bar at the bottom
        gradientRect(outLeft, bottom, outWidth, radiusDiff, discard, discard, border, border);
        gradientRect(outLeft, bottom + radiusDiff, outWidth, borderWidth, border, border, center, center);
        // bar at the right
        float right = left + width;
        float outRight = right - radius;
        gradientRect(outRight, outBottom, borderWidth, outHeight, center, border, border, center);
        gradientRect(right - radiusDiff, outBottom, radiusDiff, outHeight, border, discard, discard, border);
        // bar at the top
        float top = bottom + height;
        float outTop = top - radius;
        gradientRect(outLeft, outTop, outWidth, borderWidth, center, center, border, border);
        gradientRect(outLeft, top - radiusDiff, outWidth, radiusDiff, border, border, discard, discard);
        // bar at the left
        gradientRect(left, outBottom, radiusDiff, outHeight, discard, border, border, discard);
        gradientRect(left + radiusDiff, outBottom, borderWidth, outHeight, border, center, center, border);

        // corners
        gradientCorner(outLeft, outBottom, radius, borderWidth, doubleRadius, 180f, center, border, discard);
        gradientCorner(outRight, outBottom, radius, borderWidth, doubleRadius, 270f, center, border,
          discard);
        gradientCorner(outRight, outTop, radius, borderWidth, doubleRadius, 0f, center, border, discard);
        gradientCorner(outLeft, outTop, radius, borderWidth, doubleRadius, 90f, center, border, discard);
    }

    public final void drawFrame(float size) {
        // Scaling makes size 1 give arms 0.1 long; the frame spans -0.05 to 0.05 on each axis,
        // with bars 0.004 thick.
        size *= 0.1f;

        // Eight bars form an L at each corner, and the vertical bars start 0.004 in so they do not
        // overlap the horizontal ones. Size 0.2 gives arms of 0.02, and any size of 0.5 or more
        // makes the arms meet in a closed outline.
        rect(-0.05f, -0.05f, size, 0.004f);
        rect(0.05f - size, -0.05f, size, 0.004f);
        rect(0.046f, -0.046f, 0.004f, size - 0.004f);
        rect(0.046f, 0.05f - size, 0.004f, size - 0.004f);

        rect(-0.05f, 0.046f, size, 0.004f);
        rect(0.05f - size, 0.046f, size, 0.004f);
        rect(-0.05f, -0.046f, 0.004f, size - 0.004f);
        rect(-0.05f, 0.05f - size, 0.004f, size - 0.004f);
    }
}
