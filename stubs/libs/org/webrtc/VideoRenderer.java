// Stand-in for Google WebRTC (org.webrtc): a media engine, not served here; a renderer wrapping the view that would show a track's frames.
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
    }
}
