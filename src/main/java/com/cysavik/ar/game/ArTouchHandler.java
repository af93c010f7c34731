/*
 * Turns screen coordinates into a selection among a shared list of AR items. checkMovement casts a
 * pick ray through the camera, picks the nearest item whose radius the ray passes within, and
 * moves the selection to it, releasing the previous item. Once more than the hold delay has passed
 * since touchTime, a selected, unlocked item is activated if it is inactive and invisible.
 * Otherwise it gets a single onSelected call, with hoverIndex preventing repeats. Nothing happens
 * while pressed or locked is set.
 */
package com.cysavik.ar.game;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Array;
import com.cysavik.app.CysavikApp;
import com.cysavik.exception.FatalException;

public final class ArTouchHandler
{

    /**
     * Milliseconds that must pass since touchTime before a hovered item reacts.
     */
    private final int holdDelay = 700;
    ArItem selectedItem;
    long touchTime;
    int hoverIndex;
    Array<ArItem> items;
    private Vector3 itemPosition = new Vector3();
    int selectedIndex;
    private long selectTime;
    private boolean locked;

    private com.badlogic.gdx.graphics.Camera camera;
    boolean pressed;

    public ArTouchHandler(com.badlogic.gdx.graphics.Camera camera, Array<ArItem> items, boolean locked)
    {
        this.camera = camera;
        this.items = items;
        this.locked = locked;


        selectedIndex = -1;
        hoverIndex = -1;
    }


    public final void checkMovement(int x, int y)
    {
        if (pressed || locked)
            return;

        int val = -1;

        if (items.size != 0)
        {
            val = checkTouches(x, y);
        }

        try
        {
            setSelectedIndex(val);
        }
        catch (Exception e)
        {
            CysavikApp.reportNonFatal(new FatalException("checkMovement " + e));
            selectedIndex = -1;
        }

        if (selectedIndex >= 0)
        {
            selectedItem = items.get(selectedIndex);
            if (!selectedItem.isLocked())
            {
                // Math.abs keeps the test working even if touchTime lies ahead of the current
                // clock.
                if (Math.abs(System.currentTimeMillis() - touchTime) > holdDelay)
                {
                    if (!selectedItem.isActive() && !selectedItem.isVisible())
                    {
                        selectedItem.setActive(true);
                    }
                    else if (hoverIndex != selectedIndex)
                    {
                        selectedItem.onSelected();
                        hoverIndex = selectedIndex;
                    }
                }
            }
        }
    }

    // Returns the index of the item closest to the pick ray within its radius, or -1
    private int checkTouches(int x, int y)
    {
        Ray ray;
        int val = -1;
        ray = camera.getPickRay(x, y);
        float dist2;
        float gap = -1;
        for (int i = 0, n = items.size; i < n; i++)
        {
            ArItem item = items.get(i);
            itemPosition = item.getPosition();
            float radius = item.getRadius();
            // len is the distance along the ray to the point nearest the item center, since the
            // pick ray's direction is unit length. Items behind the ray origin are skipped.
            float len = ray.direction.dot(itemPosition.x - ray.origin.x, itemPosition.y - ray.origin.y, itemPosition.z - ray.origin.z);
            if (len < 0f)
                continue;
            // dist2 is the squared distance from the item center to that nearest point, compared
            // with radius squared to avoid a square root. Example: a ray along +z from the origin
            // and an item at (0.1, 0, 2) give len 2 and dist2 0.01, a hit for radius 0.15.
            dist2 = itemPosition.dst2(ray.origin.x + ray.direction.x * len, ray.origin.y + ray.direction.y * len, ray.origin.z + ray.direction.z * len);

            // gap holds the best squared distance found so far, so an item farther from the ray is
            // ignored and the closest hit wins. On a tie, the later index wins.
            if (gap >= 0 && dist2 > gap)
                continue;

            if (dist2 <= radius * radius)
            {
                gap = dist2;
                val = i;
            }
        }
        return val;
    }

    /**
     * A value of -1 clears selectedItem even when the index is unchanged. On a change from a valid
     * index, with val below items.size, the old item is deactivated, hover state is cleared, and
     * the item is released unless locked. selectTime then records when the new selection began.
     */
    final void setSelectedIndex(int val)
    {
        if(val == -1){
            selectedItem = null;
        }
        if (selectedIndex == val)
            return;
        if (selectedIndex >= 0 && val < items.size)
        {
            selectTime = 0;
            items.get(selectedIndex).setActive(false);
            hoverIndex = -1;

            ArItem arItem = items.get(selectedIndex);
            if (!arItem.isLocked())
                arItem.releaseItem();
        }
        selectedIndex = val;
        if (selectedIndex >= 0)
        {
            selectTime = System.currentTimeMillis();
        }
    }

}
