package com.cysavik.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.cysavik.app.CysavikApp;
import com.cysavik.app.DelayedStartup;
import com.cysavik.pref.TinyDbWrap;
import com.dalromex.service.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallSoundPlayerTest {

    private static volatile Thread soundThread;

    /** Waits until the sound pool (one thread, in order) has run what was handed to it, and notes that thread. */
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CysavikApp.getInstance().executeOnSoundPool(() -> {
            soundThread = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void ringLoopsAndVibratesUntilItsOwnStopWhileBusyToneOutlivesTheCallSoundStop() throws Exception {
        assertTrue(DelayedStartup.await()); // the app's sound player is made by its delayed start
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        drain();
        // only the sound pool's players: a notification's ringtone makes its own on another thread
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (Thread.currentThread() == soundThread) players.add(player);
        });

        CallService.startRing();
        drain();
        assertTrue(CallSoundPlayer.isRinging());
        MediaPlayer ring = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ring).getState());
        assertTrue(ring.isLooping());
        assertEquals(AudioManager.STREAM_RING, shadowOf(ring).getTheAudioStreamType());
        Vibrator vibrator = (Vibrator) CysavikApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[]{0, 1000, 1000}, shadowOf(vibrator).getPattern());

        CallService.stopOutBeep(); // a late stop of the dial beep does not cut the ring
        drain();
        assertTrue(CallSoundPlayer.isRinging());
        CallService.stopRing();
        drain();
        assertFalse(CallSoundPlayer.isRinging());
        assertFalse(shadowOf(vibrator).isVibrating());

        CallService.startBusy();
        drain();
        ShadowMediaPlayer busy = shadowOf(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, busy.getState());
        CallService.stopStartAndDuringCallSound(); // spares the busy tone
        drain();
        assertEquals(ShadowMediaPlayer.State.STARTED, busy.getState());
        CallService.stopAllCallSound();
        drain();
        assertEquals(ShadowMediaPlayer.State.END, busy.getState());
    }

    /** A call rung with a chosen ringtone vibrates in its pattern, also after a message's 200 ms pulse fetched the vibrator. */
    @Test
    public void customRingtoneCallVibratesAfterAMessagePulse() throws Exception {
        assertTrue(DelayedStartup.await());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TinyDbWrap.getInstance().putString("irepowipi39i4t05iytiu4923u6", "content://media/internal/audio/media/7");
        // as SoundNotifier.playSound(chatId, true) asks for a message sound with its pulse
        CysavikApp.getInstance().handleIntent(new Intent(CysavikApp.getInstance(), CallSoundPlayer.class)
                .putExtra("start_type", 10243).putExtra("chat_id", 5L));
        drain();
        Vibrator vibrator = (Vibrator) CysavikApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());

        CallService.startRing();
        drain();
        assertArrayEquals(new long[]{0, 1000, 1000}, shadowOf(vibrator).getPattern());
        CallService.stopAllCallSound();
        drain();
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
