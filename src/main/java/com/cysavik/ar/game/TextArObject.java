/*
 * Base for text items. It holds a rounded-rect drawer whose projection follows the viewport, a
 * color for subclasses to fill with, and the text content that getContent returns. alignToCamera
 * projects the text anchor to screen space, builds an in-plane rotation pointing from the model to
 * the text, and writes it together with the screen position into baseTransform. It then calls
 * applyScale, which rebuilds the world matrix and passes it to the drawer.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.cysavik.ar.utils.BitmapConverter;
import com.cysavik.ar.utils.RoundedRectDrawer;

import java.io.IOException;

public abstract class TextArObject extends TextureShape {
    public static String TAG = "j";
    private Vector3 direction = new Vector3();
    protected final RoundedRectDrawer renderer = new RoundedRectDrawer();
    protected com.badlogic.gdx.graphics.Color shader;
    private TextArHolder.TextContent textContent;

    public TextArObject(Matrix4 transform, Bitmap result) {
        super(transform, result, 1.0f);
    }

    public final void setViewportSize(int width, int height) {
        // The projection becomes a pixel space matching the viewport, e.g. 1080×1920 maps x
        // 0..1080 and y 0..1920, and the drawer's dirty flag is raised after the change.
        renderer.projection.setToOrtho2D(0, 0, width, height);
        renderer.dirty = true;
    }

    public final boolean alignToCamera(Vector3 modelPosition, com.badlogic.gdx.graphics.Camera camera,
                                 Vector3 textPosition, Vector3 fakeModelPosition) {
        boolean hit;
        // The item is placed only when fakeModelPosition.z is below 1; otherwise nothing changes
        // and false is returned.
        if (fakeModelPosition.z < 1) {
            new StringBuilder("modelPosition = ").append(modelPosition);
            new StringBuilder("fakeModelPosition = ").append(fakeModelPosition);

            // project converts textPosition to screen coordinates in place, so the caller's vector
            // is overwritten.
            camera.project(textPosition);
            // A screen-space direction from the model to the text; if the two points coincide, nor
            // leaves it as the zero vector.
            direction.set(textPosition.x - modelPosition.x, textPosition.y - modelPosition.y, 0.0f);
            direction.nor();

            // The rotation terms are mirrored when modelPosition.z is 1 or more.
            float sign = modelPosition.z < 1 ? 1 : -1;
            BitmapConverter.setMatrixValues(baseTransform, sign * direction.y, sign * -direction.x, 0,
                    sign * -direction.x, -sign * direction.y, 0,
                    1, textPosition.x, textPosition.y, 0);

            applyScale();
            hit = true;
        } else {
            hit = false;
        }
        return hit;
    }

    @Override
    public final void applyScale() {
        super.applyScale();
        renderer.applyTransform(worldTransform);
    }

    @Override
    public void dispose() {
        super.dispose();
        renderer.dispose();
    }

    @Override
    public final void loadVideo(String idString) throws IOException {

    }

    public final void setText(String text) {
        // Each call replaces the content with a new TextContent built from the given text.
        textContent = new TextArHolder.TextContent(text);
    }

    public final void setShader(com.badlogic.gdx.graphics.Color shader) {
        this.shader = shader;
    }

    @Override
    public final ArContent getContent() {
        return textContent;
    }
}
