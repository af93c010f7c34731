/*
 * Trimmable preview controls: play, set volume and set the source Uri.
 */
package com.cysavik.model.Video;

import android.net.Uri;

public interface PreviewControls extends Trimmable {

    void play();

    void setVolume(int volume);

    void setSource(Uri uri);
}
