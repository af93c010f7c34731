package com.cysavik.ar.sensor;

/** A rotation as a unit quaternion (x, y, z, w). */
public class Quaternion {
    private float x;
    private float y;
    private float z;
    private float w = 1f;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void set(Quaternion other) {
        set(other.x, other.y, other.z, other.w);
    }
}
