/*
 * Saves a pin to the local cache database asynchronously. savePin hands the write to the work
 * scheduler, and insertPin writes it through the DAO obtained from CacheDatabase2.
 */
package com.cysavik.map.domain;

import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.PinModelBase;

import io.reactivex.Scheduler;

public final class PinSaver {

    public ApiService apiClient;
    public Scheduler workScheduler;
    public Scheduler mainScheduler;

    public PinSaver(Scheduler workScheduler, Scheduler mainScheduler, ApiService apiClient) {
        this.apiClient = apiClient;
        this.workScheduler = workScheduler;
        this.mainScheduler = mainScheduler;
    }

    /**
     * Returns at once. The write, and any exception it throws, happens later on the worker, and
     * nothing is reported back to the caller.
     */
    public final void savePin(final PinModelBase pin) {
        workScheduler.scheduleDirect(() -> insertPin(pin));
    }

    private static void insertPin(PinModelBase pin) {
        CacheDatabase2.getCallbacks().getPinModelDao().insertOrReplaceInTx(pin);
    }

}
