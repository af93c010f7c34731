package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.cysavik.R;
import com.cysavik.TestServer;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.forward.AbstractForwardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ForwardMessagePickTest {

    private static ForwardMessageActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForwardMessageActivity.class)
                .putExtra("jqoievnzmnka", 77L);
        ForwardMessageActivity activity = Robolectric.buildActivity(ForwardMessageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void pickedChatIsReturnedWithTheMessageToForward() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550000641");
        Chat chat = ChatRepository.getInstance().fetchChatById(server.userIdOf(server.signInByPhone("+15550000642")));

        ForwardMessageActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        AbstractForwardFragment chats = (AbstractForwardFragment) pager.getAdapter().instantiateItem(pager, 0);
        chats.selectChat(chat);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(1002, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(chat.getId().longValue(), result.getLongExtra("sdew;orijwo;er", 0));
        assertTrue(result.getBooleanExtra("yrsfsfjkdlfnf,zkf,dzhj", false));
        assertEquals(77L, result.getLongExtra("jqoievnzmnka", 0));
    }

    @Test
    public void backFirstClosesTheSearchThenCancelsWithoutAPick() {
        ForwardMessageActivity activity = open();
        activity.findViewById(R.id.menu_item_search).performClick();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
