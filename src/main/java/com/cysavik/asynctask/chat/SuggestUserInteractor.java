/*
 * Supplies suggested users either from the server or from the local SuggestUser table.
 * buildObservable reads a SuggestUserRequest: WEB sends its userIds to getSuggestUsersAsync, and
 * anything else runs loadLocalSuggestions, which returns up to limit rows in descending id order.
 * deleteSuggestUserAsync removes one suggestion by key on the app's common pool.
 */
package com.cysavik.asynctask.chat;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database1.SuggestUserDao;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

public final class SuggestUserInteractor extends BaseUseCase {

    public enum Provider {
        WEB,
        DB
    }

    public final static class SuggestUserRequest {
        Provider provider;
        int limit;
        long[] userIds;

        /**
         * Copies the ids of the given suggestions, in order; limit stays 0, and userIds stays null
         * if result is null.
         */
        public SuggestUserRequest(Provider provider, List<SuggestUser> result) {
            this.provider = provider;
            if(result != null) {
                this.userIds = new long[result.size()];
                for (int i = 0; i < result.size(); i++) {
                    userIds[i] = result.get(i).getId();
                }
            }
        }

        /**
         * Sets limit to 6 and leaves userIds null, which suits a DB request.
         */
        public SuggestUserRequest(Provider provider) {
            this.provider = provider;
            this.limit = 6;
        }
    }


    private ApiService api;

    public SuggestUserInteractor(Scheduler subscribeScheduler, Scheduler observingScheduler, ApiService api) {
        super(subscribeScheduler, observingScheduler);
        this.api = api;
    }

    @Override
    protected Flowable buildObservable(Object params) {
        SuggestUserRequest request = (SuggestUserRequest) params;
        // Any provider other than WEB goes to the local table.
        if (request.provider.equals(Provider.WEB)) {
            return api.getSuggestUsersAsync(request.userIds).toFlowable();
        } else {
            final int limit = request.limit;
            return Single.create((SingleOnSubscribe<ArrayList<SuggestUser>>) emitter -> {
                loadLocalSuggestions(limit, emitter);
            }).toFlowable();
        }
    }

    private static void loadLocalSuggestions(int limit, SingleEmitter emitter) throws Exception {
        try {
            // With stored ids 1 to 10 and limit 6, this returns ids 10, 9, 8, 7, 6 and 5.
            List<SuggestUser> list = CacheDatabase.getCallbacks().getSuggestUserDao()
                    .queryBuilder().orderDesc(SuggestUserDao.Properties.Id)
                    .limit(limit).list();
            ArrayList<SuggestUser> result = new ArrayList<>(list);
            emitter.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            // The error goes to the emitter only while the subscriber is still attached.
            if (!emitter.isDisposed()){
                emitter.onError(e);
            }
        }
    }

    public static void deleteSuggestUserAsync(final long id) {
        CysavikApp.getInstance().executeOnCommonPool(() -> deleteSuggestUser(id));
    }

    private static void deleteSuggestUser(long id){
        CacheDatabase.getCallbacks().getSuggestUserDao().deleteByKey(id);
    }
}
