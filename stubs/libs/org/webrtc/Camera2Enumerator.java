// Stand-in for Google WebRTC (org.webrtc): a media engine, not served here; there is no Camera2 capture here.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public static boolean isSupported(Context context) {
        return false;
    }
}
