/*
 * Handles three kinds of intents, one at a time, on the IntentService worker thread. An
 * "action_add" intent registers a 5 km enter geofence for a "geo_ar" message, keyed by the
 * message's internal id. That geofence uses a PendingIntent pointing back at this same service.
 * "action_remove" unregisters the geofence, and any other intent is parsed as a geofencing event.
 * On an enter event the message is loaded from the cache database by the geofence request id, a
 * notification opening ChatActivity is posted, and the geofence is removed. Exceptions in every
 * branch are caught and reported as non-fatal.
 */
package com.cysavik.service;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.FileUriExposedException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * for the triggered geo_ar message.
 */
public class GeofenceTransitionsIntentService extends IntentService {


    /**
     * Also names the worker thread, through the no-argument constructor.
     */
    private static final String LOG_TAG = "GeofenceTransitionsIntentService";


    public GeofenceTransitionsIntentService() {
        super(LOG_TAG);
    }

    public GeofenceTransitionsIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        try {

            // The "message" extra must hold a Message; if it is missing, the exception that
            // follows is caught below and reported.
            if (intent.getAction() != null && intent.getAction().equals("action_add")) {
                final Message message = intent.getParcelableExtra("message");
                if (message.getType().equals("geo_ar")) {
                    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);

                    // Without fine location permission the request is dropped: no geofence is
                    // added and nothing retries.
                    if (PermissionUtils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new StringBuilder().append("addGeofenceMessage ").append(message.getId()).toString();
                        message.__setDaoSession(CacheDatabase2.getCallbacks());
                        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
                        // If the device is already inside the region when the fence is added, an
                        // enter event fires at once.
                        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                        new StringBuilder().append("getGeofence ").append(message.getLocation().getLatitude()).append(", ").append(message.getLocation().getLongitude()).toString();
                        // The request id is the internal id as text, parsed back with Long.valueOf
                        // when the event arrives. Radius is 5000 m, responsiveness is 5 * 60 *
                        // 1000 = 300000 ms, and there is no expiry, so the fence stays until
                        // removeGeofenceMessage runs.
                        Geofence geofence = new Geofence.Builder()
                                .setRequestId(message.getInternalId().toString())
                                .setCircularRegion(message.getLocation().getLatitude(), message.getLocation().getLongitude(), 5000)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setNotificationResponsiveness(5 * 60 * 1000)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                .build();
                        builder.addGeofence(geofence);
                        // Request code 0 and an intent without extras make all geofences share one
                        // PendingIntent; the triggering geofence id in the event is what tells
                        // messages apart.
                        PendingIntent geofenceAlarmPendingIntent = PendingIntent.getService(this, 0,
                                new Intent(this, GeofenceTransitionsIntentService.class),
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        //noinspection MissingPermission
                        geofencingClient.addGeofences(builder.build(), geofenceAlarmPendingIntent);
                    }

                }
                // Add requests end here, geo_ar or not, so they never reach event parsing.
                return;
            }

            if (intent.getAction() != null && intent.getAction().equals("action_remove")) {
                removeGeofenceMessage((Message) intent.getParcelableExtra("message"));
                return;
            }


            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            // Error events return without removing the geofence.
            if (geofencingEvent.hasError()) {
                new StringBuilder().append("onHandleIntent geofencingEvent error ").append(geofencingEvent.getErrorCode()).toString();
                return;
            }

            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) {
                return;
            }


            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            // Only the first triggering geofence is handled in each event.
            Geofence geofence = geofences.get(0);
            Message geoMessage = CacheDatabase2.getCallbacks().getMessageDao().load(Long.valueOf(geofence.getRequestId()));
            // Notifies only if the message timestamp is more than 60000 ms from now, in either
            // direction, and its played list is empty. Example: a message stamped 30 s ago gives
            // 30000, which is not above 60000, so no notification is posted and the geofence stays
            // registered.
            if (Math.abs(System.currentTimeMillis() - geoMessage.getCurrentTimezoneTimestamp()) > 60000 && geoMessage.getPlayedList().isEmpty()) {
                Intent launchIntent = new Intent(getBaseContext(), ChatActivity.class);
                launchIntent.putExtra("rtjkdjhsfh", geoMessage.getChat());
                // Adding ChatActivity's declared parents below the launch intent makes Back from
                // the chat go to its parent instead of leaving the app.
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
                taskStackBuilder.addParentStack(ChatActivity.class);
                taskStackBuilder.addNextIntent(launchIntent);
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = buildNotification(geoMessage, pendingIntent);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        // Keying the notification by the message id's hash makes a repeat for the
                        // same message replace the earlier one.
                        notificationManager.notify(geoMessage.getId().hashCode(), notificationBuilder.build());
                    } catch (Exception e) {
                        if (e instanceof FileUriExposedException) {
                            ChatNotificationHelper.resetThrottle();
                            TinyDbWrap.TinyDbHolder.getInstance().putString("nljiljpoiphui8932r0u09ser5", "badUri");
                            notificationBuilder = buildNotification(geoMessage, pendingIntent);
                            notificationManager.notify(geoMessage.getId().hashCode(), notificationBuilder.build());
                        } else {
                            // Other failures reach the outer catch, and the geofence is then not
                            // removed.
                            throw e;
                        }
                    }
                } else {
                    notificationManager.notify(geoMessage.getId().hashCode(), notificationBuilder.build());
                }
                // Removing the fence stops further enter events for this message.
                removeGeofenceMessage(geoMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(new FatalException(e));
        }

    }

    /**
     * Removes the geofence registered under getInternalId() and ignores messages that are not "geo_ar".
     * The removal runs asynchronously and its result is not checked.
     */
    private void removeGeofenceMessage(Message geomessage) {
        new StringBuilder().append("removeGeofenceMessage ").append(geomessage.getId()).toString();
        if (geomessage.getType().equals("geo_ar")) {
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
            List<String> list = new ArrayList<>();
            // Must match the request id from the add branch: the internal id as a string.
            list.add(geomessage.getInternalId().toString());
            geofencingClient.removeGeofences(list);
        }
    }

    /**
     * The avatar is loaded synchronously, which blocks, so this runs from the worker thread. Sound
     * and vibration are added only when ChatNotificationHelper.shouldAlertNow() allows; otherwise
     * vibration is set to {0}.
     */
    @NonNull
    private NotificationCompat.Builder buildNotification(Message geoMessage, PendingIntent pi) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(GeofenceTransitionsIntentService.this);
        // Builder setters overwrite, so the second small icon is the one used.
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setSmallIcon(R.drawable.img_icon_android_notifications)
                .setLargeIcon(AppUtils.makeCircleBitmap(ImageLoader.getInstance().loadImageSync(geoMessage.getOwner().getAvatar())))
                .setColor(ContextCompat.getColor(getBaseContext(), R.color.toolbar_color))
                .setContentTitle(geoMessage.getUserName())
                .setContentText(getString(R.string.msg_is_waiting))
                .setContentIntent(pi);

        if (ChatNotificationHelper.shouldAlertNow()) {
            // Vibration defaults to on when the preference was never set.
            boolean vibrate = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdklmdfbpoiawed", true);

            if (vibrate) {
                // No delay, vibrate 150 ms, pause 100 ms, vibrate 300 ms.
                builder.setVibrate(new long[]{0, 150, 100, 300});
            } else {
                builder.setVibrate(new long[]{0});
            }

            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            // Sound plays on the notification stream only when no wired headset is plugged in.
            if (!audioManager.isWiredHeadsetOn()) {
                builder.setSound(ChatNotificationHelper.getNotificationSoundUri(this), AudioManager.STREAM_NOTIFICATION);
            }
        } else {
            builder.setVibrate(new long[]{0});
        }

        // The notification dismisses itself when tapped.
        builder.setAutoCancel(true);

        return builder;
    }
}
