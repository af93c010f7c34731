// Stand-in for ZoomLayout (com.otaliastudios.zoom): a plain FrameLayout holding a zoom engine; nothing is zoomed.
package com.otaliastudios.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ZoomLayout extends FrameLayout {
    private final ZoomEngine engine = new ZoomEngine();

    public ZoomLayout(Context context) {
        super(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomEngine getEngine() {
        return engine;
    }
}
