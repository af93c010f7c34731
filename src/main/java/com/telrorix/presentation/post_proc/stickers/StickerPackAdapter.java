/*
 * Shows the sticker packs as a horizontal list of rows, each drawn by StickerPackViewHolder, and
 * keeps track of which pack is selected. A row click goes first through onPackClicked. For a
 * preset, most-used or downloaded pack, that method marks the pack selected before passing it to
 * the outer listener. Selection is stored on the StickerPack objects themselves, and bind reads it
 * back, so every change here is followed by notifyItemChanged for that row.
 */
package com.telrorix.presentation.post_proc.stickers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;

import java.util.List;

public final class StickerPackAdapter extends RecyclerView.Adapter {
	/**
	 * May be null for row clicks, which are checked, but updateSelection with sendItemClick true
	 * and selectPosition call it directly.
	 */
	OnItemClickListener listener;
	/**
	 * A null list counts as zero items in getItemCount, but every other method reads it directly,
	 * so it must be set first.
	 */
	List<StickerPack> packs;

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_imageeditor_stickerpack, parent, false);
		// The holder gets this adapter's handler rather than the outer listener, so selection is
		// updated before the click is passed on.
		return new StickerPackViewHolder(view, this::onPackClicked);
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		StickerPackViewHolder stickerPackViewHolder = (StickerPackViewHolder) holder;
		StickerPack stickerPack = packs.get(position);
		if (!stickerPack.isDownloaded() && !stickerPack.isMostUsed() && !stickerPack.isPresetPack()) {
			stickerPack.isIntegrityWeak();
		}
		stickerPackViewHolder.bind(stickerPack);
	}

	private void onPackClicked(StickerPack stickerPack) {
		if (stickerPack.isMostUsed() || stickerPack.isPresetPack() || stickerPack.isDownloaded()) {
			// sendItemClick is false because the listener is called just below; true would report
			// the click twice.
			updateSelection(stickerPack, false, false);
		}

		if (listener != null) {
			listener.onItemClick(stickerPack);
		}
	}

	@Override
	public final int getItemCount() {
		if (packs != null) {
			return packs.size();
		} else {
			return 0;
		}
	}

	@Override
	public final long getItemId(int position) {
		if (position < packs.size()) {
			return packs.get(position).getId();
		}
		// A position at or past the end of the list gets -1 instead of an id.
		return -1;
	}

	/**
	 * Matches packs with equals: the match is marked selected and downloaded. Other packs are
	 * cleared if they were selected, or all of them when deselect is true. For example, with [A
	 * selected, B, C], choosing B with deselect false selects B, clears A, leaves C alone, and
	 * refreshes two rows.
	 */
	public final void updateSelection(StickerPack selectedPack, boolean sendItemClick, boolean deselect){
		for (int i = 0; i < packs.size(); i++) {
			if (packs.get(i).equals(selectedPack)) {
				packs.get(i).setSelected(true);
				packs.get(i).setDownloaded(true);
				notifyItemChanged(i);
				if (sendItemClick) {
					listener.onItemClick(packs.get(i));
				}
			} else if (packs.get(i).getSelected() || deselect) {
				packs.get(i).setSelected(false);
				notifyItemChanged(i);
			}

		}
	}

	/**
	 * Works like updateSelection but matches by index and always notifies the listener. A position
	 * outside the list selects nothing but still clears the current selection.
	 */
	public final void selectPosition(int position) {
		for (int i = 0; i < packs.size(); i++) {
			if (i == position) {
				packs.get(i).setSelected(true);
				packs.get(i).setDownloaded(true);
				notifyItemChanged(i);
				listener.onItemClick(packs.get(i));
			} else if (packs.get(i).getSelected()) {
				packs.get(i).setSelected(false);
				notifyItemChanged(i);
			}
		}
	}

	public interface OnItemClickListener {
		void onItemClick(StickerPack stickerPack);
	}
}
