/*
 * Runs a polling loop, on whatever thread calls run, that checks local time plus timestamps and
 * flags kept in TinyDbWrap preferences, and posts local reminder notifications. The hour is
 * checked once per pass, and every reminder fires only in the 19–20 hour window. A non-empty auth
 * token selects either a passerby reminder or the engaged and dormant reminders; an empty token
 * selects a 2/5/10-day series that restarts itself. Each pass may also enqueue
 * RegistrationIntentService, and showNotification maps each reminder id to its target activity.
 * Setting stopped from another thread ends the loop.
 */
package com.cysavik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.WallPost;
import com.cysavik.database2.WallPostDao;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.activity.signin.SocialAuthActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LocalNotificationManager implements Runnable {

    private static final String TAG = "a";
    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Read only at the top of each pass, so after it is set the loop can run for up to one more
     * 30-minute sleep before run returns.
     */
    public volatile boolean stopped;

    /**
     * The context is kept for string lookups, intents, resources and the ringtone, not only for
     * fetching NotificationManager.
     */
    public LocalNotificationManager(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void run() {
        // Each pass computes the hour, runs the reminder checks and then the registration check,
        // and sleeps 30 minutes, so a two-hour window such as 19–20 gets about four passes.
        while (!stopped) {

            try {

                long timeInMillis = System.currentTimeMillis();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeInMillis);
                Date currentHour = calendar.getTime();

                // The "HH" pattern gives a 24-hour value from 00 to 23, so 19:45 formats as "19"
                // and h becomes 19.
                SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
                String hour = sdf.format(currentHour);

                int h = Integer.parseInt(hour);

                if (!TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty()) {

                    // Below 6, the stored count under "jfjjsksdr543" picks the passerby path; at 6
                    // or more it picks the engaged and dormant checks.
                    if (TinyDbWrap.TinyDbHolder.getInstance().getInt("jfjjsksdr543", 0) < 6) {
                        Message last_updated = MessageLoader.getLastMessage();
                        if (last_updated != null) {
                            long timestamp = last_updated.getTimestamp(); //last message timestamp
                            long timeUpdated = TinyDbWrap.TinyDbHolder.getInstance().getLong("fgggg4kfhaggkj", 0); //passerby notification timestamp
                            // 2*24*60*60*1000 is 172,800,000 ms. Both the last message and the
                            // last passerby notification must be older than that, and a stored
                            // default of 0 passes the second test on first use.
                            if (System.currentTimeMillis() - timestamp > 2 * 24 * 60 * 60 * 1000) {// 48 hours since the last message and since the last passerby notification
                                if (System.currentTimeMillis() - timeUpdated > 2 * 24 * 60 * 60 * 1000) {

                                    // Nothing in this class sets this flag back to false, so the
                                    // passerby reminder posts at most once here.
                                    if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("kjfhgksjrngrjndsg", false)) {

                                        if (h >= 19 && h <= 20) {
                                            showNotification(context.getString(R.string.passerby1), 1233426);
                                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kjfhgksjrngrjndsg", true);
                                            TinyDbWrap.TinyDbHolder.getInstance().putLong("fgggg4kfhaggkj", System.currentTimeMillis());
                                        }
                                    }

                                }
                            }
                        }
                    } else {

                        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("mfgjahsdvfhsmne", false)) {
                            // Fetches at most one wall post owned by the current user, so p is
                            // null only when that user has none.
                            WallPost p = CacheDatabase2.getCallbacks().getWallPostDao().queryBuilder().where(WallPostDao.Properties.Owner_rel_id.eq(CurrentUser.getCurrentUserId())).limit(1).unique();
                            // 3 days is 259,200,000 ms. On any pass where this test fails, the
                            // else branch stores the current time, so the next pass measures from
                            // that moment.
                            if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("ljlkjgrgngsskvhk", 0) > 3 * 24 * 60 * 60 * 1000 && p == null) {

                                if (h >= 19 && h <= 20) {
                                    showNotification(context.getString(R.string.engaged3), 1233436);
                                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("mfgjahsdvfhsmne", true);

                                }

                            } else {
                                TinyDbWrap.TinyDbHolder.getInstance().putLong("ljlkjgrgngsskvhk", System.currentTimeMillis());
                            }
                        }

                        // 7 days is 604,800,000 ms, measured from "nfnfhfhkdr7677", which this
                        // class only reads. The three dormant steps run in order because each
                        // later branch needs the earlier step's flag set.
                        if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("nfnfhfhkdr7677", 0) > (7 * 24 * 60 * 60 * 1000)) { // 7 days since the stored timestamp

                            if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("kjhshgkdfngjrs", false)) {
                                if (h >= 19 && h <= 20) {
                                    // All three dormant reminders use id 1233446, so posting a
                                    // later one replaces the earlier one.
                                    showNotification(context.getString(R.string.dormant1), 1233446);
                                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kjhshgkdfngjrs", true);

                                }
                            } else if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("nfnfhfhkdr7677", 0) > (14 * 24 * 60 * 60 * 1000) && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("mgskjdhfkhse", false)) {
                                // This step is reached only once the 7-day flag is set. 14 days is
                                // 1,209,600,000 ms.
                                if (h >= 19 && h <= 20) { // 14 days since the stored timestamp
                                    showNotification(context.getString(R.string.dormant2), 1233446);
                                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("mgskjdhfkhse", true);
                                }
                            } else if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("nfnfhfhkdr7677", 0) > (21 * 24 * 60 * 60 * 1000) && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("fldkbshfskgn", false)) {
                                // This step is reached only when the 14-day branch is skipped, for
                                // example after its flag is set. 21 days is 1,814,400,000 ms.
                                if (h >= 19 && h <= 20) { // 3 weeks since the stored timestamp
                                    showNotification(context.getString(R.string.dormant3), 1233446);
                                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("fldkbshfskgn", true);
                                }
                            }
                        }

                    }

                } else {


                    // 2 days since the stored timestamp
                    if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("mncmvnfjhs97", 0) > 2 * 24 * 60 * 60 * 1000 && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("kjhgkejhkrkhvkhf32", false)) {
                        // Each newbie step has a step flag, checked in its else-if condition, and
                        // a guard flag, checked here. With the start key at its default of 0, the
                        // elapsed time is huge, so the first pass in the window qualifies.
                        if (h >= 19 && h <= 20) {
                            String text = context.getString(R.string.newbies1);
                            // stops the loop if this notification was already shown
                            if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("mfnm876bfbdj", false)) {
                                // This break leaves the while loop, not just the if, so run
                                // returns and no later pass happens on this thread.
                                break;
                            }
                            // The guard is written before showNotification. If posting throws, the
                            // catch below skips the step flag, and the next pass in the window
                            // finds the guard set and breaks.
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("mfnm876bfbdj", true);
                            showNotification(text, 1233416); //show push
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kjhgkejhkrkhvkhf32", true);

                        }
                    } else if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("mncmvnfjhs97", 0) > 5 * 24 * 60 * 60 * 1000 && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("kdsafhkaerjalan345", false)) { // 5 days since the stored timestamp
                        if (h >= 19 && h <= 20) {
                            String text = context.getString(R.string.newbies2);
                            if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhkjs987fhgrnfhd", false)) {
                                break;
                            }
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("jhkjs987fhgrnfhd", true);
                            showNotification(text, 1233416);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kdsafhkaerjalan345", true);

                        }
                    } else if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("mncmvnfjhs97", 0) > 10 * 24 * 60 * 60 * 1000 && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("ghsfggmngsjjjskjh", false)) {

                        if (h >= 19 && h <= 20) { // 10 days since the stored timestamp; restarts the cycle
                            // 10 days is 864,000,000 ms. All three newbie steps share id 1233416,
                            // so each replaces the one before it.
                            String text = context.getString(R.string.newbies3);
                            if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("ooiuo8rhnrnd63", false)) {
                                break;
                            }
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("ooiuo8rhnrnd63", true);
                            showNotification(text, 1233416);

                            // Resetting the start time and the step flags lets the 2-, 5- and
                            // 10-day steps fire again. The guard flags checked before each break
                            // are reset too.
                            TinyDbWrap.TinyDbHolder.getInstance().putLong("mncmvnfjhs97", System.currentTimeMillis());
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kjhgkejhkrkhvkhf32", false);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("kdsafhkaerjalan345", false);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("ghsfggmngsjjjskjh", false);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("mfnm876bfbdj", false);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("jhkjs987fhgrnfhd", false);
                            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("ooiuo8rhnrnd63", false);
                        }
                    }
                }
                // This check runs on every pass with a non-empty token, whatever happened in the
                // reminder checks. It needs more than 7,200,000 ms (2 h) since the last enqueue.
                // Each window spans two hours, so it fires at most once per window.
                if (!TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty()) {

                    if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("qweghlascm34d23477", 0) > 2 * 60 * 60 * 1000) {
                        if ((h >= 6 && h <= 7) || (h >= 18 && h <= 19)) {
                            Intent intent = new Intent(context, RegistrationIntentService.class);
                            RegistrationIntentService.enqueueRegistration(context, intent);
                            TinyDbWrap.TinyDbHolder.getInstance().putLong("qweghlascm34d23477", System.currentTimeMillis());
                        }
                    }

                }
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }

            // Wait 30 min
            try {
                // 1,800,000 ms. An interrupt ends the sleep early, is reported, and the loop goes
                // on unless stopped is set.
                Thread.sleep(30 * 60 * 1000);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
        }
        new StringBuilder("LocalNotificationManager ").append(this.hashCode()).append(" has been stopped!");
    }

    /**
     * The id selects the target activity, and unknown ids return without posting. The same id is
     * later used as the notification id, the delete-intent extra and that PendingIntent's request
     * code.
     */
    private void showNotification(String msg, int notification) {
        Intent intent;
        switch (notification) {
            case 1233416:
                intent = new Intent(context, SocialAuthActivity.class);
                break;
            case 1233426:
                intent = new Intent(context, NavigationActivity.class);
                break;
            case 1233436:
                intent = new Intent(context, NavigationActivity.class);
                intent.putExtra("profile", true);
                break;
            case 1233446:
                intent = new Intent(context, NavigationActivity.class);
                break;
            default:
                return;
        }
        intent.putExtra("notification", notification);

        // Reads back the id just stored, so val always equals notification here.
        int val = intent.getExtras().getInt("notification");

        // Every content PendingIntent uses request code 0, so a unique action is what keeps them
        // apart. Otherwise FLAG_CANCEL_CURRENT would cancel the content intent of a notification
        // already showing.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Resources res = context.getResources();
        // The drawable is scaled to the platform's large-icon size in pixels, with filtering off.
        int largeIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int largeIconWidth = (int) res.getDimension(android.R.
                dimen.notification_large_icon_width);
        Bitmap largeIcon = Bitmap.createScaledBitmap
                (BitmapFactory.decodeResource(res, R.drawable.missyou_200_0087), largeIconWidth, largeIconHeight, false);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.img_icon_android_notifications)
                        .setLargeIcon(largeIcon)
                        .setContentTitle("Cysavik")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setNumber(CysavikApp.getInstance().getUnreadCount(val)==1?0:CysavikApp.getInstance().getUnreadCount(val))
                        .setContentText(msg);

        //delete
        Intent deleteIntent = new Intent(context, NotificationReceiver.class);
        deleteIntent.setAction("com.cysavik.LOCAL_NOTIFICATION_CANCELLED");
        deleteIntent.putExtra("notification", val);
        // The id is the request code, so each id keeps its own delete PendingIntent and a later
        // call replaces only the one for the same id.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, val,
                deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        // Auto-cancel removes the notification when it is tapped, and the delete intent tells
        // NotificationReceiver when the user dismisses it.
        notificationBuilder.setDeleteIntent(contentIntent).setAutoCancel(true);

        notificationBuilder.setContentIntent(pendingIntent);
        Notification localNotification = notificationBuilder.build();

        localNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // The LED blinks 300 ms on and 1000 ms off.
        localNotification.ledARGB = 0xFF0042FF;
        localNotification.ledOnMS = 300;
        localNotification.ledOffMS = 1000;
        notificationManager.notify(val, localNotification);


        // The default notification sound is played here, after notify. A failure here is reported,
        // but the notification stays posted.
        try {

            //get a tone from default settings
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound); //get a notification tone
            //play tone
            ringtone.play();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }
}
