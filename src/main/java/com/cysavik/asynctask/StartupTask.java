/*
 * Runs the start-up sequence on a worker thread. It restores the cached chatters, clears the
 * sticker pack cache, and registers device information once per stored sync version. It then runs
 * a StickerSyncTask inline, reports a maintenance alert through the Navigator, starts the
 * background service, and sends one-off milestone events based on the time since first open.
 * openPendingChat follows a user whose id was stored earlier and posts the opening of that chat to
 * the main handler. The Navigator is held weakly and is used only while it is still alive.
 */
package com.cysavik.asynctask;

import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.Navigator;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.ids.StickerPackCache;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class StartupTask implements Runnable {

    private static final String TAG = StartupTask.class.getSimpleName();
    private final WeakReference<Navigator> viewRef;

    public StartupTask(Navigator view) {
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
        ChatRepository.getInstance().chatters = TinyDbWrap.TinyDbHolder.getInstance().getChatters();

        StickerPackCache.CacheManager.clearCache();

        try {
            // Device info is sent only while the stored version is below 815. The stored value is
            // raised to 815 only when the request succeeds, so a failed request is sent again on a
            // later start; its error goes to ignoreSyncError and is dropped.
            int lastSyncVersion = TinyDbWrap.TinyDbHolder.getInstance().getInt("asd243fdb34g5aoskcre419", 0);
            if (lastSyncVersion < 815) {
                // nameUUIDFromBytes is deterministic, so the same instance id maps to the same
                // UUID on every start.
                UUID uuid = UUID.nameUUIDFromBytes(FirebaseInstanceId.getInstance().getId().getBytes());
                ApiService.getInstance();
                ApiService.subscribeOnIo(ApiService.getInstance().registerDeviceInfoAsync(
                        uuid.toString(),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        "android",
                        Build.VERSION.RELEASE,
                        "1.5.415"), response -> saveSyncVersion(815, response), throwable -> ignoreSyncError(throwable));
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        String referralId = TinyDbWrap.TinyDbHolder.getInstance().getString("gfftershkvb", "");
        new StringBuilder("referral id = ").append(referralId);

        // The sticker sync runs on this thread, so run blocks until it returns, and its apiError
        // can be checked right after.
        StickerSyncTask syncTask = new StickerSyncTask();
        syncTask.run();
        if (syncTask.apiError != null) {
            if (ApiResultType.MAINTENANCE_WORK_ALERT.equals(syncTask.apiError.getApiResultType())) {
                Navigator navigator = viewRef.get();
                if (navigator != null) {
                    navigator.showMaintenanceDialog(syncTask.apiError.getDetailForUser());
                }
            }
        }

        CysavikApp.getInstance().startBackgroundService();

        long currentTime = System.currentTimeMillis();
        long firstOpenTime = TinyDbWrap.TinyDbHolder.getInstance().getLong("s9df0s9d0fs0d9f2o3i", 0L);
        // A missing first-open time reads as 0, which makes delta the whole current time and lands
        // it in the top band.
        long delta = currentTime - firstOpenTime;
        // Each band writes its marker only if the stored marker is lower, so each milestone event
        // fires at most once, and a band below the stored marker never fires. Example: a delta of
        // 500000000 falls in the 432000000 band, a stored 3 becomes 5 and Opened_5_day is tracked;
        // a later delta of 900000000 falls in the 864000000 band and raises the marker to 10.
        if (delta >= 1123200000L) {
            if (TinyDbWrap.TinyDbHolder.getInstance().getInt("sg9h45gjbfdsa283kksd", 0) < 13) {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("sg9h45gjbfdsa283kksd", 13);
                com.appsflyer.AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance(), "Opened_13_day", null);
            }
        } else if (delta >= 864000000L) {
            if (delta < 1123200000L) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getInt("sg9h45gjbfdsa283kksd", 0) < 10) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("sg9h45gjbfdsa283kksd", 10);
                    com.appsflyer.AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance(), "Opened_10_day", null);
                }
            }
        } else if (delta >= 604800000L) {
            if (delta < 864000000L) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getInt("sg9h45gjbfdsa283kksd", 0) < 7) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("sg9h45gjbfdsa283kksd", 7);
                    com.appsflyer.AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance(), "Opened_7_day", null);
                }
            }
        } else if (delta >= 432000000L) {
            if (delta < 604800000L) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getInt("sg9h45gjbfdsa283kksd", 0) < 5) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("sg9h45gjbfdsa283kksd", 5);
                    com.appsflyer.AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance(), "Opened_5_day", null);
                }
            }
        } else if (delta >= 259200000L) {
            if (delta < 432000000L) {
                if (TinyDbWrap.TinyDbHolder.getInstance().getInt("sg9h45gjbfdsa283kksd", 0) < 3) {
                    TinyDbWrap.TinyDbHolder.getInstance().putInt("sg9h45gjbfdsa283kksd", 3);
                    com.appsflyer.AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance(), "Opened_3_day", null);
                }
            }
        }
    }

    /**
     * Reads the id stored under the same key run logs. A non-numeric value is cleared and
     * reported, and 0 is ignored and left in place. The id and the flag are cleared only after the
     * follow request and the chat fetch succeed, so after an exception the id is still stored for
     * a later call.
     */
    public static void openPendingChat(WeakReference<Navigator> view) {
        String followUserId = TinyDbWrap.TinyDbHolder.getInstance().getString("gfftershkvb", "");
        int userId;
        if (!followUserId.isEmpty()) {
            try {
                userId = Integer.parseInt(followUserId);
            } catch (NumberFormatException e) {
                TinyDbWrap.TinyDbHolder.getInstance().putString("gfftershkvb", "");
                CysavikApp.reportNonFatal(e);
                return;
            }
            if (userId != 0) {
                try {
                    ApiService api = ApiService.getInstance();
                    long id = userId;
                    api.createFollow(id);
                    Chat chat = ChatRepository.getInstance().fetchChatById(id);
                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("f878f6d0s89df5s4s6f87s55", false);
                    TinyDbWrap.TinyDbHolder.getInstance().putString("gfftershkvb", "");
                    // The Navigator is dereferenced only when the posted runnable runs, so a view
                    // that is gone by then is skipped.
                    CysavikApp.getInstance().mainHandler.post(() -> openChat(view, chat));
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        }
    }

    private static void openChat(WeakReference ref, Chat chat) {
        Navigator navigator = ((Navigator) ref.get());
        if (navigator != null) {
            navigator.openChat(chat, false, "");
        }
    }

    /**
     * Called on a successful registration; the response is not read, and only the new version is
     * stored.
     */
    private static void saveSyncVersion(int newVersion, JsonObject r) throws Exception {
        TinyDbWrap.TinyDbHolder.getInstance().putInt("asd243fdb34g5aoskcre419", newVersion);
    }

    private static void ignoreSyncError(Throwable e) throws java.lang.Exception {
    }

}
