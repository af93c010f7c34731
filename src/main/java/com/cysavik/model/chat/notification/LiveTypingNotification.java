/*
 * Shows a heads-up notification with the live text another user is typing in a chat while the app
 * is in the background. A caller creates an instance for a chat and calls scheduleTyping, which
 * opens a chat socket on a worker thread. Each incoming message from the other user refreshes the
 * notification. A main-thread runnable cancels it once updates stop for 3 seconds. Only one
 * instance is active at a time: the chat id, the pending chat id and the instance are static and
 * shared by the static helpers, and releaseIfChat clears them when the app goes to the background
 * or the chat is dismissed.
 */
package com.cysavik.model.chat.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.codebutler.android_websockets.WebSocketClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.service.CallSoundPlayer;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import org.json.JSONObject;

public class LiveTypingNotification implements AppState.Callback {

    /**
     * Fetched once in the static initializer and used for posting; cancelNotification looks up the
     * service again on each call.
     */
    private static final NotificationManager notificationManager;
    /**
     * Time of the last alert that played a sound; buildNotification only vibrates and plays sound
     * again once 20000 ms have passed since this time.
     */
    public static long lastPushTime;
    /**
     * Compared by isNotifyDue against a 15000 ms window.
     */
    public static long lastSoundTime;

    static {
        notificationManager = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static LiveTypingNotification instance;
    /**
     * Set by the first foreign message; later messages only update the text, without lights or a
     * wake lock.
     */
    private boolean alerted;
    /**
     * Refreshed on every foreign message and read by hideRunnable to decide whether typing has
     * stopped.
     */
    private long lastMessageTime;
    private static long chatId;
    /**
     * Chat whose live updates should stop; a socket message for this chat reattaches the general
     * listener instead of notifying.
     */
    private static long pendingChatId;
    private static long creationTime;
    private static long initialChatId;
    private Runnable hideRunnable;
    public User user;
    /**
     * Maximum number of trailing characters kept from the typed text, read once from a dimension
     * resource.
     */
    private static final int maxTextLength = CysavikApp.getInstance().getResources().getDimensionPixelSize(R.dimen.max_word_per_line);


    /**
     * If the current instance alerted less than 3000 ms ago, it stays current, and this object is
     * neither registered nor given a hide runnable. Otherwise the previous instance's notification
     * is cancelled and it is released before this one takes over.
     */
    public LiveTypingNotification(long chatId) {
        if (instance != null && instance.alerted && System.currentTimeMillis() - instance.lastMessageTime < 3000) {
            return;
        }
        if (instance != null) {
            instance.destroy();
        }
        creationTime = System.currentTimeMillis();
        // These fields are static, so assigning them here changes the state seen by every static
        // method.
        this.initialChatId = chatId;
        this.chatId = chatId;
        this.pendingChatId = -1L;
        instance = this;
        // Hides the notification once no typing update arrived for 3 seconds
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks once a second. When more than 3000 ms pass without a message,
                // setCurrentChat releases this instance, disconnects the chat socket and cancels
                // the notification.
                if (System.currentTimeMillis() - lastMessageTime > 3000) {
                    setCurrentChat(chatId, true);
                } else {
                    CysavikApp.getInstance().mainHandler.postDelayed(this, 1000);
                }
            }
        };

