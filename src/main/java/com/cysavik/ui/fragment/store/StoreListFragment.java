package com.cysavik.ui.fragment.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.events.Event;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.ui.adapter.stickerstore.StickerPackMainAdapter;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * The store gallery page: every pack, with its download state and progress. It starts from the
 * stored packs and takes each new list that the store posts.
 */
public final class StoreListFragment extends Fragment {

    public StickerPackMainAdapter adapter;
    /** The store's display mode (1: opened from the overlay editor). */
    private int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_store_list, container, false);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.store_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new StickerPackMainAdapter(new ArrayList<>(StickerPackRepository.loadAllPacks()));
        list.setAdapter(adapter);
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
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(Event.StickerPackListEvent event) {
        if (adapter != null) {
            ArrayList<StickerPack> packs = new ArrayList<>(event.stickerPacks);
            for (StickerPack pack : packs) {
                pack.isIntegrityWeak();
            }
            adapter.setPacks(packs);
        }
    }

    public void onEventMainThread(Event.StickerPackEvent event) {
        if (adapter != null) {
            adapter.updatePack(event.stickerPack);
        }
    }

    /** Shows the download progress (0..100) of a pack. */
    public void updatePack(StickerPack pack, int progress) {
        if (adapter != null) {
            adapter.updateProgress(pack, progress);
        }
    }
}
