package com.cysavik.ui.view.chat.stickerpack;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.events.Event;
import com.cysavik.util.sticker.StickerCache;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

/**
 * One pack row of the store gallery: icon, name, short description and a download button that
 * turns into a progress ring while the pack loads. A tap on the row opens the pack page, a tap on
 * the button starts the download, a long tap on a downloaded pack opens its menu.
 */
public final class StickerPackMainHolder extends RecyclerView.ViewHolder {

    public final ImageView image;
    public final TextView name;
    public final TextView description;
    public final TextView download;
    public final DonutProgress progress;
    private StickerPack pack;

    public StickerPackMainHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.pack_image);
        name = (TextView) itemView.findViewById(R.id.pack_name);
        description = (TextView) itemView.findViewById(R.id.pack_short_desc);
        download = (TextView) itemView.findViewById(R.id.pack_download);
        progress = (DonutProgress) itemView.findViewById(R.id.pack_progress);
        itemView.setOnClickListener(v -> EventBus.getDefault().post(new Event.StickerPackRemovedEvent(pack)));
        itemView.setOnLongClickListener(v -> {
            EventBus.getDefault().post(new Event.StickerPackDownloadEvent(pack));
            return true;
        });
        download.setOnClickListener(v -> EventBus.getDefault().post(new Event.StickerPackSelectedEvent(pack)));
    }

    /**
     * progress is -1 when the pack is not loading; otherwise 0..100.
     */
    public void bind(StickerPack pack, int progressValue) {
        this.pack = pack;
        name.setText(pack.getName());
        description.setText(pack.getShort_description());
        if (pack.isPresetPack()) {
            image.setImageResource(StickerCache.getStickerResId(String.valueOf(pack.getId().longValue())));
        } else {
            ImageLoader.getInstance().displayImage(pack.getPreview(), image);
        }
        boolean loading = progressValue >= 0 && progressValue < 100;
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            progress.setProgress(progressValue);
        }
        boolean downloaded = pack.isDownloaded() || progressValue == 100;
        download.setVisibility(loading ? View.GONE : View.VISIBLE);
        download.setEnabled(!downloaded);
        download.setText(downloaded ? R.string.sticker_pack_downloaded : R.string.download_sticker_pack);
    }
}
