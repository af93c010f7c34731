package com.cysavik.ui.fragment.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.events.Event;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.ui.adapter.stickerstore.StickerPackSettingsAdapter;
import com.cysavik.ui.adapter.touch.DragStartListener;
import com.cysavik.ui.adapter.touch.SwipeDragCallback;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The store's second page: the installed packs, to reorder by dragging and to switch on or off.
 * The order and the switches are saved when the page goes to the background.
 */
public final class StoreReorderFragment extends Fragment implements DragStartListener {

    public StickerPackSettingsAdapter adapter;
    private final List<StickerPack> packs = new ArrayList<>();
    private ItemTouchHelper touchHelper;
    /** The store's display mode (1: opened from the overlay editor). */
    private int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }

    /** Every pack: those saved when the page was made, then the last list the store posted. */
    public List<StickerPack> getPacks() {
        return packs;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_store_reorder, container, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.store_reorder_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        if (packs.isEmpty()) packs.addAll(StickerPackRepository.loadAllPacks());
        adapter = new StickerPackSettingsAdapter(new ArrayList<>(packs), this, position);
        list.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        touchHelper.attachToRecyclerView(list);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.saveAvailablePacks();
            adapter.savePacks();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(Event.StickerPackListEvent event) {
        packs.clear();
        packs.addAll(event.stickerPacks);
        if (adapter != null) {
            adapter.setPacks(new ArrayList<>(packs));
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (touchHelper != null) {
            touchHelper.startDrag(viewHolder);
        }
    }
}
