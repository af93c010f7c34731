package com.cysavik.asynctask.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.asynctask.blacklist.BlacklistLoader;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Follow a user (FollowBlacklistTask), blacklist and un-blacklist them. */
@RunWith(RobolectricTestRunner.class)
public class FollowBlacklistTaskTest {

    private long me;
    private User friend;

    @Before
    public void signIn() {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+1561" + (System.nanoTime() % 10000000));
        me = server.userIdOf(token);
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(me);
        friend = new User();
        friend.setId(server.userIdOf(server.signInByPhone("+1562" + (System.nanoTime() % 10000000))));
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(friend);
    }

    /** Runs main-thread callbacks until the counter moves (bounded). */
    private static void awaitCount(AtomicInteger counter) throws InterruptedException {
        for (int i = 0; i < 400 && counter.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static boolean listed(List<User> users, long id) {
        for (User u : users) if (u.getId() == id) return true;
        return false;
    }

    @Test
    public void followThenBlacklistAndBack() throws Exception {
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        FollowedUserRepository.addChannelContact(ok::incrementAndGet, failed::incrementAndGet, friend, failed::incrementAndGet);
        awaitCount(ok);
        assertEquals(1, ok.get());
        assertEquals(0, failed.get());
        assertTrue(friend.isFollowed());
        assertTrue(listed(ApiService.getInstance().getUserFollowing(me), friend.getId()));

        AtomicInteger added = new AtomicInteger();
        BlacklistLoader.addToBlacklist(added::incrementAndGet, friend);
        awaitCount(added);
        assertTrue(listed(ApiService.getInstance().getBlacklist(), friend.getId()));
        assertTrue(CacheDatabase2.getCallbacks().getUserDao().load(friend.getId()).getBlacklisted());

        AtomicInteger removed = new AtomicInteger();
        BlacklistLoader.removeFromBlacklist(removed::incrementAndGet, friend);
        awaitCount(removed);
        assertFalse(listed(ApiService.getInstance().getBlacklist(), friend.getId()));
        assertFalse(CacheDatabase2.getCallbacks().getUserDao().load(friend.getId()).getBlacklisted());
    }

    @Test
    public void followOfUnknownUserCallsErrorAndStoresNothing() throws Exception {
        User nobody = new User();
        nobody.setId(-5L);
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger blacklist = new AtomicInteger();
        AtomicInteger error = new AtomicInteger();
        new FollowBlacklistTask(ok::incrementAndGet, blacklist::incrementAndGet, error::incrementAndGet)
                .executeOnAppExecutor(new User[]{nobody});
        awaitCount(error);
        assertEquals(1, error.get());
        assertEquals(0, ok.get() + blacklist.get());
        assertFalse(nobody.isFollowed());
    }
}
