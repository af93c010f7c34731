/*
 * Emits the sticker packs stored in the database as one ordered list. A most-used pack is
 * prepended when the pack cache holds any ids, then all packs are sorted by position. A search
 * pack is then inserted first, or right after the most-used pack when that one leads. The list is
 * rebuilt on each subscription.
 */
package com.pribelio.effects;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.DaoSession;
import com.cysavik.database1.StickerPack;
import com.cysavik.util.ids.DefaultStickerPacks;
import com.cysavik.util.ids.StickerPackCache;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.reactivestreams.Publisher;

public final class StickerPackLoader extends BaseUseCase {

    private DaoSession daoSession;

    private StickerPackCache packManager;

    public StickerPackLoader(Scheduler subscribeScheduler, Scheduler observerOn, DaoSession daoSession, StickerPackCache packManager) {
        super(subscribeScheduler, observerOn);
        this.daoSession = daoSession;
        this.packManager = packManager;
    }

    @Override
    protected final Flowable buildObservable(Object p) {
        return Flowable.defer((Callable) () -> buildPreparedPacks()).hide();
    }

    private Publisher buildPreparedPacks() throws Exception {
        List<StickerPack> packs = new ArrayList<>(daoSession.getStickerPackDao().loadAll());
        if (packManager.getIds().size() > 0) {
            packs.add(0, DefaultStickerPacks.createMostUsedPack());
        }
        // Collections.sort is stable, so packs with equal positions keep their current order,
        // including the prepended most-used pack.
        Collections.sort(packs, (pack, pack2) -> comparePosition(pack, pack2));
        for (StickerPack pack : packs) {
            pack.isIntegrityWeak();
        }
        // This is checked after sorting, so if another pack sorts ahead of the most-used one, the
        // search pack goes to index 0.
        if (packs.size() > 0 && packs.get(0).isMostUsed()) {
            packs.add(1, DefaultStickerPacks.createSearchPack());
        } else {
            packs.add(0, DefaultStickerPacks.createSearchPack());
        }
        new StringBuilder("getPreparedPacks size ").append(packs.size());
        return Flowable.just((Object) packs);

    }

    /**
     * Orders by ascending position, and equal positions compare as 0.
     */
    private static int comparePosition(StickerPack pack, StickerPack pack2) {
        if (pack.getPosition() > pack2.getPosition()) {
            return 1;
        }
        if (pack.getPosition() < pack2.getPosition()) {
            return -1;
        }
        return 0;
    }
}
