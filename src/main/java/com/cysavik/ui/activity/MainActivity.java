/*
 * Base screen of the app's main pager. Subclasses supply the pages and navigation:
 * getPageFragment, setCurrentPage, selectPage, showHomePage, showSettings and getMapFragment.
 * onCreate registers broadcast receivers, queues popups and a tutor message, starts background
 * tasks, and passes the launching intent to handleShareIntent and processIntent; onNewIntent does
 * the same for later intents, and onResume handles shares, contact-row intents and wearable
 * replies. Most routes end in ChatActivity, ProfileActivity or a chat opened by id, usually posted
 * through a static main-thread Handler. Many routes then replace the activity's intent with an
 * empty one, so a resume or recreation does not route the same extras twice. Preference values
 * read through TinyDbWrap gate once-per-day resets and popups, and mCurrentPopup is replaced only
 * when a candidate's value is greater than getCurrentPopupPriority().
 */
package com.cysavik.ui.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.StartupTask;
import com.cysavik.asynctask.UserInfoTask;
import com.cysavik.asynctask.signin.LocaleSyncTask;
import com.cysavik.asynctask.user.UserDownloadTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.constants.EditorTexts;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database1.PhotoDao;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.TutorData;
import com.cysavik.database2.User;
import com.cysavik.database2.UserDao;
import com.cysavik.database2.WallPostDao;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.events.Event;
import com.cysavik.exception.NonFatalException;
import com.cysavik.map.ui.CityTourFragment;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUserHolder;
import com.cysavik.model.chat.notification.LiveTypingNotification;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.profile.presentation.ui.ProfileFragment;
import com.cysavik.receiver.TimeZoneReceiver;
import com.cysavik.service.MessageSender;
import com.cysavik.service.RegistrationIntentService;
import com.cysavik.service.SocketIndicator;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.ChatListFragment;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.fragment.chat.ChatOptionsFragment;
import com.cysavik.ui.view.popup.InvitePopup2;
import com.cysavik.ui.view.popup.RatingPopup;
import com.cysavik.ui.view.popup.SpreadPopup;
import com.cysavik.ui.view.popup.UpdatePopup;
import com.cysavik.ui.view.popup.InvitePopup;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ExternalContent;
import com.cysavik.util.LongPairStore;
import com.cysavik.util.ObjectStorage;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.contacts.ContactSyncer;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.tutor.TutorHandler;
import com.tencent.android.tpush.XGPushManager;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class MainActivity extends LifecycleActivity implements com.injection.view.support.SupportInjectorHolder, UserDownloadTask.UserDownloadListener, PrepareContentInteractor {
    /**
     * Static and shared by every instance, and bound to the looper of the thread that loads the
     * class. The routing code posts through it so fragment and activity launches run after the
     * current lifecycle callback has returned.
     */
    private static final Handler handler = new Handler();

    /**
     * Cached pager positions, where -1 means not computed yet; the position getters fill them
     * lazily through toLayoutIndex.
     */
    public int firstPosition = -1;
    public int secondPosition = -1;
    public int thirdPosition = -1;
    public int fourthPosition = -1;
    public int fifthPosition = -1;
    public int sixthPosition = -1;
    public int seventhPosition = -1;
    /**
     * Fixed at 4 by getPageCount, and used as the page count when page indexes are mirrored for
     * right-to-left layouts.
     */
    public int pageCount =  getPageCount();
    protected LinearLayout.LayoutParams linearLayoutParams;
    protected CoordinatorLayout.LayoutParams coordinatorLayoutParams;
    protected View contentView;
    protected boolean layoutReady;
    protected int bottomInset;
    /**
     * Time of the last openChatActivity call that actually opened a chat; it is used to drop taps
     * within 500 ms of it.
     */
    private long lastClickTime;
    @Inject
    public ChatRepository dataRepository;
    /**
     * Subscription for the tutor-message download started in onResume; onDestroy disposes it if it
     * is still active.
     */
    private Disposable disposable;
    /**
     * Last tutor list received from the server; it is also handed to TutorHandler and written to
     * local storage.
     */
    private List<TutorData> tutorDatas;
    private TimeZoneReceiver timeZoneReceiver;
    protected View progressView;
    boolean newIntentReceived;
    protected int currentPosition;
    /**
     * Receives follower, like, comment, locale and time broadcasts; it is registered in onCreate,
     * then unregistered and set to null in onDestroy.
     */
    private BroadcastReceiver pushReceiver;
    private BaseAppCompatActivity.ScreenDimensions screenResolution;
    /**
     * Once true, checkContactsPermission and requestContactsAccount return at once, so the
     * contacts observer and the account request happen at most once per activity instance.
     */
    private boolean permissionsRequested;
    @Inject
    DispatchingAndroidInjector<View> androidInjector;
    protected View snackbarAnchorView;
    protected View toolbarView;


    /**
     * Sets up the screen and app-wide state, then routes the launching intent. If processIntent
     * returns true, the popup, incentive, startup-task, cache and locale steps after it are
     * skipped; that happens only when a chat notification names a chat missing from the local
     * cache.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CysavikApp.getInstance() != null) {
            // Marks the app as in the foreground before any other setup; onPause sets it back to
            // the background.
            CysavikApp.getInstance().setAppInBackground(false);
        }

        setContentView(R.layout.activity_main);
        CysavikApp.getInstance().initMainScreen();

        overridePendingTransition(R.anim.pull_in_from_down, R.anim.anim_hold);

        progressView = findViewById(R.id.progress);

        // Sticker frames are sized from this screen's display metrics, so this must run before any
        // stickers are drawn here.
        StickerFrameCache.getInstance().setScreenMetrics(getResources().getDisplayMetrics());
        TinyDbWrap.TinyDbHolder.getInstance().putLong("nfnfhfhkdr7677", System.currentTimeMillis());
        // Measured once per creation; getScreenResolution returns this cached value.
        screenResolution = getDeviceDimensions();
        // With needCheck true this may show the contacts permission dialog, and the answer comes
        // back to onRequestPermissionsResult with request code 82.
        checkContactsPermission(true);

        AppUtils.refreshState();

        Intent intent = new Intent(this, RegistrationIntentService.class);
        RegistrationIntentService.enqueueRegistration(getBaseContext(), intent);
        new StringBuilder("chatActivity onCreate savedInstanceState = ").append(savedInstanceState != null).append(" w= ").append(screenResolution.width).append(" h=").append(screenResolution.height);
        // When the stored flag is set, a pending chat is opened from a pool thread; onResume
        // repeats the same check.
        if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("f878f6d0s89df5s4s6f87s55", false))
            refreshUiInBackground();

        // Shares that launched the activity are handled here, and shares that arrive later come
        // through onNewIntent or onResume.
        if (AppUtils.isShareIntent(getIntent()))
            handleShareIntent(getIntent());

        // Runs for each matching broadcast. Every branch sits inside a catch, so a failure,
        // including a null action in the switch, is reported as non-fatal instead of crashing the
        // activity.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    switch (intent.getAction()) {
                        case "com.cysavik.GOT_NEW_FOLLOWER":
                            try {
                                // -1 marks a missing id; only a user already in the local cache
                                // gets its profile opened.
                                long userId = intent.getLongExtra("jqoievnzmnka", -1);
                                if (userId > -1) {
                                    User user = CacheDatabase2.getCallbacks()
                                            .getUserDao()
                                            .queryBuilder()
                                            .where(UserDao.Properties.Id.eq(userId))
                                            .unique();
                                    if (user != null) {
                                        openUserProfileFromChat(user, true, false);
                                    }
                                }
                            } catch (Exception e) {
                                CysavikApp.reportNonFatal(e);
                            }
                            break;

                        case "com.cysavik.UPDATE_LIKE":
                            final long updatedPhotoId = intent.getLongExtra("photo_id", -1);
                            // For both like and comment updates, the photo id is passed to
                            // deletePost on my profile page, but only if that page fragment exists
                            // and is attached.
                            ProfileFragment fragment = getMyProfileFragment();
                            if (null != fragment) {
                                fragment.deletePost(updatedPhotoId);
                            }
                            break;

                        case "com.cysavik.UPDATE_COMMENT":
                            final long commentedPhotoId = intent.getLongExtra("photo_id", -1);
                            intent.getLongExtra("comment_id", -1);
                            ProfileFragment profileFragment = getMyProfileFragment();
                            if (null != profileFragment) {
                                profileFragment.deletePost(commentedPhotoId);
                            }
                            break;
                        // Time and zone changes only resync the locale, while a locale change
                        // re-initializes the API client before the sync.
                        case Intent.ACTION_TIMEZONE_CHANGED:
                        case Intent.ACTION_TIME_CHANGED:
                            LocaleSyncTask.syncLocale();
                            break;
                        case Intent.ACTION_LOCALE_CHANGED:
                            ApiService.getInstance().initApi();
                            LocaleSyncTask.syncLocale();
                            break;
                    }
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        };
        // Filter for the app's own follower, like and comment actions plus the system locale and
        // time broadcasts.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.cysavik.GOT_NEW_FOLLOWER");
        filter.addAction("com.cysavik.GOT_LIKE");
        filter.addAction("com.cysavik.UPDATE_LIKE");
        filter.addAction("com.cysavik.GOT_COMMENT");
        filter.addAction("com.cysavik.UPDATE_COMMENT");
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(pushReceiver, filter);

        // A second receiver for zone changes, registered at the highest priority. It holds the
        // activity only through a weak reference, so it does not keep a destroyed activity
        // reachable.
        timeZoneReceiver = new TimeZoneReceiver();
        timeZoneReceiver.activityRef = new WeakReference<>(this);
        final IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        timeZoneFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(timeZoneReceiver, timeZoneFilter);

        // True only for a chat notification whose chat is not in the local cache, and then the
        // rest of this method is skipped for this launch.
        if (processIntent(getIntent())) return;


        new StringBuilder("is new user = ").append(TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uujhfhgrllldjs", true));
        TinyDbWrap.TinyDbHolder.getInstance().remove("asfadcoorlglspw");
        // The rating popup is offered only to store installs while the stored counter is still 0,
        // and only if RatingPopup.getRatingDelay() is greater than getCurrentPopupPriority().
        if (CysavikApp.isFromPlayStore()) {
            if (TinyDbWrap.TinyDbHolder.getInstance().getInt("hgdsjhvbrosu", 0) == 0) {
                if (RatingPopup.getRatingDelay() > getCurrentPopupPriority())
                    mCurrentPopup = new RatingPopup<>(this);
            }
        }


        // Runs before the spread and invite checks below, so a later candidate with a higher value
        // can still replace the popup chosen here.
        showPopups();

        // The list of taken free gifts is reset once per day
        if (TinyDbWrap.TinyDbHolder.getInstance().getLong("khfalkdjflak54324553", 0L) != AppUtils.getCurrentDay()) {
            TinyDbWrap.TinyDbHolder.getInstance().tinyDb.putIntList("fhkjfhbdjklkskh", new ArrayList<Integer>());
            TinyDbWrap.TinyDbHolder.getInstance().putLong("khfalkdjflak54324553", AppUtils.getCurrentDay());
        }
        // The spread popup needs a non-negative store-open count, at least 2 days since the stored
        // init time, and a stored counter of 0 or less.
        if (TinyDbWrap.TinyDbHolder.getInstance().getSpreadStoreOpenCount() >= 0 && AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getOrInitTime()) >= 2 && TinyDbWrap.TinyDbHolder.getInstance().getInt("jkhgkjhfglksfjldfg984e", 0) <= 0) {
            if (SpreadPopup.getSpreadDelay() > getCurrentPopupPriority())
                mCurrentPopup = new SpreadPopup<>(this);
        }


        TinyDbWrap.TinyDbHolder.getInstance();
        // Test group 2 with its counter still 0 gets InvitePopup at fixed value 10. Otherwise a
        // counter of 1, in any group, offers InvitePopup2 once 7 or more days have passed since
        // the stored invite time.
        if (TinyDbWrap.getTestGroup() == 2 && TinyDbWrap.TinyDbHolder.getInstance().getInt("ksjhrgkjkrksj", 0) == 0) {
            if (10 > getCurrentPopupPriority()) {
                mCurrentPopup = new InvitePopup<>(this);
            }
        } else if (TinyDbWrap.TinyDbHolder.getInstance().getInt("ksjhrgkjkrksj", 0) == 1) {
            if (AppUtils.daysSince(TinyDbWrap.TinyDbHolder.getInstance().getInviteTime()) >= 7) {
                if (InvitePopup2.getInviteDelay() > getCurrentPopupPriority())
                    mCurrentPopup = new InvitePopup2<>(this);
            }
        }

        TinyDbWrap.TinyDbHolder.getInstance();
        // Leaving this block skips only the profile incentive message, not the rest of onCreate
        incentive:
        if (TinyDbWrap.getTestGroup() == 3) {
            Chat chat = CysavikApp.getInstance().tutorChat;
            if (chat != null) {
                if (CacheDatabase2.getCallbacks().getMessageDao()
                        .queryBuilder()
                        .where(MessageDao.Properties.Type.eq("profile_incentive"))
                        .count() <= 0) {
                    long localId = ChatMessages.nextLocalId();
                    long count;
                    String text;
                    try {
                        // Counts the current user's wall posts that are not deleted; the ordering
                        // has no effect on the count.
                        count = CacheDatabase2.getCallbacks().getWallPostDao()
                                .queryBuilder()
                                .where(WallPostDao.Properties.Owner_rel_id.eq(CurrentUserHolder.getCurrentUserId()),
                                        PhotoDao.Properties.Is_deleted.eq(false))
                                .orderAsc(PhotoDao.Properties.Position)
                                .count();
                        // Exactly 5 posts sends nothing. 0 posts builds the two-part text with a
                        // fixed character sequence between the halves, and any other count uses
                        // the single-string variant; both include the user's server name.
                        if (count == 5) break incentive;
                        if (count != 0)
                            text = CysavikApp.getInstance().getString(R.string.profile_incentive_b, CurrentUserHolder.getCurrentUserOrReport().getServerName());
                        else {
                            text = CysavikApp.getInstance().getString(R.string.profile_incentive_a_1, CurrentUserHolder.getCurrentUserOrReport().getServerName())
                                    + "\uD83D\uDE14"+ CysavikApp.getInstance().getString(R.string.profile_incentive_a_2);
                        }
                    } catch (Exception e) {
                        CysavikApp.reportNonFatal(e);
                        break incentive;
                    }
                    Message message = new Message();
                    message.initTutorMessage(text, localId, chat, "profile_incentive", false, false);
                    notifyTutorMessage(message);
                    // The post count goes into the analytics event twice: as a label through
                    // imageActionLabel and as the event value.
                    GoogleAnalyticsTracker.sendEvent("Personal profile incentives", "Incentive sent", EditorTexts.ImageEditorTexts.ActionLabels.imageActionLabel(count), count);
                }
            }
        }



        // StartupTask runs on the shared pool with this activity passed in.
        CysavikApp.getInstance().executeOnCommonPool(new StartupTask(this));
        // Only when this key exists, the image loader's disk cache is measured and cleared if it
        // is over 100 MB, which is 100 × 1024 × 1024 = 104,857,600 bytes.
        if (TinyDbWrap.TinyDbHolder.getInstance().contains("asdoinodpf[gji2efinpis31")) {
            long dirSize = AppUtils.getDirectorySize(ImageLoader.getInstance().getDiskCache().getDirectory());
            new StringBuilder("loadercache size ").append(dirSize / 1024 / 1024).append(" mb");
            if (dirSize > 100 * 1024 * 1024) {
                ImageLoader.getInstance().getDiskCache().clear();
            }
        }

        // The locale is synced at the end of every full creation, in addition to the syncs
        // triggered by broadcasts.
        LocaleSyncTask.syncLocale();
    }

    /**
     * Lazily caches the pager index of logical page 0. With 4 pages, a right-to-left layout gives
     * 3.
     */
    public final int getFirstPosition() {
        if (firstPosition == -1) {
            firstPosition = toLayoutIndex(0, pageCount);
        }

        return firstPosition;
    }

    /**
     * Logical page 1, cached on first use; with 4 pages a right-to-left layout gives 2.
     */
    public final int getSecondPosition() {
        if (secondPosition == -1) {
            secondPosition = toLayoutIndex(1, pageCount);
        }

        return secondPosition;
    }

    /**
     * Logical page 2, which getAllChatsFragment expects to be the chat list and onBackPressed
     * falls back to; with 4 pages a right-to-left layout gives 1.
     */
    public final int getThirdPosition() {
        if (thirdPosition == -1) {
            thirdPosition = toLayoutIndex(2, pageCount);
        }

        return thirdPosition;
    }

    /**
     * Logical page 3, which getMyProfileFragment expects to be the profile page; with 4 pages a
     * right-to-left layout gives 0, and the cached value lives in sixthPosition.
     */
    public final int getFourthPosition() {
        if (sixthPosition == -1) {
            sixthPosition = toLayoutIndex(3, pageCount);
        }

        return sixthPosition;
    }

    // Pages are laid out in reverse order for right-to-left layouts
    protected static int toLayoutIndex(final int index, final int count) {
        // Example with count 4: index 1 becomes 4 - 1 - 1 = 2 under right-to-left and stays 1
        // otherwise.
        return AppUtils.isRtl() ? (count - index - 1) : index;
    }

    /**
     * Routes notification and deep-link extras in a fixed order, so one intent can trigger several
     * routes: the notification-id switch, the action switch, the store extra, then the profile
     * flag or app link, then the chat-user extra. It returns true only when a 1001 notification
     * names a chat that is missing from the cache; every other path returns false.
     */
    private boolean processIntent(Intent intent) {
        if (intent != null) {
            // An absent id is -1 and falls to the default case. photo_id also defaults to -1,
            // which openPhoto and openComment ignore.
            final int notificationId = intent.getIntExtra("notification", -1);
            final long longExtra = intent.getLongExtra("photo_id", -1);

            switch (notificationId) {
                // Ids 1000 and 1007 open the chat named in the extras through
                // handleNotificationIntent; a special-push open is logged first when that flag is
                // set.
                case 1000:
                case 1007:
                    if (intent.getBooleanExtra("ojbsknluy13krljpaxock245", false)) {
                        GoogleAnalyticsTracker.sendEvent("Special push notification", "Opened");
                    }

                    handleNotificationIntent(intent, intent.getExtras());
                    break;
                case 1001: {

                    // A chat id of 0 means none was given, and nothing is opened for this case.
                    long chatId = intent.getLongExtra("rtjkdjhsfh", 0);

                    if (chatId != 0) {
                        final Chat chat = Chat.getChatNullExceptionWithUsers(chatId);
                        if (chat == null) return true;
                        // Opening is posted so it runs after the current callback. The intent is
                        // replaced right away, so a resume or a recreation does not open the chat
                        // again.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                openChatActivity(chat, null);
                            }
                        });
                        setIntent(new Intent());
                        getPendingRunnable();
                    }
                    break;
                }
                case 1002:
                    // A missing or uncached user makes openChatWithUser return without posting
                    // anything, but the open is still logged and the intent is still cleared.
                    openChatWithUser(getUserFromIntent(intent));
                    getPendingRunnable();
                    setIntent(new Intent());
                    break;
                case 1003:
                    // Posted work runs later, so the notification is cancelled and saved state is
                    // checked at run time; the photo is not opened once state has been saved.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CysavikApp.getInstance().cancelNotification(1003);
                            if (isSavedInstanceState()) return;
                            openPhoto(longExtra);
                        }
                    });
                    setIntent(new Intent());
                    getPendingRunnable();
                    break;
                case 1004:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CysavikApp.getInstance().cancelNotification(1004);
                            openComment(longExtra);
                        }
                    });
                    setIntent(new Intent());
                    getPendingRunnable();
                    break;
                case 1005:
                    // Clears the back stack on the main thread after the current callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            clearBackStack();
                        }
                    });
                    setIntent(new Intent());
                    getPendingRunnable();
                    break;
                default:
                    break;
            }

            // Action strings choose further routes regardless of the id switch above. Each route
            // ends with cancelNotification, which also clears the activity's intent and logs the
            // open; the local intent still holds the original extras for the checks below.
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "989sd8fg79df87g":
                        handleNotificationIntent(intent, intent.getExtras());
                        cancelNotification(1000);
                        break;
                    case "hdfoiejf8399t8uhgfuihw0u29uj3":
                    case "9fg8f67h5jfgm5f643f67d8sz":
                    case "gdfgsdfgsdfgsd7fg9879e":
                    case "98gd7f90g87s0d9f8g709sdf7":
                        handleNotificationIntent(intent, intent.getExtras());
                        cancelNotification(1000);
                        break;
                    case "cv[px[czvk[":
                        // The user arrives as a parcel here, while the next case loads it from the
                        // cache by id; startOutgoingCall ignores a null user either way.
                        startOutgoingCall((User) intent.getParcelableExtra("afagadgadgczb"));
                        cancelNotification(1005);
                        break;
                    case "fg76d867348h3crj98c34cr":
                        startOutgoingCall(getUserFromIntent(intent));
                        cancelNotification(1002);
                        break;
                    case "sdfsdfas]f890sd9f8":
                        handleNotificationIntent(intent, intent.getExtras());
                        cancelNotification(1005);
                        break;
                    case "sd87f58784tge8g32rg":
                        openChatWithUser(getUserFromIntent(intent));
                        cancelNotification(1002);
                        break;
                }
            }

            // A value of 148 in this extra opens StoreActivity with argument 2.
            if (intent.getIntExtra("asd1e23dgu7uj", 0) == 148) {
                StoreActivity.start(this, 2);
            }

            // The profile flag takes precedence over any deep-link data in the same intent and
            // selects the profile page after the current callback.
            if (intent.getBooleanExtra("profile", false)) {
                handler.post(() -> selectFourthPage());
                setIntent(new Intent());
            } else {
                Uri data = intent.getData();
                if (data != null) {
                    String appLinkAction = data.toString();
                    if (appLinkAction.startsWith("https://links.example/ONELINK_ID?pid=")) {
                        // The user id is the first value after '=' or '&'. For data ending in
                        // pid=42&c=1, the split yields the prefix, 42, c and 1, and index 1 gives
                        // 42. The profile is loaded 200 ms later.
                        long userId = Long.valueOf(appLinkAction.split("[=&]")[1]);
                        handler.postDelayed(new UserProfileLoader(this, userId), 200);
                    }
                }
            }

            // A user parcel put by MainActivity.start opens or creates the one-to-one chat, along
            // with any prefilled text from that method's message extra.
            final User user = (User) intent.getParcelableExtra("odsifosudifoui");
            if (user != null) {
                String text = intent.getStringExtra("9w98f7w9e87f9w");
                openOrCreateTwosomeChat(user.getId(), text, false, null);

                setIntent(new Intent());
            }
        }

        return false;
    }

    /**
     * Called from the lambda posted in processIntent, so the page is selected on the main thread.
     */
    private void selectFourthPage() {
        selectPage(getFourthPosition());
    }

    /**
     * Returns null when the id is -1 or lower, when the user is not in the cache, or when the
     * lookup throws; a throw is reported as non-fatal.
     */
    private static User getUserFromIntent(Intent intent) {
        try {
            long intTypeExtra = intent.getLongExtra("jqoievnzmnka", -1);
            if (intTypeExtra <= -1) {
                return null;
            }
            return CacheDatabase2.getCallbacks().getUserDao()
                    .queryBuilder()
                    .where(UserDao.Properties.Id.eq(intTypeExtra))
                    .unique();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }
    }

    /**
     * Clears the activity's intent before cancelling, so the notification's extras are not routed
     * again, and then logs the open.
     */
    private void cancelNotification(final int id) {
        setIntent(new Intent());
        NotificationManager mNotificationManager = (NotificationManager) CysavikApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
        getPendingRunnable();
    }

    /**
     * Only logs a push-notification open with the label Other.
     */
    private static void getPendingRunnable() {
        GoogleAnalyticsTracker.sendEvent("Push notification", "Opened", "Other");
    }

    /**
     * A call needs a cached chat with this user. Without one no call starts and a non-fatal is
     * reported.
     */
    private void startOutgoingCall(User user) {
        if (user == null) return;
        Chat chat = Chat.getChatByUserId(user.getId());
        if (chat != null) {
            CallUtils.outgoingCall(user, this, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO, chat.getId());
        } else {
            CysavikApp.reportNonFatal(new CustomRuntimeException("opa opa! Need to download chat"));
        }
    }

    /**
     * Cancels the notification by the intent's id, which is 0 if absent. With the reset flag set
     * it goes back to the home page and does nothing else. Otherwise it opens the chat named by
     * the chat-id extra and passes every extra on to ChatActivity.
     */
    private void handleNotificationIntent(Intent intent, final Bundle extras) {
        CysavikApp.getInstance().cancelNotification(intent.getIntExtra("notification", 0));
        if (intent.getBooleanExtra("df879f8g698fdgh97", false)) {
            handler.post(this::resetToHome);
            return;
        }
        long chatId = intent.getLongExtra("rtjkdjhsfh", 0);
        if (chatId != 0) {
            final Chat chat = Chat.getChatNullExceptionWithUsers(chatId);
            if (chat == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openChatActivity(chat, extras);
                }
            });
            setIntent(new Intent());
            // The last message is re-attached to the current DAO session before it is inspected to
            // pick the analytics category.
            Message lastMessage = chat.getLastMessage();
            if (lastMessage != null) {
                lastMessage.__setDaoSession(CacheDatabase2.getCallbacks());
                GoogleAnalyticsTracker.sendEvent("Push notification", "Opened", ChatNotificationHelper.getNotificationCategory(lastMessage, lastMessage.isChannel()));
            }
        }
    }

    /**
     * Null users are dropped; otherwise the chat is opened or created after the current callback.
     */
    private void openChatWithUser(final User user) {
        if (user == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                openOrCreateTwosomeChat(user.getId());
            }
        });
    }

    /**
     * Callback from the UserDownloadTask started by UserProfileLoader. It does nothing once the
     * activity is finishing, opens the profile for a user, and shows a network error for null.
     */
    @Override
    public void onUserDownloaded(User user) {
        if (isFinishing()) {
            return;
        } else if (user != null) {
            openUserProfile(user, true, "", false, false);
        } else {
            MessageHelper.showNetworkError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CysavikApp.getInstance().setAppInBackground(false);
    }


    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled; any other intent returns without the
     * activity's intent being touched.
     */
    private void handleShareIntent(@Nullable Intent activeIntent) {
        boolean isExtendedShareIntent = false;
        if (activeIntent != null) {
            String action = activeIntent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                isExtendedShareIntent = true;
            }
        }
        if (!isExtendedShareIntent) {
            return;
        }
        final ExternalContent content = new ExternalContent(activeIntent, getContentResolver());
        boolean showError = true;
        switch (content.result.result) {
            case SUCCESS:
                // Parsed content is kept on the app object, and ForwardMessageActivity opens after
                // the current callback. If state is already saved, this returns before the intent
                // is cleared, so the next onResume handles the share again.
                CysavikApp.getInstance().externalContent = content;
                showError = false;
                if (isSavedInstanceState()) return;
                final MainActivity activity = this;
                CysavikApp.getInstance().mainHandler.post(() -> activity.openForwardMessage());
                break;
        }
        if (showError) {
            // Any result other than SUCCESS shows the unsupported-content message 1 second later.
            CysavikApp.getInstance().mainHandler.postDelayed(() -> showUnsupportedContentToast(), 1000);
        }
        // Clearing the intent stops onResume and a recreation from handling the same share twice.
        setIntent(new Intent());
    }

    /**
     * Android 4.2 and later get a red snackbar with a length argument of 4; older versions use a
     * separate helper.
     */
    private void showUnsupportedContentToast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MessageHelper.showSnackbar(snackbarAnchorView, R.string.unsupported_content, R.color.red, 4);
        } else {
            MessageHelper.showUnsupportedContent(snackbarAnchorView);
        }
    }

    /**
     * Pops every back-stack entry first, then opens ForwardMessageActivity with request code 1002;
     * any failure is reported, not thrown.
     */
    private void openForwardMessage() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            startActivityForResult(new Intent(this, ForwardMessageActivity.class), 1002);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * The extras class loader is set before super.onResume so that User parcels in the extras can
     * be unparceled during later reads.
     */
    @Override
    public void onResume() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.setExtrasClassLoader(User.class.getClassLoader());
        }
        super.onResume();

        // Same pending-chat check as in onCreate, run on every resume.
        if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("f878f6d0s89df5s4s6f87s55", false))
            refreshUiInBackground();

        // Reconnects the user socket on every resume.
        CysavikApp.getInstance().appModel.connectUserSocket();

        if (intent != null) {
            String type = intent.getType();
            // Contact rows with the app's chat, call or video-call types need both contacts
            // permissions, and a toast is shown when they are missing.
            if (type != null && (type.equals(getString(R.string.intent_type_chat)) || type.equals(getString(R.string.intent_type_call)) || type.equals(getString(R.string.intent_type_videocall)))) {
                String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                String[] notGranted = checkPermissions(permissions);
                if (notGranted.length == 0) {
                    if (intent.getType().equals("vnd.android.cursor.item/com.cysavik.chat")) {
                        // The first row's DATA1 column holds the user id, which opens a chat or
                        // starts an audio or video call. The data is then set to null, so the row
                        // is handled only once.
                        Cursor managedCursor = managedQuery(getIntent().getData(), null, null, null, null);
                        if (managedCursor.moveToNext()) {
                            String userId = managedCursor.getString(managedCursor.getColumnIndex("DATA1"));
                            openOrCreateTwosomeChat(Long.valueOf(userId));
                            getIntent().setData(null);
                        }
                    } else if (intent.getType().equals("vnd.android.cursor.item/com.cysavik.call")) {
                        Cursor managedCursor = managedQuery(getIntent().getData(), null, null, null, null);
                        if (managedCursor.moveToNext()) {
                            Long userId = Long.parseLong(managedCursor.getString(managedCursor.getColumnIndex("DATA1")));
                            CallUtils.outgoingCall(CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(userId)).build().unique(), this, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO);
                            getIntent().setData(null);
                        }
                    } else if (intent.getType().equals("vnd.android.cursor.item/com.cysavik.video_call")) {
                        Cursor managedCursor = managedQuery(getIntent().getData(), null, null, null, null);
                        if (managedCursor.moveToNext()) {
                            Long userId = Long.parseLong(managedCursor.getString(managedCursor.getColumnIndex("DATA1")));
                            CallUtils.outgoingCall(CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(userId)).build().unique(), this, Consts.ConferenceType.CONFERENCE_TYPE_VIDEO);
                            getIntent().setData(null);
                        }
                    }

                } else {
                    MessageHelper.showToast("Contacts permissions required");
                }
            }

            // Reply typed on a wearable / from the notification
            if (intent.getBooleanExtra("yglaldlc", false)) {
                // The reply text is read from the remote-input key extra_voice_reply; an empty
                // text sends nothing.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                long chatId = intent.getLongExtra("rtjkdjhsfh", -1);
                String replyText = "";
                if (remoteInput != null) {
                    replyText += remoteInput.getCharSequence("extra_voice_reply");
                }
                if (!TextUtils.isEmpty(replyText)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
                    ChatFragment chatFragment = fragment != null ? (ChatFragment) fragment : null;
                    // If the open chat fragment is the target, or no chat id was given (-1), the
                    // text is sent there. Otherwise the target chat opens with the text under the
                    // zcvzwrthsfg argument.
                    if ((chatFragment != null && chatFragment.chatId == chatId) || chatId <= -1) {
                        if (chatFragment != null) {
                            chatFragment.sendText(replyText);
                        }
                    } else {
                        Chat chat = Chat.getChat(chatId);
                        Bundle arguments = new Bundle();
                        arguments.putString("zcvzwrthsfg", replyText);
                        openChatActivity(chat, arguments);
                        getIntent().putExtra("yglaldlc", false);
                    }
                }
                // The flag is cleared whether or not anything was sent, so the reply is handled
                // once; both analytics events are logged in either case.
                intent.putExtra("yglaldlc", false);
                GoogleAnalyticsTracker.sendEvent("Watch", "Reply", "Android");
                GoogleAnalyticsTracker.sendEvent("Watches", "Message sent", "Text");
            }
        }

        // Attachment handling resumes only when the chat fragment exists and has an attachment
        // controller.
        ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        if (chatFragment != null) {
            if (chatFragment.attachmentController != null) {
                ChatAttachmentsPresenter.onChatResume();
            }
        }

        CysavikApp.getInstance().setAppInBackground(false);
        // A share still held by the current intent is handled on each resume until
        // handleShareIntent clears it.
        handleShareIntent(intent);


        // Tutor screens load from local storage under the same key saveTutorData writes. A null
        // result leaves them unset, and only an IOException on load falls back to downloading
        // them.
        if (TutorHandler.getInstance().tutorScreensData == null) {
            try {
                List<TutorData> restored = (List<TutorData>) ObjectStorage.loadObject(CysavikApp.getInstance().getBaseContext(), "jiorejgx;kopkweopfkpoewfkpofk");
                if (restored != null) {
                    TutorHandler.getInstance().setTutorData(restored);

                    for (TutorData data : restored) {
                        data.getAction();
                    }
                }
            } catch (IOException e) {
                new StringBuilder().append(e.getMessage());
                ApiService.getInstance();
                final MainActivity activity = this;
                // The subscription is kept so onDestroy can dispose it. Tutors go to
                // saveTutorData, and errors go to showApiError.
                disposable = ApiService.subscribeOnIo(
                        ApiService.getInstance().getTutorMessages(),
                        tutors -> activity.saveTutorData(tutors),
                        error -> showApiError(error));
            }
        }

        // The current popup gets its pre-show step on each resume; onPause passes it a non-back
        // dismissal.
        if (null != mCurrentPopup)
            mCurrentPopup.onPreShow();
        // Without prompting, sets up the contacts account when both contacts permissions are
        // already granted; below Android 6.0 it always does.
        checkContactsPermission(false);

        LiveTypingNotification.dismissNotification();
        AppUtils.refreshState();
        // Push registration is requested on every resume, and PushRegisterCallback only receives
        // the outcome.
        XGPushManager.registerPush(this, new PushRegisterCallback(this));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        // The new intent replaces the current one before routing, so handleShareIntent and
        // processIntent can read it and then clear it.
        setIntent(intent);
        newIntentReceived = true;

        handleShareIntent(getIntent());

        new StringBuilder("onNewIntent pushnotif type").append("onChatsLoadedFromWebInBackground = ").append(intent.getIntExtra("notification", -1));

        if (processIntent(intent)) return;
    }

    private void refreshUiInBackground() {
        // Runs on the shared pool. StartupTask.openPendingChat gets only a weak reference, so it
        // does not keep the activity reachable.
        CysavikApp.getInstance().executeOnCommonPool(() -> refreshUi());
    }

    private void refreshUi() {
        StartupTask.openPendingChat(new WeakReference<>(this));
    }

    /**
     * Event-bus handler: a closed chat gives showPopups another chance to pick a popup.
     */
    public void onEvent(Object event) {
        if (event == null) return;
        if (event instanceof Event.ChatCloseEvent) {
            showPopups();
        }
    }

    /**
     * Saves the current intent, which may be the empty one left after routing, so a restored
     * activity does not route handled extras again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (getIntent() != null) {
            new StringBuilder("save ").append(getIntent().toString());
            outState.putParcelable("intent", getIntent());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts back the intent saved above; an absent parcel leaves the current intent in place.
        Intent intent = savedInstanceState.getParcelable("intent");
        if (intent != null) {
            new StringBuilder("restore ").append(getIntent().toString());
            setIntent(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Disposes the tutor download, then clears the shared id mapping and sticker bitmaps. It also
     * unregisters both receivers, detaches the socket manager's listener, drops pending messages,
     * sends MessageSender start type 1026 through the app's launcher, and ends the AppsFlyer
     * session.
     */
    @Override
    public void onDestroy() {
        new StringBuilder("lifeCycle onDestroy ").append(ImageLoader.getInstance().getDiskCache().getDirectory().toString());
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
        LongPairStore.InstanceHolder.getInstance().mapping.clear();
        StickerCache.InstanceHolder.getInstance().bitmaps.clear();

        if (timeZoneReceiver != null)
            unregisterReceiver(timeZoneReceiver);
        SocketNotificationManager serviceManager = CysavikApp.getInstance().appModel;
        // The listener is cleared so the app-wide socket manager no longer reaches this destroyed
        // activity.
        if (null != serviceManager) serviceManager.listener = null;
        unregisterReceiver(pushReceiver);
        pushReceiver = null;

        CysavikApp.getInstance().pendingMessages.clear();
        CysavikApp app = CysavikApp.getInstance();
        Intent msgIntent = new Intent(app, MessageSender.class);
        msgIntent.putExtra("start_type", 1026);
        app.serviceLauncher.handleIntent(msgIntent);

        com.appsflyer.AppsFlyerLib.getInstance();
        com.appsflyer.AppsFlyerLib.endSession();
    }

    /**
     * Back goes to the first handler that takes it: handleBackPressed, then the popup, then a
     * registered back listener, then the fragment back stack. With nothing to pop it moves to the
     * third page, and the default back runs only when that move does not report
     * CORRECT_SETTING_NEW_POSITION. After a successful move, the map fragment is reset to its
     * default state.
     */
    @Override
    public void onBackPressed() {
        if (handleBackPressed()) {
            return;
        }

        if (dismissPopup(true)) {
            return;
        }

        new StringBuilder("onBackPressed mOnBackPressedListener = ").append(mOnBackPressedListener);
        if (mOnBackPressedListener != null) {
            mOnBackPressedListener.doBack();
            return;
        }

        // After state is saved, back is ignored so no fragment transaction runs on saved state.
        if (isSavedInstanceState()) return;

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (setCurrentPage(getThirdPosition()) != NavigationActivity.SettingCurrentPageState.CORRECT_SETTING_NEW_POSITION) {
            try {
                // A NullPointerException from the default back handling is reported instead of
                // crashing the app.
                super.onBackPressed();
            } catch (NullPointerException e) {
                CysavikApp.reportNonFatal(e);
            }
            return;
        }
        CityTourFragment cityTour = getMapFragment();
        if (cityTour != null) cityTour.setDefaultState();
    }

    /**
     * Returns the popup's own back handling result, or false when there is no popup.
     */
    private boolean dismissPopup(boolean fromBackButton) {
        if (mCurrentPopup != null) {
            return mCurrentPopup.handleBackPress(fromBackButton);
        }
        return false;
    }

    /**
     * When the profile page shows with an empty back stack, settings open instead of the menu and
     * true is returned; otherwise false means no menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        new StringBuilder("Settings clicked! ").append(menu.size());
        if (getCurrentPage() == getFourthPosition() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            showSettings();
            return true;
        }
        return false;
    }


    /**
     * Opens ChatActivity with request code 300, copying any extras and adding the chat id under
     * rtjkdjhsfh. Fake chats go to openOrCreateTwosomeChat for the other user instead. The chat
     * must be a Chat, because the final event casts it.
     */
    public final void openChatActivity(Chatter chat, Bundle extras) {
        // Ignore repeated taps within half a second
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        // Example: calls at 0 and 400 ms open only once, and the second call returns without
        // updating the time, so a call at 600 ms opens again.
        lastClickTime = System.currentTimeMillis();
        if (chat.isFakeChat()) {
            openOrCreateTwosomeChat(chat.getOtherUserThrowNonFatalCrash().getId(), "", false, null);
            return;
        }
        hideKeyboard();
        // The fragment back stack is emptied before ChatActivity starts.
        clearBackStack();
        Bundle b = new Bundle();
        if (extras != null) b.putAll(extras);
        b.putLong("rtjkdjhsfh", chat.getChatterId());
        Intent intent = new Intent(MainActivity.this, ChatActivity.class);
        intent.putExtras(b);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 300);
        EventBus.getDefault().post(new Event.Notification2.ChatNotificationSource((Chat) chat));
    }

    /**
     * The popup is told of a non-back dismissal before pausing, and the app is flagged as in the
     * background afterwards.
     */
    @Override
    public void onPause() {

        dismissPopup(false);

        super.onPause();
        CysavikApp.getInstance().setAppInBackground(true);
    }

    /**
     * ActivityHelper gets the result first. After that the result code and the request code are
     * switched on separately, so one result can trigger both switches.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ActivityHelper.handleActivityResult(this, data, resultCode)) {
            return;
        }
        switch (resultCode) {
            // Result code 1002 carries an id under sdew;orijwo;er. It is a chat id when the
            // boolean extra is true, which is the default, and otherwise a user id for a
            // one-to-one chat. For request 1003 the pending user id is also recorded and pending
            // messages are cleared.
            case 1002: {
                if (data != null) {
                    try {
                        getSupportFragmentManager().popBackStack();

                        long itemCode = data.getExtras().getLong("sdew;orijwo;er");
                        if (requestCode == 1003) {
                            CysavikApp.getInstance().pendingId = data.getExtras().getLong("jqoievnzmnka", -1);
                            CysavikApp.getInstance().pendingMessages.clear();
                        }
                        boolean chat = data.getExtras().getBoolean("yrsfsfjkdlfnf,zkf,dzhj", true);
                        if (chat) {
                            Chat c = Chat.getChatNullExceptionWithUsers(itemCode);
                            if (c == null) {
                                CysavikApp.reportNonFatal(new RuntimeException("chat == null"));
                                return;
                            }
                            Bundle b = new Bundle();
                            b.putBoolean("xcbwaahjjtgfd", true);
                            openChatActivity(c, b);
                        } else {
                            openOrCreateTwosomeChat(itemCode, "", true, false, null);
                        }
                    } catch (Exception e) {
                        CysavikApp.reportNonFatal(e);
                    }
                }
                break;
            }
            // Result code 320 opens the returned chat, and a chat missing from the cache shows a
            // generic error.
            case 320:
                Chat chat = Chat.getChatNullExceptionWithUsers(data.getExtras().getLong("rtjkdjhsfh"));
                if (chat == null) {
                    MessageHelper.showSomethingWrong();
                    return;
                }
                openChat(chat, false, "");
                break;
        }

        switch (requestCode) {
            // Request 106 passes the wallpaper status to the chat options fragment if it exists,
            // then pops two back-stack entries.
            case 106:
                if (data != null) {
                    int status = data.getExtras().getInt("ooeooxuydajcud");

                    ChatOptionsFragment chatOptionsFragment = (ChatOptionsFragment) getSupportFragmentManager().findFragmentByTag(ChatOptionsFragment.class.getName());
                    if (chatOptionsFragment != null) {
                        chatOptionsFragment.onWallpaperSelected(status);
                    }
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().popBackStack();
                    return;
                }
                break;
            case 114:
                // On Android 6.0 and later, once overlay permission is granted, the socket
                // indicator service is bound if no indicator is set yet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                    SocketNotificationManager serviceManager = CysavikApp.getInstance().appModel;
                    if (serviceManager.indicator == null) {
                        serviceManager.serviceConnection = serviceManager.new SocketIndicatorConnection();
                        Intent intent = new Intent(CysavikApp.getInstance(), SocketIndicator.class);
                        CysavikApp.getInstance().bindService(intent, serviceManager.serviceConnection, BIND_AUTO_CREATE);
                    }
                }
                break;
            // my profile page's "+" starts the gallery, the editor, the crop and the camera app
            // from this activity: their results are the page's
            case 6225:
            case 1112:
            case 0x186:
            case 300:
                // The result is forwarded with its original codes. Nothing runs for these codes
                // when the profile page is not created.
                ProfileFragment profile = getMyProfileFragment();
                if (profile != null) {
                    profile.onActivityResult(requestCode, resultCode, data);
                }
                return;
        }
    }

    /**
     * Finds the profile page at getFourthPosition. It returns null when the page is missing or
     * detached; a fragment of another type there is reported, the app is restarted, and null is
     * returned.
     */
    public final ProfileFragment getMyProfileFragment() {
        Fragment fragment = getPageFragment(getFourthPosition());
        if (fragment != null && !fragment.isDetached()) {
            if (!(fragment instanceof ProfileFragment)) {
                CysavikApp.reportNonFatal(new NonFatalException("!(fragment instanceof MyProfileFragment)"));
                CysavikApp.restartApp();
                return null;
            }
            return (ProfileFragment) fragment;
        }
        return null;
    }


    /**
     * Finds the chat list at getThirdPosition, with the same null, report and restart rules as
     * getMyProfileFragment.
     */
    @Nullable
    public final ChatListFragment getAllChatsFragment() {
        Fragment fragment = getPageFragment(getThirdPosition());
        if (fragment != null && !fragment.isDetached()) {
            if (!(fragment instanceof ChatListFragment)) {
                CysavikApp.reportNonFatal(new NonFatalException("!(fragment instanceof AllChatsFragment). This should only be when switching the language"));
                CysavikApp.restartApp();
                return null;
            }
            return (ChatListFragment) fragment;
        }
        return null;
    }

    /**
     * Queues a local notification for the tutor message through the helper's static method.
     */
    private static void notifyTutorMessage(@NonNull Message message) {
        new ChatNotificationHelper();
        ChatNotificationHelper.queueMessageNotification(message);
        new StringBuilder("isTutor() = ").append(message.isTutor()).append(" onMsgPost msg.getTimestamp() = ").append(message.getTimestamp());
    }

    /**
     * Makes the chat the app's tutor chat, which onCreate's profile incentive later posts into. It
     * also clears the stored new-user flag and queues a welcome where every %@ in the template
     * becomes the user's name.
     */
    private void sendBotWelcome(Chat chat) {
        CysavikApp.getInstance().tutorChat = chat;
        TinyDbWrap.TinyDbHolder.getInstance().getBoolean("uujhfhgrllldjs", false);
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("uujhfhgrllldjs", false);
        String text = getResources().getString(R.string.bot_welcome).replace("%@", CurrentUserHolder.getCurrentUserOrReport().getName());

        long id = ChatMessages.nextLocalId();
        final Message message = new Message();
        message.initTutorMessage(text, id, chat, "text", false, false);
        notifyTutorMessage(message);
        new StringBuilder("tutor msg.getTimestamp() = ").append(message.getTimestamp());
        new StringBuilder("TutorHandler.getInstance().getTutorScreensData() = ").append(TutorHandler.getInstance().tutorScreensData);
    }


    /**
     * Keeps the list, hands it to TutorHandler, and writes it under the key onResume reads on
     * later starts; a write failure is swallowed.
     */
    private void saveTutorData(List<TutorData> data) throws Exception {
        tutorDatas = data;
        try {
            TutorHandler.getInstance().setTutorData(tutorDatas);
            ObjectStorage.saveObject(CysavikApp.getInstance().getBaseContext(), "jiorejgx;kopkweopfkpoewfkpofk", tutorDatas);
        } catch (IOException e) {
            e.getMessage();
        }
        new StringBuilder("mTutorDatas = ").append(tutorDatas);
    }

    /**
     * Network failures and API errors show different messages, and anything else only prints its
     * stack trace.
     */
    private static void showApiError(Throwable t) throws Exception {
        if (t instanceof NetworkFailException) {
            MessageHelper.showNetworkError();
        } else if (t instanceof ApiException) {
            MessageHelper.showNoConnectionError();
        } else {
            t.printStackTrace();
        }
    }

    /**
     * The body runs once: the stored flag defaults to true and is set to false on entry. The first
     * bot chat in the list gets the welcome. With a null list or no bot, the loaded chat is
     * fetched instead, and a failure there sets the flag back so a later call can retry.
     */
    public final void onChatsLoaded(@Nullable List<? extends Chatter> chatters) {
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("poouytgbrhd", true)) return;
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("poouytgbrhd", false);
        if (chatters == null) {
            onArClosed();
            return;
        }
        boolean hasBot = false;
        for (Chatter chat : chatters) {
            if (chat.isBot()) {
                hasBot = true;
                sendBotWelcome((Chat) chat);
                break;
            }
        }
        if (!hasBot) {
            onArClosed();
        }
    }

    private void onArClosed() {
        ApiService.getInstance();
        // Subscribes on the IO scheduler; the loaded chat gets the bot welcome through
        // onChatLoaded, and an error resets the once-only flag.
        ApiService.subscribeOnIo(dataRepository.getLoadedChat(), chat -> onChatLoaded(chat), e -> resetTutorFlag(e));
    }

    private void onChatLoaded(Chat chat) throws Exception {
        sendBotWelcome(chat);
    }

    public final void showPopups() {
        // At 815 or more in the first stored value, the deprecation popup is set up and pre-shown
        // at once, whatever the current priority. Otherwise, UpdatePopup is offered at value 100
        // when the second stored value is 815 or more and over 60 days have passed: 60 ×
        // 86,400,000 = 5,184,000,000 ms.
        if (TinyDbWrap.TinyDbHolder.getInstance().getInt("ggfdzjkssknvdks", 0) >= 815) {
            initDeprecatedPopup();
            mCurrentPopup.onPreShow();
        } else if (TinyDbWrap.TinyDbHolder.getInstance().getInt("kzlvkpprivzlwdd", 0) >= 815 && System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("sdurvmalogwo", 0L) > 5184000000L) {
            if (100 > getCurrentPopupPriority())
                mCurrentPopup = new UpdatePopup<>(this);
        }

        // User info is refreshed after more than 12 hours, which is 12 × 60 × 60 × 1000 =
        // 43,200,000 ms, computed in long.
        if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLong("uuyrthd43jfkkkkfdhdg", 0L) > 12L * 60L * 60L * 1000L) {
            new UserInfoTask(this).execute(new Void[0]);
        }
    }

    @Override
    public BaseAppCompatActivity.ScreenDimensions getScreenResolution() {
        return screenResolution;
    }

    /**
     * Reached through the reset-to-home notification flag; the back stack is cleared before the
     * home page shows.
     */
    public void resetToHome() {
        clearBackStack();
        showHomePage();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(101, permissions, grantResults);
        // Request 94 goes back to the base class with its own code, and the other codes are
        // handled here.
        switch (requestCode) {
            case 94:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 86:
                if (grantResults.length > 0) {
                    int grantedCount = 0;
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_GRANTED)
                            grantedCount++;
                    }
                    // Request 86 resets the profile page only when every result was granted and
                    // the page exists; for 3 of 3 granted it resets, for 2 of 3 it does not.
                    if (grantedCount == grantResults.length && getMyProfileFragment() != null) {
                        ProfileFragment.reset();
                    }
                }
                break;
            case 82:
                // For request 82, from the startup contacts check, only the first result is
                // checked. It sets up the account, marks raw contacts for update, and turns on
                // contact sync for the first account of the app's type if it was off.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestContactsAccount();
                    ContactSyncer.SyncerHolder.getInstance().setNeedUpdateRawContacts(true);
                    AccountManager manager = AccountManager.get(getApplicationContext());
                    // getIsSyncable returns 0 for not syncable, so the value is set to 1 to let
                    // the contacts authority sync that account.
                    if (manager.getAccountsByType("com.cysavik.messenger").length != 0 && ContentResolver.getIsSyncable(manager.getAccountsByType("com.cysavik.messenger")[0], ContactsContract.AUTHORITY) == 0) {
                        ContentResolver.setIsSyncable(manager.getAccountsByType("com.cysavik.messenger")[0], ContactsContract.AUTHORITY, 1);
                    }
                }
                break;
            case 113:
                // Request 113 only sets up the account, again checking only the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestContactsAccount();
                }
                break;
        }
    }

    public static void start(Context context, User user) {
        start(context, user, null);
    }

    /**
     * Starts NavigationActivity with the user as a parcel and optional text, and processIntent
     * then opens or creates the one-to-one chat. Pending messages and shared content on the app
     * object are cleared first so they do not carry into that chat.
     */
    public static void start(Context context, User user, String message) {
        CysavikApp.getInstance().pendingMessages.clear();
        CysavikApp.getInstance().externalContent = null;
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("odsifosudifoui", (Parcelable) user);
        if (message != null)
            intent.putExtra("9w98f7w9e87f9w", message);
        context.startActivity(intent);
    }

    /**
     * Passes the status to the open chat fragment, then posts a names event mapping the user's id
     * to the string false along with isEnable; a null user does nothing.
     */
    @Override
    public void updateUserStatus(User user, boolean isOnline, boolean isEnable) {
        if (user != null) {
            ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
            if (fragment != null) {
                new StringBuilder(" profile update chatFragment visible = ").append(fragment.isVisible());
                fragment.onUserStatusChanged(user, isOnline);
            }

            Map<Long, String> map = new HashMap<>();
            map.put(user.getId(), "false");
            EventBus.getDefault().post(new Event.ChatNamesEvent(map, isEnable));
        }
    }

    /**
     * On Android 6.0 and later, needCheck true asks for both contacts permissions with request 82
     * and stops when that call returns false. needCheck false only checks, without asking. Below
     * 6.0 it goes straight to the account step.
     */
    private void checkContactsPermission(boolean needCheck) {
        if (permissionsRequested) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (needCheck) {
                if (!checkAndRequestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 82)) {
                    return;
                }
            } else {
                if (!checkPermissionsBoolean(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS})) {
                    return;
                }
            }
        }
        requestContactsAccount();
    }

    /**
     * Registers the app's contacts observer on all contact URIs, descendants included, and adds an
     * account of the app's type when none exists; AccountCreatedCallback receives the result. The
     * flag set at the end makes this run at most once per instance.
     */
    public final void requestContactsAccount() {
        if (permissionsRequested) return;
        CysavikApp app = CysavikApp.getInstance();
        app.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, app.errorReporter);

        if (AccountManager.get(getApplicationContext()).getAccountsByType("com.cysavik.messenger").length == 0) {
            AccountManager.get(getApplicationContext())
                    .addAccount("com.cysavik.messenger", "Full access", null, null, this,
                            new AccountCreatedCallback(this), null);
        }

        permissionsRequested = true;
    }

    @Override
    public final AndroidInjector<View> getAndroidInjector() {
        return androidInjector;
    }

    /**
     * Error path of onArClosed: sets the flag back to true so onChatsLoaded can run its body
     * again.
     */
    private static void resetTutorFlag(Throwable e) throws Exception {
        TinyDbWrap.TinyDbHolder.getInstance().putBoolean("poouytgbrhd", true);
    }

    /**
     * Static so it can run in the pageCount field initializer before any instance state exists.
     */
    protected static int getPageCount() {
        return 4;
    }

    @Override
    public boolean isMainActivity() {
        return true;
    }

    /**
     * Returns the map page fragment or null; onBackPressed resets it after moving to the third
     * page.
     */
    protected abstract CityTourFragment getMapFragment();

    public abstract void prepareLayout();

    /** Shows who liked my post (the like notifications point here). */
    public void openPhoto(long postId) {
        // Negative ids, including the -1 default from processIntent, open nothing. Otherwise
        // ProfileActivity gets action 2, the post id and the current user's id.
        if (postId < 0) {
            return;
        }
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("required_action", 2);
        intent.putExtra("dfcnetryuigjko", postId);
        intent.putExtra("jqoievnzmnka", CurrentUser.getCurrentUserId());
        startActivity(intent);
    }

    /** Shows the comments of my post (the comment notifications point here). */
    public void openComment(long postId) {
        // Negative ids open nothing. Otherwise ProfileActivity gets action 1, the post id under
        // its own key and the current user's id.
        if (postId < 0) {
            return;
        }
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("required_action", 1);
        intent.putExtra("asfdghjkl;fef24", postId);
        intent.putExtra("jqoievnzmnka", CurrentUser.getCurrentUserId());
        startActivity(intent);
    }

    /** The page fragment at a pager position, or null while it is not created. */
    @Nullable
    public abstract Fragment getPageFragment(int position);

    /**
     * Its result decides whether back leaves the screen; onBackPressed treats only
     * CORRECT_SETTING_NEW_POSITION as a successful move.
     */
    public abstract NavigationActivity.SettingCurrentPageState setCurrentPage(int position);

    /**
     * Compared with getFourthPosition in onPrepareOptionsMenu to detect the profile page.
     */
    public abstract int getCurrentPage();

    /**
     * Used by the profile flag in processIntent to show the profile page.
     */
    public abstract void selectPage(int position);

    /**
     * Called by resetToHome after the back stack is cleared.
     */
    public abstract void showHomePage();

    /**
     * Called from onPrepareOptionsMenu when the profile page shows with an empty back stack.
     */
    public abstract void showSettings();

    /**
     * Always true, so the menu exists and onPrepareOptionsMenu runs when it opens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onEventMainThread(Event.MainThreadEvent event) {
    }
}
