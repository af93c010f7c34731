package com.cysavik.di.services;

import android.content.Context;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.map.domain.ReverseGeocoder;
import com.cysavik.map.domain.RouteLoader;

import dagger.Module;
import dagger.Provides;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@Module
public final class MapModule {

    /**
     * CysavikApp.getInstance() must already be set. A new Scheduler over commonPool is created on
     * each call, alongside the main-thread scheduler.
     */
    @Provides
    public static RouteLoader provideMapRepository(final ApiService apiClient){
        return new RouteLoader(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(), apiClient);
    }

    @Provides
    public static ReverseGeocoder provideMapDataSource(final Context context){
        // Same pool and main-thread scheduler as provideMapRepository, plus the Context.
        return new ReverseGeocoder(context, Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread());
    }
}