        // Registers for background events; releaseIfChat removes the registration again.
        AppState.init(CysavikApp.getInstance()).addCallback(this);
    }

    @Override
    public void onStateChanged(String state) {

    }

    @Override
    public void onBackground() {
        // Marks the chat as pending so that later socket messages for it are ignored, then cancels
        // and releases.
        if (instance != null) {
            pendingChatId = chatId;
            destroy();
        }
    }

    public static boolean isNotifyDue(long chatId) {
        // False only when the chat is the current one and a sound played within the last 15000 ms.
        // For example, with a sound 10000 ms ago for the same chat, the result is false; for
        // another chat, it is true.
        return !(chatId == LiveTypingNotification.chatId && System.currentTimeMillis() - lastSoundTime <= 15000);
    }

    /**
     * Runs on a pool thread because showTypingNotification may sleep for up to 5 seconds while
     * waiting for the socket manager.
     */
    public void scheduleTyping(final long chatId) {
        CysavikApp.getInstance().executeOnCommonPool(new Runnable() {
            @Override
            public void run() {
                showTypingNotification(chatId);
            }
        });
    }


    private void showTypingNotification(final long notForChatId) {
        // If the stored time for this chat lies in the future, nothing is shown. The default of -1
        // never blocks.
        long typingTime = TinyDbWrap.TinyDbHolder.getInstance().getLong("mmmhgffda" + notForChatId, -1L);
        if (typingTime > Calendar.getInstance().getTimeInMillis()) {
            return;
        }
        final Chat byChatId = Chat.getChatNullExceptionWithUsers(notForChatId);
        if (byChatId != null) {
            // In the foreground, no socket is opened; only an in-app event is posted further down.
            if (!AppState.getInstance().foreground) {
                // This stored flag defaults to true; when it is false, the instance is released
                // for this chat.
                if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("adsg563erfb67891df", true)) {
                    // Wait up to 5 seconds for the socket manager to become available
                    long currentTimeMillis = System.currentTimeMillis();
                    SocketNotificationManager appModel = CysavikApp.getInstance().appModel;
                    boolean isNull = appModel == null;
                    // Polls every 100 ms for at most 5000 ms. After that, isNull decides between
                    // connecting and reporting an error.
                    while (isNull) {
                        if (!(System.currentTimeMillis() - currentTimeMillis < 5000)) {
                            break;
                        }
                        SystemClock.sleep(100);
                        appModel = CysavikApp.getInstance().appModel;
                        isNull = appModel == null;
                    }
                    final SocketNotificationManager socketNotificationManager = appModel;
                    if (!isNull) {
                        socketNotificationManager.connectChatWithListener(notForChatId, new WebSocketClient.Listener() {
                            @Override
                            public void onConnect() {
                            }

                            @Override
                            public void onMessage(String message) {
                                // Once the chat is pending or the app is in the foreground, the
                                // shared chat listener is attached again and the message is
                                // dropped.
                                if (pendingChatId == notForChatId || AppState.getInstance().foreground) {
                                    SocketNotificationManager manager = CysavikApp.getInstance().appModel;
                                    if (manager != null) {
                                        manager.attachChatListener();
                                    }
                                    return;
                                }
                                try {
                                    JSONObject messageJson = new JSONObject(message);
                                    if (!messageJson.isNull("msg")) {
                                        JSONObject msg = messageJson.getJSONObject("msg");
                                        // Messages sent by the current user cancel the
                                        // notification in the else branch below.
                                        boolean isMine = msg.getLong("user_id") == CurrentUser.getCurrentUserId();
                                        if (!isMine) {
                                            lastMessageTime = System.currentTimeMillis();
                                            String msgStr = msg.getString("msg");

                                            // Keep only the tail of long texts
                                            if(msgStr.length() > maxTextLength)
                                                msgStr = "..." + msgStr.substring(msgStr.length() - maxTextLength, msgStr.length());
                                            // The empty check runs after truncation. Resetting
                                            // lastPushTime lets the next alert vibrate and sound
                                            // again immediately.
                                            if (TextUtils.isEmpty(msgStr)) {
                                                cancelNotification(notForChatId);
                                                lastPushTime = 0;
                                                return;
                                            }
                                            final String finalMsgStr = msgStr;
                                            // Later messages only replace the text, and only while
                                            // the app is still in the background.
                                            if (alerted) {

                                                CysavikApp.getInstance().mainHandler.post(() -> notifyIfBackground(finalMsgStr));
                                                return;
                                            }
                                            alerted = true;
                                            PowerManager pm = (PowerManager) CysavikApp.getInstance().getSystemService(Context.POWER_SERVICE);

                                            // When the screen is off, it is woken and the CPU is
                                            // held for 5000 ms so the alert is visible.
                                            if (!pm.isScreenOn()) {
                                                pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock").acquire(5000);
                                                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock").acquire(5000);
                                            }

                                            // Removes any earlier notification for the current
                                            // chat before the first alert is posted.
                                            cancelNotification(chatId);

                                            CysavikApp.getInstance().mainHandler.post(() -> showNotification(finalMsgStr));

                                            // In the foreground, the alert is removed after 3000
                                            // ms.
                                            if (AppState.getInstance().foreground) {
                                                CysavikApp.getInstance().mainHandler.postDelayed(() -> hideCurrent(), 3000);
                                            }
                                            // Starts the idle check that ends the live
                                            // notification.
                                            CysavikApp.getInstance().mainHandler.post(hideRunnable);
                                        } else {
                                            CysavikApp.getInstance().appModel.attachChatListener();
                                            cancelNotification(notForChatId);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onMessage(byte[] data) {
                            }

                            @Override
                            public void onDisconnect(int code, String reason) {
                            }

                            @Override
                            public void onError(Exception error) {
                            }
                        });
                    } else {
                        CysavikApp.reportRuntimeError(new CustomRuntimeException("LiveTypingNotification socketNotificationManager null after 5 sek"));
                    }
                } else {
                    releaseIfChat(notForChatId);
                }
            } else {
                // The event is skipped when the value from getStartTime equals this chat id, the
                // same comparison setCurrentChat uses before disconnecting. user must already be
                // set, because its name is read here.
                if (!CysavikApp.getInstance().getStartTime().equals(notForChatId)) {
                    EventBus.getDefault().post(new Event.Notification2.MessageNotification(byChatId, user.getName(), CysavikApp.getInstance().getString(R.string.typing) + "...", null));
                }
                releaseIfChat(notForChatId);
            }
        }
    }

    /**
     * First alert only: adds a blue light that blinks 300 ms on and 1000 ms off. Posted under the
     * id shared with cancelNotification.
     */
    private void showNotification(String s) {
        NotificationCompat.Builder builder = buildNotification(s);
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notificationManager.notify(notificationId(), notification);
    }

    /**
     * Cancels the notification for whatever chat is current when the delayed call runs.
     */
    private static void hideCurrent() {
        cancelNotification(chatId);
    }

    /**
     * Used for follow-up messages; once the app is in the foreground, it leaves the notification
     * untouched.
     */
    private void notifyIfBackground(String text) {
        if (!AppState.getInstance().foreground) {
            try {
                NotificationCompat.Builder builder = buildNotification(text);
                final Notification notification = builder.build();
                notificationManager.notify(notificationId(), notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the notification for the current chat, titled with user's name and showing the text
     * in both collapsed and expanded form. It also decides vibration and sound, and sets the
     * delete and tap intents.
     */
    private NotificationCompat.Builder buildNotification(String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(CysavikApp.getInstance().getBaseContext())
                .setSmallIcon(R.drawable.img_icon_android_notifications)
                .setContentTitle(user.getName());

        Context context = CysavikApp.getInstance().getBaseContext();
        Intent deleteIntent = new Intent(context, NotificationReceiver.class);
        deleteIntent.setAction("com.cysavik.NOTIFICATION_CANCELLED");
        deleteIntent.putExtra("notification", 1109);
        deleteIntent.putExtra("asbnliuytresdcvl8543d", chatId);
        // Request code 0 with FLAG_CANCEL_CURRENT means each build replaces the previous delete
        // intent, so it carries the latest chat id.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder
                .setDeleteIntent(pendingDeleteIntent)
                .setAutoCancel(true)
                .setChannelId("channel_id_live_typing")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text);

        final Bitmap bitmap = loadAvatar();
        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }

        if (ChatNotificationHelper.isMissedCallAlertEnabled() && TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uuytresa", true)) {
            // Alerts are throttled by lastPushTime. For example, after a sound at t, a build at
            // t+10 s gets a zero vibration, while one at t+25 s vibrates again.
            if (System.currentTimeMillis() - lastPushTime > 20000) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true)) {
                    // Pattern: wait 0 ms, vibrate 150 ms, pause 100 ms, vibrate 300 ms.
                    mBuilder.setVibrate(new long[]{0, 150, 100, 300});
                } else {
                    mBuilder.setVibrate(new long[]{0});
                }

                // With a wired headset, no sound is started and the timestamps stay unchanged, so
                // the throttle window does not restart.
                if (!((AudioManager) CysavikApp.getInstance().getBaseContext().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn()) {
                    final Intent soundIntent = new Intent(CysavikApp.getInstance(), CallSoundPlayer.class);
                    soundIntent.putExtra("start_type", 10247);
                    CysavikApp.getInstance().handleIntent(soundIntent);
                    lastSoundTime = lastPushTime = System.currentTimeMillis();
                }

            } else {
                mBuilder.setVibrate(new long[]{0});
            }
        } else {
            mBuilder.setVibrate(new long[]{0});
        }
        mBuilder.setColor(ContextCompat.getColor(CysavikApp.getInstance().getBaseContext(), R.color.toolbar_color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // High priority lets the notification appear as a heads-up on Jelly Bean and later.
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        Intent resultIntent = new Intent(CysavikApp.getInstance().getBaseContext(), NavigationActivity.class);
        resultIntent.putExtra("rtjkdjhsfh", chatId);
        resultIntent.putExtra("ojbsknluy13krljpaxock245", true);
        resultIntent.putExtra("notification", 1000);
        // Tapping opens the navigation screen with the chat id. The intent can fire only once, and
        // its extras are updated on each build.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                CysavikApp.getInstance().getBaseContext(),
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
        );
        mBuilder.setContentIntent(resultPendingIntent);
        return mBuilder;
    }

    /**
     * Falls back to a bundled drawable if loading or rounding the avatar throws.
     */
    private Bitmap loadAvatar() {
        Bitmap bitmapAvatar;
        try {
            bitmapAvatar = AppUtils.makeCircleBitmap(ImageLoader.getInstance().loadImageSync(user.getPreparedAvatarThumbnail()));
        } catch (Exception e) {
            bitmapAvatar = BitmapFactory.decodeResource(CysavikApp.getInstance().getBaseContext().getResources(), R.drawable.missyou_200_0087);
        }
        return bitmapAvatar;
    }

    /**
     * Releases the instance if its chat is current and marks that chat as pending, so further
     * socket messages for it are dropped. It then cancels the notification.
     */
    public static void dismissNotification() {
        if (instance != null) {
            instance.releaseIfChat(chatId);
        }
        pendingChatId = chatId;
        cancelNotification(chatId);
    }

    /**
     * The parameter shadows the static field. The instance is released only when its chat matches;
     * the socket is disconnected unless the value from getStartTime equals the chat id.
     */
    public static void setCurrentChat(final long pendingChatId, boolean hideNotif) {
        if (instance != null) {
            instance.releaseIfChat(pendingChatId);
        }
        LiveTypingNotification.pendingChatId = pendingChatId;
        if (!CysavikApp.getInstance().getStartTime().equals(pendingChatId)) {
            CysavikApp.getInstance().appModel.disconnectChatSocketFor(pendingChatId);
        }
        if (hideNotif) {
            cancelNotification(pendingChatId);
        }
    }

    /**
     * The id formula matches notificationId, so cancelling hits the notification posted for the
     * same chat. For example, chat 42 gives id 1151.
     */
    private static void cancelNotification(long pendingChatId) {
        ((NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) (1109 + pendingChatId));
    }

    /**
     * Derived from the static chat id, so it follows the most recently constructed instance.
     */
    private static int notificationId() {
        return (int) (1109 + chatId);
    }

    /**
     * True once more than 3000 ms have passed since the last instance took over.
     */
    public static boolean isOldEnough() {
        return System.currentTimeMillis() - creationTime > 3000;
    }

    /**
     * Requires an active instance; after release, this is false even if the static chat id still
     * matches.
     */
    public static boolean isCurrentChat(long otherChatId) {
        return instance != null && chatId == otherChatId;
    }

    /**
     * Cancels before releasing; the release step only clears the instance if the ids match.
     */
    private void destroy() {
        cancelNotification(chatId);
        releaseIfChat(chatId);
    }

    /**
     * Does nothing for other chat ids. When it matches, it unregisters the AppState callback,
     * stops the pending idle check and clears the shared instance.
     */
    private void releaseIfChat(long otherChatId) {
        if (chatId == otherChatId) {
            AppState.getInstance().callbacks.remove(this);
            CysavikApp.getInstance().mainHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
            instance = null;
        }
    }
}
