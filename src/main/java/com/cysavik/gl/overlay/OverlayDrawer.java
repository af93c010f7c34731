package com.cysavik.gl.overlay;

import com.cysavik.gl.bitmap.BitmapRenderer;
import com.pribelio.data.model.EffectSource;
import com.pribelio.data.model.Frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws effect frames (sticker bitmaps with position, scale, rotation and opacity) over the
 * current GL frame, and keeps the last touch on the preview for effects without their own.
 */
public class OverlayDrawer {
    /** A GL effect applied to a frame list instead of the plain drawing. */
    public interface Effect {
        void draw(List<Frame> frames, int width, int height);
    }

    public volatile Effect activeEffect;
    public volatile float touchX;
    public volatile float touchY;
    public volatile float touchRadius;
    public volatile boolean touchHandled = true;

    private final BitmapRenderer bitmapRenderer = new BitmapRenderer();

    /**
     * Draws every enabled source: through its effect when it has one, else each frame as a
     * bitmap in position order. Frame x and y are fractions of the viewport, and the frame is
     * defaultSize of the viewport width large at scale 1.
     */
    public void draw(EffectSource[] sources, boolean forCapture, int width, int height) {
        if (sources == null) return;
        for (EffectSource source : sources) {
            if (source == null || !source.isEnabled()) continue;
            Effect effect = source.getEffect(forCapture);
            List<Frame> frames = new ArrayList<>();
            if (source instanceof List) {
                for (Object o : (List<?>) source) {
                    if (o instanceof Frame) frames.add((Frame) o);
                }
            }
            if (effect != null) {
                activeEffect = effect;
                effect.draw(frames, width, height);
                continue;
            }
            Collections.sort(frames);
            for (Frame frame : frames) {
                if (frame.bitmap == null) continue;
                float size = (frame.defaultSize > 0 ? frame.defaultSize : 1f) * width * frame.scale;
                float aspect = (float) frame.bitmap.getHeight() / Math.max(1, frame.bitmap.getWidth());
                bitmapRenderer.draw(frame.bitmap, width / 2f + frame.x * width, height / 2f + frame.y * height,
                        size, size * aspect, frame.rotation, frame.alpha, width, height);
            }
        }
    }

    public void release() {
        bitmapRenderer.release();
    }
}
