package com.cysavik.asynctask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.invite.InviteActivity;
import com.cysavik.ui.adapter.blacklist.ContactsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTaskTest {

    /** Typing part of a name in the people search finds that user on the server. */
    @Test
    public void typedNameFindsTheUser() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550001311");
        String other = server.signInByPhone("+15550001312");
        Request name = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/users/self/")
                .header("Authorization", "Token " + other)
                .patch(new FormBody.Builder().add("full_name", "Zelda Quarrington").build()).build();
        new OkHttpClient().newCall(name).execute().close();

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_edit_text)).setText("quarr");
        ContactsAdapter adapter = (ContactsAdapter) ((RecyclerView) activity.findViewById(R.id.ui_activity_invite_contacts_list)).getAdapter();
        boolean found = false;
        for (int i = 0; i < 100 && !found; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (adapter.users != null) {
                for (User u : adapter.users) found |= u.getId() == server.userIdOf(other);
            }
            if (!found) Thread.sleep(50);
        }
        assertTrue(found);
    }
}
