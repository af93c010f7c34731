package com.alsavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.app.DelayedStartup;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.pref.TinyDbWrap;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubserver.StubServer;

/**
 * A video watched by streaming goes through the player's disk cache, after which the
 * message counts as downloaded and its file is the cached one.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDataSourceFactoryTest {

    @Test
    public void aStreamedVideoIsKeptInTheCacheAndCountsAsDownloaded() throws Exception {
        DelayedStartup.await();
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().setAuthToken(server.signInByPhone("+15550005801"));
        byte[] clip = new byte[30_000];
        new Random(58).nextBytes(clip);
        File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(recorded.toPath(), clip);
        String url = ApiService.getInstance().uploadAudio(recorded.getPath(), 3f).get("url").getAsString();

        ChatVideo video = new ChatVideo(5821L);
        video.setUrl(url);
        CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(video);
        Message message = new Message(5821L);
        message.setType("loaded_video");
        message.setVideo(video);
        assertEquals(Message.DownloadedState.NOT_DOWNLOADED, message.getDownloadedState());

        // the player reads the video through the factory's data source
        DataSource source = new CacheDataSourceFactory(RuntimeEnvironment.getApplication()).createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
            read.write(buffer, 0, n);
        }
        source.close();
        assertArrayEquals(clip, read.toByteArray());

        assertEquals(Message.DownloadedState.DOWNLOADED_BY_STREAMING, message.getDownloadedState());
        String cached = message.getPath();
        assertNotNull(cached);
        assertArrayEquals(clip, Files.readAllBytes(new File(cached).toPath()));
    }
}
