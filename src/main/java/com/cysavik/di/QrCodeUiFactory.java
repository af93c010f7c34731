/*
 * Creates QRCodeDialog instances for Dagger. get() pulls a QrCodeGenerator from its provider and
 * passes it to QrCodeUiModule.provideQrCodeUi, while the static create accepts a generator
 * directly.
 */
package com.cysavik.di;

import com.cysavik.qrcode.encoding.QrCodeGenerator;
import com.cysavik.qrcode.ui.QRCodeDialog;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class QrCodeUiFactory implements Factory<QRCodeDialog> {
    private Provider<QrCodeGenerator> qrCodeGeneratorProvider;

    public QrCodeUiFactory(Provider<QrCodeGenerator> qrCodeGeneratorProvider) {
        this.qrCodeGeneratorProvider = qrCodeGeneratorProvider;
    }

    @Override
    public final QRCodeDialog get() {
        // Each get() reads the generator provider first, so the dialog receives whatever that
        // provider yields. The module always constructs a new dialog.
        return Preconditions.checkNotNull(
                QrCodeUiModule.provideQrCodeUi(qrCodeGeneratorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Proxies a call to {@link QrCodeUiModule#provideQrCodeUi}.
     */
    public static QRCodeDialog create(QrCodeGenerator qrCodeGenerator) {
        return Preconditions.checkNotNull(
                QrCodeUiModule.provideQrCodeUi(qrCodeGenerator),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
