/*
 * Plays the app's message and call sounds and drives vibration on Android. Short sounds go through
 * two lazily created single-stream SoundPools, and their sample ids are cached after the first
 * load. Looping call tones run on one MediaPlayer under the instance lock, and a chosen Uri plays
 * on a separate MediaPlayer whose start, stop and position are posted on EventBus. Requests arrive
 * as SoundActionTask runnables whose integer action code selects the operation. Starting a call
 * tone posts a delayed timeout on the main handler, and stopping the call sound cancels the
 * vibration and that timeout.
 */
package com.cysavik.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;
import android.support.annotation.RawRes;
import android.util.SparseIntArray;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.enums.SoundTypes;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.dalromex.CallSessionManager;
import com.dalromex.core.util.RTCConfig;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CallSoundPlayer implements MediaPlayer.OnErrorListener {
    private final static String TAG = "d";
    /**
     * Volatile because the static isRinging may read it from any thread. It is set only after the
     * ring_call tone starts and is cleared in stopCallSound.
     */
    private static volatile boolean ringing;
    /**
     * The RTC answer interval in seconds, converted to milliseconds, plus a 5000 ms margin. For
     * example, an interval of 30 gives 35000 ms.
     */
    public final static long callTimeoutMs = TimeUnit.SECONDS.toMillis(RTCConfig.getAnswerTimeInterval())+5000;
    /**
     * Maps a SoundTypes hashCode to its SoundPool sample id. The lookup default of -1 means the
     * sound has not been loaded yet.
     */
    private SparseIntArray loadedSoundIds = new SparseIntArray();

    private SoundPool soundPool;
    private SoundPool endCallSoundPool;
    public MediaPlayer fallbackPlayer;
    private MediaPlayer uriPlayer;
    private MediaPlayer pushPlayer;
    public long chatId;
    private long currentChatId;
    private Vibrator vibrator;
    /**
     * Guards the vibrator field, which playIncoming, the ring action and stopCallSound all read
     * and replace.
     */
    private final Object vibrateLock = new Object();

    public static boolean isRinging() {
        return ringing;
    }

    /**
     * Posted with callTimeoutMs delay each time a call tone starts. It leaves the tone alone while
     * a call is active or when no call was initialised; otherwise it stops the tone and reports
     * it.
     */
    private Runnable timeoutRunnable = () -> {
        if (CallSessionManager.getInstance().isCalling() || !CallSessionManager.getInstance().isCallInit()) {
            return;
        }

        stopCallSound();
        CysavikApp.reportNonFatal(new IllegalStateException("call sound not stop"));
    };

    private ScheduledFuture<?> timeoutFuture;
    private MediaPlayer callPlayer;
    private int currentResId;

    public CallSoundPlayer() { }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (fallbackPlayer != null) {
            try {
                fallbackPlayer.stop();
                fallbackPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fallbackPlayer = null;
            }
        }

        if (uriPlayer != null) {
            try {
                uriPlayer.stop();
                uriPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                uriPlayer = null;
            }
        }

        return false;
    }



    /**
     * Plays the incoming-message sound through the normal mute checks, then optionally gives one
     * 200 ms vibration. The vibration is gated by a stored boolean that defaults to true.
     */
    public final void playIncoming(final long chatId, final boolean followVibration) {
        // The chat id rides on the shared enum constant and is read back in playSoundChecked for
        // the per-chat mute check.
        SoundTypes.INCOMING.setChatId(chatId);
        playSoundChecked(SoundTypes.INCOMING, false);
        if (followVibration) {
            if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true)) {
                return;
            }
            synchronized (vibrateLock) {
                // A vibrator is fetched only when the ringer is not silent. One already held from
                // an earlier request is reused without rechecking the ringer mode.
                if (vibrator == null &&
                    ((AudioManager) CysavikApp.getInstance().getSystemService(Context.AUDIO_SERVICE)).getRingerMode() !=  AudioManager.RINGER_MODE_SILENT) {
                    vibrator = (Vibrator) CysavikApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                }

                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(200);
                }
            }
        }
    }

    final void playSound(final SoundTypes info) {
        playSoundChecked(info, false);
    }

    /**
     * When call is true, all gating is skipped; the end-of-call actions use this. Otherwise the
     * sound plays only if a stored boolean is true, the global and per-chat mute-until times have
     * passed, no call is active, the app allows notification sound, no wired headset is on and no
     * call tone is playing.
     */
    private void playSoundChecked(final SoundTypes info, final boolean call) {
        //not play if call player on
        if (!call) {
            long chatId = info.getChatId();
            final boolean puchNot = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("poiyttrgjdf", true)
                    && TinyDbWrap.TinyDbHolder.getInstance().getNotificationsMutedUntil() <= Calendar.getInstance().getTimeInMillis()
                    && TinyDbWrap.TinyDbHolder.getInstance().getLong("mmmhgffda" + chatId, -1L) <= Calendar.getInstance().getTimeInMillis()
                    && !CallSessionManager.getInstance().isCalling()
                    && CysavikApp.getInstance().isNotificationSoundAllowed()
                    && !((AudioManager) CysavikApp.getInstance().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();

            if (!puchNot || isCallSoundPlaying()) {
                return;
            }
        }

        try {
            SoundPool cSoundPool;
            // The end-of-call sound uses its own pool on the voice-call stream, so it follows the
            // call's audio routing. Every other type shares the notification-stream pool.
            if (SoundTypes.END_CALL == info) {
                if(endCallSoundPool == null) {
                    endCallSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                }
                cSoundPool = endCallSoundPool;
            } else {
                if (soundPool == null) {
                    soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
                }
                cSoundPool = soundPool;
            }

            // On a cache hit the sound plays at once. On a miss the sample loads asynchronously
            // and onSoundLoaded plays it.
            int loadedId = loadedSoundIds.get(info.hashCode(), -1);

            if (loadedId != -1) {
                cSoundPool.play(loadedId, 1f, 1f, 1, 0, 1f);
                return;
            }
            if (SoundTypes.FAST_REPLY == info) {
                cSoundPool.load(CysavikApp.getInstance(), R.raw.fast_reply_open, 1);
            } else if (SoundTypes.INCOMING == info) {
                cSoundPool.load(CysavikApp.getInstance(), R.raw.notif_got_message, 1);
            } else if (SoundTypes.END_CALL == info){
                cSoundPool.load(CysavikApp.getInstance(), R.raw.end, 1);
            } else {
                cSoundPool.load(CysavikApp.getInstance(), R.raw.notif_sending, 1);
            }

            cSoundPool.setOnLoadCompleteListener((soundPool, sampleId, status) ->  onSoundLoaded(info, soundPool, sampleId, status));

        } catch (Exception e) {
            // Any failure also drops the fallback player, so the next SoundActionTask creates a
            // new one.
            if (fallbackPlayer != null) {
                try {
                    fallbackPlayer.reset();
                    fallbackPlayer.release();
                } catch (Exception e1) {
                    CysavikApp.reportNonFatal(e1);
                }
                fallbackPlayer = null;
            }
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Caches the sample id under the type's hash so later requests skip loading, then hands the
     * actual play to the app's sound-pool executor.
     */
    private void onSoundLoaded(SoundTypes info, SoundPool soundPool, int sampleId, int status) {
        loadedSoundIds.put(info.hashCode(), sampleId);
        CysavikApp.getInstance().executeOnSoundPool(() -> {
            playLoaded(soundPool, sampleId);
        });
    }

    private static void playLoaded(SoundPool soundPool, int sampleId) {
        soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
    }
    
    /**
     * Synchronized with stopCallSound and stopIfPlaying, so tone switches do not interleave.
     * Asking for the tone that is already playing does nothing, so repeated requests do not
     * restart the loop.
     */
    private synchronized void playCallSound(@RawRes int id, int streamType) {
        if (currentResId == id && callPlayer!=null && callPlayer.isPlaying()) {
            return;
        }

        // Stopping first releases any previous tone and removes its pending timeout before a new
        // one is posted.
        stopCallSound();

        if(timeoutRunnable != null) {
            CysavikApp.getInstance().mainHandler.postDelayed(timeoutRunnable, callTimeoutMs);
        }

        currentResId = id;

        if (callPlayer == null) {
            callPlayer = new MediaPlayer();
        }
        // The descriptor is opened once, shared by the first attempt and the retry, and closed in
        // the finally block whatever the outcome.
        final AssetFileDescriptor res = CysavikApp.getInstance().getResources().openRawResourceFd(id);
        try {
            prepareCallSound(streamType, res, id);
        } catch (Exception firstEx) {
            CysavikApp.reportNonFatal(firstEx);
            if (callPlayer != null) {
                callPlayer.release();
                callPlayer = null;
            }
            try {
                Thread.sleep(200);
                callPlayer = new MediaPlayer();
                prepareCallSound(streamType, res, id);
            } catch (Exception ex) {
                currentResId = 0;
                ex.printStackTrace();
                CysavikApp.reportNonFatal(new RuntimeException("second playCallSound ex " + ex.toString()));
            }
        } finally {
            try {
                res.close();
            } catch (IOException e) {
                CysavikApp.reportNonFatal(e);
            }
        }
    }

    /**
     * prepare runs synchronously on the calling thread. The tone loops until stopCallSound
     * releases the player.
     */
    private void prepareCallSound(int streamType, AssetFileDescriptor res, @RawRes int id) throws IOException {
        callPlayer.setDataSource(res.getFileDescriptor(), res.getStartOffset(), res.getLength());
        callPlayer.setAudioStreamType(streamType);
        callPlayer.setLooping(true);
        callPlayer.prepare();
        callPlayer.setVolume(1f, 1f);
        callPlayer.start();
        if(id == R.raw.ring_call)ringing=true;

    }

    /**
     * If a custom ringtone path is stored, the ring action plays it on the Uri player, so that
     * player is stopped here as well.
     */
    private synchronized void stopCallSound() {
        if (!TinyDbWrap.TinyDbHolder.getInstance().getString("irepowipi39i4t05iytiu4923u6", "").isEmpty()) {
            stopUri();
        }

        synchronized (vibrateLock) {
            if (vibrator != null) {
                vibrator.cancel();
                // Dropping the vibrator makes the next vibration request fetch it again and
                // recheck the ringer mode.
                vibrator = null;
            }
        }
        if (callPlayer != null) {
            currentResId = 0;
            ringing=false;
            // If stop throws, for example on a player in the wrong state, the player is still
            // released and cleared.
            try {
                callPlayer.stop();
                callPlayer.release();
                callPlayer = null;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                if (callPlayer != null) {
                    callPlayer.release();
                    callPlayer = null;
                }
            }
            // This runs only when a call player existed, which cancels the timeout posted when
            // that tone started.
            CysavikApp.getInstance().mainHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Stops the call sound only when the given tone is the current one, so a stop aimed at one
     * tone cannot cut off a different one.
     */
    private synchronized void stopIfPlaying(@RawRes int res) {
        if (res == currentResId) {
            stopCallSound();
        }
    }

    /**
     * isPlaying can throw on a player in a bad state. That case is reported and treated as not
     * playing.
     */
    private boolean isCallSoundPlaying() {
        try {
            return callPlayer != null && callPlayer.isPlaying();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return false;
    }

    /**
     * One queued sound request. run first makes sure the fallback notification player exists, then
     * dispatches on actionCode. Codes not in the switch do nothing more.
     */
    public final class SoundActionTask implements Runnable {
        private final int actionCode;
        private final Uri uri;
        private final long uriChatId;
        private final long chatId;

        public SoundActionTask(int action, long chatId, final Uri uri, long uriChatId) {
            super();
            this.actionCode = action;
            this.chatId = chatId;
            this.uri = uri;
            this.uriChatId = uriChatId;
        }

        @Override
        public final String toString() {
            // The time is taken when toString is called, not when the task was created.
            return String.valueOf(actionCode) + " time " + System.currentTimeMillis();
        }

        @Override
        public final void run() {
            try {
                if (fallbackPlayer == null) {
                    fallbackPlayer = new MediaPlayer();
                    fallbackPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    fallbackPlayer.setVolume(1f, 1f);
                    fallbackPlayer.setOnErrorListener(CallSoundPlayer.this);

                }
            } catch (Exception e) {
                e.printStackTrace();
                fallbackPlayer = null;
            }

            switch (actionCode) {
                case 10231:
                    playIncoming(chatId, false);
                    return;
                case 10232:
                    SoundTypes.INCOMING.setChatId(chatId);
                    playSound(SoundTypes.INCOMING);
                    return;
                case 10233:
                    SoundTypes.FAST_REPLY.setChatId(chatId);
                    playSound(SoundTypes.FAST_REPLY);
                    return;
                case 10234:
                    playUri(uri, uriChatId);
                    return;
                case 10235:
                    // The beep plays only while a call session exists.
                    if (CallSessionManager.getInstance().existSession()) {
                        playCallSound(R.raw.new_beep, AudioManager.STREAM_VOICE_CALL);
                    }
                    return;
                case 10236:
                    final String path = TinyDbWrap.TinyDbHolder.getInstance().getString("irepowipi39i4t05iytiu4923u6", "");

                    // An empty stored path means the built-in ring tone, looping on the ring
                    // stream; otherwise the stored path is parsed and played as a Uri.
                    if (path.isEmpty()){
                        playCallSound(R.raw.ring_call, AudioManager.STREAM_RING);
                    } else {
                        playUri(Uri.parse(path), uriChatId);
                    }

                    if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true)) {
                        synchronized (vibrateLock) {
                            if (((AudioManager) CysavikApp.getInstance().getSystemService(Context.AUDIO_SERVICE)).getRingerMode() !=  AudioManager.RINGER_MODE_SILENT) {
                                if (vibrator == null) {
                                    vibrator = (Vibrator) CysavikApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                                }
                                // Pattern {0, 1000, 1000} with repeat index 1 starts at once and
                                // then alternates 1 s on and 1 s off until stopCallSound cancels
                                // it.
                                long[] pattern = {0, 1000, 1000};
                                if (vibrator.hasVibrator()) {
                                    vibrator.vibrate(pattern, 1);
                                }
                            }
                        }
                    }

                    return;
                case 10237:
                    stopCallSound();
                    return;
                case 10238:
                    stopUri();
                    return;
                case 10239:
                    playCallSound(R.raw.busy, AudioManager.STREAM_VOICE_CALL);
                    return;
                case 10240:
                    // Cancelling the future with false lets a running task finish without
                    // interruption. The RTC audio manager is then closed.
                    stopCallSound();
                    if (timeoutFuture != null) {
                        timeoutFuture.cancel(false);
                        timeoutFuture = null;
                    }

                    CallSessionManager.getInstance().getAppRTCAudioManager().close();
                    return;
                case 10241:
                    // Passing true bypasses every mute check, so the end-of-call sound always
                    // plays. Action 10248 does the same.
                    playSoundChecked(SoundTypes.END_CALL, true);
                    return;
                case 10242:
                    playCallSound(R.raw.try_connect, AudioManager.STREAM_VOICE_CALL);
                    return;
                case 10243:
                    playIncoming(chatId, true);
                    return;
                case 10244:
                    stopIfPlaying(R.raw.new_beep);
                    return;
                case 10245:
                    stopIfPlaying(R.raw.ring_call);
                    return;
                case 10246:
                    // Any call tone except the busy tone is stopped, so the busy tone keeps
                    // playing.
                    if (currentResId != R.raw.busy) {
                        stopCallSound();
                    }

                    return;
                case 10247:
                    // After the first successful play, the prepared push player is rewound and
                    // started again without reloading.
                    if (pushPlayer != null) {
                        pushPlayer.seekTo(0);
                        pushPlayer.start();
                    } else {
                        try {
                            // getIdentifier gives 0 when the resource is missing. The open then
                            // throws, pushPlayer is released and cleared, and the next request tries again.
                            int res = CysavikApp.getInstance().getResources().getIdentifier("ltpush", "raw", CysavikApp.getInstance().getPackageName());
                            pushPlayer = new MediaPlayer();
                            AssetFileDescriptor pfd = CysavikApp.getInstance().getResources().openRawResourceFd(res);
                            try {
                                pushPlayer.setDataSource(pfd.getFileDescriptor(), pfd.getStartOffset(), pfd.getLength());
                            } finally {
                                pfd.close();
                            }
                            pushPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                            pushPlayer.prepare();
                            pushPlayer.setVolume(1f, 1f);
                            pushPlayer.start();
                        } catch (Exception e) {
                            if (pushPlayer != null) {
                                pushPlayer.release();
                            }
                            pushPlayer = null;
                            CysavikApp.reportNonFatal(e);
                        }
                    }
                    return;
                case 10248:
                    playSoundChecked(SoundTypes.END_CALL, true);
                    return;
            }
        }
    }

    /**
     * Plays a sound Uri on the reusable Uri player and posts playback events on EventBus. A null
     * Uri is ignored. prepare is synchronous, so a slow source blocks the caller.
     */
    public final void playUri(Uri uri, long chatId) {
        if (uri == null) {
            return;
        }

        try {
            if (uriPlayer == null) {
                uriPlayer = new MediaPlayer();
                uriPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                uriPlayer.setVolume(1f, 1f);
                uriPlayer.setOnErrorListener(this);
            } else {
                // A playing player is stopped, and reset returns it to idle, which setDataSource requires.
                if (uriPlayer.isPlaying()) {
                    uriPlayer.stop();
                }
                uriPlayer.reset();
            }

            uriPlayer.setDataSource(CysavikApp.getInstance().getApplicationContext(), uri);
            uriPlayer.prepare();

            // event state: 2 = playback started, 1 = playback stopped
            uriPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    EventBus.getDefault().post(new Event.IntLongEvent(1, currentChatId));
                    currentChatId = 0;
                }
            });

            // This replaces the error listener set when the player was created. It still delegates
            // to onError but also posts the stop event.
            uriPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // The delegated onError releases and clears both the Uri player and the
                    // fallback player.
                    CallSoundPlayer.this.onError(mediaPlayer, what, extra);
                    EventBus.getDefault().post(new Event.IntLongEvent(1, currentChatId));
                    currentChatId = 0;
                    return false;
                }
            });

            uriPlayer.start();
            // The monitor holds the player weakly and posts the playback position while it plays.
            CysavikApp.getInstance().executeOnCommonPool(new PlaybackMonitor(uriPlayer));

            EventBus.getDefault().post(new Event.IntLongEvent(2, chatId));
            // Recorded so that completion, error and stopUri can report which chat's playback
            // ended.
            currentChatId = chatId;
        } catch (Exception e) {
            // On failure the player is released and cleared, and a stop event with chat id 0 is
            // posted, so listeners do not stay in the playing state.
            try {
                if (uriPlayer != null) {
                    uriPlayer.reset();
                    uriPlayer.release();

                    uriPlayer = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                uriPlayer = null;
            }

            EventBus.getDefault().post(new Event.IntLongEvent(1, 0L));
            currentChatId = 0;

            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * The player is reset but kept for reuse. The stop event is posted even when nothing was
     * playing.
     */
    public final void stopUri() {
        try {
            if (uriPlayer != null) {
                if (uriPlayer.isPlaying()) {
                    uriPlayer.stop();
                }
                uriPlayer.reset();
            }

            EventBus.getDefault().post(new Event.IntLongEvent(1, currentChatId));
            currentChatId = 0;
        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Lists the 12 action codes that belong to call handling. Codes 10231 to 10234, 10243 and
     * 10247 are not among them.
     */
    public static boolean isCallAction(int action) {
        return  action == 10238
                || action == 10236
                || action == 10235
                || action == 10239
                || action == 10240
                || action == 10237
                || action == 10246
                || action == 10244
                || action == 10245
                || action == 10241
                || action == 10248
                || action == 10242;
    }

    /**
     * Polls the player about every 100 ms and posts its current position while it plays. It exits
     * when the player is collected or stops playing, and always posts position 0 at the end so
     * listeners can reset.
     */
    public static final class PlaybackMonitor implements Runnable {
        private WeakReference<MediaPlayer> playerRef;

        public PlaybackMonitor(MediaPlayer player) {
            super();
            playerRef = new WeakReference<>(player);
        }

        @Override
        public final void run() {
            try {
                while (playerRef != null) {
                    final MediaPlayer player = playerRef.get();

                    if (player == null) {
                        break;
                    }

                    if (player.isPlaying()) {
                        String ss = " check hash  = " + hashCode();

                        EventBus.getDefault().post(new Event.IdEvent(player.getCurrentPosition()));

                        try {
                            // An interrupted sleep is ignored, and the loop keeps polling until
                            // playback stops.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }

            EventBus.getDefault().post(new Event.IdEvent(0L));
        }
    }
}
