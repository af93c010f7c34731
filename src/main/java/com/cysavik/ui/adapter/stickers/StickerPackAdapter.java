/*
 * RecyclerView adapter for the row of sticker-pack icons, with one pack marked as selected. The
 * constructor selects the first pack. A tap on an icon reads the pack from the view tag, notifies
 * itemClickListener, and then moves the selection with selectPack. Selection is stored on the
 * StickerPack objects themselves, so getSelectedIndex and onBindViewHolder both read it from the
 * list. The adapter is registered as the click listener of every icon it creates.
 */
package com.cysavik.ui.adapter.stickers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.ui.adapter.listeners.ItemClickListener;
import com.cysavik.util.BaseRecyclerAdapter;
import com.cysavik.util.image.ImageOptions;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.tutor.TutorHandler;

import java.util.ArrayList;

public final class StickerPackAdapter extends BaseRecyclerAdapter implements View.OnClickListener {
    public ArrayList<StickerPack> packs;
    private LayoutInflater inflater;

    public int selectedIndex;
    public ItemClickListener itemClickListener;

    public StickerPackAdapter(final ArrayList<StickerPack> packs, final LayoutInflater inflater) {
        this.packs = packs;
        this.inflater = inflater;
        selectedIndex = 0;
        // An empty list is left with no selection, though selectedIndex is still 0.
        if (this.packs.size() > 0) {
            this.packs.get(selectedIndex).setSelected(true);
        }
    }

    @Override
    public final void onClick(final View v) {
        StickerPack pack = (StickerPack) v.getTag();
        // The tapped view is marked selected directly, because selectPack only redraws rows it
        // deselects.
        v.setSelected(true);
        itemClickListener.onItemClick(v, pack);
        // itemClickListener must be set before any tap, because it is called before the selection
        // changes.
        selectPack(pack);

        TutorHandler tutorHandler = TutorHandler.getInstance();
        // On the listed tutorial screens, a pack tap pauses the tutorial timeout and then resumes
        // it at once.
        if (tutorHandler.isTutorial && (
                tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_3 ||
                tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_4 ||
                tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4 ||
                tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5 ||
                tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_2 ||
                tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
            tutorHandler.pauseTimeout();
            tutorHandler.resumeTimeout();
        }

    }

    /**
     * Marks every pack equal to the given one as selected. Only previously selected rows that are
     * cleared get notifyItemChangedSafely.
     */
    public final void selectPack(final StickerPack pack) {
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).equals(pack)) {
                packs.get(i).setSelected(true);
            } else if (packs.get(i).getSelected()) {
                packs.get(i).setSelected(false);
                notifyItemChangedSafely(i);
            }
        }
    }

    public final void selectIndex(final int index) {
        // An index out of range falls back to the first pack. No rows are notified, so the caller
        // must refresh the views.
        int adjustedIndex = index < packs.size() ? index : 0;
        for (int i = 0; i < packs.size(); i++) {
            if (i == adjustedIndex) {
                packs.get(i).setSelected(true);
            } else {
                packs.get(i).setSelected(false);
            }
        }
    }

    @Override
    public final int getItemCount() {
        return packs.size();
    }

    @Override
    public final long getItemId(final int position) {
        // Returns -1 for positions beyond the list.
        return position < packs.size() ? packs.get(position).getId() : -1;
    }

    /**
     * Returns the first selected pack, or 0 when none is selected.
     */
    public final int getSelectedIndex() {
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getSelected()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
        StickerPackViewHolder vh = new StickerPackViewHolder(inflater.inflate(R.layout.view_sticker_pack_holder, viewGroup, false));
        vh.image.setOnClickListener(this);
        return vh;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        StickerPackViewHolder holder = (StickerPackViewHolder) viewHolder;
        StickerPack pack = packs.get(position);
        // Chooses the icon source in order: an explicit resource id, then a bundled image looked
        // up by the preset pack's id, then the remote preview loaded through Universal Image
        // Loader.
        if (pack.getResource() != 0) {
            holder.image.setImageResource(pack.getResource());
        } else if (pack.isPresetPack()) {
            StickerCache.InstanceHolder.getInstance();
            holder.image.setImageResource(StickerCache.getStickerResId(String.valueOf(pack.getId().longValue())));
        } else {
            ImageLoader.getInstance().displayImage(pack.getPreview(), holder.image, ImageOptions.DisplayOptions.getInstance().bannerOptions);
        }
        // onClick reads the pack back from this tag.
        holder.image.setTag(pack);
        holder.image.setSelected(pack.getSelected());
    }
}
