package com.cysavik.di;

import com.cysavik.di.module.BindingAggregateModule;

import com.cysavik.app.CysavikApp;

import dagger.Component;
import dagger.android.AndroidInjectionModule;
import dagger.android.AndroidInjector;

import javax.inject.Singleton;

/**
 * Root singleton component. The listed modules hold every binding reachable from CysavikApp and
 * its subcomponents.
 */
@Component(
    modules = {
      AndroidInjectionModule.class,
      AppInjectionModule.class,
      NetworkModule.class,
      AppModule.class,
      ExecutorModule.class,
      NotificationModule.class,
      ReceiverModule.class,
      SocketNotificationModule.class,
      BindingAggregateModule.class
    }
)
@Singleton
public interface AppComponent
        extends AndroidInjector<CysavikApp> {

    // The builder seeds the graph with the CysavikApp instance, which provideContext then exposes
    // as Context.
    @Component.Builder
    abstract class ARVideoOldEditorModule extends AndroidInjector.Builder<CysavikApp> {
    }

}
