/*
 * Sends Google Analytics events and screen views through the app's tracker. Each sendEvent
 * overload fills its missing parts with null and ends in the four-argument form, which builds and
 * sends the hit. sendMessageEvent turns a chat message into action, label and value before calling
 * it, and the two describe methods build sticker label strings for callers.
 */
package com.cysavik.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.enums.TrackerGoogleAnalytics;
import com.cysavik.events.Event;

public class GoogleAnalyticsTracker {

    private static final String TAG = "k";

    public static void sendEvent(String category) {
        sendEvent(category, null, null, null);
    }

    public static void sendEvent(String category,
                                 String action) {

        sendEvent(category, action, null, null);
    }

    public static void sendEvent(String category,
                                 String action,
                                 String label) {

        sendEvent(category, action, label, null);
    }

    public static void sendEvent(String category,
                                 String action,
                                 String label,
                                 Long eventValue) {

        new StringBuilder("sendEvent: Category = ").append(category).append(", Action = ").append(action)
                .append(", Label = ").append(label).append(", EventValue = ").append(eventValue);

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        // An empty or null label and a null value are left off the hit instead of being set.
        if (label != null && !label.isEmpty()) {
            eventBuilder.setLabel(label);
        }
        if(eventValue != null){
            eventBuilder.setValue(eventValue);
        }
        Tracker tracker = CysavikApp.getInstance().getTracker(TrackerGoogleAnalytics.APP_TRACKER);
        // Only the send is guarded: a failure is reported as non-fatal and the event is dropped,
        // while getTracker runs outside the try.
        try {
            tracker.send(eventBuilder.build());
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    public static void sendMessageEvent(@NonNull Message message,
                                        @Nullable String chatResource, boolean contains_bot,
                                        boolean hasSocketConnection) {
        String messageType;
        Long eventValue = null;

        // A null type is switched as the empty string, which reaches default and becomes Unknown
        // message.
        switch (message.getType() != null ? message.getType() : "") {
            case "text":
                messageType = "Text sent";
                // For text the label gets the connection state, so a resource of group becomes
                // group, Online; a null resource becomes the string null, Online.
                chatResource = chatResource + ", " + (hasSocketConnection ? "Online" : "Offline");
                break;
            case "loaded_image":
                messageType = "Photo sent";
                break;
            case "video_ar":
            case "loaded_video":
                messageType = "Video sent";
                ChatVideo video = message.getVideo();
                if(video != null) {
                    // Video and audio durations become the event value, cast to long; a missing
                    // attachment leaves the value null.
                    eventValue = (long)video.getDuration();
                }
                break;
            case "audio":
                messageType = "Audio sent";
                ChatAudio audio = message.getAudio();
                if(audio != null) {
                    eventValue = (long)audio.getDuration();
                }
                break;
            case "user":
                messageType = "Contact sent";
                break;
            case "text_sticker":
            case "sticker":
            case "audio_sticker":
                // Sticker messages return here, so no event is sent for them.
                return;
            default:
                messageType = "Unknown message";
        }

        // Messages to a bot use a fixed action with the message type as label, dropping the
        // resource and the value.
        if(contains_bot) {
                sendEvent("Chat room", "Message to bot sent", messageType, null);
        } else {
            sendEvent("Chat room", messageType, chatResource, eventValue);
        }
    }

    public static void sendScreenView(String screenViewName) {
        // Sets the screen name on the shared tracker before sending, so later hits from it carry
        // that name; unlike sendEvent, exceptions here propagate.
        Tracker tracker = CysavikApp.getInstance().getTracker(TrackerGoogleAnalytics.APP_TRACKER);
        tracker.setScreenName(screenViewName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @NonNull
    public static String describeSticker(@Nullable Event.StickerTextEvent stickerTextEvent, Sticker sticker, boolean isGif) {
        // Builds name and group, adds the prediction for gifs, then appends the sticker text with
        // no separator: cat, pets, smile plus hi gives cat, pets, smilehi.
        String stickerEventLabel = sticker.getName() + ", " + sticker.getGroup();
        if(isGif){
            stickerEventLabel += ", " + sticker.getPrediction_str();
        }
        if(stickerTextEvent != null){
            stickerEventLabel += stickerTextEvent.text;
        }
        return stickerEventLabel;
    }

    @NonNull
    public static String describeStickerKey(Sticker sticker) {
        // Keys the label by server id instead of name, for example 42, pets.
        return sticker.getServer_id() + ", " + sticker.getGroup();
    }
}
