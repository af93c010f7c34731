package com.cysavik.util.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** An address-book change asks for a contacts sync of the app's account, at most once in 5 s. */
@RunWith(RobolectricTestRunner.class)
public class ContactsObserverTest {

    private final Account account = new Account("Cysavik", "com.cysavik.messenger");

    @Before
    public void watchAddressBook() {
        com.cysavik.app.DelayedStartup.await();
        TinyDbWrap.getInstance().clearAll();
        AddressBook.install().add(1, "Ann", 1000, "+1 202 555 0601");
        AccountManager.get(CysavikApp.getInstance()).addAccountExplicitly(account, null, null);
        // as the main screen does once it may read contacts
        CysavikApp app = CysavikApp.getInstance();
        app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, app.errorReporter);
    }

    private static void addressBookChanged() {
        CysavikApp.getInstance().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Test
    public void changeRequestsOneExpeditedSyncAndAFreshUpload() {
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        TinyDbWrap.getInstance().putLong("asfhffbbrt84", 5000L);
        addressBookChanged();
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertEquals(-1L, TinyDbWrap.getInstance().getLastPhonesSentTime());
        addressBookChanged();
        assertEquals(1, status.syncRequests);
    }

    /** The account as added before the contacts permission (not syncable) is not synced. */
    @Test
    public void notSyncableAccountIsNotSynced() {
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        TinyDbWrap.getInstance().putLong("asfhffbbrt84", 5000L);
        addressBookChanged();
        assertEquals(-1L, TinyDbWrap.getInstance().getLastPhonesSentTime());
        assertEquals(0, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests);
    }
}
