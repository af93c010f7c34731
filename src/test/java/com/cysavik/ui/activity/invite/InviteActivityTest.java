package com.cysavik.ui.activity.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    private long me;

    @Before
    public void signIn() {
        com.cysavik.app.DelayedStartup.await();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+12025550540");
        TinyDbWrap.getInstance().setAuthToken(token);
        me = server.userIdOf(token);
        TinyDbWrap.getInstance().setUserId(me);
    }

    private static InviteActivity open() {
        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** An app on the device that takes shared text. */
    private static void installTextApp(String pkg) {
        ComponentName app = new ComponentName(pkg, pkg + ".ShareActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        pm.addIntentFilterForActivity(app, filter);
    }

    /** The share button offers the apps that take text, each given my invite link. */
    @Test
    public void shareButtonSendsMyInviteLink() {
        installTextApp("org.example.chat");
        InviteActivity activity = open();
        activity.findViewById(R.id.invite_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.chat", send.getComponent().getPackageName());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(String.valueOf(text), text != null && text.contains(CysavikApp.getInstance().getShareUrl() + me));
    }

    private static com.cysavik.ui.adapter.blacklist.ContactsAdapter contactsOf(InviteActivity activity) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.ui_activity_invite_contacts_list);
        return (com.cysavik.ui.adapter.blacklist.ContactsAdapter) list.getAdapter();
    }

    /** Search: a typed name finds that person on the server; the field's Close clears the field and the result. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void typedNameFindsPeopleAndEmptyFieldClearsThem() throws Exception {
        long joanna = TestServer.get().registerEmailAccount("joanna540@example.org", "secret", "Joanna Invitee");
        InviteActivity activity = open();
        android.widget.EditText search = activity.findViewById(R.id.search_edit_text);
        android.widget.ImageView icon = activity.findViewById(R.id.search_icon);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(icon, R.drawable.ic_search);
        search.setText("j");
        search.append("oanna invitee");
        com.cysavik.ui.adapter.blacklist.ContactsAdapter adapter = contactsOf(activity);
        for (int i = 0; i < 400 && (adapter.users == null || adapter.users.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.users.size());
        assertEquals((Long) joanna, adapter.users.get(0).getId());
        assertEquals("joanna invitee", adapter.searchQuery);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(icon, R.drawable.ic_close_white_24dp);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(icon);
        assertEquals("", search.getText().toString());
        assertTrue(adapter.users.isEmpty());
        assertEquals("", adapter.searchQuery);
    }

    private static com.cysavik.database2.PhoneContact contact(String name, String... phones) {
        com.cysavik.database2.PhoneContact contact = new com.cysavik.database2.PhoneContact(7L);
        contact.setDisplay_name(name);
        for (String phone : phones) contact.addPhone(phone);
        return contact;
    }

    /** SMS invite: a contact with one number gets an SMS with the invite text and link;
     *  one with several numbers is asked which number first. */
    @Test
    public void contactGetsInviteSmsOnTheChosenNumber() {
        InviteActivity activity = open();
        String link = CysavikApp.getInstance().getShareUrl();
        com.cysavik.util.contacts.ShareHelper.getInstance().showPhoneChooser(activity, contact("Ann", "+12025550541"));
        Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("smsto:" + android.net.Uri.encode("+12025550541"), sms.getDataString());
        assertEquals(activity.getString(R.string.user_invite_body_message) + " " + link, sms.getStringExtra("sms_body"));

        com.cysavik.util.contacts.ShareHelper.getInstance().showPhoneChooser(activity, contact("Bob", "+12025550542", "+12025550543"));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof android.support.v7.app.AlertDialog);
        android.widget.ListView numbers = ((android.support.v7.app.AlertDialog) shown).getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        shadowOf(numbers).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        sms = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("smsto:" + android.net.Uri.encode("+12025550543"), sms.getDataString());
    }

    /** The user found by name shows in a row of its own, apart from Skip, without call buttons or an invite; a name nobody has says nobody was found; Skip closes. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void foundUserRowReadsApartFromSkip() throws Exception {
        TestServer.get().registerEmailAccount("kirill540@example.org", "secret", "Kirill Invitee");
        // (opened as the tests above open it: the new chat screen's invite control, its way in, lies off its toolbar)
        InviteActivity activity = open();

        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.search_edit_text));
        ((android.widget.EditText) activity.findViewById(R.id.search_edit_text)).setText("kirill invitee");
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.ui_activity_invite_contacts_list);
        android.view.View row = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                android.widget.TextView name = list.getChildAt(i).findViewById(R.id.ui_fragment_contacts_item_user_display_name);
                if (name != null && "Kirill Invitee".contentEquals(name.getText()) && name.isShown()) return list.getChildAt(i);
            }
            return null;
        });
        com.cysavik.app.AppStartTest.show("invite-found", activity);
        org.junit.Assert.assertNotNull("the found user's row shows", row);
        android.graphics.Rect rowShown = new android.graphics.Rect();
        android.graphics.Rect skipShown = new android.graphics.Rect();
        assertTrue(row.getGlobalVisibleRect(rowShown));
        assertTrue("Skip shows", activity.findViewById(R.id.continue_layout).getGlobalVisibleRect(skipShown));
        assertTrue("the row lies apart from Skip", !android.graphics.Rect.intersects(rowShown, skipShown));
        org.junit.Assert.assertFalse("no call buttons", row.findViewById(R.id.call_layout).isShown());
        org.junit.Assert.assertFalse("no invite", row.findViewById(R.id.contact_item_user_invite).isShown());

        // a name nobody has: the list says so
        ((android.widget.EditText) activity.findViewById(R.id.search_edit_text)).setText("nobody has this name");
        android.widget.TextView none = com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> {
            android.widget.TextView words = list.findViewById(R.id.no_result);
            return words != null && words.isShown() && words.getGlobalVisibleRect(new android.graphics.Rect()) ? words : null;
        });
        com.cysavik.app.AppStartTest.show("invite-nobody", activity);
        org.junit.Assert.assertNotNull("the empty search says so", none);
        assertEquals(activity.getString(R.string.global_search_nobody_found), none.getText().toString());

        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.continue_layout));
        assertTrue(activity.isFinishing());
    }
}
