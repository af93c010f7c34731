/*
 * Acts as the application object for the main process. onCreate sets up shared state, runs Dagger
 * injection, configures image loading, crash reporting, the event bus and broadcast receivers. It
 * then hands slower startup work to the common pool and starts a usage timer 3 seconds later.
 * Other code reaches it through getInstance and the static helpers, which route work to the
 * injected named pools and schedulers; their getters return null once a pool is shut down, so
 * later submissions are dropped. Logout paths clear stored values with bounded retries, shut pools
 * down, remove the account and end the process, while non-fatal errors reach Crashlytics through
 * handleNonFatal.
 */
package com.cysavik.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.ar.core.ArCoreApk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedFadeInDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.cysavik.api.ApiService;
import com.cysavik.app.executor.NamedExecutor;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.di.DaggerAppComponent;
import com.cysavik.enums.TrackerGoogleAnalytics;
import com.cysavik.exception.FatalException;
import com.cysavik.exception.LogoutBecauseOfInvalidateTokenException;
import com.cysavik.exception.LogoutBecauseOfWrongDataException;
import com.cysavik.exception.MainThreadPoolErrorException;
import com.cysavik.model.Video.CheckResultCallback;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.messages.MessageLoader;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.CallSoundPlayer;
import com.cysavik.service.LocalNotificationManager;
import com.cysavik.service.MessageSender;
import com.cysavik.tencent.TencentPushReceiver;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.signin.SocialAuthActivity;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.ui.view.StickerOverlayContainer;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppState;
import com.cysavik.util.AppUtils;
import com.cysavik.util.BadgeUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ExternalContent;
import com.cysavik.util.InputMethodLeakFix;
import com.cysavik.util.PlainDisplayer;
import com.cysavik.util.SoundNotifier;
import com.cysavik.util.ThrowNonFatalType;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.TypefaceOverrider;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.contacts.ContactSyncer;
import com.cysavik.util.contacts.ContactsObserver;
import com.cysavik.util.flag.OneWayFlag;
import com.cysavik.util.image.FadeInDisplayer;
import com.cysavik.util.image.ImageOptions;
import com.cysavik.util.image.ResizeProcessor;
import com.cysavik.util.image.ShrinkProcessor;
import com.cysavik.util.image.ThumbnailDisplayer;
import com.cysavik.util.image.TrustingImageDownloader;
import com.cysavik.util.overlay.GestureState;
import com.cysavik.util.tutor.TutorHandler;
import com.cysavik.util.video.VideoTranscoder;
import com.cysavik.util.video.VideoUtils;
import com.vk.sdk.VKSdk;

import dagger.Lazy;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasActivityInjector;
import dagger.android.HasBroadcastReceiverInjector;
import dagger.android.HasServiceInjector;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import io.fabric.sdk.android.Fabric;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The static helpers use the instance set in onCreate. In any process other than the one named
 * after the package, onCreate returns early, so getInstance stays null there and those helpers
 * cannot be used.
 */
