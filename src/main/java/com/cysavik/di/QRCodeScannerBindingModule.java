/*
 * Registers a dagger-android injector for QRCodeScannerActivity. Its subcomponent is built from
 * CoreAggregateModule, which is imported from the module package.
 */
package com.cysavik.di;

import android.app.Activity;

import com.cysavik.di.module.CoreAggregateModule;
import com.cysavik.qrcode.ui.scanner.QRCodeScannerActivity;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = QRCodeScannerBindingModule.QRCodeScannerSubcomponent.class)
public abstract class QRCodeScannerBindingModule {

  /**
   * Private because Dagger only reads the abstract binding.
   */
  private QRCodeScannerBindingModule() {
  }

  /**
   * Binds the builder into the injector factory map under QRCodeScannerActivity.
   */
  @Binds
  @IntoMap
  @ClassKey(QRCodeScannerActivity.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(QRCodeScannerSubcomponent.QRCodeScannerSubcomponentBuilder builder);

  /**
   * CoreAggregateModule is the sole module; dependencies it does not bind must come from the
   * parent graph.
   */
  @Subcomponent(modules = CoreAggregateModule.class)
  public interface QRCodeScannerSubcomponent extends AndroidInjector<QRCodeScannerActivity> {
    /**
     * Generated builder that seeds the scanner activity and then builds the subcomponent.
     */
    @Subcomponent.Builder
    abstract class QRCodeScannerSubcomponentBuilder
        extends AndroidInjector.Builder<QRCodeScannerActivity> {
    }
  }
}
