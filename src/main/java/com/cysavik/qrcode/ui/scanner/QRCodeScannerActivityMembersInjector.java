/*
 * Sets the fields of a QRCodeScannerActivity from two providers. injectMembers calls get once on
 * each provider, storing a fragment DispatchingAndroidInjector in mFragmentInjector and a
 * QRCodeDialog in qrCodeDialog. The static injectScannerController sets only the dialog field,
 * from a value the caller supplies.
 */
package com.cysavik.qrcode.ui.scanner;

import android.support.v4.app.Fragment;

import com.cysavik.qrcode.ui.QRCodeDialog;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class QRCodeScannerActivityMembersInjector implements MembersInjector<QRCodeScannerActivity> {
    private Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider;
    private Provider<QRCodeDialog> scannerControllerProvider;

    public QRCodeScannerActivityMembersInjector(
            Provider<DispatchingAndroidInjector<Fragment>> fragmentInjectorProvider,
            Provider<QRCodeDialog> scannerControllerProvider) {
        this.fragmentInjectorProvider = fragmentInjectorProvider;
        this.scannerControllerProvider = scannerControllerProvider;
    }

    @Override
    public final void injectMembers(QRCodeScannerActivity activity) {
        activity.mFragmentInjector = this.fragmentInjectorProvider.get();
        activity.qrCodeDialog = this.scannerControllerProvider.get();
    }

    /**
     * Leaves mFragmentInjector as it is, unlike injectMembers.
     */
    public static void injectScannerController(QRCodeScannerActivity activity, QRCodeDialog qrCodeDialog) {
        activity.qrCodeDialog = qrCodeDialog;
    }
}
