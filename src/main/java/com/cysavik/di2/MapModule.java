/*
 * Wires the AR city map for Dagger. It makes a PinSaver on the app's common pool and main thread,
 * then combines it with a ReverseGeocoder and a RouteLoader into an ARCityPresenter.
 */
package com.cysavik.di2;

import com.cysavik.app.CysavikApp;

import dagger.Provides;

/**
 * The second include is the MapModule in the services package, which is a different class from
 * this one despite the shared simple name.
 */
@dagger.Module(includes = {BaseModule2.class, com.cysavik.di.services.MapModule.class})
public abstract class MapModule {

    @Provides
    public static com.cysavik.map.ui.ARCityPresenter provideMapPresenter(
            com.cysavik.map.domain.PinSaver interactor,
            com.cysavik.map.domain.ReverseGeocoder domain,
            com.cysavik.map.domain.RouteLoader repository
    ) {
        return new com.cysavik.map.ui.ARCityPresenter(interactor, domain, repository);
    }

    // Needs CysavikApp.getInstance() to be available, because its commonPool executor becomes the
    // first scheduler.
    @Provides
    public static com.cysavik.map.domain.PinSaver provideMapInteractor(
            com.cysavik.api.ApiService service
    ) {
        return new com.cysavik.map.domain.PinSaver(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(),
                service
        );
    }

}
