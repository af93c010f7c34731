/*
 * Holds the GL handles, matrices and reusable buffers for drawing detected planes, and builds each
 * plane's geometry. updateBoundary turns a polygon of (x,z) points into an outer ring with third
 * component 0 and a shrunken inner ring with third component 1, plus the indices that join them.
 * Both buffers grow by doubling and are reused between calls. PlaneEntry pairs a plane with a
 * distance for sorting, and unpackColor expands the packed RGBA values in COLORS.
 */
package com.cysavik.ar.render;

import com.google.ar.core.Plane;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Рисовалка плоскостей
 */
public class PlaneRenderer {
    public static final String TAG = "b";

    public static final float[] LIGHT_PARAMS = new float[]{
            0.2f,
            0.4f,
            2f,
            1.5f,
    };

    public static final int[] COLORS =
            new int[]{
                    -1, // white
                    0xf44336ff,
                    0xe91e63ff,
                    0x9c27b0ff,
                    0x673ab7ff,
                    0x3f51b5ff,
                    0x2196f3ff,
                    0x03a9f4ff,
                    0x00bcd4ff,
                    0x009688ff,
                    0x4caf50ff,
                    0x8bc34aff,
                    0xcddc39ff,
                    0xffeb3bff,
                    0xffc107ff,
                    0xff9800ff
            };

    public static final float SQRT3_INV = (float) (1.0 / Math.sqrt(3.0));

    public int planeProgram;
    public int planeAttrib;

    public int textureUniform;

    public int lightUniform;
    public int colorUniform;

    public int normalUniform;
    public int sizeUniform;
    public int distanceUniform;
    public int matrixUniform;

    public int[] bufferIds = new int[1];
    /**
     * Initial capacity is 384 floats and 576 shorts, the byte counts divided by 4 and 2.
     */
    public FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(1536).order(ByteOrder.nativeOrder()).asFloatBuffer();
    public ShortBuffer indexBuffer = ByteBuffer.allocateDirect(1152).order(ByteOrder.nativeOrder()).asShortBuffer();

    public float[] modelMatrix = new float[16];
    public float[] viewMatrix = new float[16];
    public float[] projectionMatrix = new float[16];

    public float[] planeColor = new float[4];
    public float[] tmpVector = new float[4];

    public Map<Plane, Integer> planeIndices = new HashMap<>();


    public final void updateBoundary(float[] modelMatrix, float extentX, float extentZ, FloatBuffer polygonVertices) {
        // The matrix values are copied into this object's own array, so the caller may reuse its
        // array.
        System.arraycopy(modelMatrix, 0, this.modelMatrix, 0, 16);

        if (polygonVertices == null) {
            ((Buffer) vertexBuffer).limit(0);
            ((Buffer) indexBuffer).limit(0);
            // A null polygon empties both buffers by setting their limits to 0.
            return;
        }

        ((Buffer) polygonVertices).rewind();
        int boundaryVertices = polygonVertices.limit() / 2;

        // Each boundary point yields two vertices of three floats and three indices; 4 points give
        // 24 floats and 12 indices.
        int numEntries = 3 * boundaryVertices;
        if (vertexBuffer.capacity() < numEntries * 2) {
            int size = vertexBuffer.capacity();
            // Capacity doubles from its current value: 384 floats with 100 points (600 needed)
            // becomes 768.
            while (size < numEntries * 2) {
                size *= 2;
            }
            vertexBuffer =
                    ByteBuffer.allocateDirect(4 * size).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) vertexBuffer).rewind();
        ((Buffer) vertexBuffer).limit(numEntries * 2);

        if (indexBuffer.capacity() < numEntries) {
            int size = indexBuffer.capacity();
            while (size < numEntries) {
                size *= 2;
            }
            indexBuffer =
                    ByteBuffer.allocateDirect(2 * size).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        ((Buffer) indexBuffer).rewind();
        ((Buffer) indexBuffer).limit(numEntries);

        float xScaleFactor = Math.max((extentX - 0.5f) / extentX, 0.0f);
        // The inner ring is scaled by (extent-0.5)/extent: extent 2.0 gives 0.75, and extents
        // below 0.5 clamp to 0.
        float zScaleFactor = Math.max((extentZ - 0.5f) / extentZ, 0.0f);

        while (polygonVertices.hasRemaining()) {
            float x = polygonVertices.get();
            float z = polygonVertices.get();

            vertexBuffer.put(x);
            vertexBuffer.put(z);
            vertexBuffer.put(0.0f);
            vertexBuffer.put(x * xScaleFactor);
            vertexBuffer.put(z * zScaleFactor);
            vertexBuffer.put(1.0f);
        }

        // Indices start at the last outer vertex, then alternate outer 2i and inner 2i+1 around
        // the ring, and return to inner vertex 1 to close it.
        indexBuffer.put((short) ((boundaryVertices - 1) * 2));
        for (int i = 0; i < boundaryVertices; ++i) {
            indexBuffer.put((short) (i * 2));
            indexBuffer.put((short) (i * 2 + 1));
        }
        indexBuffer.put((short) 1);

        // They then zigzag between inner vertices from both ends. With the extra index for an odd
        // count the total equals numEntries: 5 points give 1+10+1+2+1 = 15.
        for (int i = 1; i < boundaryVertices / 2; ++i) {
            indexBuffer.put((short) ((boundaryVertices - 1 - i) * 2 + 1));
            indexBuffer.put((short) (i * 2 + 1));
        }

        if (boundaryVertices % 2 != 0) {
            indexBuffer.put((short) ((boundaryVertices / 2) * 2 + 1));
        }
    }

    public static final class PlaneEntry {
        final float distance;
        public final Plane plane;

        public PlaneEntry(float distance, Plane plane) {
            this.distance = distance;
            this.plane = plane;
        }
    }

    public static void unpackColor(float[] color, int hex) {
        // Bytes run red, green, blue, alpha from high to low; -1 unpacks to 1,1,1,1, which is
        // white.
        color[0] = (float) ((hex >> 24) & 0xff) / 255.0f;
        color[1] = (float) ((hex >> 16) & 0xff) / 255.0f;
        color[2] = (float) ((hex >> 8) & 0xff) / 255.0f;
        color[3] = (float) ((hex) & 0xff) / 255.0f;
    }
}
