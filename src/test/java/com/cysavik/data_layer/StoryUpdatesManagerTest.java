package com.cysavik.data_layer;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.StoryProvider;
import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.database2.StoryModel;
import com.cysavik.database2.StoryModelDao;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.presentation.ui.ProfileFragmentTest;
import com.cysavik.ui.activity.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** A friend's new post becomes a story, announced over the user socket; viewing it marks it played. */
@RunWith(RobolectricTestRunner.class)
public class StoryUpdatesManagerTest {

    private StubServer server;

    @Before
    public void signIn() throws Exception {
        DelayedStartup.await();
        server = TestServer.get();
        String me = TestServer.signIn("+12025550530");
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(ApiService.getInstance().getUser(server.userIdOf(me)));
    }

    private static StoryModel storyOf(List<StoryModel> stories, long ownerId) {
        for (StoryModel s : stories) if ("profile".equals(s.getType()) && s.getOwnerId() == ownerId) return s;
        return null;
    }

    @Test
    public void friendsNewPostArrivesAsAStoryOverTheSocket() {
        SocketNotificationManager sockets = CysavikApp.getInstance().getAppModel();
        sockets.onBecameForeground();
        waitFor(() -> sockets.systemSocketConnected);
        List<StoriesLoader.StoriesResult> published = new CopyOnWriteArrayList<>();
        ChatRepository.getInstance().dataSource.getUpdatedStoriesFlowable().subscribe(published::add);

        String friend = server.signInByPhone("+12025550531");
        ProfileFragmentTest.postPicture(friend);
        long friendId = server.userIdOf(friend);
        waitFor(() -> !published.isEmpty() && storyOf(published.get(published.size() - 1).getStories(), friendId) != null);
        StoryModel story = storyOf(published.get(published.size() - 1).getStories(), friendId);
        assertEquals("image", story.getContentType());
        // kept for the chat list's stories strip
        assertTrue(CacheDatabase2.getCallbacks().getStoryModelDao().load(story.getLocalId()) != null);
    }

    @Test
    public void openingTheOwnersProfileFromTheStoryMarksItPlayed() {
        String friend = server.signInByPhone("+12025550532");
        long friendId = server.userIdOf(friend);
        ProfileFragmentTest.postPicture(friend);
        List<StoryModel> stories = new StoryRepository(ApiService.getInstance())
                .getStories(StoryProvider.API, true, null).blockingFirst().getStories();
        StoryModel story = storyOf(stories, friendId);
        assertTrue(story.getPlayed() == null || !story.getPlayed());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("jqoievnzmnka", friendId).putExtra("sdfsfdsdfsdfkj25", story.getLocalId());
        Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        StoryModelDao dao = CacheDatabase2.getCallbacks().getStoryModelDao();
        waitFor(() -> Boolean.TRUE.equals(dao.load(story.getLocalId()).getPlayed()));
    }
}
