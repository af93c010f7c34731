/*
 * Binds QRCodeDialog, built from a QrCodeGenerator, and includes ArBaseModule and ProfileModule so
 * that ProfileModule's generator binding is available wherever this module is installed.
 */
package com.cysavik.di;

import com.cysavik.di.ar.ArBaseModule;
import com.cysavik.qrcode.encoding.QrCodeGenerator;
import com.cysavik.qrcode.ui.QRCodeDialog;

import dagger.Module;
import dagger.Provides;

@Module(
    includes = {
        ArBaseModule.class,
        ProfileModule.class
    }
)
public final class QrCodeUiModule {

    @Provides
    public static QRCodeDialog provideQrCodeUi(QrCodeGenerator qrCodeGenerator) {
        return new QRCodeDialog(qrCodeGenerator);
    }
}
