/*
 * Contract for handing outgoing chat content to whatever delivers it: text, audio, stickers alone
 * or paired with a caption or audio clip, files with optional location details, and AR objects
 * with or without a geo point.
 */
package com.cysavik.model.chat;

import android.support.annotation.NonNull;

import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Sticker;

import java.io.File;

public interface ChatItemSender {
    void sendAudio(ChatAudio audio);

    void sendSticker(Sticker sticker);

    void sendFileWithLocation(@NonNull File file, String url, Double accuracy, String address);

    void sendFile(File file, String url);

    void sendArObjectAtLocation(ChatARObject arObject, GeoPoint geoPoint);

    void sendArObject(ChatARObject arObject);

    void sendStickerWithText(Sticker sticker, String caption);

    void sendStickerWithAudio(Sticker sticker, ChatAudio audio);

    void sendText(String text);
}
