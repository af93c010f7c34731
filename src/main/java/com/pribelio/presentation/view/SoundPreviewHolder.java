/*
 * Shows a row that plays a randomly chosen sound from a RandomSpec when tapped and fills a
 * progress shape while it plays. The MediaPlayer for each spec seed lives in a map shared with the
 * caller, so a player is created once and reset for later taps. A background PlaybackRunnable
 * polls the player and posts progress to the main thread until the completion listener stops it.
 * currentId ties the view to one seed, so posts from an older track are ignored after the holder
 * is rebound.
 */
package com.pribelio.presentation.view;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.snapbutton.FillingShapeView;
import com.pribelio.data.model.RandomSpec;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class SoundPreviewHolder extends RecyclerView.ViewHolder {

    private FillingShapeView progressView;
    private TextView nameView;
    /**
     * Seed of the spec last bound; progress posts for any other seed are dropped.
     */
    private AtomicLong currentId;
    private HashMap<Long, MediaPlayer> players;
    /**
     * Blocks a second tap from starting playback until completion or a failure clears it.
     */
    private boolean playing;

    public SoundPreviewHolder(View itemView, HashMap<Long, MediaPlayer> players) {
        super(itemView);
        this.players = players;
        progressView = (FillingShapeView) itemView.findViewById(R.id.progress);
        nameView = (TextView) itemView.findViewById(R.id.name);
        currentId = new AtomicLong();
    }

    public void bind(final RandomSpec spec) {
        nameView.setText(spec.label);
        // Rebinding the same seed leaves running progress alone; a new seed clears the shape and
        // the playing flag.
        if (currentId.get() != spec.seed) {
            currentId.set(spec.seed);
            progressView.setTag(spec.seed);
            progressView.stopProgress();
            playing = false;
        }
        // The listener is replaced on every bind, so a tap plays the spec currently shown.
        itemView.setOnClickListener(v -> play(spec, v));
    }

    private void play(final RandomSpec spec, View v) {
        if (playing) {
            return;
        }
        playing = true;
        try {
            // Pick a random sound different from the previous one
            int newIndex;
            do {
                newIndex = spec.random.nextInt(spec.values.length);
            } while (newIndex == spec.index);
            spec.index = newIndex;
            int resId = spec.values[spec.index];
            MediaPlayer mediaPlayer = players.get(spec.seed);
            if (mediaPlayer == null) {
                // MediaPlayer.create returns an already prepared player, so only the reused path
                // below needs reset and prepare.
                mediaPlayer = MediaPlayer.create(this.itemView.getContext(), resId);
                players.put(spec.seed, mediaPlayer);
            } else {
                // reset returns the player to the idle state, which setDataSource requires, and
                // prepare must finish before start.
                mediaPlayer.reset();
                AssetFileDescriptor afd = itemView.getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                afd.close();
                mediaPlayer.prepare();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            PlaybackRunnable playbackRunnable = new PlaybackRunnable(spec.seed, mediaPlayer);
            // Completion stops the polling loop and allows the next tap.
            mediaPlayer.setOnCompletionListener(mp -> onPlaybackComplete(playbackRunnable, mp));
            mediaPlayer.start();
            // Runs the poll loop off the main thread; it keeps going until stopped is set.
            CysavikApp.getInstance().executeOnCommonPool(playbackRunnable);
            CysavikApp.getInstance().getSessionFlags().soundPlayed = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while choosing or preparing clears the flag so another tap can retry.
            playing = false;
        }
    }

    private void onPlaybackComplete(PlaybackRunnable playbackRunnable, MediaPlayer mp) {
        playbackRunnable.stopped.set(true);
        playing = false;
    }

    /**
     * Polls the player's position until stopped and posts progress updates to the UI thread.
     */
    private final class PlaybackRunnable implements Runnable {
        private long trackId;
        private MediaPlayer player;
        AtomicBoolean stopped = new AtomicBoolean(false);

        PlaybackRunnable(long trackId, MediaPlayer player) {
            this.trackId = trackId;
            this.player = player;
        }

        @Override
        public void run() {
            // Every 33 ms, about 30 times a second, reads position and duration and posts them to
            // the main thread.
            while (!stopped.get()) {
                int currentPosition = player.getCurrentPosition(),
                        duration = player.getDuration();
                CysavikApp.getInstance().mainHandler.post(() -> {
                    updateProgress(currentPosition, duration);
                });
                SystemClock.sleep(33);
            }
            // After the loop ends, one last post clears the shape if this holder still shows the
            // same seed.
            CysavikApp.getInstance().mainHandler.post(() -> {
                resetProgress();
            });
            player = null;
        }

        private void updateProgress(int currentPosition, int duration) {
            if (currentId.get() == trackId) {
                // Percentage of the track played: 1500 ms of 3000 ms gives 50; a zero duration
                // shows 0.
                progressView.setProgress(duration != 0 ? 100 * currentPosition / duration : 0);
            }
        }

        private void resetProgress() {
            if (currentId.get() == trackId) {
                progressView.stopProgress();
            }
        }
    }

}
