/*
 * Holds one tutor message read from JSON: a key, text, sticker id and optional audio and video
 * attachments. Its only logic personalizes the text with the current user's name.
 */
package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;
import com.cysavik.model.chat.CurrentUser;

import java.io.Serializable;

public class TutorMessage implements Serializable {

    @SerializedName("key")
    protected String key;
    @SerializedName("text")
    protected String text;
    /**
     * Primitive, so it reads as 0 when the JSON has no sticker_id.
     */
    @SerializedName("sticker_id")
    protected int sticker_id;
    @SerializedName("audio")
    protected ChatAudio audio;
    @SerializedName("video")
    protected ChatVideo video;

    public TutorMessage() {
    }

    public TutorMessage(String key, String text, int sticker_id, ChatAudio audio, ChatVideo video) {
        this.key = key;
        this.text = text;
        this.sticker_id = sticker_id;
        this.audio = audio;
        this.video = video;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSticker_id() {
        return sticker_id;
    }

    public void setSticker_id(int sticker_id) {
        this.sticker_id = sticker_id;
    }

    public ChatAudio getChatAudio() {
        return audio;
    }

    public void setChatAudio(ChatAudio audio) {
        this.audio = audio;
    }

    public ChatVideo getChatVideo() {
        return video;
    }

    public void setChatVideo(ChatVideo video) {
        this.video = video;
    }

    /**
     * Replaces every %@ placeholder with the current user's name, so "Hi %@" becomes "Hi "
     * followed by that name; null text is left as is and no user lookup happens.
     */
    public void replaceUserName() {
        if (text!=null) {
            text = text.replace("%@", CurrentUser.getCurrentUserOrReport().getName());
            getText();
        }
    }
}
