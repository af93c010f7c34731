/*
 * Read-only view of a sticker pager child that ChatStickersFragment uses to save the visible page
 * and check the hint.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

public interface PageSource {
    int getCurrentItem();
    boolean isHintShown();
}
