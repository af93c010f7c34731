package com.cysavik.ar.game;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public final class BoundsArObject extends com.badlogic.gdx.graphics.g3d.ModelInstance implements ArItem {
    /**
     * Shared by all instances and reset in every constructor, so two instances must not be
     * constructed concurrently.
     */
    private static final BoundingBox sharedBounds = new BoundingBox();

    public final Vector3 center = new Vector3();
    public final Vector3 dimensions = new Vector3();
    public final float radius;
    public final Vector3 tmpPosition = new Vector3();
    boolean hidden;

    public BoundsArObject(Model prototype) {
        super(prototype);
        // Reset to an empty box so the first extension defines it.
        sharedBounds.inf();
        int batchSize = c_3.b;
        for (int i = 0; i < batchSize; i++) {
            c_3.a(i).a(sharedBounds);
        }
        sharedBounds.getCenter(center);
        sharedBounds.getDimensions(dimensions);
        // Half the box diagonal, a sphere enclosing the box; dimensions 2,2,1 give length 3 and
        // radius 1.5.
        radius = dimensions.len() / 2;
        new StringBuilder("center ").append(center.toString()).append(" radius ").append(radius);
    }

    @Override
    public boolean isInteractive() {
        return hidden;
    }

    @Override
    public Matrix4 getBaseTransform() {
        return h;
    }

    @Override
    public float getRadius() {
        // Scaled by the X scale only.
        return radius * f.getScaleX();
    }

    @Override
    public final Vector3 getPosition() {
        return f.getTranslation(tmpPosition);
    }

    @Override
    public final Matrix4 getTransform() {
        return f;
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void onSelected() {

    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public void releaseItem() {

    }

    @Override
    public void applyScale() {

    }
}
