/*
 * Plays the video at contentPath in a loop onto a SurfaceHolder, tying surface callbacks to
 * lifecycle events. Surface creation starts a MediaPlayer and pauses it at once if the listener
 * says not to play. Surface destruction and ON_DESTROY release the player. A play call before
 * ON_RESUME is remembered and carried out on resume, and the listener supplies the mute state and
 * receives the video size after prepare.
 */
package com.telrorix.presentation.post_proc;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class VideoContentObs implements LifecycleObserver, SurfaceHolder.Callback {

    public interface PlaybackListener {
        boolean shouldPlay();

        void onVideoSizeChanged(int width, int height);

        boolean isMuted();
    }

    private boolean resumed;

    private String contentPath;

    private SurfaceHolder holder;

    private MediaPlayer player;

    private boolean playPending;

    private PlaybackListener listener;

    public VideoContentObs(String contentPath, SurfaceHolder holder, PlaybackListener listener) {

        this.contentPath = contentPath;
        this.holder = holder;
        this.listener = listener;

        // Registers for surface callbacks so that surfaceCreated starts playback.
        holder.addCallback(this);

        holder.setFormat(PixelFormat.TRANSPARENT);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Keeps the newest holder, which later startPlayback calls use.
        this.holder = holder;

        if (player == null || !player.isPlaying()) {
            startPlayback();
        }

        // Playback starts first so onVideoSizeChanged fires, and is then paused if the listener
        // declines.
        if (!listener.shouldPlay()) {
            pause();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player goes with the surface, and the next surfaceCreated builds a new one.
        releasePlayer();
    }

    public final void setMuted(boolean muted) {
        // A player that failed to start has been released.
        if (player == null) return;
        if (muted) {
            player.setVolume(0f, 0f);
        } else {
            player.setVolume(1f, 1f);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void prepare() {
        holder.addCallback(this);
        holder.getSurface().release();
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        resumed = true;

        // Carries out a play that arrived while paused.
        if (playPending) {
            playPending = false;
            play();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        resumed = false;
    }

    public final void play() {
        // Before resume, play is only recorded, and onResume runs it.
        if (!resumed) {
            playPending = true;
            return;
        }

        // Resumes an existing player, otherwise builds one.
        if (player != null) {
            player.start();
        } else {
            startPlayback();
        }
    }

    public final void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        releasePlayer();

        if (holder != null) {
            holder.removeCallback(this);
            holder.getSurface().release();
        }
    }

    private void startPlayback() {
        // Nothing to do without a path or while a player is already playing.
        if (contentPath == null || player != null && player.isPlaying()) {
            return;
        }

        try {
            player = new MediaPlayer();
            player.setDisplay(holder);

            player.setDataSource(contentPath);
            // Prepared synchronously, so the video size is known right after.
            player.prepare();
            player.setLooping(true);

            if (listener.isMuted()) {
                player.setVolume(0f, 0f);
            }

            listener.onVideoSizeChanged(player.getVideoWidth(), player.getVideoHeight());
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            releasePlayer();
        }
    }

    private void releasePlayer() {
        try {
            if (player != null) {
                player.setDisplay(null);
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulled even if release throws, so later calls see no player.
            player = null;
        }
    }

    public final void seekToStart() {
        if (player != null) {
            player.seekTo(0);
        }
    }

    public final float getDurationSeconds() {
        // Milliseconds to seconds, for example 4500 gives 4.5. 0 without a player.
        return player != null ? player.getDuration() / 1000f : 0f;
    }
}
