package com.cysavik.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.cysavik.util.contacts.ContactSyncer;

/**
 * The contacts sync adapter of the "com.cysavik.messenger" account (res/xml/sync_contacts.xml).
 * The system runs it while the account is syncable for contacts (switched on once contacts may be
 * read): a sync sends the phonebook to the server and adds the users found as raw contacts.
 */
public class ContactsSyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    private static final class SyncAdapter extends AbstractThreadedSyncAdapter {

        SyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                                  SyncResult syncResult) {
            ContactSyncer.SyncerHolder.getInstance().updateContactsPhoneList(false);
        }
    }
}
