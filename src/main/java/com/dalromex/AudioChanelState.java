/*
 * Lists four audio channel states: speaker, earpiece, changed and default.
 */
package com.dalromex;

public enum AudioChanelState {
    SPEAKER,
    EARPIECE,
    CHANGED,
    DEFAULT
}