public class CysavikApp extends MultiDexApplication
        implements HasActivityInjector, HasServiceInjector, HasBroadcastReceiverInjector {



    /**
     * Returns 0 for an id that was never stored. Keys are notification ids, as cancelNotification
     * shows, plus the -100001 entry that updateUnreadBadge writes.
     */
    public final int
            getUnreadCount(int id) {
        return unreadCounts.get(id, 0);
    }

    /**
     * Stores 0 rather than removing the key; getUnreadCount returns 0 either way.
     */
    public final void
            resetUnread(int id) {
        unreadCounts.put(id, 0);
    }

    /**
     * Reads the unread-chat total from the chat store, keeps it under the -100001 key of
     * unreadCounts and pushes the same number to the launcher badge. clearAllData later sets both
     * back to 0. At startup this runs from onDelayedStartup on the common pool.
     */
    public final void updateUnreadBadge() {
        int unreadChats_ = Chat.getCountUnread();
        unreadCounts.put(
                -100001,
                unreadChats_
        );
        BadgeUtils.updateBadge(
                instance,
                unreadChats_
        );
    }

    /**
     * Queries the store afresh on each call and touches neither unreadCounts nor the badge.
     */
    public static int countUnreadChats() {
        return Chat.getCountUnread();
    }

    /**
     * Read once at class load. onCreate treats 8 or more cores as the cue for screen-width-based
     * icon and card decode sizes.
     */
    public static final int processorCount =
            Runtime.getRuntime().availableProcessors();
    /**
     * Set only in onCreate of the main process, so it is null before that and in any other
     * process.
     */
    private static       CysavikApp       instance           =
            null;
    public static        boolean          enabled            =
            true;
    static final         String           TAG                =
            CysavikApp.class.getSimpleName();
    /**
     * Created in onCreate before the startup task that writes to it is queued.
     */
    public               SparseIntArray   unreadCounts;
    @Inject
    public               ChatRepository sessionRepository;
    @Inject
    public FollowedUserRepository userRepository;
    /**
     * Main-looper handler created in onCreate before injection. Camera callbacks, exit posts and
     * the delayed usage timer run through it.
     */
    public               Handler          mainHandler;
    public               ChatARObject     arObject;
    /**
     * Read under chatLock by isChatNotCurrent.
     */
    public               Chat             currentChat;
    public               StickerOverlayContainer.LayoutParamsPair   stickerListener;
    public               GeoPoint         currentLocation;
    public               GestureState syncHelper;
    public               boolean                initialized;
    public               ExternalContent        externalContent;
    public               String                 inviteBodyMessage;
    public               String                 inviteSmsText;
    public               boolean                arSupported;
    /**
     * Receives every camera availability event while it is set.
     */
    @Nullable public       CameraManager.AvailabilityCallback cameraCallback;
    public               Chat                   tutorChat;
    public               OneWayFlag             dataStore;
    public               String                 sharedLink;
    public               ContactsObserver                 errorReporter;
    @Inject
    public               SocketNotificationManager appModel;
    /**
     * getStartId reads its first value and getStartTime its second.
     */
    public               Pair<Integer, Long>            pendingInfo;
    public               ArrayList<Message> pendingMessages;
    /**
     * -1 marks that no id is pending.
     */
    public               long                           pendingId     =
            -1L;
    @Inject
    VoiceMessagePlayer   chatUtils;
    @Inject public DispatchingAndroidInjector<Activity> activityInjector;
    @Inject public DispatchingAndroidInjector<Service> serviceInjector;
    @Inject public DispatchingAndroidInjector<BroadcastReceiver> receiverInjector;
    @Inject TutorHandler tutorHandler;
    /**
     * Built at injection time, unlike the Lazy pools below, which are built on their first get().
     */
    @Inject @Named("CommonPool") public NamedThreadPoolExecutor    commonPool;
    @Inject
    @Named("SingleThread") Lazy<NamedThreadPoolExecutor> singleThreadPool;
    @Inject
    @Named("SoundPool") Lazy<NamedThreadPoolExecutor> soundPool;
    @Inject
    @Named("UncriticalPool") Lazy<NamedThreadPoolExecutor> uncriticalPool;
    @Inject @Named("DatabasePool") Lazy<NamedThreadPoolExecutor> databasePool;
    @Inject @Named("CommonScheduler") Lazy<ScheduledExecutorService> commonScheduler;
    @Inject @Named("StickersScheduler") Lazy<ScheduledExecutorService> stickersScheduler;
    @Inject @Named("StatusWorkerScheduler") Lazy<ScheduledExecutorService> statusScheduler;
    @Inject NotificationManager notificationManager;
    @Inject @Named("NotificationReceiver") BroadcastReceiver notificationReceiver;
    @Inject @Named("ReferrerReceiver") BroadcastReceiver referrerReceiver;
    @Inject @Named("NetworkReceiver") BroadcastReceiver networkReceiver;
    /**
     * Created at the end of onDelayedStartup; until then handleIntent ignores every intent.
     */
    private              CallSoundPlayer                intentDispatcher;
    private              SoundNotifier                  contentUpdater;
    /**
     * Runs on its own thread. onDelayedStartup sets stopped on any earlier instance before
     * replacing it.
     */
    private LocalNotificationManager syncWorker;
    /**
     * Written by setAppInBackground and read only by isInForeground; it is separate from
     * AppState's foreground flag, which isAppForeground uses.
     */
    private              boolean                        inBackground  =
            false;
    /**
     * Guards the read of currentChat in isChatNotCurrent.
     */
    public final         Object                         chatLock      =
            new Object();
    @Inject public MessageSender         serviceLauncher;
    /**
     * The one dialog showLoggedDialog keeps. It is cleared when that dialog is cancelled or its OK
     * button is pressed.
     */
    private              AlertDialog                    loggedDialog  =
            null;
    /**
     * Id from the latest unavailable event. Any available event clears it, whichever camera that
     * event names.
     */
    private              String                         unavailableCameraId;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Null until onCreate runs, so setReady is ignored before then.
     */
    private              AtomicBoolean                  readyFlag     =
            null;
    /**
     * Time of the previous logTiming call; 0 means no call yet.
     */
    public volatile      long    lastLogTime   = 0L;
    public volatile      long    firstLogTime  = 0L;
    private              boolean wasShown           = false;
    /**
     * One tracker per type, filled lazily by getTracker.
     */
    public               HashMap<TrackerGoogleAnalytics, Tracker> trackers;


    /**
     * Lazy holder: the palette is built on the first getPaletteColor call, which therefore needs
     * getInstance to be set already.
     */
    private static final class ColorPalette {
        public static final List<Integer> colors;

        static {
            // Ten entries in a fixed order, so getPaletteColor indexes 0 to 9 map to flamingo
            // through medium_purple.
            List<Integer> palette = new ArrayList<>(10);
            Resources res_ = getInstance().getResources();
            palette.add(Integer.valueOf(res_.getColor(R.color.flamingo)));
            palette.add(Integer.valueOf(res_.getColor(R.color.cabaret)));
            palette.add(Integer.valueOf(res_.getColor(R.color.radical_red)));
            palette.add(Integer.valueOf(res_.getColor(R.color.plum)));
            palette.add(Integer.valueOf(res_.getColor(R.color.san_marino)));
            palette.add(Integer.valueOf(res_.getColor(R.color.green_haze)));
            palette.add(Integer.valueOf(res_.getColor(R.color.burnt_orange)));
            palette.add(Integer.valueOf(res_.getColor(R.color.california)));
            palette.add(Integer.valueOf(res_.getColor(R.color.ming)));
            palette.add(Integer.valueOf(res_.getColor(R.color.medium_purple)));
            colors = palette;
        }
    }

    /**
     * Returns null until onCreate of the main process has run.
     */
    public static CysavikApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Processes other than the package's own process stop here. In them, nothing below is set
        // up, including instance, the pools and Dagger injection.
        if (!AppUtils.getProcessName(this, android.os.Process.myPid()).equals(getPackageName())) {
            return;
        }
        instance = this;
        // These objects must exist before onDelayedStartup is queued, because updateUnreadBadge
        // writes to unreadCounts from the pool thread.
        this.unreadCounts = new SparseIntArray();
        this.readyFlag = new AtomicBoolean(true);
        this.pendingMessages = new ArrayList<>();
        this.trackers = new HashMap<>();
        FirebaseApp.initializeApp(this);
        AppUtils.isAlwaysAllowed();
        // A failing map SDK initialization is printed and ignored so that startup continues.
        try {
            SDKInitializer.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created before injection and before the camera task, which delivers its callbacks
        // through this handler.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Injection fills every @Inject field, including commonPool. It therefore has to come
        // before executeOnCommonPool below, which would otherwise see a null pool.
        DaggerAppComponent.builder()
                .create(this)
                .inject(this);
        AppState.init(this);
        ContactSyncer.SyncerHolder.getInstance().context = getApplicationContext();
        // Heavy startup work leaves the main thread. If the pool were already shut down, the task
        // would be dropped without an error.
        this.executeOnCommonPool(this::onDelayedStartup);
        // The usage timer starts 3000 ms later on the main looper. CountDownTimer posts its
        // callbacks through the looper of the thread that starts it.
        mainHandler.postDelayed(this::startUsageTimer, 3000L);
        // Camera tracking is registered from the low-priority pool. API levels below 21 have no
        // CameraManager, so the task returns at once there.
        executeOnUncritical(new Runnable() {
            @Override
            public final void run() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                try {
                    CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    if (manager != null) {
                        //noinspection AndroidLintNewApi
                        manager.registerAvailabilityCallback(new CameraManager.AvailabilityCallback() {
                            @Override
                            public final void onCameraAvailable(@NonNull String cameraId) {
                                super.onCameraAvailable(cameraId);
                                unavailableCameraId = null;
                                if (cameraCallback != null) {
                                    cameraCallback.onCameraAvailable(cameraId);
                                }
                                String tag = TAG;
                            }

                            @Override
                            public final void onCameraUnavailable(@NonNull String cameraId) {
                                super.onCameraUnavailable(cameraId);
                                unavailableCameraId = cameraId;
                                if (cameraCallback != null) {
                                    cameraCallback.onCameraUnavailable(cameraId);
                                }
                                String tag = TAG;
                            }
                        }, mainHandler);
                    }
                    return;
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    return;
                }
            }
        });
        // Fills the shared ImageOptions.DisplayOptions object that the rest of the app reads its
        // display settings from.
        ImageOptions opts = ImageOptions.DisplayOptions.getInstance();
        Context applicationContext = getApplicationContext();
        int sizeLimit;
        // Decode bound for the gallery and thumb options. A density of 2.0 or less gives 400; any
        // higher density, such as 3.0, gives 500.
        if (Resources.getSystem().getDisplayMetrics().density <= 2.0F) {
            sizeLimit = 400;
        } else {
            sizeLimit = 500;
        }

        int width_ = applicationContext.getResources().getDisplayMetrics().widthPixels;
        // This builder is reused for avatarOptions and coverOptions. build() takes a snapshot each
        // time, so coverOptions keeps the rounded fade-in displayer and only its shrink bound
        // changes from 150 to 270.
        DisplayImageOptions.Builder optionsBuilder = new
                DisplayImageOptions.Builder()
                .displayer(new RoundedFadeInDisplayer(applicationContext.getResources().getDimensionPixelSize(R.dimen.size_chat_option_user_avatar), 350, 0.0F))
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(true).resetViewBeforeLoading(true);
        opts.avatarOptions = optionsBuilder.preProcessor(new ShrinkProcessor(150)).build();
        opts.coverOptions = optionsBuilder.preProcessor(new ShrinkProcessor(270)).build();
        // On 8 or more cores the shrink bound follows the screen width. A 1080-pixel-wide screen
        // gives 1080 / 3 = 360 for icons and 1080 / 2 = 540 for cards; fewer cores use fixed
        // bounds of 200 and 300.
        opts.iconOptions = (new DisplayImageOptions.Builder()).cacheOnDisk(true).cacheInMemory(true)
                .preProcessor(new ShrinkProcessor(CysavikApp.processorCount >= 8 ? (int) (width_ * 1.0F / 3.0F) : 200))
                .resetViewBeforeLoading(true).showImageOnLoading(android.R.color.transparent).considerExifParams(true).build();
        opts.cardOptions = (new DisplayImageOptions.Builder()).cacheOnDisk(true).cacheInMemory(true)
                .preProcessor(new ShrinkProcessor(CysavikApp.processorCount >= 8 ? (int) (width_ * 1.0F / 2.0F) : 300))
                .resetViewBeforeLoading(true).showImageOnLoading(android.R.color.transparent).considerExifParams(true).build();
        // Previews skip both caches, keep the view's old content while loading and show white
        // until the image arrives.
        opts.previewOptions = (new DisplayImageOptions.Builder()).displayer(new FadeInBitmapDisplayer(200)).cacheInMemory(false).cacheOnDisk(false)
                .showImageOnLoading(android.R.color.white).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).build();
        opts.roundOptions = (new DisplayImageOptions.Builder()).displayer(new RoundedBitmapDisplayer(applicationContext.getResources().getDimensionPixelSize(R.dimen.size_chat_option_user_avatar)))
                .resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).build();
        opts.profileOptions = (new DisplayImageOptions.Builder()).resetViewBeforeLoading(true).considerExifParams(true).cacheOnDisk(false).cacheInMemory(false).build();
        opts.thumbAltOptions = (new DisplayImageOptions.Builder()).considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).build();
        opts.groupOptions = (new DisplayImageOptions.Builder()).considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(200)).build();
        opts.blurOptions = (new DisplayImageOptions.Builder()).considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(false).cacheInMemory(false).displayer(new FadeInBitmapDisplayer(200)).build();
        opts.profileSmallOptions = (new DisplayImageOptions.Builder()).considerExifParams(true).resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true).displayer(new FadeInBitmapDisplayer(150)).build();
        opts.chatImageOptions = (new DisplayImageOptions.Builder()).displayer(new RoundedFadeInDisplayer(applicationContext.getResources().getDimensionPixelSize(R.dimen.photo_profile_view), 350, 0.0F)).cacheOnDisk(true).cacheInMemory(true).considerExifParams(true).build();
        opts.bigOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).considerExifParams(true).build();
        opts.albumOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).build();
        opts.defaultOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).considerExifParams(true).build();
        opts.emptyOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).build();
        opts.galleryOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).preProcessor(new ShrinkProcessor(sizeLimit)).build();
        opts.thumbOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).considerExifParams(true).preProcessor(new ShrinkProcessor(sizeLimit)).build();
        opts.fullOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).preProcessor(new ShrinkProcessor(500)).build();
        opts.wideOptions = (new DisplayImageOptions.Builder()).displayer(new FadeInBitmapDisplayer(200)).cacheInMemory(false).cacheOnDisk(true).showImageOnLoading(android.R.color.white).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).build();
        opts.smallOptions = (new DisplayImageOptions.Builder()).displayer(new FadeInBitmapDisplayer(200)).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).build();
        opts.mediumOptions = (new DisplayImageOptions.Builder()).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(false).considerExifParams(true).build();
        opts.tinyOptions = (new DisplayImageOptions.Builder()).cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ThumbnailDisplayer(5)).resetViewBeforeLoading(true).considerExifParams(true).build();
        // A fresh builder shared by bannerOptions and profileLargeOptions, so order matters.
        // profileLargeOptions inherits the banner settings, then adds a fade-in and swaps the
        // transparent placeholder for the sticker stub.
        optionsBuilder = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true);
        opts.bannerOptions = optionsBuilder.showImageOnLoading(android.R.color.transparent).build();
        opts.profileLargeOptions = optionsBuilder.displayer(new FadeInBitmapDisplayer(200)).showImageOnLoading(R.drawable.stub_sticker).build();
        opts.contactOptions = (new DisplayImageOptions.Builder()).cacheInMemory(false).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).considerExifParams(true).build();
        opts.stubOptions = (new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).displayer(new RoundedBitmapDisplayer(20)).considerExifParams(true).build();
        // A single ResizeProcessor, built from the options object, is shared by the list, grid,
        // zoom, group-avatar and sticker options below.
        ResizeProcessor processor = new ResizeProcessor(opts);
        opts.listOptions = ((new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).resetViewBeforeLoading(true)).preProcessor(processor).build();
        opts.gridOptions = ((new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).resetViewBeforeLoading(true).displayer(new FadeInDisplayer())).preProcessor(processor).build();
        opts.zoomOptions = ((new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new FadeInBitmapDisplayer(500)).resetViewBeforeLoading(true)).preProcessor(processor).build();
        opts.groupAvatarOptions = ((new DisplayImageOptions.Builder()).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).displayer(new PlainDisplayer()).bitmapConfig(Bitmap.Config.ARGB_8888)).preProcessor(processor).build();
        opts.stickerOptions = ((new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true).displayer(new ThumbnailDisplayer(6)).resetViewBeforeLoading(true)).preProcessor(processor).build();
        // Default options for any display call that passes none: power-of-two subsampling, both
        // caches, a transparent placeholder and EXIF orientation applied.
        DisplayImageOptions imageOpts = (new DisplayImageOptions.Builder()).showImageOnLoading(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).resetViewBeforeLoading(true).considerExifParams(true).build();
        // The disk cache lives in a uil-images folder under the storage cache directory. mkdirs
        // creates it when absent and leaves an existing folder alone.
        File imagesFile = new File(StorageUtils.getCacheDirectory(applicationContext), "uil-images");
        imagesFile.mkdirs();

        LruDiskCache cache = null;
        try {
            // Limits are 104857600 bytes (100 MiB) and 500 files, with file names taken from the
            // URI hash code. The files directory is passed as the reserve directory.
            cache = new LruDiskCache(imagesFile, applicationContext.getFilesDir(),
                    new HashCodeFileNameGenerator(), 104857600L, 500) {
                // the callers take a picture's file before it is cached: where it will be, as UnlimitedDiskCache gives
                @Override
                public File get(String imageUri) {
                    File file = super.get(imageUri);
                    // The fallback path uses the name DiskLruCache gives value index 0 of an
                    // entry, so it matches where a later save of the same URI is written.
                    return file != null ? file : new File(getDirectory(), fileNameGenerator.generate(imageUri) + ".0");
                }
            };
        } catch (IOException ex) {
            // On failure, cache stays null and the loader falls back to an unlimited cache in the
            // files directory.
            FatalException exc_ = new FatalException("Try to create DiskCache failed " +
                                                     ex.getMessage());
            CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG,
                                      exc_);
        }

        ImageLoaderConfiguration.Builder builder =
                new ImageLoaderConfiguration.Builder(applicationContext);
        // Three loader threads, with the newest request served first (LIFO), and a memory cache of
        // 22 percent of the app's available memory.
        builder.defaultDisplayImageOptions(imageOpts).threadPoolSize(3)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new TrustingImageDownloader(applicationContext))
                .memoryCacheSizePercentage(22);
        if (cache != null) {
            builder.diskCache(cache);
        } else {
            builder.diskCache(new UnlimitedDiskCache(applicationContext.getFilesDir()));
        }
        // Silences Universal Image Loader's own logging.
        L.writeLogs(false);
        opts.loaderConfig = builder.build();
        // The config is kept in opts.loaderConfig as well, then the loader singleton is
        // initialised here.
        ImageLoader.getInstance().init(opts.loaderConfig);
        VKSdk.initialize(this.getApplicationContext());
        // Until this line runs, handleNonFatal logs nothing, because it checks
        // Fabric.isInitialized first.
        Fabric.with(this, new Crashlytics());
        String model_ = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);

        // Crash reports are tagged with the manufacturer and model joined by a space. Any failure
        // while tagging is ignored.
        try {
            Crashlytics.setUserIdentifier(model_);
            Crashlytics.setString("device", model_);
        } catch (Exception ex) {
        }

        errorReporter = new ContactsObserver();

        try {

            // Subscriber exceptions are not rethrown to the poster. installDefaultEventBus throws
            // EventBusException when a default bus already exists; that case is ignored and the
            // existing bus stays.
            EventBus.builder()
                    .throwSubscriberException(false)
                    .installDefaultEventBus();
        } catch (EventBusException ex) {
        }

        // Creates the preference store holder before the reads below.
        TinyDbWrap.TinyDbHolder.getInstance();
        // Runs only when the stored tutor-screen value is empty. openShareLink itself does nothing
        // without a signed-in user.
        if (TinyDbWrap.getTutorScreen().equals("")) {
            openShareLink();
        }

        // Errors RxJava cannot deliver to a subscriber go to Crashlytics. RxJava's default handler
        // would rethrow them and end the process.
        Consumer<Throwable> errorHandler_ = CysavikApp::reportNonFatal;
        RxJavaPlugins.setErrorHandler(errorHandler_);

        // From API 19 on, hidden InputMethodManager members are looked up by reflection and handed
        // to InputMethodLeakFix, which then receives every activity's lifecycle callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            InputMethodManager imm = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            Field nextServedViewField;
            Field servedViewField;
            Method finishInputLockedMethod;
            Method focusInMethod;

            try {
                nextServedViewField = InputMethodManager.class
                        .getDeclaredField("mNextServedView");
                nextServedViewField.setAccessible(true);
                servedViewField = InputMethodManager.class
                        .getDeclaredField("mServedView");
                servedViewField.setAccessible(true);
                finishInputLockedMethod = InputMethodManager.class
                        .getDeclaredMethod("finishInputLocked");
                finishInputLockedMethod.setAccessible(true);
                focusInMethod = InputMethodManager.class
                        .getDeclaredMethod("focusIn", View.class);
                focusInMethod.setAccessible(true);

                InputMethodLeakFix fix;
                fix = new InputMethodLeakFix(imm, servedViewField,
                        nextServedViewField, finishInputLockedMethod);
                registerActivityLifecycleCallbacks(fix);
            } catch (NoSuchMethodException | NoSuchFieldException ex) {
                // Hidden InputMethodManager members are missing: skip the leak fix.
            }
        }
        // Receivers registered at runtime hear these actions only while this process is alive.
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.cysavik.NOTIFICATION_CANCELLED");
        notificationFilter.addAction("com.cysavik.DOWNLOAD_CLICK");

        IntentFilter referrerFilter = new IntentFilter();
        referrerFilter.addAction("com.android.vending.INSTALL_REFERRER");

        IntentFilter networkFilter = new IntentFilter();
        // Both connectivity changes and Wi-Fi state changes reach the injected network receiver.
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");

        registerReceiver(notificationReceiver, notificationFilter);
        registerReceiver(referrerReceiver, referrerFilter);
        registerReceiver(networkReceiver, networkFilter);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tencent.android.tpush.action.PUSH_MESSAGE");
        intentFilter.addAction("com.tencent.android.tpush.action.FEEDBACK");

        // The push receiver is created here rather than taken from injection.
        registerReceiver(new TencentPushReceiver(), intentFilter);


        // Runs on the main thread; a transient answer makes the check repeat later.
        checkArCoreAvailability();

        File cacheDir = new File(getCacheDir(), "media");
        if (cacheDir.exists()) {
            cacheDir.delete();
        }
    }

    /**
     * Startup work that runs on the common pool.
     */
    private void onDelayedStartup() {
        new CacheDatabase() {
            @Override
            public final void runInTransaction() throws Throwable {
            }
        }.run();
        // Through the second database's worker callback, this refreshes the unread badge and loads
        // tutorChat from the cache.
        new CacheDatabase2() {
            @Override
            public final void clearWorkerThread() throws Throwable {
                updateUnreadBadge();
                tutorChat = Chat.getTutorChatFromCache();
            }
        }.run();
        // Builds the sound notifier now rather than on its first later use.
        getContentUpdater();
        // A URI stored under this key is reported only once. The key is emptied before the report
        // is sent, so the same URI is not reported on the next start.
        String uri = TinyDbWrap.TinyDbHolder.getInstance().getString("jsahgkjblsr643fg57", "");

        if (TextUtils.isEmpty(uri) == false) {
            TinyDbWrap.TinyDbHolder.getInstance().putString("jsahgkjblsr643fg57", "");
            CustomRuntimeException exc = new CustomRuntimeException("Video decoding error, uri = " + uri);
            CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exc);
        }
        TinyDbWrap.TinyDbHolder.getInstance().putInt("kkjhggfyrudhdbb", 29);

        // Starts the message sender only when an auth token is stored.
        startBackgroundService();
        // This block runs once for each stored value other than 815, because it ends by writing
        // 815. On a fresh install it reads 0: 0 % 10000 = 0 < 202 sets hdfknvsdfn887784 to -1, but
        // 0 is not above 1, so contacts stay. A stored 200 meets both conditions; a stored 244
        // meets only the second.
        if (815 !=
            TinyDbWrap.TinyDbHolder.getInstance().getInt("wwqssssdjrlsc", 0)
                ) {
            if (TinyDbWrap.TinyDbHolder.getInstance().getInt("wwqssssdjrlsc", 0) % 10000 < 202) {
                TinyDbWrap.TinyDbHolder.getInstance().putLong("hdfknvsdfn887784", -1L);

            }
            if (TinyDbWrap.TinyDbHolder.getInstance().getInt("wwqssssdjrlsc", 0) <=
                244 &&
                TinyDbWrap.TinyDbHolder.getInstance().getInt("wwqssssdjrlsc", 0) > 1) {
                // Contact deletion is queued on the common pool rather than run inline.
                instance.executeOnCommonPool(() -> deleteContacts());
                TinyDbWrap.TinyDbHolder.getInstance().putLong("asfhffbbrt84", -1L);
            }
            TinyDbWrap.TinyDbHolder.getInstance().putInt("wwqssssdjrlsc",
                                          815);
            TinyDbWrap.TinyDbHolder.getInstance().putInt("kjhkajhkdakrndj", 0);
            // A stored 5 survives this reset. startUsageTimer skips all usage tracking while
            // hgdsjhvbrosu holds 5.
            if (TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0) !=
                5) {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("hgdsjhvbrosu", 0);
            }
            TinyDbWrap.TinyDbHolder.getInstance().putLong("sdurvmalogwo", 0L);
        }


        TimeFormatter.getInstance();
        // Points the static MONOSPACE, DEFAULT and DEFAULT_BOLD typefaces at the app's regular
        // face, so text that uses those defaults gets the app font.
        TypefaceOverrider.setStaticTypefaceField("MONOSPACE", AppFonts.InstanceHolder.getInstance().regularTypeface);
        TypefaceOverrider.setStaticTypefaceField("DEFAULT", AppFonts.InstanceHolder.getInstance().regularTypeface);
        TypefaceOverrider.setStaticTypefaceField("DEFAULT_BOLD", AppFonts.InstanceHolder.getInstance().regularTypeface);
        // The socket connects first, then the manager is added as an AppState callback.
        appModel.connectUserSocket();
        AppState.init(CysavikApp.this).addCallback(appModel);
        // A previous worker gets its stopped flag set before a new one replaces it, so the old
        // thread can end once it sees the flag.
        if (syncWorker != null) {
            syncWorker.stopped = true;
            syncWorker = null;
        }
        syncWorker = new LocalNotificationManager(getApplicationContext());
        new Thread(syncWorker).start();
        // Created last; handleIntent ignores intents until this is set.
        intentDispatcher = new CallSoundPlayer();
        MessageLoader.markLocalPlayedMessages();
        MessageLoader.markLocalReadMessages();
        MessageLoader.markLocalDeliveredMessages();
    }

    /**
     * Runs on the main thread 3 s after onCreate and does nothing while hgdsjhvbrosu holds 5. On
     * the first run of a new day it adds AppUtils.daysSince of the stored day start to the day
     * counter kjhkajhkdakrndj. It then stores today's start, zeroes the minute counter
     * ggfzlslfkkfnd and starts a UsageTimer, whose ticks do the same roll-over.
     */
    private void startUsageTimer() {
        new StringBuilder("TinyDbWrap.getInstance().getLastRating()").append(TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0));
        if (TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0) != 5) {
            if (TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L) !=
                AppUtils.getTodayStartMillis()) {
                new StringBuilder("useTimer: last launch").append(TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L));
                new StringBuilder("useTimer: cur date").append(AppUtils.getTodayStartMillis());


                int after = TinyDbWrap.TinyDbHolder.getInstance().getInt("kjhkajhkdakrndj", 0);
                new StringBuilder("days after update").append(after).append("Utils.getDaysAfter")
                        .append(AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L)));
                // Example: a counter of 6 and a daysSince result of 2 store 8, which meets the day
                // half of shouldShowRating.
                after += AppUtils
                        .daysSince(TinyDbWrap.TinyDbHolder.getInstance().getLong("bbgsffhfkdd", 0L));

                TinyDbWrap.TinyDbHolder.getInstance().putLong("bbgsffhfkdd",
                                              AppUtils.getTodayStartMillis());
                TinyDbWrap.TinyDbHolder.getInstance().putInt("ggfzlslfkkfnd", 0);
                TinyDbWrap.TinyDbHolder.getInstance().putInt(
                        "kjhkajhkdakrndj", after
                        );

            }


            // A new timer starts on every call, including days with no roll-over.
            new UsageTimer(this).start();
        }
    }

    /**
     * Does nothing without a signed-in user (id 0). Otherwise it passes a link ending in the
     * user's id, together with the link domain, to AppUtils.shareDynamicLink.
     */
    public static void openShareLink() {
        if (CurrentUser.getCurrentUserId() != 0L) {
            AppUtils.isAlwaysAllowed();
            String link = "http://share-host.example/" + CurrentUser.getCurrentUserId();
            AppUtils.shareDynamicLink(link, "app-links.example");
        }

    }


    /**
     * While ArCoreApk still answers transient, the check repeats every 200 ms on the calling
     * thread's looper until a final answer sets arSupported. An exception leaves arSupported
     * unchanged.
     */
    private void checkArCoreAvailability() {
        try {
            ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);
            this.arSupported = availability.isSupported();
            if (availability.isTransient()) {
                (new Handler()).postDelayed(() -> checkArCoreAvailability(), 200L);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }

    }

    /**
     * True between an unavailable event and the next available event for any camera.
     */
    public final boolean isCameraUnavailable() {
        return this.unavailableCameraId != null;
    }


    /**
     * ApiService.isNotBlank judges the token; logoutAndExit stores a single space there. The
     * intent goes straight to the injected MessageSender's handleIntent rather than through
     * startService, carrying start_type 1024.
     */
    public final void startBackgroundService() {

        if (ApiService.isNotBlank(TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false))) {
            Intent intent = new Intent(this, MessageSender.class);
            intent.putExtra("start_type",
                            1024);
            this.serviceLauncher.handleIntent(intent);
        }
    }

    /**
     * Returns null once the pool is shut down or terminated, as logoutAndExit leaves it, so
     * callers must handle null.
     */
    @Nullable
    public final NamedThreadPoolExecutor getCommonPool() {
        return !this.commonPool.isShutdown()
               && !this.commonPool.isTerminated() ? this.commonPool :
               null;
    }

    /**
     * Work submitted after shutdown is dropped without an error.
     */
    public final void executeOnCommonPool(@NonNull Runnable run) {
        NamedThreadPoolExecutor pool = this.getCommonPool();
        if (pool == null) {
            return;
        }
        pool.execute(run);
    }

    /**
     * Unlike the other getters, this one has no shutdown check; the Lazy builds the scheduler on
     * its first call.
     */
    public final ScheduledExecutorService getStickersScheduler() {
        return stickersScheduler.get();
    }

    /**
     * Sends three non-fatal reports: the failure itself, then the running tasks, then the queued
     * tasks. Each report lists at most the first three task class names (i runs 0, 1, 2), while
     * the long lists name every task; five running tasks give three names in the short text and
     * five in the long text. Both texts are stored in preferences, and the exit is posted to the
     * main thread.
     */
    public static void reportThreadPoolError(NamedExecutor executor, Exception exc) {
        MainThreadPoolErrorException mainThreadPoolErrorException =
                new MainThreadPoolErrorException(executor.getName() + " sendThreadPoolError()", exc);
        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, mainThreadPoolErrorException);
        Iterator<Runnable> mIterator;
        String queueLongText;
        StringBuilder runningShort;
        runningShort = new StringBuilder();
        runningShort.append("Executor name ").append(executor.getName()).append("\n");
        runningShort.append("sendThreadPoolError() Running runnable-s:\n");
        StringBuilder longList;
        // Starts from a copy of the header, so the long list opens with the same two lines as the
        // short one.
        longList = new StringBuilder(runningShort);
        int i = 0;
        mIterator = executor.getRunningTasks().iterator();
        Runnable task;
        while (mIterator.hasNext()) {
            task = mIterator.next();
            if (i <= 2) {
                runningShort.append(task.getClass().getName()).append("\n");
                i++;
            }
            longList.append(task.getClass().getName()).append("\n");
        }
        String runningShortText = runningShort.toString();
        String runningLongText;
        runningLongText = longList.toString();
        mainThreadPoolErrorException = new MainThreadPoolErrorException(runningShortText, exc);
        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, mainThreadPoolErrorException);
        StringBuilder queueShort;
        queueShort = new StringBuilder();
        queueShort.append("sendThreadPoolError() Queue Runnable-s:\n");
        longList = new StringBuilder(queueShort);
        i = 0;
        Iterator<Runnable> queueIt = executor.getQueue().iterator();
        Runnable qtask;
        while (queueIt.hasNext()) {
            qtask = queueIt.next();
            if (i <= 2) {
                queueShort.append(qtask.getClass().getName()).append("\n");
                i++;
            }
            longList.append(qtask.getClass().getName()).append("\n");
        }
        String queueShortText;
        queueShortText = queueShort.toString();
        queueLongText = longList.toString();
        CustomRuntimeException queueException = new CustomRuntimeException(queueShortText, exc);
        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, queueException);

        String failureCauseShort = "user id = " + CurrentUser.getCurrentUserId()
                                   + "\n\n" + runningShortText + "\n\n" + queueShortText;
        String failureCauseLong = "user id = " + CurrentUser.getCurrentUserId()
                                   + "\n\n" + runningLongText + "\n\n" + queueLongText;
        // The short and long texts are saved so that they outlive the process exit posted below.
        TinyDbWrap.TinyDbHolder.getInstance().putString("98asd9f879sa8df798a7sdf",
                                              failureCauseShort);
        TinyDbWrap.TinyDbHolder.getInstance().putString(
            "s9df098sd6f973n98c4c7yrfdsadf",
            failureCauseLong);
        // The exit runs on the main thread after this method has returned.
        instance.mainHandler.post(() -> exitAppSafely());

    }

    private static void exitAppSafely() {
        exitApp();
    }

    /**
     * Posts exitApp to the main handler, so it runs after the current main-thread message.
     */
    public static void scheduleExit() {
        instance.mainHandler.post(CysavikApp::exitApp);
    }

    /**
     * In the foreground this first launches the sign-in screen in a new, cleared task. In every
     * case it then ends the process with System.exit(0), so nothing after a call to it runs.
     */
    public static void exitApp() {
        if (AppState.getInstance().foreground) {
            Intent intent = new Intent(instance.getApplicationContext(), SocialAuthActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            instance.getApplicationContext().startActivity(intent);
        }
        System.exit(0);
    }

    /**
     * Lazy.get builds the pool on first use; the result is null after shutdown.
     */
    @Nullable
    public final ThreadPoolExecutor getSingleThreadExecutor() {
        ThreadPoolExecutor pool = (
                singleThreadPool.get());
        return !pool.isShutdown() && !pool.isTerminated() ? pool : null;
    }

    @Nullable
    private NamedThreadPoolExecutor getSoundPool() {
        NamedThreadPoolExecutor pool = soundPool.get();
        return !pool.isShutdown() && !pool.isTerminated() ? pool : null;
    }

    @Nullable
    private ThreadPoolExecutor getUncriticalExecutor() {
        ThreadPoolExecutor pool = (uncriticalPool.get());

        return !pool.isShutdown() && !pool.isTerminated() ? pool : null;
    }

    public final void executeOnSingleThread(@NonNull Runnable runnable) {
        ThreadPoolExecutor pool;
        pool = getSingleThreadExecutor();
        if (pool == null) {
            return;
        }
        pool.execute(runnable);
    }

    public final void executeOnSoundPool(@NonNull Runnable runnable) {
        NamedThreadPoolExecutor pool =
                getSoundPool();
        if (pool == null) {
            return;
        }
        pool.execute(runnable);
    }

    public final void executeOnUncritical(@NonNull Runnable runnable) {
        ThreadPoolExecutor pool;
        pool = getUncriticalExecutor();
        if (pool == null) {
            return;
        }
        pool.execute(runnable);
    }

    /**
     * Synchronized so that concurrent callers share one tracker per type. A new tracker samples
     * every hit (rate 100), collects the advertising id, gets the user id when one is signed in
     * and fills custom dimensions 7 and 8 before it is cached.
     */
    public final synchronized Tracker getTracker(TrackerGoogleAnalytics trackerType) {
        if (!trackers.containsKey(trackerType)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            AppUtils.isAlwaysAllowed();
            Tracker tracker = analytics.newTracker("UA-XXXXXXXX-X");
            tracker.setSampleRate(100.0);
            tracker.enableAdvertisingIdCollection(true);
            applyUserId(tracker);
            if (!TextUtils.isEmpty("Xiaomi")) {
                tracker.set("&cd7", "Xiaomi");
            } else {
                AppUtils.isAlwaysAllowed();
                tracker.set("&cd7", "China_default");
            }
            if (!TextUtils.isEmpty("Xiaomi")) {
                tracker.set("&cd8", "Xiaomi");
            } else {
                AppUtils.isAlwaysAllowed();
                tracker.set("&cd8", "China_default");
            }
            trackers.put(trackerType, tracker);
            return tracker;
        }
        return trackers.get(trackerType);
    }

    /**
     * For an existing tracker only the user id is reapplied. Otherwise the tracker is created,
     * which applies the user id as well.
     */
    public final void updateTracker(TrackerGoogleAnalytics trackerType) {
        if (trackers.containsKey(trackerType)) {
            applyUserId(trackers.get(trackerType));
            return;
        }
        getTracker(trackerType);
    }

    /**
     * Id 0 means no signed-in user, so nothing is set and any id set earlier stays on the tracker.
     */
    private static void applyUserId(Tracker tracker) {
        long userId = CurrentUser.getCurrentUserId();
        if (userId != 0L) {
            tracker.set("&uid", String.valueOf(userId));
            tracker.set("&cd5", String.valueOf(userId));
        }
    }

    /**
     * Reads AppState, not the inBackground field that isInForeground uses.
     */
    public static boolean isAppForeground() {
        return AppState.getInstance().foreground;
    }

    /**
     * Returns null once logoutAndExit has shut the scheduler down.
     */
    @Nullable
    public final ScheduledExecutorService getCommonScheduler() {
        ScheduledExecutorService pool =
                commonScheduler.get();
        return !pool.isShutdown() && !pool.isTerminated() ? pool : null;
    }


    @Nullable
    private ScheduledExecutorService getStatusScheduler() {
        ScheduledExecutorService pool =
                statusScheduler.get();

        return !pool.isShutdown() && !pool.isTerminated() ? pool : null;
    }

    /**
     * Empties the phone-contact table of the second cache database. It is called from the
     * migration block in onDelayedStartup on the common pool.
     */
    private static void deleteContacts() {
        CacheDatabase2.getCallbacks()
                .getPhoneContactDao()
                .deleteAll();

    }

    public final Handler getMainHandler() {
        return this.mainHandler;
    }

    /**
     * True when at least 5 foreground minutes (ggfzlslfkkfnd, counted by UsageTimer) and at least
     * 8 accumulated days (kjhkajhkdakrndj) are stored. For example, 4 minutes and 20 days gives
     * false.
     */
    public static boolean shouldShowRating() {
        new StringBuilder("TinyDbWrap.getInstance().getMinutesUsed()=").append(TinyDbWrap.TinyDbHolder.getInstance().getInt("ggfzlslfkkfnd", 0))
                .append(" TinyDbWrap.getInstance().getDaysAfterUpdate()=").append(TinyDbWrap.TinyDbHolder.getInstance().getInt("kjhkajhkdakrndj", 0));
        return TinyDbWrap.TinyDbHolder.getInstance().getInt("ggfzlslfkkfnd", 0) >= 5
               && TinyDbWrap.TinyDbHolder.getInstance().getInt("kjhkajhkdakrndj", 0) >= 8;
    }

    /**
     * Gives false when there is no active network, and also when a network exists but is not
     * connected.
     */
    public final boolean isNetworkConnected() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Removes this key with retries, then logoutAndExit clears the token, stops the pools, removes
     * the account and ends the process.
     */
    public static void logoutUser() {
        clearPreferenceWithRetry("dkjjshgn5455xfgd", "not save logout preference");
        logoutAndExit();
    }

    /**
     * Removes only the first account of this type, with no callback. AccountManager completes the
     * removal asynchronously, and its result is not checked.
     */
    public static void removeAccounts() {
        AccountManager accountManager = AccountManager.get(instance);
        if (accountManager.getAccountsByType("com.cysavik.messenger").length != 0) {
            accountManager.removeAccount(
                    accountManager.getAccountsByType(
                            "com.cysavik.messenger")[0], null, null);
        }
    }

    /**
     * Only the token's length goes into the report, with 0 for a null token. The report is sent
     * before the token is cleared.
     */
    public static void logoutInvalidToken() {
        String token = TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false);
        LogoutBecauseOfInvalidateTokenException exc = new LogoutBecauseOfInvalidateTokenException
                ("logoutBecauseOfInvalidateToken myUserId = " + CurrentUser.getCurrentUserId()
                 + " token length = " + (token == null ? 0 : token.length()));
        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC,
                                  exc);

        clearPreferenceWithRetry("hgjhghfjhjer543jb6438", "not save invalidate_token preference");
        logoutAndExit();
    }

    /**
     * Makes up to 10 remove attempts and stops at the first success. The loop condition calls
     * remove before each body, so when attempt 9 (the tenth) also fails, the failure is reported
     * and the loop ends at 10.
     */
    private static void clearPreferenceWithRetry(String id, String cause) {
        for (int idx = 0; idx < 10 && !TinyDbWrap.TinyDbHolder.getInstance().remove(id); idx++) {
            if (idx == 9) {
                CustomRuntimeException exc = new CustomRuntimeException(cause);
                handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exc);
            }
        }
    }

    /**
     * Also serves as the RxJava error handler installed in onCreate.
     */
    public static void reportNonFatal(Throwable throwable) {

        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, throwable);
    }

    public static void reportRuntimeError(Throwable exception) {
        CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exception);
    }

    public static void reportNonFatalOfType(ThrowNonFatalType type,
                                            RuntimeException exception) {
        CysavikApp.handleNonFatal(type, exception);
    }

    /**
     * Both send types log to Crashlytics, but only once Fabric is initialized; any other type is
     * dropped. Nothing here rethrows, so a report never interrupts its caller.
     */
    private static void handleNonFatal(ThrowNonFatalType type, Throwable throwable) {
        switch (type) {
            case SEND_TO_FABRIC:
            case SEND_TO_FABRIC_OR_CRASH_IN_DEBUG:
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(throwable);
                }
                break;

            default:
                break;
        }

    }

    /**
     * Overwrites the token with a single space, with up to 10 tries, before stopping any pool. It
     * shuts down six executors: common, single-thread, uncritical, sound, common scheduler and
     * status scheduler; the database pool and stickers scheduler keep running until the process
     * exits. shutdownNow interrupts running tasks and drops queued ones, and a getter returns null
     * for a pool already shut down.
     */
    private static void logoutAndExit() {

        for (int attempt = 0; attempt < 10 && !TinyDbWrap.TinyDbHolder.getInstance().setAuthToken(" "); ++attempt) {
            if (attempt == 9) {
                CustomRuntimeException exc = new CustomRuntimeException("not save token preference");
                CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exc);
            }
        }


        ThreadPoolExecutor commonPool = instance.getCommonPool();
        if (commonPool != null) {
            commonPool.shutdownNow();
        }

        ThreadPoolExecutor pool = instance.getSingleThreadExecutor();
        if (pool != null) {
            pool.shutdownNow();
        }

        ThreadPoolExecutor uncritical_ =
                instance.getUncriticalExecutor();

        if (uncritical_ != null) {
            uncritical_.shutdownNow();
        }

        ThreadPoolExecutor soundPool_ =
                instance.getSoundPool();
        if (soundPool_ != null) {
            soundPool_.shutdownNow();
        }

        ScheduledExecutorService commonSch =
                instance
                        .getCommonScheduler();
        if (commonSch != null) {
            commonSch.shutdownNow();
        }

        ScheduledExecutorService statusSch =
                instance
                        .getStatusScheduler();
        if (statusSch != null) {
            statusSch.shutdownNow();
        }

        removeAccounts();
        exitApp();
    }

    /**
     * Clears preferences only when asked, with up to 10 tries. Both cache databases are then
     * wiped, for up to 10 rounds, until the chat and message tables both count 0; a tenth failed
     * round is reported. Afterwards the image caches are emptied, the Facebook session is logged
     * out, and the chat unread entry and the launcher badge are set to 0.
     */
    public static void clearAllData(boolean clearAllPreferences) {
        if (clearAllPreferences) {
            int attempt = 0;
            while (attempt < 10 && !TinyDbWrap.TinyDbHolder.getInstance().clearAll()) {
                if (attempt == 9) {
                    CustomRuntimeException exc = new CustomRuntimeException("not clearSessionCallbacks Data");
                    CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exc);
                }

                attempt++;
            }
        }


        int dbAttempt = 0;

        while (true) {
            if (dbAttempt >= 10) {
                break;
            }

            CacheDatabase2.getCallbacks().deleteAllData();
            CacheDatabase2.getCallbacks().clear();
            CacheDatabase.getCallbacks().deleteAllData();
            CacheDatabase.getCallbacks().clear();
            if (CacheDatabase2.getCallbacks().getChatDao().count() == 0L
                &&
                CacheDatabase2.getCallbacks().getMessageDao().count() == 0L) {
                break;
            }

            if (dbAttempt == 9) {
                CustomRuntimeException exc = new CustomRuntimeException("not clearSessionCallbacks db");
                CysavikApp.handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC_OR_CRASH_IN_DEBUG, exc);
            }

            dbAttempt++;
        }

        ImageLoader.getInstance().getDiskCache().clear();
        ImageLoader.getInstance().clearMemoryCache();
        // Initialises the Facebook SDK so that LoginManager can be used on this path.
        FacebookSdk.sdkInitialize(instance.getApplicationContext());
        LoginManager.getInstance().logOut();
        instance.unreadCounts.put(
                -100001,
                0);
        BadgeUtils.updateBadge(instance, 0);
    }

    /**
     * Sets the invite body from resources and clears the SMS text. getShareUrl then sets
     * inviteSmsText to the base share URL.
     */
    public final void initInviteText() {
        inviteBodyMessage = getString(R.string.user_invite_body_message);
        inviteSmsText = null;
        instance.getShareUrl();

        new StringBuilder().append((String) null).append(" mInviteSmsText ").append(inviteBodyMessage);
    }


    /** Flags that hold for this process's session only. */
    public static final class SessionFlags {
        /** A sound preview has played in this session. */
        public boolean soundPlayed;
    }

    /**
     * One instance per process, so its flags start over whenever the process restarts.
     */
    private final SessionFlags sessionFlags = new SessionFlags();

    public final SessionFlags getSessionFlags() {
        return sessionFlags;
    }

    private FastReplyManager fastReplyManager;

    /**
     * Synchronized so that threads racing on first use all get the same manager.
     */
    public final synchronized FastReplyManager getFastReplyManager() {
        if (fastReplyManager == null) {
            fastReplyManager = new FastReplyManager();
        }
        return fastReplyManager;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    /** Guards {@link #chatSyncTask}. */
    public final Object chatSyncLock = new Object();
    /** The chat sync running now, or null; ChatSyncTask clears it when it ends. */
    public com.cysavik.asynctask.chat.ChatSyncTask chatSyncTask;
    /** The shared video waiting for the user's choice on the sharing screen, or null. */
    public String pendingShare;

    /**
     * Only isInForeground reads this value.
     */
    public final void setAppInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /** True while the main screen is not in the background. */
    public final boolean isInForeground() {
        return !inBackground;
    }

    /** A step of the app's flow, for the debug log. */
    public final void logEvent(String event) {
        android.util.Log.d("CysavikApp", event);
    }

    /**
     * Cancels the system notification and zeroes its unread count; the notification id doubles as
     * the unreadCounts key.
     */
    public final void cancelNotification(int notificationId) {
        android.support.v4.app.NotificationManagerCompat.from(this).cancel(notificationId);
        unreadCounts.put(notificationId, 0);
    }

    /** Notification sounds play only in normal ringer mode. */
    public final boolean isNotificationSoundAllowed() {
        // Without an AudioManager sounds are allowed; silent and vibrate ringer modes block them.
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        return am == null || am.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL;
    }

    /** True when the installed app came from Google Play. */
    public static boolean isFromPlayStore() {
        try {
            // A null installer name compares false. An unknown package name throws
            // IllegalArgumentException, which also gives false.
            return "com.android.vending".equals(instance.getPackageManager().getInstallerPackageName(instance.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Sends the statuses the marker still holds (after the network came back). */
    public final void markPendingStatuses(com.cysavik.model.chat.MessageStatusMarker marker) {
        // A null marker is ignored; the marker itself is the task run on the database pool.
        if (marker != null) {
            executeOnDatabasePool(marker);
        }
    }

    /** Prepares what the main screen shows when it is created (the invite text). */
    public final void initMainScreen() {
        initInviteText();
    }

    /** Starts the app over from its launcher screen in a new task. */
    public static void restartApp() {
        // When the package has no launcher intent, the sign-in screen is started instead. Unlike
        // exitApp, this keeps the process running.
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(instance.getPackageName());
        if (intent == null) {
            intent = new Intent(instance, SocialAuthActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        instance.startActivity(intent);
    }

    /**
     * Ignored before onCreate has created readyFlag.
     */
    public final void setReady(boolean ready) {
        if (readyFlag == null) {
            return;
        }
        this.readyFlag.set(ready);
    }

    /**
     * Compares under chatLock. With no current chat the result is true, provided Chat.equals
     * returns false for null as the equals contract requires.
     */
    public final boolean isChatNotCurrent(@NonNull Chat chat) {
        synchronized (this.chatLock) {
            return !chat.equals(this.currentChat);
        }
    }

    /**
     * Built on first call; onDelayedStartup makes that call during startup.
     */
    public final SoundNotifier getContentUpdater() {
        if (contentUpdater == null) {
            contentUpdater = new SoundNotifier(CysavikApp.instance);
        }
        return
                contentUpdater;

    }

    /**
     * Keys by the path's hashCode, so two paths with the same hash share one entry and the later
     * call wins.
     */
    public static void cacheFileDimensions(File file, long first, long second) {

        VideoTranscoder.TranscoderHolder.getInstance().cropRanges.put(file.getPath().hashCode(),
                                                          new Pair<>(
                                                                  first,
                                                                  second
                                                          ));
    }

    /**
     * Shows at most one logged dialog at a time. It goes ahead only with a live activity, when
     * GuardedAlertDialog.canShowDialog returns false for the host and the stored dialog is absent
     * or hidden. A dialogbody of -1 leaves the message view as the layout defines it; any other id
     * shows the message at the dialog_message size. Cancel runs c and OK runs b then dismisses,
     * and both clear loggedDialog so a later call can build a new dialog.
     */
    public final void showLoggedDialog(@NonNull final ActivityHost dialogHost, int dialogTitle,
                                       int dialogbody,
                                       @NonNull final View.OnClickListener b,
                                       @NonNull final DialogInterface.OnCancelListener c
    ) {

        Activity activity = dialogHost.getActivity();
        if (activity != null) {
            if (!GuardedAlertDialog.canShowDialog(dialogHost, loggedDialog) &&
                (loggedDialog == null || !loggedDialog.isShowing())) {

                View layout = activity.getLayoutInflater()
                        .inflate(R.layout.logged_dialog, null);
                // The dialog uses the Holo theme whatever theme the activity has.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
                alertBuilder.setView(layout);
                alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        c.onCancel(dialog);
                        loggedDialog = null;

                    }
                });
                // Assigned before show so that the OK listener below can dismiss it.
                loggedDialog = alertBuilder.create();

                TextView title = (TextView) layout.findViewById(R.id.dialogTitle);
                title.setText(dialogTitle);


                if (dialogbody != -1) {
                    TextView description = (TextView) layout.findViewById(R.id.dialogMessage);
                    description.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.dialog_message));

                    description.setVisibility(View.VISIBLE);
                    description.setText(dialogbody);
                }

                ((TextView) layout.findViewById(R.id.ok))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                b.onClick(view);
                                if (loggedDialog == null) {
                                    return;
                                }
                                loggedDialog.dismiss();
                                loggedDialog = null;
                            }
                        });
                loggedDialog.show();
            }
        }
    }

    /**
     * Replaces the contents in place, so holders of this same list see the new messages. A null
     * argument throws from addAll.
     */
    public final void setPendingMessages(ArrayList<Message> messages) {
        this.pendingMessages.clear();
        this.pendingMessages.addAll(messages);
    }

    public final SocketNotificationManager getAppModel() {
        return appModel;
    }

    @NonNull public final GestureState getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new GestureState();
        }
        return syncHelper;
    }

    @NonNull public final OneWayFlag getDataStore() {
        if (dataStore == null) {
            dataStore = new OneWayFlag();
        }
        return dataStore;
    }

    /**
     * Builds the base share URL, stores it in inviteSmsText and returns it. Unlike openShareLink,
     * it adds no user id.
     */
    public final String getShareUrl() {
        String url = "http://share-host.example";
        url += "/";
        AppUtils.isAlwaysAllowed();
        inviteSmsText = url;


        return inviteSmsText;
    }

    /**
     * Runs call or sound actions from an intent on the sound pool. Intents that arrive before
     * onDelayedStartup creates intentDispatcher, or that carry no extras, are ignored. For
     * non-call start types a 500 ms debounce applies, with the accepted time kept in
     * intentHandler.chatId. Example: after one is accepted at t=1000, an intent at t=1300 (300 ms
     * later) is dropped without changing the time, so one at t=1600 (600 ms later) goes through.
     * Call actions skip the debounce and leave the time alone.
     */
    public final void handleIntent(Intent intent) {
        if (intentDispatcher != null) {
            CallSoundPlayer intentHandler = this.intentDispatcher;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                int startType = intent.getIntExtra("start_type", -1);
                if (CallSoundPlayer.isCallAction(startType) == false) {
                    if (intentHandler.chatId != 0L &&
                        System.currentTimeMillis() - intentHandler.chatId <= 500L) {
                        return;
                    }
                    intentHandler.chatId = System.currentTimeMillis();
                }
                // Missing chat_id and id extras read as -1; a missing uri is null.
                long chatId = intent.getLongExtra("chat_id", -1L);
                Uri uri = (Uri) intent.getParcelableExtra("uri");
                long intentId = intent.getLongExtra("id", -1L);

                new StringBuilder(" onHandleIntent startType = ").append(startType).append(" mp = ").append(intentHandler.fallbackPlayer != null);

                instance.executeOnSoundPool(intentHandler.new SoundActionTask(startType, chatId, uri, intentId));


            }
        }
    }

    /**
     * Returns -1 without pendingInfo; the boxed result is null if pendingInfo holds a null second
     * value.
     */
    public final Long getStartTime() {
        Long time = -1L;
        if (pendingInfo != null) {
            time = pendingInfo.second;
        }
        return time;

    }


    /**
     * Returns -1 when no pendingInfo is set.
     */
    public final int getStartId() {
        int startId = -1;
        if (pendingInfo != null) {

            startId = pendingInfo.first;
        }
        return startId;
    }


    /**
     * Passes the intent straight to the injected MessageSender rather than through startService.
     */
    public final void startServiceWith(Intent intent) {
        serviceLauncher.handleIntent(intent);
    }

    /**
     * Valid indexes are 0 to 9; any other index throws IndexOutOfBoundsException. The first call
     * builds ColorPalette, which needs getInstance to be set.
     */
    @ColorInt
    public static int getPaletteColor(int index) {
        return ((Integer) ColorPalette.colors.get(index)).intValue();
    }

    /**
     * Schedules with zero delay on the status scheduler. The future is not returned, so the task
     * cannot be cancelled from here.
     */
    public final void scheduleNow(Runnable runnable) {
        scheduleOnStatus(runnable, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null when the status scheduler is shut down, as after logout, and the task then
     * never runs.
     */
    public final ScheduledFuture<?> scheduleOnStatus(Runnable runnable,
                                                            long delay,
                                                            TimeUnit unit) {

        ScheduledFuture<?> res = null;
        ScheduledExecutorService scheduler = this.getStatusScheduler();
        if (scheduler != null) {
            res = scheduler.schedule(runnable, delay, unit);
        }
        return res;
    }

    /**
     * The delay is in milliseconds. Once the common scheduler is shut down, the result is null and
     * the task never runs.
     */
    public final ScheduledFuture scheduleOnCommon(Runnable runnable, long delayMillis) {

        ScheduledFuture res = null;
        ScheduledExecutorService scheduler = this.getCommonScheduler();
        if (scheduler != null) {
            res = scheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        }
        return res;
    }

    /**
     * Only lastLogTime is updated here; a value of 0 marks the first call of the run.
     */
    public final void logTiming(String label) {
        long todayStartDate = System.currentTimeMillis();
        if (lastLogTime != 0L) {
            long previousTime = todayStartDate - lastLogTime;
            long sinceFirst = todayStartDate - firstLogTime;
            String.format(Locale.getDefault(), "% 4d : % 5d : %s ", previousTime, sinceFirst, label);
        } else {
            new StringBuilder().append(todayStartDate).append(" : ").append(label).append(" (start time)");
        }
        lastLogTime = todayStartDate;
    }

    /**
     * AdvertisingIdClient blocks and throws when called on the main thread, so call this from
     * another thread. Any exception, including that one, falls back to the Firebase instance id.
     */
    public final String getAdvertisingId() {
        String id = "";
        try {
            AdvertisingIdClient.Info res = AdvertisingIdClient
                    .getAdvertisingIdInfo(this);
            id = res.getId();
            return id;
        } catch (Exception exc) {

            id = FirebaseInstanceId.getInstance().getId();

        }
        return id;
    }


    /**
     * Dagger Android looks injectors up through these three overrides when activities, services
     * and receivers call AndroidInjection.inject.
     */
    @Override
    public final AndroidInjector<Activity> activityInjector() {
        return this.activityInjector;
    }

    @Override
    public final AndroidInjector<Service> serviceInjector() {
        return this.serviceInjector;
    }

    @Override
    public final AndroidInjector<BroadcastReceiver> broadcastReceiverInjector() {
        return this.receiverInjector;
    }

    /**
     * The Lazy builds the database pool on first use. There is no shutdown check here, and
     * logoutAndExit leaves this pool running.
     */
    public final void executeOnDatabasePool(Runnable runnable) {
        this.databasePool.get().execute(runnable);
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return
                firebaseAnalytics;

    }

    /**
     * Follows the same order as logoutInvalidToken: report with only the token length, clear this
     * key with retries, then run logoutAndExit.
     */
    public static void logoutWrongData() {
        String token = TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false);
        LogoutBecauseOfWrongDataException exc;
        exc =
                new LogoutBecauseOfWrongDataException("logoutBecauseOfWrongData myUserId = " + CurrentUser.getCurrentUserId()
                                                      +
                                                      " token length = " + (token == null ? 0 : token.length()) + " ");
        handleNonFatal(ThrowNonFatalType.SEND_TO_FABRIC, exc);
        clearPreferenceWithRetry("lakdlaskdlkasldkjasldkj", "not save WrongData preference");
        logoutAndExit();
    }

    /**
     * With an empty transcoder queue the video is checked at once. Otherwise the transcoder is
     * flagged to stop and the uri and callback are stored on it. A second call while it is busy
     * overwrites the first pending pair, so only the latest is kept.
     */
    public static void queueVideoPlayback(final Uri uri, final CheckResultCallback callback) {
        VideoTranscoder transcoder = VideoTranscoder.TranscoderHolder.getInstance();

        if (transcoder.taskQueue.size() == 0) {
            VideoUtils.checkVideo(uri, callback);
        } else {

            transcoder.stopped = true;
            transcoder.pendingUri = uri;
            transcoder.checkCallback = callback;
        }
    }
}
