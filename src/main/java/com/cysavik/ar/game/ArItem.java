/*
 * Contract for a scene item that the touch controller picks, selects, scales and releases,
 * exposing transforms, a picking radius, a position and state flags.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public interface ArItem {

    void onSelected();

    void setActive(boolean active);

    boolean isActive();

    Matrix4 getBaseTransform();

    Matrix4 getTransform();

    void update();

    void applyScale();

    float getRadius();

    Vector3 getPosition();

    boolean isInteractive();

    boolean isVisible();

    void releaseItem();

    boolean isLocked();
}
