/*
 * Connects the system's add-account flow to the app's own session. onCreate branches once on
 * whether a current user exists. With a user, it registers the account and returns its name, type
 * and stored auth token through both the authenticator result and the activity result. Without
 * one, it forwards to sign-in. Both branches finish inside onCreate, so this activity never shows
 * a screen of its own.
 */
package com.cysavik.ui.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.signin.SocialAuthActivity;

/**
 * Account-authenticator entry point. With a signed-in user it adds the "Cysavik" account, sets up
 * contacts sync and returns the account. Without one it opens social sign-in and closes itself.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    /**
     * Assigned only in the signed-in branch of onCreate and stays null otherwise.
     */
    private AccountManager accountManager;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (CurrentUser.getCurrentUserOrReport() != null) {
            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Cysavik");
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.cysavik.messenger");
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(true));

            // Registers the account and enables periodic contacts sync for it
            final Account account = new Account("Cysavik", "com.cysavik.messenger");
            accountManager = AccountManager.get(getApplicationContext());

            // Password and user data are both null. The boolean return is not checked, so an
            // account that already exists does not stop the sync setup below.
            accountManager.addAccountExplicitly(account, null, null);
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
            // addPeriodicSync takes seconds, so 3600 asks for one sync per hour.
            long pollFrequency = 3600;
            ContentResolver.addPeriodicSync(account, ContactsContract.AUTHORITY,
                                            Bundle.EMPTY, pollFrequency);

            // This must be set before finish(), because AccountAuthenticatorActivity sends these
            // extras to the authenticator response from finish().
            this.setAccountAuthenticatorResult(intent.getExtras());
            this.setResult(RESULT_OK, intent);
            this.finish();
        } else {
            // Request code 300. The finish() that follows means this activity does not wait on the
            // stack while sign-in runs.
            startActivityForResult(new Intent(getApplicationContext(), SocialAuthActivity.class),
                                   300);
            this.finish();
        }
    }

}
