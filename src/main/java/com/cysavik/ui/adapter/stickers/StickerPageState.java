/*
 * Sticker page holder that also keeps that page's grid adapter.
 */
package com.cysavik.ui.adapter.stickers;

final class StickerPageState extends StickerPageHolder {
    StickerGridAdapter adapter;
}
