/*
 * Adapts Gdx.app.postRunnable to the Executor interface, so RxJava schedulers built from it
 * deliver work on the libGDX render thread.
 */
package com.cysavik.ar.utils;

import android.support.annotation.NonNull;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    /**
     * Hands the command to the gdx application.
     */
    @Override
    public final void execute(@NonNull Runnable command) {
        Gdx.app.postRunnable(command);
    }
}
