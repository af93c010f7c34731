package com.cysavik.data_layer.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.StoryModel;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.presentation.ui.ProfileFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;
import stubserver.StubServer;

/** The rules the stories strip rests on: grouping and order, and what a refresh keeps. */
@RunWith(RobolectricTestRunner.class)
public class StoryRepositoryTest {

    private StubServer server;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        server = TestServer.get();
        String me = TestServer.signIn("+12025550535");
    }

    private static StoryModel stored(String type, String id, long ownerId, long updated, boolean played) {
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(new User(ownerId));
        StoryModel s = new StoryModel(null, type, id, "image", ownerId, played, updated, updated);
        s.generateLocalId();
        CacheDatabase2.getCallbacks().getStoryModelDao().insertOrReplace(s);
        return s;
    }

    private static StoryModel ofOwner(List<StoryModel> stories, long ownerId) {
        for (StoryModel s : stories) if (s.getOwnerId() == ownerId && "profile".equals(s.getType())) return s;
        throw new AssertionError("no story of " + ownerId);
    }

    @Test
    public void stripShowsArFirstThenUnplayedNewestFirstOnePerOwner() {
        long now = System.currentTimeMillis();
        stored("profile", "1", 11, now - 1000, true);
        stored("profile", "2", 12, now - 2000, false);
        stored("profile", "3", 12, now - 1500, false);
        stored("profile", "4", 13, now - 2500, false);
        AtomicReference<StoriesLoader.StoriesResult> shown = new AtomicReference<>();
        new StoriesLoader(Schedulers.trampoline(), Schedulers.trampoline(), new StoryRepository(ApiService.getInstance()))
                .subscribe(new StoriesLoader.Params(StoryProvider.DB), shown::set);
        List<StoryModel> stories = shown.get().getStories();
        assertEquals(4, stories.size());
        assertEquals("create_ar", stories.get(0).getType());
        assertEquals(Long.valueOf(12), stories.get(1).getOwnerId());
        assertEquals(Long.valueOf(13), stories.get(2).getOwnerId());
        assertEquals(Long.valueOf(11), stories.get(3).getOwnerId());
    }

    @Test
    public void refreshDropsStoriesTheServerNoLongerHasAndKeepsWhatWasWatched() {
        String friend = server.signInByPhone("+12025550536");
        long friendId = server.userIdOf(friend);
        ProfileFragmentTest.postPicture(friend);
        StoryModel gone = stored("message", "gone", friendId, System.currentTimeMillis(), false);
        StoryRepository repository = new StoryRepository(ApiService.getInstance());
        StoryModel story = ofOwner(repository.getStories(StoryProvider.API, true, null).blockingFirst().getStories(), friendId);
        repository.setViewedStory(story.getLocalId()).blockingFirst();

        // the server knows nothing of it being watched: a later refresh keeps it played
        List<StoryModel> again = new StoryRepository(ApiService.getInstance())
                .getStories(StoryProvider.API, true, null).blockingFirst().getStories();
        assertTrue(ofOwner(again, friendId).getPlayed());
        assertTrue(CacheDatabase2.getCallbacks().getStoryModelDao().load(story.getLocalId()).getPlayed());
        assertNull(CacheDatabase2.getCallbacks().getStoryModelDao().load(gone.getLocalId()));
    }
}
