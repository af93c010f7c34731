/*
 * Watches the contacts provider and, after a change, writes contact-sync markers into preferences
 * and may start a contacts sync for the app's account. onChange stops at once when the shared
 * ContactSyncer singleton reports userFound. It then limits work to one pass per five seconds,
 * using a timestamp kept in TinyDbWrap. Each pass writes -1 markers, checking contacts updated
 * since the last sync where the platform allows it. Unless ContactSyncer already has
 * needUpdateRawContacts set, it then asks the sync framework for an expedited manual sync of the
 * first account of type com.cysavik.messenger.
 */
package com.cysavik.util.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;

public final class ContactsObserver extends ContentObserver {

    /**
     * Passing no Handler makes the framework call onChange directly on the thread that delivers
     * the notification, instead of posting it to a looper.
     */
    public ContactsObserver() {
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (ContactSyncer.SyncerHolder.getInstance().userFound) return;
        // Example: a stored 10000 and a current 13000 differ by 3000, so the change is dropped; at
        // 16000 the gap is 6000 and the pass runs. Math.abs also lets a pass run when the clock
        // has moved back by more than five seconds.
        if (Math.abs(System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("sdfsdgfjlsdwwtypsdferv", 0L)) > 5000){
            // The timestamp is saved before the work, so changes that arrive during this pass fall
            // inside the window and are skipped.
            TinyDbWrap.TinyDbHolder.getInstance().putLong("sdfsdgfjlsdwwtypsdferv", System.currentTimeMillis());
            ContentResolver cr = CysavikApp.getInstance().getContentResolver();
            int androidVersion = android.os.Build.VERSION.SDK_INT;
            // CONTACT_LAST_UPDATED_TIMESTAMP exists only from API 18, so older devices skip the
            // query and set the marker unconditionally.
            if (androidVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                String where = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
                String[] params = new String[] { String.valueOf(TinyDbWrap.TinyDbHolder.getInstance().getLastContactsSyncTime()) };
                Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, where, params, ContactsContract.Contacts.DISPLAY_NAME + " asc");
                // No contact changed after the last sync time, so the marker under this key is set
                // to -1.
                if (cursor.getCount() == 0) {
                    TinyDbWrap.TinyDbHolder.getInstance().putLong("hdfknvsdfn887784", -1);
                }
                cursor.close();
                TinyDbWrap.TinyDbHolder.getInstance().putLong("asfhffbbrt84", -1);
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().putLong("hdfknvsdfn887784", -1);
            }
            if (!ContactSyncer.SyncerHolder.getInstance().needUpdateRawContacts) {
                new StringBuilder("onChange ContactsHelper.getInstance().isNeedUpdateRawContacts() = ").append(ContactSyncer.SyncerHolder.getInstance().needUpdateRawContacts);
                Account[] cysavikAccount = AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger");
                // getIsSyncable returns 0 when contacts sync is switched off for the account; then
                // no sync is requested and completed is left unchanged.
                if (cysavikAccount.length != 0 && ContentResolver.getIsSyncable(cysavikAccount[0], ContactsContract.AUTHORITY) == 0) {
                    new StringBuilder("onChange cysavikAccount.length = ").append(cysavikAccount.length).append(" ContentResolver.getIsSyncable(cysavikAccount[0], ContactsContract.AUTHORITY) = ").append(ContentResolver.getIsSyncable(cysavikAccount[0], ContactsContract.AUTHORITY));
                    return;
                }
                if (cysavikAccount.length != 0) {
                    ContactSyncer.SyncerHolder.getInstance().completed = true;
                    Bundle bundle = new Bundle();
                    // MANUAL makes the sync ignore the auto-sync setting and backoff, and
                    // EXPEDITED puts it ahead of queued syncs.
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    ContentResolver.requestSync(AccountManager.get(CysavikApp.getInstance()).getAccountsByType("com.cysavik.messenger")[0], ContactsContract.AUTHORITY, bundle);
                }
            }
        }
    }
}
