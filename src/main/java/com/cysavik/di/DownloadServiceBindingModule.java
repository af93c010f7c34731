/*
 * Registers a dagger-android injector for DownloadService. Its class-keyed map entry leads to a
 * subcomponent built from DownloadModule, which is imported from the services package.
 */
package com.cysavik.di;

import android.app.Service;

import com.cysavik.di.services.DownloadModule;
import com.cysavik.service.download.DownloadService;

import dagger.Binds;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;
import dagger.multibindings.ClassKey;
import dagger.multibindings.IntoMap;

@Module(subcomponents = DownloadServiceBindingModule.DownloadServiceSubcomponent.class)
public abstract class DownloadServiceBindingModule {

  /**
   * Private because Dagger reads only the abstract binding and never creates this module.
   */
  private DownloadServiceBindingModule() {
  }

  /**
   * Adds the builder to the factory map under DownloadService, so that service class is injected
   * through this subcomponent.
   */
  @Binds
  @IntoMap
  @ClassKey(DownloadService.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(DownloadServiceSubcomponent.DownloadServiceSubcomponentBuilder builder);

  /**
   * DownloadModule supplies the service-specific bindings; shared ones come from the parent graph.
   */
  @Subcomponent(modules = DownloadModule.class)
  public interface DownloadServiceSubcomponent extends AndroidInjector<DownloadService> {
    /**
     * Generated builder that seeds the service instance and builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class DownloadServiceSubcomponentBuilder
        extends AndroidInjector.Builder<DownloadService> {
    }
  }
}
