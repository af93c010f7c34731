package com.cysavik.ui.adapter.chat;

import android.support.v7.widget.RecyclerView;

import com.cysavik.listeners.OnItemClickListener;

/**
 * What a create-chat screen needs from its list adapter: the adapter itself, the checked state by
 * choosable id, the counts, and a row click listener that receives the clicked row view.
 */
public interface ChoosableAdapterApi {
    RecyclerView.Adapter getAdapter();

    void setOnItemClickListener(OnItemClickListener listener);

    boolean isChecked(Long id);

    void setChecked(Long id, boolean checked);

    int getItemCount();

    int getDisplayedCount();

    boolean isDisplayedEmpty();

    void notifyDataSetChanged();

    void notifyItemChanged(int position);
}
