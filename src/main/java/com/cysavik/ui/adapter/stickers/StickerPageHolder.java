/*
 * Base holder for a sticker page: its grid and root container.
 */
package com.cysavik.ui.adapter.stickers;

import android.view.ViewGroup;
import android.widget.GridView;

public abstract class StickerPageHolder {
    public GridView gridView;
    public ViewGroup container;
}
