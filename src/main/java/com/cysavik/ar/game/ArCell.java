/*
 * Holds one grid cell: its integer grid coordinates, a Color kept in the field named texture, and
 * a new rounded-rectangle drawer for its bounds.
 */
package com.cysavik.ar.game;

import com.cysavik.ar.utils.RoundedRectDrawer;

public final class ArCell {
    int gridX;
    int gridY;
    com.badlogic.gdx.graphics.Color texture;
    RoundedRectDrawer bounds;

    public ArCell(int x, int y, com.badlogic.gdx.graphics.Color texture) {
        this.gridX = x;
        this.gridY = y;
        this.texture = texture;

        this.bounds = new RoundedRectDrawer();
    }

}
