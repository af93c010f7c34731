/*
 * Ground cursor: on each render it casts a pick ray from the touch point through the camera, finds
 * where the ray meets the plane y = 0, and places a rounded-rect frame there, turned to face the
 * ray's horizontal direction. While pressed on the plane the frame grows and takes the pressed
 * color; otherwise it shrinks back and takes the idle color. The world transform is the drawer's
 * own matrix, so applyScale pushes each change into the drawer.
 */
package com.cysavik.ar.game;

import android.support.annotation.Nullable;

import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.cysavik.ar.utils.RoundedRectDrawer;

import java.io.IOException;

public class CursorArObject extends BaseArObject implements ArFrameRenderer {
    public static final String TAG = "n";
    private RoundedRectDrawer renderer;
    private com.badlogic.gdx.graphics.Camera camera;
    private com.badlogic.gdx.graphics.Color pressedTexture;
    private com.badlogic.gdx.graphics.Color idleTexture;
    private Vector3 hitPoint = new Vector3();
    private float size = 0.15f;
    /**
     * Boxed so it can be null; render counts null as not pressed.
     */
    Boolean pressed;
    float touchX, touchY;
    boolean onPlane;
    private Vector3 direction = new Vector3();

    CursorArObject(Matrix4 transform, com.badlogic.gdx.graphics.PerspectiveCamera camera, com.badlogic.gdx.graphics.Color pressedTexture, com.badlogic.gdx.graphics.Color idleTexture) {
        super(transform);
        this.camera = camera;
        this.pressedTexture = pressedTexture;
        this.idleTexture = idleTexture;
    }

    @Override
    protected final Matrix4 createTransform() {
        renderer = new RoundedRectDrawer();
        return renderer.transform;
    }

    @Override
    public final boolean render(Matrix4 arToWorld, boolean validPosition) {
        renderer.setMatrix(arToWorld);

        // placeOnPlane overwrites the drawer's transform, and the 90° turn about X then lays the
        // flat frame onto the ground.
        placeOnPlane(renderer.transform, true); // application world to opengl world
        renderer.transform.rotate(1, 0, 0, 90);

        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // Size moves by 0.04375 per frame between 0.15 and 0.5, so growing from 0.15 to 0.5 takes
        // about eight frames.
        if (pressed != null && pressed && onPlane) {
            if (size < .5f) size += .0875f / 2;
            renderer.setShader(pressedTexture);
        } else {
            if (size > .15f) size -= .0875f / 2;
            renderer.setShader(idleTexture);
        }
        renderer.drawFrame(size);
        renderer.end();
        return true;
    }

    public final boolean placeOnPlane(Matrix4 matrix4, boolean physicalWorld) {
        com.badlogic.gdx.graphics.Camera camera = this.camera;
        float x = touchX;
        float y = touchY;
        Vector3 target = hitPoint;
        Vector3 dir = direction;
        Ray ray = camera.getPickRay(x, y);
        boolean patchedHitPoint = false;
        // Ray distance t at which origin.y + t · direction.y = 0, e.g. origin y 1.2 with direction
        // y -0.8 gives 1.5; a negative value means the plane lies behind the ray.
        float sceneLevel = -ray.origin.y / ray.direction.y;
        // The ray direction flattened to the horizontal and normalised is used to turn the cursor.
        dir.set(ray.direction.x, 0, ray.direction.z);
        dir.nor();
        // only a distance between 0.25 and 1.5 counts as a hit on the plane; a farther one is clamped
        if (sceneLevel < 0.25f) {
            // A near or negative distance is flagged but not clamped, so the cursor still sits at
            // that point.
            patchedHitPoint = true;
        } else if (sceneLevel > 1.5f) {
            patchedHitPoint = true;
            sceneLevel = 1.5f;
        }
        if (physicalWorld) {
            ray.getEndPoint(target, sceneLevel);
        } else {
            // Without physicalWorld the point is 0.3 units from the ray origin along the flattened
            // direction, whatever the plane distance.
            target.set(dir).scl(0.3f).add(ray.origin);
        }
        com.cysavik.ar.utils.BitmapConverter.setMatrixValues(matrix4, -dir.z, 0, dir.x, 0, -1, dir.x, dir.z, target.x, 0, target.z);
        // True only when the distance was in the 0.25 to 1.5 range; render checks this flag before
        // letting the cursor grow.
        onPlane = !patchedHitPoint;
        return onPlane;
    }

    @Override
    public final void applyScale() {
        super.applyScale();
        renderer.applyTransform(worldTransform);
    }

    @Override
    public final void loadVideo(String idString) throws IOException {

    }

    @Override
    protected final float getHeight() {
        return 0;
    }

    @Override
    protected final float getWidth() {
        return 0;
    }

    @Nullable
    @Override
    public final ArContent getContent() {
        return null;
    }
}
