/*
 * Shows a list of feedback option strings as single-choice or multi-choice rows, depending on
 * which constructor built the adapter. Each row is bound through OptionViewHolder with its text,
 * view type, position and whether its position is in selectedPositions. A tap only posts an
 * Event.CounterEvent with the row position to the default EventBus. The adapter never changes the
 * selection itself, so subscribers must update it and rebind.
 */
package com.cysavik.ui.adapter.feedback;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.view.chat.options.OptionViewHolder;
import com.cysavik.util.BaseRecyclerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public final class CallFeedbackAdapter extends BaseRecyclerAdapter<RecyclerView.ViewHolder> {
    //region Constants
    private static final int TYPE_MULTI = 0;
    private static final int TYPE_SINGLE = 1;
    //endregion

    //region Fields
    public ArrayList<String> items;
    private boolean singleMode;
    private ArrayList<Integer> selectedPositions;
    //endregion

    //region Constructor
    public CallFeedbackAdapter(ArrayList<String> items, ArrayList<Integer> selectedPositions) {
        this.items = items;
        if (this.items == null) this.items = new ArrayList<>();
        this.selectedPositions = selectedPositions;
        singleMode = false;
    }

    /**
     * Single-choice mode; selectedPositions stays null, so no row is bound as selected.
     */
    public CallFeedbackAdapter(ArrayList<String> items) {
        this.items = items;
        if (this.items == null) this.items = new ArrayList<>();
        singleMode = true;
    }
    //endregion

    //region Adapter code
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_call_feedback, parent, false);

        return new OptionViewHolder(contactView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == items.size()) return;
        String text = items.get(position);
        boolean contains = selectedPositions != null && selectedPositions.contains(Integer.valueOf(position));

        ((OptionViewHolder) holder).bind(text, getItemViewType(position), position, contains);
        // The listener captures the position at bind time, so rows must be rebound after items
        // move, or the event carries a stale index.
        holder.itemView.setOnClickListener(v -> {
            EventBus.getDefault().post(new Event.CounterEvent(position));
        });
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Every row gets the same view type, chosen by which constructor was used.
     */
    @Override
    public final int getItemViewType(int position) {
        return singleMode ? TYPE_SINGLE : TYPE_MULTI;
    }
    //endregion
}
