package com.cysavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.exception.BlacklistException;
import com.cysavik.api.exception.NoNetworkException;
import com.cysavik.api.exception.TooManyRequestsException;
import com.cysavik.api.exception.WrongCodeException;
import com.cysavik.api.response.MessagePage;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The REST client as the app uses it, against the server stand-in: phone sign-in, a text read back
 * on the other side, and the error replies that the jobs rest on, each mapped to its exception.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private StubServer server;
    private ApiService api;

    @Before
    public void setUp() {
        server = TestServer.get();
        api = ApiService.getInstance();
    }

    /** Signs in as a phone's owner through the app's calls and keeps the session as the app does. */
    private AuthSession signIn(String phone) throws Exception {
        api.sendAuthCode(phone);
        AuthSession session = api.confirmAuthCode(phone, server.codeSentTo(phone));
        TinyDbWrap.getInstance().setAuthToken(session.token);
        TinyDbWrap.getInstance().setUserId(session.id);
        return session;
    }

    private static void actAs(String token) {
        TinyDbWrap.getInstance().setAuthToken(token);
    }

    @Test
    public void phoneCodeSignInGivesASessionAndTheSelfUser() throws Exception {
        AuthSession session = signIn("+447000100001");
        assertTrue(session.isValid());
        assertTrue(session.isNew);
        User self = api.getUserSelfAsync().blockingGet();
        assertEquals(session.id, (long) self.getId());
        assertEquals("+447000100001", self.getPhone());
    }

    @Test
    public void rxFormRunsOnTheCommonPoolAndAnswersOnTheMainThread() throws Exception {
        AuthSession session = signIn("+447000100010");
        // every thread of the pool busy, so the call waits in its queue as under load
        NamedThreadPoolExecutor pool = CysavikApp.getInstance().commonPool;
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < pool.getCorePoolSize(); i++) pool.execute(() -> awaitQuietly(busy));
        AtomicReference<User> self = new AtomicReference<>();
        AtomicReference<Thread> answeredOn = new AtomicReference<>();
        ApiService.subscribeOnIo(api.getUserSelfAsync(), user -> {
            answeredOn.set(Thread.currentThread());
            self.set(user);
        }, error -> fail(String.valueOf(error)));
        busy.countDown();
        long end = System.currentTimeMillis() + 20000;
        while (self.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(self.get());
        assertEquals(session.id, (long) self.get().getId());
        assertEquals(Looper.getMainLooper().getThread(), answeredOn.get());
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    public void textPostedByOneUserIsReadByTheOtherOverRest() throws Exception {
        String bob = server.signInByPhone("+447000100003");
        signIn("+447000100002");
        Chat chat = api.createTwosomeChat(server.userIdOf(bob));
        JsonObject posted = api.postTextToChat(chat.getId(), "hello Bob", System.currentTimeMillis());
        String id = posted.get("id").getAsString();

        actAs(bob);
        List<Message> history = api.getMessages(chat.getId(), 20, null);
        assertEquals(1, history.size());
        assertEquals(id, history.get(0).getId());
        assertEquals("hello Bob", history.get(0).getText());
        MessagePage page = api.getAllMessages(0);
        boolean listed = false;
        for (Message m : page.results) listed |= id.equals(m.getId()) && "hello Bob".equals(m.getText());
        assertTrue(listed);
    }

    @Test
    public void codeErrorsMapToWrongCodeAndTooManyRequests() throws Exception {
        String phone = "+447000100004";
        api.sendAuthCode(phone);
        String code = server.codeSentTo(phone);
        try {
            api.confirmAuthCode(phone, code.equals("0000") ? "0001" : "0000");
            fail("a wrong code was accepted");
        } catch (WrongCodeException expected) {
        }
        api.sendAuthCode(phone);
        api.sendAuthCode(phone);
        // a fourth request within the minute: refused by sendAuthCode's own 429 check...
        try {
            api.sendAuthCode(phone);
            fail("a fourth code request was accepted");
        } catch (TooManyRequestsException expected) {
            assertEquals(ApiResultType.TOO_MANY_REQUEST, expected.getApiResultType());
        }
        // ...and by toApiException, which carries the server's wait, on the phone-call request
        try {
            api.requestPhoneCall(phone);
            fail("a phone call request was accepted");
        } catch (TooManyRequestsException expected) {
            assertTrue(Double.parseDouble(expected.getWaitTime()) > 0);
        }
    }

    @Test
    public void noNetworkFailsBeforeAnyRequest() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            api.sendAuthCode("+447000100005");
            fail("sent without a network");
        } catch (NoNetworkException expected) {
        }
        assertEquals(null, server.codeSentTo("+447000100005"));
    }

    @Test
    public void nonAdminExcludingAMemberIsRefusedAsBlacklist() throws Exception {
        String bob = server.signInByPhone("+447000100007");
        String carol = server.signInByPhone("+447000100008");
        signIn("+447000100006");
        User bobUser = api.getUser(server.userIdOf(bob));
        User carolUser = api.getUser(server.userIdOf(carol));
        Chat group = api.createChat("trio", null, new ArrayList<>(Arrays.asList(bobUser, carolUser)));

        actAs(carol);
        Throwable error = api.excludeUserFromChatAsync(group.getId(), bobUser).test()
                .awaitDone(5, TimeUnit.SECONDS).errors().get(0);
        assertTrue(String.valueOf(error), error instanceof BlacklistException);
        actAs(bob);
        assertEquals(3, api.getChatById(group.getId()).getUserList().size());
    }
}
