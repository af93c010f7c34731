/*
 * Turns libGDX gesture callbacks into picking, dragging and scaling of a shared array of ArItem
 * objects. touchDown asks the RayCaster for a screen ray, picks the item whose centre passes
 * closest to that ray within its radius, and records the index as both touched and selected; pan
 * then hands drag positions back to the RayCaster. zoom scales all items in 1 percent steps within
 * a range checked on the interactive ones, pinch copies a transform's X scale into its Y entry,
 * and pinchStop resets the anchors and the selection.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public class ArTouchController implements com.badlogic.gdx.input.GestureDetector.GestureListener {

    public static final String TAG = "q";
    /**
     * Point on the pick ray stored by pickItem for an interactive hit; offset is the picked item's
     * position minus this point.
     */
    Vector3 hitPoint = new Vector3();
    private boolean enabled = true;
    /**
     * offset of the center from touch point
     */
    public Vector3 offset = new Vector3();
    /**
     * intersectPoint is reassigned to the vector each item returns from getPosition, so the best
     * hit is kept as a cpy() in closestPoint before the next item replaces the reference.
     */
    private Vector3 closestPoint = new Vector3();
    private Vector3 scratch = new Vector3();
    private Vector3 intersectPoint = new Vector3();
    /**
     * Both indices use -1 for none; selectedIndex changes only through selectItem and touchedIndex
     * only in touchDown, so clearing the selection leaves touchedIndex on the last picked item.
     */
    private int selectedIndex = -1;
    private int touchedIndex = -1;

    RayCaster rayProvider;
    private Matrix4 matrix;
    com.badlogic.gdx.utils.Array<com.cysavik.ar.game.ArItem> items;
    private Material shapeRenderer;
    private Material pivotRenderer;

    /**
     * Supplies what picking and dragging need from the view: isBusy blocks new picks, screenToRay
     * builds the picking ray, and onDrag receives pan positions.
     */
    public interface RayCaster {

        boolean isBusy();

        Ray screenToRay(float x, float y);

        void onDrag(float x, float y);
    }

    /**
     * The items array is held by reference, so items the caller adds or removes later are seen by
     * picking and scaling, and release() empties the caller's array.
     */
    public ArTouchController(Matrix4 matrix, com.badlogic.gdx.utils.Array<com.cysavik.ar.game.ArItem> items, RayCaster provider) {
        this.matrix = matrix;
        this.items = items;
        this.rayProvider = provider;

        shapeRenderer = new Material();
        shapeRenderer.set(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.createDiffuse(com.badlogic.gdx.graphics.Color.ORANGE));
        pivotRenderer = new Material();
    }

    public final void setEnabled(boolean enabled) {
        if(this.enabled != enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Returns the index of the item whose centre lies nearest the ray, measured perpendicular to
     * it, among items whose bounding sphere the ray passes through, or -1. Example: origin
     * (0,0,0), direction (0,0,-1) and an item at (1,0,-5) with radius 2 give dot 5, projection
     * (0,0,-5) and distance2 1, within 4, so it is a hit; an item at (0,0,-10) with distance2 0
     * replaces it even though it lies farther along the ray.
     */
    private int pickItem(int screenX, int screenY) {
        int closestIndex = -1;
        int size = items.size;
        // An empty list returns before a ray is requested.
        if (size == 0) return -1;
        float closestPointDistance;
        closestPointDistance = -1f;
        float pX = 0f;
        float pY = 0;
        float pZ = 0;
        Ray ray = this.rayProvider.screenToRay(screenX, screenY);
        for (int i = 0; i < items.size; i++) {
            ArItem currentvCube = items.get(i);
            intersectPoint = currentvCube.getPosition();
            float vCubRadius = currentvCube.getRadius();
            /// get distance to vector
            float dot = ray.direction.dot(
                    intersectPoint.x - ray.origin.x,
                    intersectPoint.y - ray.origin.y,
                    intersectPoint.z - ray.origin.z);
            // A negative projection means the centre is behind the ray origin; dot is the distance
            // along the ray only when direction has unit length.
            if (dot < 0.0f) // Testcube is behind the ray
                continue;
            pX = ray.origin.x + ray.direction.x * dot;
            pY = ray.origin.y + ray.direction.y * dot;
            pZ = ray.origin.z + ray.direction.z * dot;
            float distance2 = intersectPoint.dst2(pX, pY, pZ);
            // True only when a hit already exists and this one is farther from the ray; an equal
            // distance counts as closer, so the later item wins a tie.
            boolean sameDistance = closestPointDistance >= 0.0f && distance2 > closestPointDistance;
            if ((!sameDistance) && (distance2 <= vCubRadius * vCubRadius)) {
                // This Testcube is closer than previous cube
                closestPoint = intersectPoint.cpy();
                closestIndex = i;
                closestPointDistance = distance2;
            }
        }

        // if touched in an item
        if (closestIndex >= 0 && items.get(closestIndex).isInteractive()) {
            // pX, pY and pZ still hold the projection computed for the last item in the loop that
            // was not behind the ray. A non-interactive pick returns its index but leaves hitPoint
            // and offset unchanged.
            hitPoint.set(pX, pY, pZ);
            offset.set(closestPoint);
            offset.sub(hitPoint);
        }

        return closestIndex;
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        // While enabled is true the touch is ignored and reported as unhandled; picking below runs
        // only when it is false.
        if (enabled)
            return false;
        new StringBuilder("touchDown x ").append(x).append(" y ").append(y);
        // Only the first pointer picks, and only while the ray provider is not busy; otherwise
        // touchedIndex keeps its previous value and that value decides the return.
        if (!rayProvider.isBusy() && pointer == 0) {
            touchedIndex = pickItem((int) x, (int) y);
            new StringBuilder("click on ").append(touchedIndex);
            // The item gets onSelected before selectedIndex is updated.
            if (touchedIndex >= 0) {
                items.get(touchedIndex).onSelected();
                selectItem(touchedIndex);
            } else {
                selectItem(-1);
            }
        }
        return touchedIndex >= 0;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (!isItemSelected())
            return false;

        // The indices match right after a pick in touchDown; after pinchStop or clearSelection
        // selectedIndex is -1, so pan still consumes the gesture but sends no drag.
        if (selectedIndex == touchedIndex) {
            // Get current ray to move selected object
            rayProvider.onDrag(x, y);
        }

        return true;
    }

    /**
     * The item can be resized and rotated by touches.
     * @return true if item selected and interactive.
     */
    public boolean isItemSelected() {
        // The bound check guards against the shared array having shrunk since the touch.
        return touchedIndex >= 0 && touchedIndex < items.size && items.get(touchedIndex).isInteractive();
    }

    /* ################################################ ZOOM GESTURES ############################################### */

    private float lastDragY;

    /**
     * libGDX passes the initial and current distance between the two pointers as x and y. The
     * lastDragY field keeps the last accepted distance, starting at 0; moves under 3 units from it
     * are ignored without updating it, so small moves add up until they cross that threshold.
     */
    @Override
    public boolean zoom(float x, float y) {
        if (touchedIndex >= 0 && items.get(touchedIndex).isInteractive()) {
            /// take into account only significant changes
            if (Math.abs(lastDragY - y) < 3)
                return false;

            if (items.size <= 0) {
                lastDragY = y;
                return true;
            }

            /// Compute scale factor
            float scale = 1f;
            // Each accepted step changes the scale by exactly 1 percent: with lastDragY 200 and y
            // 210 the factor is 1.01, with y 190 it is 0.99. Before any distance is stored, the
            // current distance is compared with the initial one instead.
            if (lastDragY > 0) {
                if (y < lastDragY) // zoom out
                    scale -= 0.01f;
                else // zoom in
                    scale += 0.01f;
            } else {
                if (y > x) // zoom in
                    scale += 0.01f;
                else // zoom out
                    scale -= 0.01f;
            }

            /*update scale
            *there are two restrictions: 0.5-1.5
            */
            for (com.cysavik.ar.game.ArItem g : items) {
                // Each interactive item's transform is scaled in place as a trial, and its scale
                // relative to the base transform is checked against the range 0.5 to 1.5, only in
                // the direction the step moves.
                if(!g.isInteractive())
                    continue;
                /// get local transform
                Matrix4 cst = g.getBaseTransform();
                Matrix4 st = g.getTransform();
                Vector3 position = new Vector3();
                // position is a copy of the diagonal entries M00, M11 and M22, not a location;
                // scl(float) multiplies those entries, so writing them back undoes the trial.
                position.set(st.getValues()[Matrix4.M00], st.getValues()[Matrix4.M11], st.getValues()[Matrix4.M22]);

                st.scl(scale);

                /// undo the scale and stop when an interactive item leaves the allowed range
                float newScale = st.getScaleX() / cst.getScaleX();
                // Example: base X scale 1, current 1.495 and factor 1.01 give 1.50995, above 1.5
                // while growing, so this item's diagonal is restored and the step ends before the
                // loop below.
                if ((newScale < 0.5f && scale < 1f) || (newScale > 1.5f && scale > 1f)) {
                    st.getValues()[Matrix4.M00] = position.x;
                    st.getValues()[Matrix4.M11] = position.y;
                    st.getValues()[Matrix4.M22] = position.z;
                    lastDragY = y;
                    return true;
                }
            }

            /// update scale information
            for (com.cysavik.ar.game.ArItem g : items) {
                // Every item, interactive or not, is scaled here and then asked to apply the new
                // scale.
                g.getTransform().scl(scale);
                g.applyScale();
            }

            lastDragY = y;
            return true;
        }
        return false;
    }

    /**
     * Pointer positions captured on the first pinch call of a gesture and cleared by pinchStop.
     */
    private Vector2 anchorA;
    private Vector2 anchorB;

    @Override
    public boolean pinch(Vector2 initFirstPointer, Vector2 initSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
        if (touchedIndex >= 0 && items.get(touchedIndex).isInteractive()) {
            if (items.size > 0) {
                if (anchorA == null) {
                    anchorA = initFirstPointer;
                }
                if (anchorB == null) {
                    anchorB = initSecondPointer;
                }

                /// get distance in relation to screen size
                float ah = (anchorA.dst(firstPointer) * 100.0f) / (Gdx.graphics.getHeight() > Gdx.graphics.getWidth() ? Gdx.graphics.getHeight() : Gdx.graphics.getWidth());
                // Each finger's travel from its anchor as a percentage of the larger screen side;
                // on a 1920 by 1080 screen a 6 pixel move is 0.3125, and the event is ignored only
                // when the other finger also moved less than 0.5.
                float bh = (anchorB.dst(secondPointer) * 100.0f) / (Gdx.graphics.getHeight() > Gdx.graphics.getWidth() ? Gdx.graphics.getHeight() : Gdx.graphics.getWidth());

                /// ignore small noises
                if (ah < 0.5f && bh < 0.5f)
                    return false;

                /// set the Y scale value to the X scale
                Matrix4 st = items.get(touchedIndex).getTransform();
                // Writes the X scale into M11 so the Y axis matches it.
                st.getValues()[Matrix4.M11] = st.getScaleX();

            }
            return true;
        }

        return false;
    }

    @Override
    public void pinchStop() {
        anchorA = null;
        anchorB = null;
        // Clears selectedIndex only; touchedIndex keeps the pinched item.
        selectItem(-1);
    }

    /**
     * Reports the enabled flag set by setEnabled.
     */
    public boolean b() {
        return enabled;
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return false;
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }


    public final void clearSelection() {
        selectItem(-1);
    }

    /**
     * Only records the index; nothing is notified when the selection changes.
     */
    private void selectItem(int index) {
        final int previousIndex = selectedIndex;
        if (previousIndex == index) return;
        selectedIndex = index;
    }

    /**
     * Resets the selection and empties the items array shared with the caller.
     */
    public void release() {
        selectItem(-1);
        items.clear();
        for (ArItem g : items)
            g.releaseItem();
    }


}
