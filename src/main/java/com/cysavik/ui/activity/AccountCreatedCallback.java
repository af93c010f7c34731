/*
 * Completion callback for the contacts account added in MainActivity.requestContactsAccount. It
 * reads the future's result only to surface failures, and prints the stack trace of any exception
 * that reading throws.
 */
package com.cysavik.ui.activity;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

final class AccountCreatedCallback implements AccountManagerCallback<Bundle> {
    final MainActivity activity;

    AccountCreatedCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> result) {
        try {
            result.getResult();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
