package com.cysavik.ar.render;

import com.google.ar.core.PointCloud;

/**
 * GL state of the ARCore feature-point drawing: the vertex buffer (x, y, z, confidence per
 * point), its size in bytes, the program and its locations, and the cloud last uploaded.
 */
public class PointCloudRenderer {
    public int vbo;
    public int vboSize;
    public int programName;
    public int positionAttribute;
    public int modelViewProjectionUniform;
    public int colorUniform;
    public int pointSizeUniform;
    public int numPoints;
    public PointCloud lastPointCloud;
}
