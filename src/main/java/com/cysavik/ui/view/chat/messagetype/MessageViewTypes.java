/*
 * Maps a chat message to the integer view type an adapter uses to pick its row layout. It also
 * registers sticker views as weakly held selection listeners.
 */
package com.cysavik.ui.view.chat.messagetype;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.database2.Message;
import com.cysavik.ui.helper.ChatSelectionListener;
import com.cysavik.ui.view.sticker.ListsStickerView;

import java.lang.ref.WeakReference;
import java.util.Set;

final public class MessageViewTypes {
    /**
     * Most content types get a pair of codes split by sender, the lower one for the user's own
     * messages. An own text message gives 5 and a received one gives 6. A null message gives 15
     * and an unmatched type gives 17.
     */
    static public int getViewType(@Nullable final Message message) {
        int type;
        boolean mine;

        if (message == null) {
            type = 15;
        } else {
            // A switch on a String throws NullPointerException if getType returns null.
            switch (message.getType()) {
                case "call":
                    type = 21;
                    break;

                case "text":
                    mine = message.getIs_mine();
                    type = mine ? 5 : 6;
                    break;

                case "audio":
                    mine = message.getIs_mine();
                    type = mine ? 7 : 8;
                    break;

                case "loaded_image":
                    mine = message.getIs_mine();
                    type = mine ? 3 : 4;
                    break;

                case "loaded_video":
                // Both video kinds share codes 9 and 10.
                case "video_ar":
                    mine = message.getIs_mine();
                    type = mine ? 9 : 10;
                    break;

                case "system":
                    // System messages split on their text: "system_missed_call" gives 27 and any
                    // other text gives 16. A null text throws here.
                    type = message.getText().equals("system_missed_call")
                            ? 27
                            : 16;
                    break;

                case "profile_incentive":
                    type = 20;
                    break;

                case "action":
                    type = 26;
                    break;

                case "text_sticker":
                    mine = message.getIs_mine();
                    type = mine ? 22 : 23;
                    break;

                case "audio_sticker":
                    mine = message.getIs_mine();
                    type = mine ? 24 : 25;
                    break;

                case "sticker":
                    mine = message.getIs_mine();
                    type = mine ? 1 : 2;
                    break;

                case "user":
                    mine = message.getIs_mine();
                    type = mine ? 18 : 19;
                    break;

                case "ar":
                    mine = message.getIs_mine();
                    type = mine ? 28 : 29;
                    break;

                case "geo_ar":
                    mine = message.getIs_mine();
                    type = mine ? 30 : 31;
                    break;

                default:
                    type = 17;
            }
        }

        return type;
    }

    /**
     * The set holds weak references, so registering a view does not keep it alive. WeakReference
     * compares by identity, so adding the same view twice stores two entries.
     */
    static public void addStickerView(@NonNull Set<WeakReference<ChatSelectionListener>> mListeners,
                                      @NonNull ListsStickerView updateInterface) {
        mListeners.add(new WeakReference<>(updateInterface));
    }
}
