/*
 * Supplies the system NotificationManager and, from API level O (26) on, registers three channel
 * groups and then seven channels in them, each with its own importance, lights, vibration, sound
 * and lock-screen settings. The chat channel's id is not fixed: it is built from a counter stored
 * in TinyDbWrap under channel_id_chat. getChannelId reads that counter and nextChannelId advances
 * it, so advancing it makes the next setup register the chat channel under a new id.
 */
package com.cysavik.di;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Singleton;

@Module
public final class NotificationModule {

    /**
     * Holds the manager from the most recent provideNotificationManager call; each run of that
     * method overwrites it.
     */
    private NotificationManager notificationManager;

    @Provides
    @Singleton
    public final NotificationManager provideNotificationManager(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel classes exist only from API 26, so on older devices this block is skipped and
        // the bare manager is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> groupList = new ArrayList<>();
            groupList.add(new NotificationChannelGroup("group_id_chats", context.getString(R.string.chatgroups_chats)));
            groupList.add(new NotificationChannelGroup("group_id_profile", context.getString(R.string.chatgroups_profile)));
            groupList.add(new NotificationChannelGroup("group_id_other", context.getString(R.string.chatgroups_others)));

            // Groups are registered before the channels because Android rejects a channel whose
            // group id has not been created yet.
            notificationManager.createNotificationChannelGroups(groupList);

            List<NotificationChannel> channelList = new ArrayList<>();

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            // The id comes from getChannelId; for example, a stored counter of 2 gives
            // channel_id_chat2. IMPORTANCE_HIGH lets chat notifications make sound and appear as
            // heads-up notifications.
            NotificationChannel chatChannel =
                    new NotificationChannel(getChannelId(), context.getString(R.string.chatgroups_channels_notifications), NotificationManager.IMPORTANCE_HIGH);
            chatChannel.enableLights(true);
            chatChannel.setLightColor(Color.BLUE);
            chatChannel.enableVibration(true);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // content.
            chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            chatChannel.setGroup("group_id_chats");
            // Raw resource id of the chat notification sound
            chatChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131690316"), attributes);
            // The pattern alternates wait and vibrate times in milliseconds: start at once,
            // vibrate 150, pause 100, then vibrate 300.
            chatChannel.setVibrationPattern(new long[]{0, 150, 100, 300});


            NotificationChannel liveTypingChannel =
                    new NotificationChannel("channel_id_live_typing", context.getString(R.string.chatgroups_livetyping_notifications), NotificationManager.IMPORTANCE_LOW);
            liveTypingChannel.enableLights(true);
            liveTypingChannel.setLightColor(Color.BLUE);
            liveTypingChannel.enableVibration(true);
            liveTypingChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            liveTypingChannel.setGroup("group_id_chats");
            // A null sound makes this channel silent, though it still vibrates with the same
            // pattern as chat.
            liveTypingChannel.setSound(null, null);
            liveTypingChannel.setVibrationPattern(new long[]{0, 150, 100, 300});

            NotificationChannel commentsAndTagsChannel =
                    new NotificationChannel("channel_id_comments", context.getString(R.string.chatgroups_channels_comments), NotificationManager.IMPORTANCE_DEFAULT);
            commentsAndTagsChannel.enableLights(true);
            commentsAndTagsChannel.setLightColor(Color.BLUE);
            commentsAndTagsChannel.enableVibration(true);
            commentsAndTagsChannel.setGroup("group_id_profile");

            NotificationChannel likesChannel =
                    new NotificationChannel("channel_id_likes", context.getString(R.string.chatgroups_channels_likes), NotificationManager.IMPORTANCE_DEFAULT);
            likesChannel.enableLights(true);
            likesChannel.setLightColor(Color.BLUE);
            likesChannel.enableVibration(true);
            likesChannel.setGroup("group_id_profile");

            NotificationChannel socialChannel =
                    new NotificationChannel("channel_id_social", context.getString(R.string.chatgroups_social_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            socialChannel.enableLights(true);
            socialChannel.setLightColor(Color.BLUE);
            socialChannel.enableVibration(true);
            socialChannel.setGroup("group_id_chats");

            // The other and download channels are low importance with lights and vibration off.
            // Download notifications are shown in full on the lock screen through
            // VISIBILITY_PUBLIC.
            NotificationChannel otherChannel =
                    new NotificationChannel("channel_id_other", context.getString(R.string.chatgroups_channels_othernotifications), NotificationManager.IMPORTANCE_LOW);
            otherChannel.enableLights(false);
            otherChannel.enableVibration(false);
            otherChannel.setGroup("group_id_other");

            NotificationChannel downloadChannel =
                    new NotificationChannel("channel_id_download", context.getString(R.string.chatgroups_media_notifications), NotificationManager.IMPORTANCE_LOW);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            downloadChannel.setGroup("group_id_other");

            channelList.add(chatChannel);
            channelList.add(liveTypingChannel);
            channelList.add(commentsAndTagsChannel);
            channelList.add(likesChannel);
            channelList.add(socialChannel);
            channelList.add(otherChannel);
            channelList.add(downloadChannel);

            // For ids that already exist, Android keeps the earlier sound, vibration and user
            // settings. Only a new chat id, such as one from nextChannelId, gets the settings
            // above applied afresh.
            notificationManager.createNotificationChannels(channelList);
        }

        return notificationManager;
    }

    /**
     * This method is static and synchronized on the NotificationModule class, like nextChannelId,
     * so it never reads the counter in the middle of an increment. A counter of 0, which is also
     * the default when unset, gives channel_id_chat0.
     */
    synchronized public static String getChannelId() {
        return "channel_id_chat" + TinyDbWrap.TinyDbHolder.getInstance().getInt("channel_id_chat", 0);
    }


    /**
     * Reads the counter, adds one, stores it and returns the matching id; for example, a stored 4
     * becomes 5 and channel_id_chat5. The lock keeps two callers from both reading 4. This method
     * does not create the channel itself.
     */
    synchronized public static String nextChannelId() {
        int channelID = TinyDbWrap.TinyDbHolder.getInstance().getInt("channel_id_chat", 0);
        channelID++;
        TinyDbWrap.TinyDbHolder.getInstance().putInt("channel_id_chat", channelID);
        return "channel_id_chat" + channelID;
    }

}
