/*
 * Single-method contract for an object that can be told to refresh itself.
 */
package com.cysavik.model.chat;

public interface ChatRefreshable {
    void refresh();
}
