package com.cysavik.ui.activity;

/**
 * Marks the main screen as the host that prepares content shared into the app (the SEND
 * intents it forwards to a chat).
 */
public interface PrepareContentInteractor {
}
