/*
 * Builds and posts chat notifications for unread messages, missed calls and new followers, and
 * produces the text shown in them; it also logs push analytics, shows live-typing pushes and
 * starts incoming calls. notifyUnreadMessages chooses the path and the content.
 * showChatNotification then obtains a large icon: drawn initials, a loaded avatar, or the bundled
 * image. showNotificationWithBitmap counts the unread item and posts the result, which
 * buildNotification assembles from style, actions, sound, vibration and a wearable page. All
 * callers share static state: the alert throttle timestamp, the cached icon sizes and the buffer
 * used for the sound uri, and every intent passed down must carry "notification" and "title"
 * extras.
 */
package com.cysavik.model.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatBase;
import com.cysavik.database2.ChatCall;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.di.NotificationModule;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.notification.LiveTypingNotification;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
import com.cysavik.ui.view.DrawTextImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.SystemMessageHelper;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;
import com.dalromex.CallSessionManager;
import com.dalromex.consts.Consts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ChatNotificationHelper {


    private final static String TAG = ChatNotificationHelper.class.getSimpleName();
    /**
     * Time in epoch milliseconds of the last notification allowed to alert. shouldAlertNow reads
     * and sets it, while resetThrottle and the sound-uri fallback in showNotificationWithBitmap
     * reset it to 0 so the next check passes the five-second window.
     */
    private static long lastNotificationTime;

    /**
     * Large-icon width in pixels, loaded lazily by getLargeIconWidth; 0 means it has not been read
     * yet.
     */
    private static int largeIconWidth;
    /**
     * Large-icon height in pixels, loaded lazily by getLargeIconHeight; 0 means it has not been
     * read yet.
     */
    private static int largeIconHeight;

    /**
     * A single buffer shared by every call of getNotificationSoundUri, which locks on it and
     * empties it before each use.
     */
    private static final StringBuffer uriBuilder = new StringBuffer();

    public ChatNotificationHelper() {
        uriBuilder.delete(0, uriBuilder.length());
    }

    /**
     * Reads the platform notification large-icon width once and caches it. The dimension is
     * converted to an int, so a fractional size is truncated.
     */
    private static int getLargeIconWidth() {
        if (largeIconWidth == 0) {
            largeIconWidth = (int) CysavikApp.getInstance().getBaseContext().getResources().getDimension(android.R.dimen.notification_large_icon_width);
        }

        return largeIconWidth;
    }

    /**
     * The same lazy caching as getLargeIconWidth, applied to the large-icon height.
     */
    private static int getLargeIconHeight() {
        if (largeIconHeight == 0) {
            largeIconHeight = (int) CysavikApp.getInstance().getBaseContext().getResources().getDimension(android.R.dimen.notification_large_icon_height);
        }

        return largeIconHeight;
    }

    /**
     * Clearing the timestamp makes the next shouldAlertNow call pass the five-second check at
     * once.
     */
    public static void resetThrottle() {
        lastNotificationTime = 0;
    }

    /**
     * Moves the work onto the app's common pool so the caller does not run MessageProcessor
     * itself.
     */
    public static void queueMessageNotification(@NonNull Message message) {
        CysavikApp.getInstance().executeOnCommonPool(() -> enqueueMessageNotification(message));
    }

    /**
     * Wraps the single message in a batch marked as live (not from history). The batch flags say
     * no notification but sound and push enabled, and they are set before processMessages reads
     * the batch.
     */
    private static void enqueueMessageNotification(Message message) {
        MessageProcessor processor = MessageProcessor.getInstance();
        MessageProcessor.MessageBatch messageBatch = new MessageProcessor.MessageBatch(message);
        messageBatch.fromHistory = false;
        messageBatch.showNotification = false;
        messageBatch.playSound = true;
        messageBatch.pushEnabled = true;
        processor.processMessages(messageBatch);
    }

    /**
     * Sends a "Push notification / Received" analytics event labelled by getNotificationCategory.
     */
    public static void logPushReceived(@NonNull Message message, boolean isChannel) {
        GoogleAnalyticsTracker.sendEvent("Push notification", "Received",
                getNotificationCategory(message, isChannel));
    }

    @NonNull
    public static String getNotificationCategory(@NonNull Message message, boolean isChannel) {
        String action;

        if (isChannel) {
            action = "Channel";
        } else {
            switch (message.getType()) {
                case "loaded_video":
                case "video_ar":
                    action = "Video";
                    break;

                case "text":
                    action = "Text";
                    break;

                case "loaded_image":
                    action = "Image";
                    break;

                case "audio":
                    action = "Audio";
                    break;

                case "sticker":
                case "text_sticker":
                case "audio_sticker":
                    action = "Sticker";
                    break;

                case "system":
                    action = "System";
                    break;

                case "user":
                    action = "Contact";
                    break;

                case "ar":
                    action = "AR message";
                    break;

                case "geo_ar":
                    action = "Moishe AR message";
                    break;

                default:
                    action = "Other";
            }
        }

        return action;
    }

    /**
     * Shows a live-typing notification only for a fresh push. For example, with now = 100000,
     * messageDateTime = 97000 and server delta 500, pushDelta is |100000 - 97000 - 500| = 2500,
     * which is under 5000, so it shows if LiveTypingNotification also allows it. The absolute
     * value means a push dated up to five seconds ahead also passes.
     */
    public static void handleLiveTypingPush(long fromId, long chatId, long messageDateTime) {
        long pushDelta = Math.abs(System.currentTimeMillis() - messageDateTime - TimeFormatter.getInstance().getServerTimeDelta());
        // The log text built here is assembled but not passed anywhere in this method.
        StringBuilder builder = new StringBuilder();

        builder.append("gotLiveTypingPush ")
                .append(chatId)
                .append(" delta = ")
                .append(pushDelta)
                .append(" LiveTypingNotification.isTimeToShowNew(chatId) ")
                .append(LiveTypingNotification.isOldEnough());

        // only pushes younger than five seconds are shown as typing
        if (pushDelta < 5000L && LiveTypingNotification.isOldEnough()) {
            // The sender comes from the local user table; the notification is still scheduled when
            // load returns null.
            User owner = CacheDatabase2.getCallbacks().getUserDao().load(fromId);
            LiveTypingNotification notification = new LiveTypingNotification(chatId);
            notification.user = owner;
            notification.scheduleTyping(chatId);
        }
    }

    /**
     * Example: user id 42 gives "42_joins_cysavik".
     */
    @NonNull
    public static String getNewFollowerKey(User user) {
        return user.getId() + "_joins_cysavik";
    }

    /**
     * True once the mute-until time stored in preferences is at or before now. A stored value of 0
     * means alerts are due. The new-follower, missed-call and throttle checks all use it.
     */
    private static boolean isJoinNotificationDue() {
        return TinyDbWrap.TinyDbHolder.getInstance().getNotificationsMutedUntil() <= Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Chooses the large icon, then delegates posting. With no url, a user with non-empty initials
     * gets a coloured initials bitmap at icon size, used as is (ORIGIN); otherwise the bundled
     * image is used. With a url, posting waits for the asynchronous image load. Failure,
     * cancellation or a null bitmap fall back to the bundled image, and success yields a rounded,
     * scaled avatar.
     */
    public static void showChatNotification(@NonNull final Context context,
                                            @NonNull final Intent intent,
                                            @NonNull final String summary,
                                            @Nullable final List<CharSequence> values,
                                            final long chatId,
                                            final boolean isChannel,
                                            @Nullable final List<NotificationCompat.Action> actions,
                                            @Nullable String url,
                                            final User user,
                                            boolean clear,
                                            boolean clear1,
                                            boolean playSnd,
                                            final Message msg1,
                                            String channelId) {

        if (TextUtils.isEmpty(url)) {

            if (user != null) {
                // Initials come from the name used for automatic avatars; an empty result falls
                // through to the default icon below.
                String s = PrepareUserActivity.getInitials(user.getNameForAutoAvatar());
                if (!TextUtils.isEmpty(s)) {
                    // The colour is derived from the user id, so the same user always gets the
                    // same background.
                    Bitmap txtBmp = DrawTextImageView.createTextBitmap(AppUtils.getUserColor(user.getId()), s, getLargeIconWidth(), getLargeIconHeight());
                    showNotificationWithBitmap(context, intent, summary, values, chatId, isChannel, actions, txtBmp, LargeImageHandle.ORIGIN, clear, playSnd, msg1, channelId);
                    return;
                }
            }

            showNotificationDefaultIcon(context, intent, summary, values, chatId, isChannel, actions, clear, playSnd, msg1, channelId);
            return;

        } else {
            // The notification is posted from inside this listener, so nothing is shown until the
            // load finishes one way or another.
            ImageLoader.getInstance().loadImage(url, ImageOptions.DisplayOptions.getInstance().options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    showNotificationDefaultIcon(context, intent, summary, values, chatId, isChannel, actions, clear, playSnd, msg1, channelId);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    if (loadedImage == null) {
                        showNotificationDefaultIcon(context, intent, summary, values, chatId, isChannel, actions, clear, playSnd, msg1, channelId);
                    } else {
                        showNotificationWithBitmap(context, intent, summary, values, chatId, isChannel, actions, loadedImage, LargeImageHandle.ROUNDING_AND_SCALING, clear, playSnd, msg1, channelId);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    showNotificationDefaultIcon(context, intent, summary, values, chatId, isChannel, actions, clear, playSnd, msg1, channelId);
                }
            });

        }
    }

    /**
     * Posts with the bundled image as large icon, scaled to the large-icon size.
     */
    private static void showNotificationDefaultIcon(Context context, Intent intent, String summary, List<CharSequence> values, long chatId,
                                                    boolean isChannel,
                                                    List<NotificationCompat.Action> actions, boolean clear, boolean playSnd, Message msg1, String channelId) {
        showNotificationWithBitmap(context, intent, summary, values, chatId, isChannel,
                actions, BitmapFactory.decodeResource(CysavikApp.getInstance().getBaseContext().getResources(),
                        R.drawable.missyou_200_0087), LargeImageHandle.SCALING, clear, playSnd, msg1, channelId);
    }

    /**
     * Requires an intent whose extras hold an int "notification", which serves both as the
     * notification id and as the key of the app's unread counter. Each call adds one to that
     * counter before building. Posting through NotificationManager.notify with the same id
     * replaces the earlier notification of that kind.
     */
    private static void showNotificationWithBitmap(@NonNull Context context, @NonNull Intent intent,
                                                   @NonNull String summury, @Nullable List<CharSequence> valueList,
                                                   long chatId,
                                                   boolean isChannel, @Nullable List<NotificationCompat.Action> actions,
                                                   Bitmap bitmap, LargeImageHandle largeImageHandle,
                                                   boolean clear, boolean playSnd, Message msg1, String channelId) {
        if (LiveTypingNotification.isCurrentChat(chatId)) {
            LiveTypingNotification.setCurrentChat(chatId, true);
        }
        int notificationId = intent.getExtras().getInt("notification");
        CysavikApp app = CysavikApp.getInstance();
        // For example, a third message under id 1000 moves the counter from 2 to 3;
        // buildNotification may show it as the badge number.
        app.unreadCounts.put(notificationId, app.unreadCounts.get(notificationId, 0) + 1);
        // a unique action keeps pending intents of earlier notifications from being reused
        intent.setAction(Long.toString(System.currentTimeMillis()));
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap largeIcoBmp = null;

        Bitmap largeIcoOriginal;

        // ROUNDING_AND_SCALING crops the image to a circle before scaling. SCALING only scales it.
        // ORIGIN uses the bitmap unchanged and skips scaling, because the initials bitmap is
        // already drawn at icon size.
        switch (largeImageHandle) {
            case ROUNDING_AND_SCALING:
                largeIcoOriginal = AppUtils.makeCircleBitmap(bitmap);
                break;
            case SCALING:
                largeIcoOriginal = bitmap;
                break;
            default:
                largeIcoBmp = bitmap;
                largeIcoOriginal = null;
        }

        if (largeIcoOriginal != null) {
            try {
                // The final false disables filtering when resizing.
                largeIcoBmp = Bitmap.createScaledBitmap(largeIcoOriginal, getLargeIconWidth(), getLargeIconHeight(), false);
            } catch (Exception e) {
                // the notification is shown without a large icon
            }
        }

        Notification noti = buildNotification(context, intent, summury, valueList, chatId, isChannel, actions, clear, playSnd, msg1, notificationId, largeIcoBmp, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                notificationManager.notify(notificationId, noti);
                return;
            } catch (Exception e) {
                if (!(e instanceof FileUriExposedException)) {
                    throw e;
                }

                // the stored sound uri can't be used, fall back to the bundled sound
                TinyDbWrap.TinyDbHolder.getInstance().putString("nljiljpoiphui8932r0u09ser5", "badUri");
                // Resets the throttle so the rebuilt notification can alert again, because the
                // failed build already used up the five-second window.
                lastNotificationTime = 0;
                noti = buildNotification(context, intent, summury, valueList, chatId, isChannel, actions, clear, playSnd, msg1, notificationId, largeIcoBmp, channelId);

            }
        }

        // Reached before Android N, or on N and later after the rebuild that follows a
        // FileUriExposedException.
        notificationManager.notify(notificationId, noti);
    }

    @NonNull
    private static Notification buildNotification(@NonNull Context context, @NonNull Intent intent, @NonNull String summary, @Nullable List<CharSequence> values, long chatId, boolean isChannel, @Nullable List<NotificationCompat.Action> actions, boolean clear, boolean playSnd, Message msg1, int notificationId, Bitmap largeIcoBmp, String channelId) {
        // Request code 0 is shared by all content intents, but the unique action set in
        // showNotificationWithBitmap keeps each one distinct. FLAG_CANCEL_CURRENT replaces any
        // match and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        CharSequence title = intent.getExtras().getCharSequence("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(CysavikApp.getInstance().getBaseContext(), channelId)
                .setSmallIcon(R.drawable.img_icon_android_notifications)
                .setContentTitle(title);

        // Dismissing the notification broadcasts this intent to NotificationReceiver with the same
        // id, and that id also serves as request code so each id keeps its own delete intent.
        Intent deleteIntent = new Intent(context, NotificationReceiver.class);
        deleteIntent.setAction("com.cysavik.NOTIFICATION_CANCELLED");
        deleteIntent.putExtra("notification", notificationId);

        CharSequence notifText = summary;

        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true);

        // Three layouts. No lines shows the summary as big text. One line shows that line as
        // content, with the summary as summary text. Two or more lines become an inbox with one
        // row each and the summary as content: for example, three values give three rows under the
        // summary.
        if (values == null || values.isEmpty()) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(notifText);

            builder.setStyle(bigTextStyle);
            builder.setContentText(notifText);

        } else if (values.size() == 1) {
            CharSequence text = values.get(0);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(text)
                    .setSummaryText(notifText);

            builder.setStyle(bigTextStyle);

            builder.setContentText(text);

        } else {
            notifText = summary;
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
                    .setSummaryText(notifText);

            for (CharSequence text : values) {
                inboxStyle.addLine(text);
            }

            builder.setStyle(inboxStyle);

            builder.setContentText(notifText);
        }

        // A count of 1 is shown as 0, which hides the number, so a badge appears only from the
        // second unread item on. For example, count 4 shows 4. In this file only the new-follower
        // path passes clear as true.
        if (clear) {
            builder.setNumber(CysavikApp.getInstance().getUnreadCount(notificationId) == 1 ? 0 : CysavikApp.getInstance().getUnreadCount(notificationId));
        }

        if (largeIcoBmp != null) {
            builder.setLargeIcon(largeIcoBmp);
        }

        // Alerting needs a channel notification and a free throttle window. shouldAlertNow is
        // evaluated only when isChannel is true, and because it stamps the time, it consumes the
        // window even if the last condition then fails. When playSnd is true,
        // LiveTypingNotification.isNotifyDue(chatId) must also allow it.
        if (isChannel && shouldAlertNow() && (!playSnd || LiveTypingNotification.isNotifyDue(chatId))) {

            if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true)) {
                // The pattern waits 0 ms, vibrates 150 ms, pauses 100 ms, then vibrates 300 ms.
                long[] vibratePattern = {0, 150, 100, 300};
                builder.setVibrate(vibratePattern);
            } else {
                // A pattern with a single 0 delay and no on-periods produces no vibration.
                builder.setVibrate(new long[]{0});
            }


            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // The sound is left off while a wired headset is plugged in, though vibration still
            // applies.
            if (!manager.isWiredHeadsetOn()) {
                builder.setSound(getNotificationSoundUri(context), AudioManager.STREAM_NOTIFICATION);
            }
        } else {
            builder.setVibrate(new long[]{0});
        }
        NotificationCompat.BigTextStyle wearStyle=null ;
        NotificationCompat.Action replyAction=null;
        // Callers pass -1 for notifications not tied to a chat, such as the new-follower alert,
        // which then get no wearable page or reply.
        if (chatId > -1) {
            // the wearable page shows the latest 25 messages of the chat
            ArrayList<Message> lastMessages = new ArrayList<>(CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(chatId))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(26).list());
            wearStyle = new NotificationCompat.BigTextStyle();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < lastMessages.size(); i++) {
                // Fetching 26 rows reveals whether more than 25 exist. When the 26th row is
                // present it is shown only as an ellipsis paragraph, so 30 messages render 25
                // entries plus "...".
                if(i==25&&lastMessages.size()==26){
                    stringBuilder.append("<p>...</p>");
                }
                else {
                    Message message = lastMessages.get(i);
                    User owner = message.obtainOwnerFromDb();
                    // Messages whose owner cannot be loaded locally are left out of the page.
                    if (owner != null) {
                        String name = context.getString(R.string.you);
                        if (owner.getId() != CurrentUser.getCurrentUserId()) {
                            name = owner.getName();
                        }
                        // Names and previews are HTML-escaped before being wrapped in tags, so
                        // message text cannot inject markup into Html.fromHtml.
                        stringBuilder.append("<p><strong>" + TextUtils.htmlEncode(String.valueOf(name)) + "</strong> " + TextUtils.htmlEncode(String.valueOf(getMessagePreviewText(message, owner))) + "</p>");
                    }
                }
            }


            wearStyle.bigText(Html.fromHtml(stringBuilder.toString()));
            String gropeChatName="";
            Chat chat = CacheDatabase2.getCallbacks().getChatDao().load(chatId);
            if (chat != null) {
                gropeChatName=chat.getName();
            }

            String replyLabel = context.getResources().getString(R.string.reply_label);
            if(!TextUtils.isEmpty(gropeChatName)){
                replyLabel+=" "+gropeChatName;
            }
            // The wear_replies array must hold at least eleven entries, because indexes 0 and 10
            // are overwritten with fixed characters given as escape sequences.
            String[] replyChoices = context.getResources().getStringArray(R.array.wear_replies);
            replyChoices[0]="\uD83D\uDE03";
            replyChoices[10]="\uD83D\uDE1E";
            RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
                    .setLabel(replyLabel)
                    .setChoices(replyChoices)
                    .build();

            Intent replyIntent = new Intent(context, NavigationActivity.class);
            replyIntent.putExtra("yglaldlc", true);
            replyIntent.putExtra("rtjkdjhsfh", chatId);

            // Create PendingIntent to start the corresponding Activity
            PendingIntent replyPendingIntent = PendingIntent.getActivity(
                    context,
                    (int) chatId,
                    replyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            replyAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_reply_white_48dp,
                            replyLabel, replyPendingIntent)
                            .addRemoteInput(remoteInput).build();
        }
        if (actions != null) {
            for (NotificationCompat.Action compat : actions) {
                if (compat != null) {
                    builder.addAction(compat);
                }
            }
        }
        // For an image message whose file is already in the image loader's disk cache, the decoded
        // picture replaces the text style chosen earlier. The url lookup needs msg1.getImage() to
        // be non-null for this type.
        if (msg1 != null && msg1.getType().equals("loaded_image") && ImageLoader.getInstance().getDiskCache().get(msg1.getImage().getUrl()).exists()) {
            NotificationCompat.BigPictureStyle imageNotificationStyle = new NotificationCompat.BigPictureStyle();

            imageNotificationStyle.bigPicture(BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(msg1.getImage().getUrl()).getPath()));
            builder.setStyle(imageNotificationStyle);
        }
        if (wearStyle != null) {
            // The wearable page is built on the module's default channel id, not the channelId
            // passed in.
            Notification secondPageNotification = new NotificationCompat.Builder(context, NotificationModule.getChannelId())
                    .setStyle(wearStyle)
                    .build();
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            wearableExtender.addPage(secondPageNotification);
            wearableExtender.setStartScrollBottom(false);
            if (replyAction != null) {
                wearableExtender.addAction(replyAction);
            }
            builder.extend(wearableExtender);
        }


        builder.setColor(ContextCompat.getColor(context, R.color.toolbar_color));

        // The priority applies only from Jelly Bean on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        builder.setContentIntent(pendingIntent);

        Notification noti = builder.build();
        // The lights blink blue, on for 300 ms and off for 1000 ms.
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;

        noti.ledARGB = 0xff0000ff;
        noti.ledOnMS = 300;
        noti.ledOffMS = 1000;

        return noti;
    }

    /**
     * Allows at most one alert per five seconds. For example, with the last alert at 10000 ms, a
     * call at 14000 sees 4000 and returns false, while one at 15001 sees 5001 and passes. The
     * timestamp is stamped before the preference and mute checks, so a disabled alert still
     * restarts the window.
     */
    public static boolean shouldAlertNow() {
        // alerts are throttled to one per five seconds
        boolean isAlertFree = System.currentTimeMillis() - lastNotificationTime > 5000;
        if (isAlertFree) {
            lastNotificationTime = System.currentTimeMillis();
            isAlertFree = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uuytresa", true) && ChatNotificationHelper.isJoinNotificationDue();
        }
        return isAlertFree;
    }

    /**
     * There are three paths. A "joins_cysavik" text goes only to the new-follower notification. A
     * call message with one or more missed-call senders gets the missed-call notification.
     * Everything else, including a call message with no senders, gets the unread-messages summary.
     */
    public static void notifyUnreadMessages(@NonNull Context context, @NonNull User usertemp, boolean isChannel,
                                            @NonNull Message msg, @NonNull Chat chat, boolean playSnd, String channelId) {
        // The unread list is taken before branching. The missed-call path scans it, and the
        // summary path filters and extends it.
        List<Message> messages = ChatBase.getUnreadMessages(true);

        boolean messagesFiltered = false;
        if (msg.getText() != null && msg.getText().equals("joins_cysavik")) {
            handleNewFollower(usertemp, context);
            messagesFiltered = true;
        } else if ("call".equals(msg.getType())) {
            ArrayList<Message> callsList = new ArrayList<>();
            // Senders are deduplicated with contains, which relies on User equality, so a caller
            // with two missed calls counts once.
            ArrayList<User> senders = new ArrayList<>(callsList.size());

            for (Message callMessage : messages) {
                if (callMessage.getType().equals("call") && callMessage.getCall().isMissedCall()) {
                    callsList.add(callMessage);

                    User sender = callMessage.getOwner();
                    if (sender != null) {
                        if (!senders.contains(sender)) {
                            senders.add(sender);
                        }
                    } else {
                        CysavikApp.reportNonFatal(new FatalException("user is null"));
                    }
                }
            }

            // Every missed call is counted, not every sender. For example, three missed calls from
            // two people give the plural title with 3 while the body lists the two names.
            int oldCallsAmount = callsList.size();
            String chatTitle;

            if (oldCallsAmount == 1) {
                chatTitle = context.getString(R.string.notif_new_missed_call_title);
            } else {
                chatTitle = context.getResources().getQuantityString(R.plurals.notif_new_missed_calls_plurals, oldCallsAmount, oldCallsAmount);
            }

            boolean isChannelmissedCall = ChatNotificationHelper.isMissedCallAlertEnabled();

            int senderSize = senders.size();
            
            StringBuilder b = new StringBuilder();
            b.append("handleExclusiveSystemMessage missedCall").append(" size = ").append(senderSize).append(" callInfoList.size = ").append(callsList.size());
            // A single caller gets an avatar notification with call-back and message actions;
            // several callers get the default icon and a comma-joined name list. With no
            // missed-call sender, neither branch runs and the method goes on to the unread
            // summary.
            if (senderSize == 1) {
                Intent in = new Intent(context, NavigationActivity.class);
                in.putExtra("rtjkdjhsfh", chat.getId());
                in.putExtra("notification", 1005);
                in.putExtra("title", chatTitle);

                Long chatId = chat.getId();
                List<NotificationCompat.Action> actions = new ArrayList<>();

                Intent intentCallBack = new Intent(context, NavigationActivity.class);
                intentCallBack.setAction("cv[px[czvk[");
                intentCallBack.putExtra("afagadgadgczb", (Parcelable) usertemp);
                // Both actions share request code 1009 with FLAG_CANCEL_CURRENT. Pending intents
                // are matched by action and component, not extras, so their distinct action
                // strings keep one from cancelling the other.
                PendingIntent pendCallback = PendingIntent.getActivity(context, 1009,
                        intentCallBack, PendingIntent.FLAG_CANCEL_CURRENT
                );
                String callbackLabel = context.getResources().getString(R.string.call_back_label);
                actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_call_white_24dp,
                        callbackLabel, pendCallback).build());

                Intent intentMessage = new Intent(context, NavigationActivity.class);
                intentMessage.setAction("sdfsdfas]f890sd9f8");
                intentMessage.putExtra("rtjkdjhsfh", chatId);
                intentMessage.putExtra("sdfsdfsdfs98d7f9s87df987d9f8", true);
                PendingIntent pendMessage = PendingIntent.getActivity(context, 1009,
                        intentMessage, PendingIntent.FLAG_CANCEL_CURRENT
                );
                String messageLabel = context.getResources().getString(R.string.message_label);
                actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_message_white_24dp,
                        messageLabel, pendMessage).build());
                // Arguments are positional: the url slot gets the caller's avatar thumbnail, the
                // clear1 slot gets playSnd, and the playSnd slot gets whether the message type is
                // "text".
                showChatNotification(context, in, usertemp.getName(), null, chat.getId(),
                        isChannelmissedCall, actions, usertemp.getPreparedAvatarThumbnail(), usertemp, false, playSnd, msg.getType().equals("text"), msg, channelId);

                messagesFiltered = true;
            } else if (senderSize > 1) {

                List<String> senderNames = new ArrayList<>(senders.size());
                for (User sender : senders) {
                    senderNames.add(sender.getName());
                }

                String senderNamesString = TextUtils.join(", ", senderNames);

                Intent in = new Intent(context, NavigationActivity.class);
                in.putExtra("rtjkdjhsfh", chat.getId());
                in.putExtra("notification", 1005);
                in.putExtra("title", chatTitle);

                showNotificationDefaultIcon(context, in, senderNamesString, null, chat.getId(), isChannelmissedCall, null, false, msg.getType().equals("text"), msg, channelId);

                messagesFiltered = true;
            }
        }

        if (messagesFiltered) {
            return;
        }

        // Caches keyed by id so each chat and owner is resolved once. They are seeded with the
        // chat and user passed in, which never need a lookup.
        LongSparseArray<Chat> chats = new LongSparseArray<>();
        LongSparseArray<User> users = new LongSparseArray<>();

        chats.put(chat.getId(), chat);
        users.put(usertemp.getId(), usertemp);

        // drop messages whose chat or owner can't be resolved, and hidden ones
        Iterator<Message> iterator = messages.listIterator();
        while (iterator.hasNext()) {
            Message m = iterator.next();
            Long chatId = m.getChat();
            Chat chatDb = chats.get(chatId);
            if (chatDb == null) {
                // A missing chat is fetched through Chat.getChat; if that also fails, the message
                // is dropped and reported.
                Chat temp = (Chat.getChat(chatId));
                if (temp != null) {
                    chats.put(chatId, temp);
                } else {
                    iterator.remove();
                    CysavikApp.reportNonFatal(new FatalException("chat is null"));

                    continue;
                }
            }

            Long ownerId = m.getOwner_rel_id();

            User ownerDb = users.get(ownerId);
            if (ownerDb == null) {
                // The owner may come from the database or the network; if neither yields one, the
                // message is dropped and reported.
                User temp = m.obtainOwnerFromDbOrNetwork();
                if (temp != null) {
                    users.put(ownerId, temp);
                } else {
                    iterator.remove();
                    CysavikApp.reportNonFatal(new FatalException("owner is null"));

                    continue;
                }
            }
            if (!m.isShow()) {
                iterator.remove();
            }
        }

        // The triggering message is always part of the summary. An empty list is replaced by a new
        // ArrayList before the add.
        if (!messages.contains(msg)) {
            if (messages.isEmpty()) {
                messages = new ArrayList<>();
            }
            messages.add(msg);
        }
        // The chat count includes the seeded chat, so it is one whenever every remaining message
        // belongs to that chat.
        boolean fromOnechat = chats.size() == 1;

        int LIMIT_MESSAGES = 6;
        int messagesSize = messages.size();
        // Only the newest six messages become lines. For example, nine messages give startI = 3,
        // so indexes 3 to 8 are shown, while two messages give -4, clamped to 0.
        int startI = messagesSize - LIMIT_MESSAGES;
        if (startI < 0) startI = 0;

        boolean withUserName;
        String prefferedTitle;
        String prefferedAvatarUrl;
        if (fromOnechat) {
            // A group chat uses the group name and avatar, and its lines carry sender names.
            // Setting usertemp to null stops showChatNotification from drawing one member's
            // initials when there is no group avatar.
            if (chat.isGroup()) {
                prefferedTitle = chat.getName();
                prefferedAvatarUrl = chat.getAvatarThumbnail();
                withUserName = true;
                usertemp = null;
            } else {
                prefferedTitle = usertemp.getName();
                prefferedAvatarUrl = usertemp.getPreparedAvatarThumbnail();
                withUserName = false;
            }
        } else {
            // Messages from several chats share one notification titled with the app name; with no
            // avatar url it falls to the default icon.
            prefferedTitle = context.getString(R.string.app_name);
            prefferedAvatarUrl = null;
            withUserName = true;
            usertemp = null;
        }

        List<CharSequence> values = new ArrayList<>();

        for (int i = startI; i < messages.size(); i++) {
            Message message = messages.get(i);
            User owner = users.get(message.getOwner_rel_id());
            Chat messageChat = chats.get(message.getChat());
            message.getNotifTitle();
            CharSequence text;

            // Only in the multi-chat summary do group messages also name their chat.
            if (messageChat.getIs_group() && !fromOnechat) {
                text = getNotificationText(message, messageChat.getName(), withUserName, CysavikApp.getInstance(), owner);
            } else {
                text = getNotificationText(message, null, withUserName, CysavikApp.getInstance(), owner);
            }
            values.add(text);
        }

        Intent in = new Intent(context, NavigationActivity.class);

        // AR messages pass their id along
        switch (msg.getType()) {
            case "ar":
            case "geo_ar":
                in.putExtra("asd7f876143rfehf8", msg.getInternalId());
                break;
        }
        in.putExtra("rtjkdjhsfh", chat.getId());
        in.putExtra("notification", 1000);
        in.putExtra("title", prefferedTitle);
        int size = messages.size();
        String summary;
        try {
            // The summary counts all filtered messages, not just the six shown. If the plural
            // resource is missing for the current locale, a fallback resource is used and the
            // locale is reported.
            summary = context.getResources().getQuantityString(R.plurals.unopened_message_from_one_user, size, size);
        } catch (Resources.NotFoundException e) {
            summary = context.getResources().getQuantityString(R.plurals.unopened_message_from_one_user_non_translate, size, size);
            CysavikApp.reportNonFatal(new FatalException("resource unopened_message_from_one_user not correct." +
                    " current local = " + AppUtils.getDeviceCountry(CysavikApp.getInstance()) + " messageSize = " + size, e));

        }

        // Most one-chat types get a reply action. An image also gets a view action and audio a
        // play action, but only when it is the sole message, and the image only when its file is
        // in the disk cache. System, profile_incentive and unlisted types get no actions.
        if (fromOnechat) {
            String storedMessageType = msg.getType();
            switch (storedMessageType) {
                case "sticker":
                case "text_sticker":
                case "text":
                case "ar":
                case "geo_ar": {
                    List<NotificationCompat.Action> actions = new ArrayList<>();
                    actions.add(buildReplyAction(context, chat.getId()));
                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, actions, prefferedAvatarUrl, usertemp, false, playSnd, storedMessageType.equals("text"), msg, channelId);
                    break;
                }
                case "loaded_image": {
                    List<NotificationCompat.Action> actions = new ArrayList<>();
                    actions.add(buildReplyAction(context, chat.getId()));
                    if (messages.size() == 1) {
                        if (ImageLoader.getInstance().getDiskCache().get(msg.getImage().getUrl()).exists()) {
                            long chatId = chat.getId();
                            long messageId = msg.getInternalId();

                            Intent intentPlay = new Intent(context, NavigationActivity.class);
                            intentPlay.setAction("9fg8f67h5jfgm5f643f67d8sz");
                            intentPlay.putExtra("rtjkdjhsfh", chatId);
                            intentPlay.putExtra("asd7f876143rfehf8", messageId);
                            PendingIntent pendPlay = PendingIntent.getActivity(context, 1009,
                                    intentPlay, PendingIntent.FLAG_CANCEL_CURRENT
                            );
                            String viewLabel = context.getResources().getString(R.string.image_view_label);
                            actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_image_white_24dp,
                                    viewLabel, pendPlay).build());
                        }
                    }


                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, actions, prefferedAvatarUrl, usertemp, false, playSnd, false, msg, channelId);
                    break;
                }
                case "audio_sticker":
                case "audio": {
                    List<NotificationCompat.Action> actions = new ArrayList<>();
                    actions.add(buildReplyAction(context, chat.getId()));
                    if (messages.size() == 1) {
                        long chatId = chat.getId();
                        long messageId = msg.getInternalId();

                        Intent intentPlay = new Intent(context, NavigationActivity.class);
                        intentPlay.setAction("gdfgsdfgsdfgsd7fg9879e");
                        intentPlay.putExtra("rtjkdjhsfh", chatId);
                        intentPlay.putExtra("asd7f876143rfehf8", messageId);
                        PendingIntent pendPlay = PendingIntent.getActivity(context, 1009,
                                intentPlay, PendingIntent.FLAG_CANCEL_CURRENT
                        );
                        String playLabel = context.getResources().getString(R.string.play_label);
                        actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_play_arrow_white_24dp,
                                playLabel, pendPlay).build());
                    }


                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, actions, prefferedAvatarUrl, usertemp, false, playSnd, false, msg, channelId);
                    break;
                }
                case "loaded_video":
                case "video_ar": {
                    List<NotificationCompat.Action> actions = new ArrayList<>();
                    actions.add(buildReplyAction(context, chat.getId()));

                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, actions, prefferedAvatarUrl, usertemp, false, playSnd, false, msg, channelId);
                    break;
                }
                case "user": {
                    List<NotificationCompat.Action> actions = new ArrayList<>();
                    actions.add(buildReplyAction(context, chat.getId()));

                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, actions, prefferedAvatarUrl, usertemp, false, playSnd, false, msg, channelId);
                    break;
                }
                case "system":
                    TextUtils.isEmpty(msg.getText());
                case "profile_incentive":
                default: {
                    showChatNotification(context, in, summary, values, chat.getId(), isChannel, null, prefferedAvatarUrl, usertemp, false, playSnd, false, msg, channelId);
                    break;
                }
            }
        } else {
            // The multi-chat plural receives both the summary text and the chat count as format
            // arguments.
            in.putExtra("df879f8g698fdgh97", true);
            int numChats = chats.size();
            showNotificationDefaultIcon(context, in, context.getResources().getQuantityString(R.plurals.unopened_message_from_multiple_users, numChats, summary, numChats), values, chat.getId(), isChannel, null, false, msg.getType().equals("text"), msg, channelId);
        }
    }

    /**
     * Builds the quick-reply action for a chat. Request code 1009 is shared with other actions,
     * and its own action string keeps FLAG_CANCEL_CURRENT from replacing them.
     */
    private static NotificationCompat.Action buildReplyAction(Context context, long chatId) {
        Intent intentGroup = new Intent(context, NavigationActivity.class);
        intentGroup.setAction("989sd8fg79df87g");
        intentGroup.putExtra("rtjkdjhsfh", chatId);
        intentGroup.putExtra("sdfsdfsdfs98d7f9s87df987d9f8", true);
        PendingIntent pendGroup = PendingIntent.getActivity(context, 1009,
                intentGroup, PendingIntent.FLAG_CANCEL_CURRENT
        );
        String replyLabel = context.getResources().getString(R.string.reply_label);
        return new NotificationCompat.Action.Builder(R.drawable.ic_reply_white_24dp,
                replyLabel, pendGroup).build();
    }

    /**
     * Builds one summary line. The type picks the body, then a chat name wraps it in the group
     * template with the sender name, or withUserName adds only the sender name. A system message
     * skips that final prefix and returns early, using only the chat name if one is given.
     */
    public static String getNotificationText(Message message, String chatName, boolean withUserName, CysavikApp app, User owner) {
        String text;
        String storedMessageType = message.getType();
        switch (storedMessageType) {
            case "text":
                text = message.getText();
                break;
            case "loaded_image":
                text = app.getString(R.string.notif_msg_image);
                break;
            case "loaded_video":
            case "video_ar":
                // Video and audio lines include a formatted duration; audio uses the rounded-up
                // duration.
                String durationString = TimeFormatter.getInstance().getFormattedAudioTime(message.getVideo().getDuration());

                text = app.getString(R.string.notif_msg_video, durationString);
                break;
            case "text_sticker":
                text = app.getString(R.string.notif_msg_comment_sticker);
                break;
            case "audio_sticker":
                text = app.getString(R.string.notif_msg_audio_sticker);
                break;
            case "sticker":
                text = app.getString(R.string.notif_msg_sticker);
                break;
            case "audio":
                String audioDurationString = TimeFormatter.getInstance().getFormattedAudioTime(message.getAudio().getCeilDuration());
                text = app.getString(R.string.notif_msg_audio, audioDurationString);
                break;
            case "system":
                text = getSystemMessageText(message, owner);
                if (!TextUtils.isEmpty(chatName)) {
                    text = app.getString(R.string.notif_msg_twosome_chat_text, chatName, text);
                }
                return text;
            case "user":
                User user = message.getTo();
                // A contact message names the shared user from message.getTo(), which must be
                // non-null for this type.
                text = app.getString(R.string.notif_msg_user, user.getFull_name());
                break;
            case "profile_incentive":
                text = message.getText();
                break;
            case "action":
                text = message.getText();
                break;
            case "call":
                text = app.getString(R.string.sys_msg_missed_call);
                break;
            case "ar":
                text = app.getString(R.string.ar_send);
                break;
            case "geo_ar":
                text = app.getString(R.string.location_sent);
                break;
            default:
                text = app.getString(R.string.unknown_message);
        }

        if (!TextUtils.isEmpty(chatName)) {
            return app.getString(R.string.notif_msg_group_chat_text, message.getUserName(), chatName, text);
        } else if (withUserName) {
            return app.getString(R.string.notif_msg_twosome_chat_text, message.getUserName(), text);
        } else {
            return text;
        }
    }

    private static String getSystemMessageText(@NonNull Message message, @Nullable User owner) {
        StringBuilder text = new StringBuilder();
        SystemMessageHelper.appendSystemMessageText(text, message, CysavikApp.getInstance().getResources(), owner);
        return text.toString();
    }

    /**
     * Gives a short label for a message without the sender name, as used on the wearable page.
     * Calls are described by getCallStatusText, and unlisted types get the unknown-message string.
     */
    public static String getMessagePreviewText(Message message, User owner) {
        String text;
        String messageType = message.getType();

        CysavikApp app = CysavikApp.getInstance();
        switch (messageType) {
            case "text":
                text = message.getText();
                break;
            case "loaded_image":
                text = app.getString(R.string.msg_image);
                break;
            case "loaded_video":
            case "video_ar":
                text = app.getString(R.string.msg_video);
                break;
            case "text_sticker":
                text = app.getString(R.string.special_sticker_type_comment);
                break;
            case "audio_sticker":
                text = app.getString(R.string.special_sticker_type_audio);
                break;
            case "sticker":
                text = app.getString(R.string.msg_sticker);
                break;
            case "audio":
                text = app.getString(R.string.msg_audio);
                break;
            case "system":
                text = getSystemMessageText(message, owner);
                break;
            case "user":
                text = app.getString(R.string.msg_user);
                break;
            case "profile_incentive":
                text = message.getText();
                break;
            case "call":
                text = getCallStatusText(message);
                break;
            case "action":
                text = message.getText();
                break;
            case "ar":
                text = app.getString(R.string.msg_ar);
                break;
            case "geo_ar":
                text = app.getString(R.string.msg_geo_ar);
                break;
            default:
                text = app.getString(R.string.unknown_message);
        }

        return text;
    }

    /**
     * Describes a call from the current user's side. An accepted call shows direction and media
     * with a duration: for example, 65 seconds becomes 65000 ms for getTimeForCalls. Missed and
     * declined calls use wording that depends on who placed the call. Any other status, or a
     * message without call data, gives an empty string.
     */
    public static String getCallStatusText(Message message) {
        String text = "";

        ChatCall call = message.getCall();
        if (call != null) {

            Resources resources = CysavikApp.getInstance().getResources();

            boolean fromMe = CurrentUser.getCurrentUserId() == message.getOwner_rel_id();

            // Any call type other than "audio" counts as video.
            boolean isVideo = !call.getCallType().equals("audio");

            if (call.getCallStatus().equals(Consts.ConferenceStatus.ACCEPTED.getMessageCallStatus())) {

                long millis = call.getDuration() * 1000;

                text = fromMe ?

                        isVideo ?

                                resources.getString(R.string.call_direction_outgoing_video)
                                        + " " +
                                        TimeFormatter.getInstance().getTimeForCalls(millis) :

                                resources.getString(R.string.call_direction_outgoing_audio)
                                        + " " +
                                        TimeFormatter.getInstance().getTimeForCalls(millis) :

                        isVideo ?

                                resources.getString(R.string.call_direction_incoming_video)
                                        + " " +
                                        TimeFormatter.getInstance().getTimeForCalls(millis) :

                                resources.getString(R.string.call_direction_incoming_audio)
                                        + " " +
                                        TimeFormatter.getInstance().getTimeForCalls(millis);

            } else {

                boolean missed = message.getCall().getCallStatus().equals(Consts.ConferenceStatus.MISSED.getMessageCallStatus());
                boolean declined = message.getCall().getCallStatus().equals(Consts.ConferenceStatus.DENIED.getMessageCallStatus());

                if (!fromMe) {

                    if (missed) {

                        text = isVideo ?

                                resources.getString(R.string.call_direction_missed_video) :

                                resources.getString(R.string.call_direction_missed_audio);

                    } else if (declined) {

                        text = isVideo ?

                                resources.getString(R.string.declined_video_call) :

                                resources.getString(R.string.declined_audio_call);

                    }

                } else {

                    if (missed) {

                        text = isVideo ?

                                resources.getString(R.string.missed_video_call) :

                                resources.getString(R.string.missed_audio_call);

                    } else if (declined) {

                        text = isVideo ?

                                resources.getString(R.string.video_call_declined) :

                                resources.getString(R.string.audio_call_declined);

                    }
                }
            }
        }
        return text;
    }

    /**
     * Checks that this alert kind is enabled (default true) and that notifications are not muted.
     * It then posts the notification to the main thread, with a title made of the user name, a
     * space and the joins string.
     */
    public static void handleNewFollower(User user, Context appContext) {
        boolean canShowNotification = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uuytresa", true);
        canShowNotification = canShowNotification && ChatNotificationHelper.isJoinNotificationDue();

        StringBuilder builder = new StringBuilder();
        builder.append("got new follower").append(user);
        if (!canShowNotification) {
            return;
        }

        final String title = user.getName() + " " + appContext.getString(R.string.joins_cysavik);
        CysavikApp.getInstance().mainHandler.post(() -> showNewFollowerNotification(appContext, user, title));
    }

    /**
     * Posts under id 1002 with call and message actions and the bundled icon. chatId -1 skips the
     * wearable page, clear true allows the badge number, and isChannel true with playSnd false
     * leaves alerting to shouldAlertNow alone.
     */
    private static void showNewFollowerNotification(Context context, User user, String title) {
        Intent in = new Intent(context, NavigationActivity.class);
        in.putExtra("jqoievnzmnka", user.getId());
        in.putExtra("notification", 1002);
        in.putExtra("title", title);

        List<NotificationCompat.Action> actions = new ArrayList<>();
        Intent intentFollowBack = new Intent(context, NavigationActivity.class);
        intentFollowBack.setAction("fg76d867348h3crj98c34cr");
        intentFollowBack.putExtra("jqoievnzmnka", user.getId());
        PendingIntent pendFollowBack = PendingIntent.getActivity(context, 1009,
                intentFollowBack, PendingIntent.FLAG_CANCEL_CURRENT
        );
        String callbackLabel = context.getResources().getString(R.string.call_push_new_user);
        actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_call_white_24dp,
                callbackLabel, pendFollowBack).build());

        Intent intentMessage = new Intent(context, NavigationActivity.class);
        intentMessage.setAction("sd87f58784tge8g32rg");
        intentMessage.putExtra("jqoievnzmnka", user.getId());
        intentMessage.putExtra("sdfsdfsdfs98d7f9s87df987d9f8", true);
        PendingIntent pendMessage = PendingIntent.getActivity(context, 1009,
                intentMessage, PendingIntent.FLAG_CANCEL_CURRENT
        );
        String messageLabel = context.getResources().getString(R.string.message_label);
        actions.add(new NotificationCompat.Action.Builder(R.drawable.ic_message_white_24dp,
                messageLabel, pendMessage).build());

        showNotificationWithBitmap(context,
                in, context.getString(R.string.notif_new_user),
                null,
                -1,
                true,
                actions,
                BitmapFactory.decodeResource(CysavikApp.getInstance().getBaseContext().getResources(),
                        R.drawable.missyou_200_0087),
                LargeImageHandle.SCALING, true, false, null, "channel_id_social");
    }

    /**
     * Starts an incoming call with the caller as the only opponent. The caller is loaded locally
     * first and fetched through ApiService when absent; if that fetch throws, no call is started.
     */
    public static void startIncomingCall(long callerId, long conversationId, Consts.ConferenceType conferenceType, long callId) {
        User caller = CurrentUser.loadUser(callerId);
        if (caller == null) {
            try {
                caller = ApiService.getInstance().getUser(callerId);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        ArrayList<User> opponents = new ArrayList<>();
        opponents.add(caller);

        CallSessionManager.CallParams params = new CallSessionManager.CallParams(conversationId, callerId,
                Consts.CallDirectionType.INCOMING, conferenceType, opponents, callId);
        CallSessionManager.getInstance().startCall(params);
    }

    /**
     * Any media type other than AUDIO is logged as "Video".
     */
    public static void logIncomingMissedCall(Consts.CallMediaType callMediaType) {
        GoogleAnalyticsTracker.sendEvent("Call", "Incoming missed call",
                callMediaType == Consts.CallMediaType.AUDIO ? "Audio" : "Video"
        );
    }

    /**
     * Missed-call alerts need their preference (default true) and must not be muted.
     */
    public static boolean isMissedCallAlertEnabled() {
        boolean enabled = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("werqreqrewrt", true);
        enabled = enabled && ChatNotificationHelper.isJoinNotificationDue();

        return enabled;
    }


    /**
     * Returns the stored sound uri, or the bundled resource uri when nothing is stored or the
     * "badUri" marker was saved after a FileUriExposedException. Locking on the shared buffer
     * keeps concurrent callers from mixing their appends.
     */
    public static Uri getNotificationSoundUri(Context context) {
        synchronized (uriBuilder) {
            uriBuilder.delete(0, uriBuilder.length());

            String soundUriString = TinyDbWrap.TinyDbHolder.getInstance().getString("nljiljpoiphui8932r0u09ser5", "");

            if (soundUriString.isEmpty() || soundUriString.equals("badUri")) {
                // bundled notification sound resource
                return Uri.parse(uriBuilder.append("android.resource://").append(context.getPackageName()).append("/2131690316").toString());
            } else {
                return Uri.parse(soundUriString);
            }
        }
    }

    /**
     * How showNotificationWithBitmap prepares the large icon: crop to a circle and scale, scale
     * only, or use the bitmap as given.
     */
    private enum LargeImageHandle {
        ROUNDING_AND_SCALING, SCALING, ORIGIN
    }
}
