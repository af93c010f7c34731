package com.cysavik.enums;

import com.cysavik.cnsn.R;

public enum SoundTypes {
    /**
     * Each URI embeds the id of a raw resource, fixed when the enum is initialised.
     */
    INCOMING("android.resource://com.cysavik/" + R.raw.ringtone), // INCOMING - Incoming ringtone.
    OUTGOING("android.resource://com.cysavik/" + R.raw.outgoing), // OUTGOING - Play ringtones to the caller.
    FAST_REPLY("android.resource://com.cysavik/" + R.raw.fast_answer_sound), // FAST_REPLY - Sound for Fast Reply mode.
    END_CALL("android.resource://com.cysavik/" + R.raw.end_call); // END_CALL - Call complete sound

    private final String mUriPath;
    /**
     * This is a mutable field on an enum constant, so there is one value per constant for the
     * whole process. The last setChatId call wins for every user of that constant.
     */
    private long mChatId;

    SoundTypes(final String uriPath) {
        mUriPath = uriPath;
    }

    public String getUriPath() {
        return mUriPath;
    }

    public void setChatId(final long chatId) {
        mChatId = chatId;
    }

    public long getChatId() {
        return mChatId;
    }
}
