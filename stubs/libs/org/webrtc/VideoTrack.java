// Stand-in for Google WebRTC (org.webrtc): a media engine, not served here; a video track with its renderers; no frames flow.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();
    private boolean enabled = true;

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }
}
