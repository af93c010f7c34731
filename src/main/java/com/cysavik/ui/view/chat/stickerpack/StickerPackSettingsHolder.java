package com.cysavik.ui.view.chat.stickerpack;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.ui.adapter.touch.DragStartListener;
import com.cysavik.util.sticker.StickerCache;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One row of the reorder page: a drag handle, the pack icon and name, and a switch that makes
 * the pack available in the sticker panel. Mode 1 is the overlay editor's store, where the
 * switch is hidden.
 */
public final class StickerPackSettingsHolder extends RecyclerView.ViewHolder {

    public final ImageView handle;
    public final ImageView image;
    public final TextView name;
    public final CheckBox available;
    private final int mode;

    public StickerPackSettingsHolder(View itemView, int mode) {
        super(itemView);
        this.mode = mode;
        handle = (ImageView) itemView.findViewById(R.id.pack_handle);
        image = (ImageView) itemView.findViewById(R.id.pack_image);
        name = (TextView) itemView.findViewById(R.id.pack_name);
        available = (CheckBox) itemView.findViewById(R.id.pack_available);
    }

    public void bind(final StickerPack pack, boolean isAvailable, final DragStartListener listener) {
        name.setText(pack.getName());
        if (pack.isPresetPack()) {
            image.setImageResource(StickerCache.getStickerResId(String.valueOf(pack.getId().longValue())));
        } else {
            ImageLoader.getInstance().displayImage(pack.getPreview(), image);
        }
        available.setOnCheckedChangeListener(null);
        available.setChecked(isAvailable);
        pack.setAvailable(isAvailable);
        available.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);
        available.setOnCheckedChangeListener((button, checked) -> pack.setAvailable(checked));
        handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onStartDrag(StickerPackSettingsHolder.this);
            }
            return false;
        });
    }
}
