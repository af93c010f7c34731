/*
 * Feeds sound previews to a RecyclerView from the items list that the editor activity assigns
 * directly. Every holder it creates gets the same players map, so the MediaPlayers kept there live
 * in one place, which the activity clears on destroy.
 */
package com.pribelio.presentation.imageeditor;

import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.pribelio.data.model.RandomSpec;
import com.pribelio.presentation.view.SoundPreviewHolder;

import java.util.HashMap;
import java.util.List;

public final class SoundListAdapter extends RecyclerView.Adapter
{
    List<RandomSpec> items;
    HashMap<Long, MediaPlayer> players = new HashMap<>();

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ((SoundPreviewHolder)holder).bind(items.get(position));
    }

    @Override
    public final int getItemCount()
    {
        return items != null ? items.size() : 0;
    }

    /**
     * The seed serves as the stable id that the activity enables, so seeds must be unique within
     * the list for those ids to hold.
     */
    @Override
    public final long getItemId(int position) { return items.get(position).seed; }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new SoundPreviewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_editor_sound, parent, false), players);
    }
}
