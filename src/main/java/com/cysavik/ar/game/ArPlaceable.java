/*
 * Declares an item that can be scaled, positioned, rotated and rendered with a local transform. It
 * can also be hit-tested against a touch, loaded with video or other content, and paused, resumed
 * and disposed.
 */
package com.cysavik.ar.game;

import android.support.annotation.Nullable;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.io.IOException;

public interface ArPlaceable extends ArItem
{

    void setScale(float scale);

    void setPosition(float x, float y, float z);

    boolean render(Matrix4 localTransform, boolean onlyMvp);

    boolean checkTouch(Vector3 position, Vector3 normal, float radius, com.badlogic.gdx.graphics.Camera camera, Vector3 fingerPoint);

    void dispose();

    void loadVideo(String filePath) throws IOException;

    @Nullable
    ArContent getContent();

    void pause();

    void resume();

    void setRotation(float angle);
}
