package com.cysavik.model.chat;

/**
 * callback интерфейс для обработки back нажатия.
 */
public interface BackListener {
    /**
     * Called when a back press is to be handled.
     */
    void doBack();
}
