/*
 * Registers an injector for QRCodeButton in the class-keyed factory map. Its subcomponent is built
 * from QrCodeUiModule.
 */
package com.cysavik.di;

import android.view.View;

import com.cysavik.qrcode.ui.QRCodeButton;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;
import dagger.Module;
import dagger.Subcomponent;
import dagger.android.AndroidInjector;

@Module(subcomponents = QRCodeButtonBindingModule.QRCodeButtonSubcomponent.class)
public abstract class QRCodeButtonBindingModule {

  /**
   * Private so the module is never instantiated.
   */
  private QRCodeButtonBindingModule() {
  }

  /**
   * Keys the builder by QRCodeButton. The map is looked up by exact runtime class, so a subclass
   * of the button is not matched.
   */
  @Binds
  @IntoMap
  @ClassKey(QRCodeButton.class)
  abstract AndroidInjector.Factory<?>
  bindBuilder(QRCodeButtonSubcomponent.QRCodeButtonSubcomponentBuilder builder);

  /**
   * QrCodeUiModule is not imported, so it resolves from com.cysavik.di.
   */
  @Subcomponent(modules = QrCodeUiModule.class)
  public interface QRCodeButtonSubcomponent extends AndroidInjector<QRCodeButton> {
    /**
     * Generated builder; create(button) seeds the QRCodeButton instance and then builds the
     * subcomponent.
     */
    @Subcomponent.Builder
    abstract class QRCodeButtonSubcomponentBuilder
        extends AndroidInjector.Builder<QRCodeButton> {
    }
  }
}
