// Stand-in for ZoomLayout (com.otaliastudios.zoom): the zoom limits of a ZoomLayout, kept but not applied.
package com.otaliastudios.zoom;

public class ZoomEngine {
    public static final int TYPE_ZOOM = 0;
    public static final int TYPE_REAL_ZOOM = 1;

    private float minZoom = 1f;
    private float maxZoom = 2.5f;
    private float zoom = 1f;

    public void setMinZoom(float minZoom, int type) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom, int type) {
        this.maxZoom = maxZoom;
    }

    /** Back to the unzoomed state. */
    public void clear() {
        zoom = 1f;
    }

    public float getZoom() {
        return zoom;
    }
}
