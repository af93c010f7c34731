/*
 * Base class for AR scene objects, built on three matrices: a base transform (the one supplied, or
 * identity), a local transform changed by setPosition, rotateZ and setRotation, and a world
 * transform that the subclass supplies through createTransform. Every local change calls
 * applyScale, which rebuilds the world matrix as base times local, so a subclass that overrides
 * applyScale sees each change. setScale stores the base, current and maximum sizes and fits the
 * bounds to the subclass's width and height. Two different objects of the same class are equal
 * when their keys match.
 */
package com.cysavik.ar.game;

import android.support.annotation.Nullable;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.cysavik.ar.utils.Bounds;

public abstract class BaseArObject implements ArPlaceable, ArItem {

    Listener listener;
    protected final Matrix4 baseTransform;
    protected final Matrix4 localTransform;
    protected Vector3 position;
    protected Bounds bounds;
    protected float alpha;
    protected float baseSize;
    protected float maxSize;
    protected float currentSize;
    protected boolean active;
    protected final Matrix4 worldTransform;
    int key;
    private boolean disposed;

    public BaseArObject(@Nullable Matrix4 transform) {
        baseTransform = transform == null ? new Matrix4() : transform;
        position = new Vector3();
        bounds = new Bounds();
        localTransform = new Matrix4();
        // createTransform is called from this constructor, before any subclass field initializers
        // have run; subclasses create their drawing helper here and return its matrix, so
        // worldTransform is that helper's own matrix.
        worldTransform = createTransform();
    }

    /** @return transform to apply to model. */
    protected abstract Matrix4 createTransform();

    @Override
    public void setScale(float baseSize) {
        setSize(baseSize);
        // setSize runs first so the sizes are set; the bounds then span 2 × baseSize on the longer
        // side.
        fitBounds(baseSize, getWidth(), getHeight(), bounds);
    }

    /**
     * Set rendering size in world units
     */
    public final void setSize(float size) {
        this.baseSize = size;
        this.currentSize = baseSize;
        // maxSize is 1.5 × size, e.g. 0.4 gives 0.6, which is the limit RevealArSprite grows
        // toward.
        this.maxSize = size * 1.5f;
    }

    protected abstract float getHeight();

    protected abstract float getWidth();

    @Override
    public final boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void onSelected() {
        if (listener != null) listener.onShown();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void releaseItem() {
        if (listener != null) listener.onHidden();
    }

    @Override
    public void applyScale() {
        // Copying the base first keeps the product from piling up across calls; Matrix4.mul then
        // stores base × local back into worldTransform, so local moves act inside the base's
        // frame.
        worldTransform.set(baseTransform);
        Matrix4.mul(worldTransform.val, localTransform.val);
    }

    @Override
    public final void update() {
        // Only the base matrix is reset to identity here; the local transform keeps its
        // translation and rotations.
        baseTransform.idt();
    }

    @Override
    public final Matrix4 getBaseTransform() {
        // Returns the local matrix, while getTransform returns the base matrix.
        return localTransform;
    }

    @Override
    public float getRadius() {
        return baseSize;
    }

    @Override
    public final Vector3 getPosition() {
        // Writes the world matrix's translation into the shared position vector and returns it, so
        // each call hands back the same instance.
        return worldTransform.getTranslation(position);
    }

    @Override
    public final Matrix4 getTransform() {
        return baseTransform;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public final void setPosition(float x, float y, float z) {
        // setTranslation replaces only the translation part and keeps any rotation already in the
        // local matrix.
        localTransform.setTranslation(x, y, z);
        applyScale();
    }

    public final void rotateZ(float angle) {
        // rotate takes degrees about Z and post-multiplies, so rotations add up until
        // resetLocalTransform.
        localTransform.rotate(0, 0, 1, angle);
        applyScale();
    }

    @Override
    public final void setRotation(float angle) {
        // rotateRad takes radians about Y and also adds to earlier rotations instead of replacing
        // them.
        localTransform.rotateRad(0, 1, 0, angle);
        applyScale();
    }

    public final void resetLocalTransform() {
        // No applyScale follows, so the world matrix keeps the old local transform until the next
        // local change or applyScale call.
        localTransform.idt();
    }

    @Override
    public boolean checkTouch(Vector3 modelPosition, Vector3 offsetPosition, float yOffset, com.badlogic.gdx.graphics.Camera camera, Vector3 fakeModelPosition) {
        return true;
    }

    /**
     * Longer side becomes 2 × baseSize, centred on the origin; width/height hold the full size.
     * E.g. 200×100 at 0.5 gives width 1, height 0.5, x -0.5, y -0.25. Zero height
     * makes the aspect infinite or NaN.
     */
    protected static void fitBounds(float baseSize, float width, float height, Bounds dest) {
        float size = baseSize * 2;
        dest.width = width;
        dest.height = height;
        float aspect = dest.width / dest.height;
        // An aspect of exactly 1 takes the else branch and gives a square of size × size.
        if (aspect > 1) {
            dest.width = size;
            dest.height = size / aspect;
        } else {
            dest.width = size * aspect;
            dest.height = size;
        }
        dest.x = -dest.width / 2;
        dest.y = -dest.height / 2;
    }

    @Override
    public void dispose() {
        disposed = true;
        listener = null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Object.equals is identity, so the same instance is always equal to itself whatever its
        // key.
        if (super.equals(obj)) return true;
        if (obj.getClass() != getClass()) return false;
        return ((BaseArObject) obj).key == this.key;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * onShown is fired from onSelected and onHidden from releaseItem; dispose clears the listener,
     * so neither fires after that.
     */
    public interface Listener {
        void onShown();

        void onHidden();
    }
}
