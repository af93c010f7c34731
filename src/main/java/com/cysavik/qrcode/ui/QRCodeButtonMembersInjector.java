/*
 * Sets the qrCodeDialog field of a QRCodeButton, either from the provider given at construction,
 * whose get runs once per injectMembers call, or from a dialog the caller passes to the static
 * injectScanner.
 */
package com.cysavik.qrcode.ui;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class QRCodeButtonMembersInjector implements MembersInjector<QRCodeButton> {
    private Provider<QRCodeDialog> scannerProvider;

    public QRCodeButtonMembersInjector(Provider<QRCodeDialog> scannerProvider) {
        this.scannerProvider = scannerProvider;
    }

    @Override
    public final void injectMembers(QRCodeButton qrCodeButton) {
        qrCodeButton.qrCodeDialog = this.scannerProvider.get();
    }

    public static void injectScanner(QRCodeButton qrCodeButton, QRCodeDialog qrCodeDialog) {
        qrCodeButton.qrCodeDialog = qrCodeDialog;
    }
}
