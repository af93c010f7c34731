package com.cysavik.ar.game;

/**
 * Told when a video holder's quad is sized to its video and when its first frame is ready.
 */
public interface ArSizeListener {
    /** The holder has content to draw. */
    void onReady();

    /** The quad's width and height, in the holder's bounds units. */
    void onSizeChanged(float width, float height);
}
