package com.cysavik.asynctask.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.User;
import com.cysavik.listeners.ApiCallback;
import com.cysavik.model.blacklist.ListHolder;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.contacts.AddressBook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The address book is read, uploaded to the server (phonebook) and matched people are linked. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncerTest {

    private StubServer server;
    private final List<ListHolder> pages = new ArrayList<>();
    private final List<ApiException> errors = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        com.cysavik.app.DelayedStartup.await();
        server = TestServer.get();
        TinyDbWrap.getInstance().clearAll();
        String token = server.signInByPhone("+12025550600");
        TinyDbWrap.getInstance().setAuthToken(token);
        long me = server.userIdOf(token);
        TinyDbWrap.getInstance().setUserId(me);
        // the signed-in user's row, as the sign-in stores it (the sync checks for it)
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(me));
        TinyDbWrap.getInstance().setCountry("US");
    }

    /** Runs the sync the way the invite screen starts it, and waits (at most 20 s) until it has ended. */
    private void sync() throws Exception {
        com.cysavik.util.contacts.ContactSyncer syncer = com.cysavik.util.contacts.ContactSyncer.SyncerHolder.getInstance();
        syncer.listener = new ApiCallback() {
            @Override public void onSuccess(ListHolder listHolder) { pages.add(listHolder); }
            @Override public void onError(ApiException e) { errors.add(e); }
        };
        syncer.getPhoneContacts(false);
        java.util.concurrent.ThreadPoolExecutor pool = CysavikApp.getInstance().commonPool;
        for (int i = 0; i < 400 && (ContactSyncer.isSyncing() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhoneContact stored(String name) {
        for (PhoneContact c : CacheDatabase2.getCallbacks().getPhoneContactDao().loadAll()) {
            if (name.equals(c.getDisplay_name())) return c;
        }
        return null;
    }

    /** A person in the address book who uses the app is found through the server and linked. */
    @Test
    public void addressBookPeopleOnTheServerAreLinked() throws Exception {
        long ann = server.userIdOf(server.signInByPhone("+12025550601"));
        AddressBook.install().add(1, "Ann", 1000, "+1 202 555 0601").add(2, "Zed", 1000, "+1 202 555 0699");
        sync();
        assertTrue(errors.toString(), errors.isEmpty());
        User found = null;
        for (ListHolder page : pages) {
            if (page.position == 4) found = (User) page.items.get(0);
        }
        assertEquals((Long) ann, found.getId());
        assertEquals((Long) ann, stored("Ann").getUser_rel_id());
        assertEquals((Long) (-1L), stored("Zed").getUser_rel_id());
        assertEquals("Ann", CacheDatabase2.getCallbacks().getUserDao().load(ann).getLocalName());
        assertTrue(TinyDbWrap.getInstance().getBoolean("lkfjglkdj2glklksgj5986", false));
    }

    /** Numbers are put in international form from the saved country; service codes and too short ones are dropped. */
    @Test
    public void numbersAreNormalisedAndBadOnesDropped() throws Exception {
        AddressBook.install().add(1, "Local", 1000, "(202) 555-0602", "*100#")
                .add(2, "Service", 1000, "*100#", "123");
        sync();
        assertEquals("[+12025550602]", stored("Local").getPhoneArray().toString());
        assertEquals(null, stored("Service"));
    }

    /** Error path: without a network the upload fails and the screen is told, but the contacts are kept. */
    @Test
    public void withoutNetworkTheErrorIsReportedAndContactsKept() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) CysavikApp.getInstance()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AddressBook.install().add(1, "Ann", 1000, "+1 202 555 0601");
        sync();
        assertEquals(1, errors.size());
        assertEquals("NETWORK_ERROR", errors.get(0).getApiResultType().name());
        assertNotNull(stored("Ann"));
    }

    /** Address-book rows: a linked person gets the app's chat and call rows under the app's account. */
    @Test
    public void linkedPeopleGetTheAppsRowsInTheAddressBook() throws Exception {
        long ann = server.userIdOf(server.signInByPhone("+12025550601"));
        AddressBook book = AddressBook.install().add(1, "Ann", 1000, "+1 202 555 0601");
        sync();
        com.cysavik.util.contacts.ContactSyncer.SyncerHolder.getInstance().setNeedUpdateRawContacts(true);
        sync();
        List<ContentValues> raw = book.rows("raw_contacts");
        assertEquals(1, raw.size());
        assertEquals("com.cysavik.messenger", raw.get(0).getAsString("account_type"));
        assertEquals(String.valueOf(ann), raw.get(0).getAsString("sync1"));
        List<String> kinds = new ArrayList<>();
        for (ContentValues row : book.rows("data")) kinds.add(row.getAsString("mimetype"));
        assertTrue(kinds.toString(), kinds.contains("vnd.android.cursor.item/com.cysavik.chat")
                && kinds.contains("vnd.android.cursor.item/com.cysavik.video_call"));
        // a later pass finds the rows there and writes no second set
        com.cysavik.util.contacts.ContactSyncer.SyncerHolder.getInstance().setNeedUpdateRawContacts(true);
        sync();
        assertEquals(1, book.rows("raw_contacts").size());
    }
}
