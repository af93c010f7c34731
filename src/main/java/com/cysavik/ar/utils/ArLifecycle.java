package com.cysavik.ar.utils;

/** An AR scene object that follows the screen's pause and resume (a playing video, say). */
public interface ArLifecycle {
    void pause();

    void resume();
}
