/*
 * Draws one sticker-pack row. The row has a preview image plus a FillingShapeView that is filled
 * while the pack is selected and emptied otherwise. Packs that are not preset, most used or
 * downloaded get a grayscale filter. The image comes from the pack's resource id, or for preset
 * packs from StickerCache, or else from the remote preview loaded through Universal Image Loader.
 * Clicks go to the listener the adapter supplies.
 */
package com.telrorix.presentation.post_proc.stickers;

import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.snapbutton.FillingShapeView;
import com.cysavik.util.ColorMatrices;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.image.ImageOptions;

public final class StickerPackViewHolder extends RecyclerView.ViewHolder {

	private FillingShapeView progressView;
	private ImageView stickerView;
	private ColorMatrixColorFilter grayFilter;
	private StickerPackAdapter.OnItemClickListener clickListener;

	/**
	 * Sets the progress shape once per holder: transparent background, white fill, and stroke
	 * alpha 0 so only the fill shows. The gray filter is built once and reused on every bind.
	 */
	public StickerPackViewHolder(View itemView, StickerPackAdapter.OnItemClickListener clickListener) {
		super(itemView);
		this.clickListener = clickListener;

		progressView = itemView.findViewById(R.id.progress);
		progressView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.transparent));
		progressView.setFillPaintColor(itemView.getContext().getResources().getColor(R.color.white));
		progressView.strokePaint.setAlpha(0);

		stickerView = itemView.findViewById(R.id.sticker);
		grayFilter = new ColorMatrixColorFilter(ColorMatrices.grayscaleMatrix);
	}

	public final void bind(StickerPack stickerPack) {
		new StringBuilder("stickerPack ").append(stickerPack.getName()).append(" stickerPack.isDownloaded() ")
				.append(stickerPack.isDownloaded()).append(" selected = ").append(stickerPack.getSelected());
		// Set again on every bind because recycled holders would otherwise keep the previous pack
		// in the closure.
		itemView.setOnClickListener(view -> handleClick(stickerPack, view));
		if (stickerPack.getSelected()) {
			// Posted to the view's queue instead of run directly, so the fill happens after the
			// current bind pass.
			progressView.post(this::startProgressAnimation);
		} else {
			// Needed for recycled holders that last showed a selected pack.
			progressView.setEmpty();
		}

		if (!stickerPack.isPresetPack() && !stickerPack.isMostUsed() && !stickerPack.isDownloaded()) {
			// Apply grayscale filter if sticker pack is not preset, most used or downloaded
			stickerView.setColorFilter(grayFilter);
		} else {
			stickerView.clearColorFilter();
		}

		// A resource id of 0 means none. After that come the cache lookup for preset packs, keyed
		// by the decimal id string (id 12 gives "12"), and last the remote preview.
		if (stickerPack.getResource() != 0) {
			stickerView.setImageResource(stickerPack.getResource());

		} else {
			if (stickerPack.isPresetPack()) {
				StickerCache.InstanceHolder.getInstance();
				stickerView.setImageResource(StickerCache.getStickerResId(String.valueOf(stickerPack.getId().longValue())));
			} else {
				ImageLoader.getInstance().displayImage(stickerPack.getPreview(), stickerView, ImageOptions.DisplayOptions.getInstance().previewOptions);
			}
		}
	}

	/**
	 * The listener runs first. The shape is filled here only for downloaded packs; other packs
	 * show no fill from this click.
	 */
	private void handleClick(StickerPack stickerPack, View view) {
		clickListener.onItemClick(stickerPack);

		if (stickerPack.isDownloaded()) {
			progressView.setFull();
		}
	}

	private void startProgressAnimation() {
		progressView.setFull();
	}
}
