// Stand-in for ARCore (com.google.ar.core): a device; a rigid transform (translation and rotation quaternion).
package com.google.ar.core;

public class Pose {
    public static final Pose IDENTITY = new Pose(new float[]{0, 0, 0}, new float[]{0, 0, 0, 1});

    private final float tx, ty, tz;
    private final float qx, qy, qz, qw;

    public Pose(float[] translation, float[] rotation) {
        tx = translation[0]; ty = translation[1]; tz = translation[2];
        qx = rotation[0]; qy = rotation[1]; qz = rotation[2]; qw = rotation[3];
    }

    public float tx() { return tx; }
    public float ty() { return ty; }
    public float tz() { return tz; }
    public float qx() { return qx; }
    public float qy() { return qy; }
    public float qz() { return qz; }
    public float qw() { return qw; }

    public float[] rotateVector(float[] v) {
        // v' = q * v * q^-1
        float ix = qw * v[0] + qy * v[2] - qz * v[1];
        float iy = qw * v[1] + qz * v[0] - qx * v[2];
        float iz = qw * v[2] + qx * v[1] - qy * v[0];
        float iw = -qx * v[0] - qy * v[1] - qz * v[2];
        return new float[]{
                ix * qw + iw * -qx + iy * -qz - iz * -qy,
                iy * qw + iw * -qy + iz * -qx - ix * -qz,
                iz * qw + iw * -qz + ix * -qy - iy * -qx};
    }

    public Pose inverse() {
        float[] t = new Pose(new float[]{0, 0, 0}, new float[]{-qx, -qy, -qz, qw}).rotateVector(new float[]{-tx, -ty, -tz});
        return new Pose(t, new float[]{-qx, -qy, -qz, qw});
    }

    public Pose compose(Pose rhs) {
        float[] t = rotateVector(new float[]{rhs.tx, rhs.ty, rhs.tz});
        float nw = qw * rhs.qw - qx * rhs.qx - qy * rhs.qy - qz * rhs.qz;
        float nx = qw * rhs.qx + qx * rhs.qw + qy * rhs.qz - qz * rhs.qy;
        float ny = qw * rhs.qy - qx * rhs.qz + qy * rhs.qw + qz * rhs.qx;
        float nz = qw * rhs.qz + qx * rhs.qy - qy * rhs.qx + qz * rhs.qw;
        return new Pose(new float[]{t[0] + tx, t[1] + ty, t[2] + tz}, new float[]{nx, ny, nz, nw});
    }

    /** Writes the column-major 4x4 matrix of this pose. */
    public void toMatrix(float[] dest, int offset) {
        float xx = qx * qx, yy = qy * qy, zz = qz * qz;
        float xy = qx * qy, xz = qx * qz, yz = qy * qz;
        float wx = qw * qx, wy = qw * qy, wz = qw * qz;
        dest[offset] = 1 - 2 * (yy + zz);
        dest[offset + 1] = 2 * (xy + wz);
        dest[offset + 2] = 2 * (xz - wy);
        dest[offset + 3] = 0;
        dest[offset + 4] = 2 * (xy - wz);
        dest[offset + 5] = 1 - 2 * (xx + zz);
        dest[offset + 6] = 2 * (yz + wx);
        dest[offset + 7] = 0;
        dest[offset + 8] = 2 * (xz + wy);
        dest[offset + 9] = 2 * (yz - wx);
        dest[offset + 10] = 1 - 2 * (xx + yy);
        dest[offset + 11] = 0;
        dest[offset + 12] = tx;
        dest[offset + 13] = ty;
        dest[offset + 14] = tz;
        dest[offset + 15] = 1;
    }

    /** Writes the given local axis (0 = x, 1 = y, 2 = z), scaled, in world coordinates. */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] v = new float[3];
        v[axis] = scale;
        float[] r = rotateVector(v);
        dest[offset] = r[0];
        dest[offset + 1] = r[1];
        dest[offset + 2] = r[2];
    }
}
