package com.cysavik.ui.adapter.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.listeners.OnItemClickListener;
import com.cysavik.ui.view.chat.contacts.InviteContactViewHolder;
import com.cysavik.util.image.ImageOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List of choosable entries with a check box per row. items holds everything loaded,
 * displayedItems what is shown (a filter may narrow it). A row's view carries its entry as tag,
 * and a tap hands the row view to the click listener. Without multiSelect at most one entry is
 * checked at a time.
 */
public class ChoosableAdapter<T extends Choosable> extends RecyclerView.Adapter<InviteContactViewHolder>
        implements ChoosableAdapterApi {
    protected final Context context;
    protected final boolean checkable;
    protected final boolean multiSelect;
    protected ArrayList<T> items = new ArrayList<>();
    protected ArrayList<T> displayedItems = new ArrayList<>();
    private final Set<Long> checkedIds = new HashSet<>();
    public OnItemClickListener<View> itemClickListener;
    /**
     * Visibility of the check boxes of a checkable list.
     */
    public int checkboxVisibility = View.VISIBLE;

    public ChoosableAdapter(Context context, boolean checkable) {
        this(context, checkable, true);
    }

    public ChoosableAdapter(Context context, boolean checkable, boolean multiSelect) {
        this.context = context;
        this.checkable = checkable;
        this.multiSelect = multiSelect;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return this;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItems(List<T> newItems) {
        items = newItems != null ? new ArrayList<>(newItems) : new ArrayList<T>();
        displayedItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return displayedItems.get(position);
    }

    public ArrayList<T> getDisplayedItems() {
        return displayedItems;
    }

    @Override
    public boolean isChecked(Long id) {
        return checkedIds.contains(id);
    }

    @Override
    public void setChecked(Long id, boolean checked) {
        if (checked) {
            if (!multiSelect) {
                checkedIds.clear();
            }
            checkedIds.add(id);
        } else {
            checkedIds.remove(id);
        }
    }

    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    @Override
    public int getDisplayedCount() {
        return displayedItems.size();
    }

    @Override
    public boolean isDisplayedEmpty() {
        return displayedItems.isEmpty();
    }

    @Override
    public InviteContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_add_contact_to_chat, parent, false);
        return new InviteContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InviteContactViewHolder holder, int position) {
        T item = displayedItems.get(position);
        holder.itemView.setTag(item);
        if (item.isStub()) {
            InviteContactViewHolder.applyInviteStyle(holder.name, holder.avatar);
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.name.setTextColor(context.getResources().getColor(R.color.black));
            holder.name.setText(item.getName());
            holder.avatar.displayImage(item, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
            holder.checkBox.setVisibility(checkable ? checkboxVisibility : View.GONE);
            holder.checkBox.setChecked(isChecked(item.getChoosableId()));
        }
        holder.selected = isChecked(item.getChoosableId());
        holder.setClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(holder.itemView);
            }
        });
    }
}
