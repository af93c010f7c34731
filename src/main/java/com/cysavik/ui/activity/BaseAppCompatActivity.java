/*
 * Base activity for the app's screens. It wires each screen to a call bar controller
 * (`mDelegate`), a runtime-permission helper (`PermissionRequester`), EventBus events for API
 * results and calls, and a set of RxJava subscriptions that ends with the activity. Lifecycle
 * callbacks forward to `mDelegate` in a fixed order. `isStopped`, `isPaused` and
 * `isSavedInstanceState` read its flags and guard back-stack pops, navigation and popups.
 * `onSaveInstanceState` marks the bundle with a flag that `onCreate` later uses to rebuild the
 * intent from the saved bundle. An orientation tracker runs between `onStart` and `onStop` and
 * feeds `lockOrientation`.
 */
package com.cysavik.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.ARState;
import com.cysavik.ar.ShowARActivity;
import com.cysavik.asynctask.chat.ChatLoader;
import com.cysavik.basemvp.BaseView;
import com.cysavik.basemvp.Navigator;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.fragment.chat.ChatOptionsFragment;
import com.cysavik.ui.fragment.chat.ChatUsersFragment;
import com.cysavik.ui.view.CallBar;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.ui.view.popup.DeprecatedPopup;
import com.cysavik.ui.view.popup.MaintenancePopup;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.model.chat.BackListener;
import com.cysavik.ui.helper.OrientationTracker;
import com.pribelio.presentation.imageeditor.OldImageEditorActivity;
import com.dalromex.CallSessionManager;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.HasSupportFragmentInjector;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.reactivestreams.Subscriber;

/**
 * Subclasses get the shared lifecycle wiring, navigation helpers and permission handling. They
 * customise behaviour by overriding the empty hook methods and `isCallActivity`.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements BaseView, Navigator, HasSupportFragmentInjector {
    public static final String TAG = "b";
    /**
     * Set to true only by `handleSavedInstanceState` when the intent was replaced from saved
     * state. Nothing in this class resets it.
     */
    public boolean mFragmentRestoreFromSavedInstanceState;
    /**
     * Created at field initialisation, so it exists before `onCreate` runs. The status getters
     * still treat a null controller as stopped, paused and saving.
     */
    protected CallBarController mDelegate = new CallBarController();
    /**
     * Cached result of the last `getScreenResolution` call. It is recomputed on every call.
     */
    protected ScreenDimensions mScreenResolution;

    /**
     * Holds the maintenance or deprecated popup. `onPause` dismisses it and
     * `getCurrentPopupPriority` reads its priority.
     */
    public ActivityPopupWindow<BaseAppCompatActivity> mCurrentPopup;

    /**
     * Filled by injection and returned from `supportFragmentInjector`, so support fragments hosted
     * here can be injected by Dagger.
     */
    @Inject
    public DispatchingAndroidInjector<Fragment> mFragmentInjector;

    private ViewGroup mCallFeedbackPopupLayout;
    private ActivityPopupWindow<BaseAppCompatActivity> mCallFeedbackPopup;
    private RatingBar mCallFeedbackRatingBar;
    /**
     * Set through `setCallData`. It is used only when request code 94 comes back with every
     * permission granted.
     */
    private CallSessionManager.CallParams mCallParams;
    private ViewGroup mThanksFeedbackPopupLayout;
    private ActivityPopupWindow<BaseAppCompatActivity> mThanksFeedbackPopup;

    protected PermissionRequester mPermissionDelegate;

    /**
     * Created in `onCreate` and disposed in `onDestroy`. Chat loads and anything passed to
     * `addDisposable` are collected here so they stop with the activity.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;


    /**
     * The permission helper is built before `super.onCreate`, so it is non-null for any code that
     * runs while the superclass restores state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Maps the helper's outcomes onto the overridable hooks further down. A denial is ignored
        // here; cancel and return-from-settings reach their hooks.
        mPermissionDelegate = new PermissionRequester(this, new PermissionRequester.PermissionCallback() {
            @Override
            public final void onGranted(int requestCode, String[] permissions) {
                BaseAppCompatActivity.this.onPermissionGranted(requestCode, permissions);
            }

            @Override
            public final void onDenied(int requestCode) {
            }

            @Override
            public final void onCancelled(int requestCode) {
                BaseAppCompatActivity.this.onRationaleDialogCancelled();
            }

            @Override
            public final void onReturnFromSettings(int requestCode) {
                BaseAppCompatActivity.this.onReturnFromSettingsAfterRequestPermissions(requestCode);
            }
        });
        super.onCreate(savedInstanceState);
        getClass().getSimpleName();
        new StringBuilder("onCreate savedInstanceState = ").append(savedInstanceState);
        AppUtils.setLayoutDirectionLtr(BaseAppCompatActivity.this);
        disposables = new io.reactivex.disposables.CompositeDisposable();
        // Status bar colouring is applied from Lollipop on, and skipped for `NavigationActivity`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !(this instanceof NavigationActivity)) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.navbar_color));
        }
        // EventBus throws if the same subscriber registers twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(BaseAppCompatActivity.this)) {
            EventBus.getDefault().register(BaseAppCompatActivity.this);
        }
        // Controller state is restored from the bundle before `handleSavedInstanceState` may swap
        // the intent.
        mDelegate.restoreState(savedInstanceState);
        handleSavedInstanceState(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), null, getResources().getColor(R.color.tab_main_navigation_bg_normal)));
        }
        // The tracker is created once here. Its listener is attached in `onStart` and cleared in
        // `onStop`, so orientation values only arrive while the activity is started.
        mOrientationListener = new OrientationTracker(BaseAppCompatActivity.this, 0);
    }

    /**
     * Every content-setting variant re-attaches the call bar after the superclass installs the new
     * content, so the bar ends up in the current view hierarchy. Each passes `isCallActivity()`,
     * which is false unless a subclass overrides it.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        mDelegate.attachCallBar(this, isCallActivity());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        mDelegate.attachCallBar(this, isCallActivity());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        mDelegate.attachCallBar(this, isCallActivity());
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
        mDelegate.attachCallBar(this, isCallActivity());
    }

    /**
     * Acts only when the saved bundle carries the flag written by `onSaveInstanceState` and the
     * current intent has extras. Then it replaces the intent with a new one whose extras are the
     * entire saved bundle. For example, after recreation an intent with extras becomes an intent
     * holding the saved state, and the restore field turns true. A missing intent or an intent
     * without extras leaves everything unchanged.
     */
    private void handleSavedInstanceState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (savedInstanceState != null && savedInstanceState.getBoolean("sdfsfadsf", false)) {
            getClass().getSimpleName();
            if(intent == null) {
                return;
            }
            if (intent.getExtras() == null) {
                return;
            }

            Intent newIntent = new Intent();
            newIntent.putExtras(savedInstanceState);
            mFragmentRestoreFromSavedInstanceState = true;
            setIntent(newIntent);
        }
    }

    public BackListener mOnBackPressedListener;

    /**
     * The listener is kept until replaced or until `onDestroy` clears it. Passing null removes it.
     */
    public void setOnBackPressedListener(BackListener listener) {
        new StringBuilder("setOnBackPressedListener onBackPressedListener exist ").append(listener != null);
        mOnBackPressedListener = listener;
    }

    /**
     * Any returning activity result clears the permission helper's pending flag. Only request code
     * 166 also reports a return from settings, using the request code the helper stored when it
     * asked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getClass().getSimpleName();
        mDelegate.onHostActivityResult(this);
        PermissionRequester permissionDelegate = mPermissionDelegate;
        permissionDelegate.pendingRequest = false;
        if (requestCode == 166) {
            permissionDelegate.callback.onReturnFromSettings(permissionDelegate.requestCode);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        getClass().getSimpleName();
        new StringBuilder("onRestoreInstanceState savedInstanceState = ").append(savedInstanceState);
        mDelegate.onHostRestoreState(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getClass().getSimpleName();
        new StringBuilder("onNewIntent intent = ").append(intent);
        mDelegate.onHostNewIntent(this);
    }

    /**
     * The lambda stores each reported orientation in `currentOrientation`, which `lockOrientation`
     * reads later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getClass().getSimpleName();
        mOrientationListener.setListener((currentOrientation) -> BaseAppCompatActivity.this.changeOrientation(currentOrientation));
        mDelegate.onHostStart(this);
    }

    /**
     * A permission request left pending while paused is retried after the controller sees the
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getClass().getSimpleName();
        mDelegate.onHostResume(this);
        mPermissionDelegate.retryPendingRequest();
    }

    /**
     * Controller pause, dialog dismissal and popup dismissal all run before `super.onPause`, so no
     * rationale dialog or current popup outlives the visible phase.
     */
    @Override
    protected void onPause() {
        mDelegate.onHostPause(this);
        mPermissionDelegate.dismissDialog();
        getClass().getSimpleName();
        if (mCurrentPopup != null) {
            mCurrentPopup.dismiss();
        }
        super.onPause();
    }

    /**
     * The restore flag is written before `super` so it lands in the same bundle. An exception from
     * the superclass is reported as non-fatal and swallowed. Controller state is then written into
     * `outState` either way.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("sdfsfadsf", true);
        getClass().getSimpleName();
        new StringBuilder("onSaveInstanceState outState = ").append(outState);
        try {
            super.onSaveInstanceState(outState);
        } catch(Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        mDelegate.onHostSaveState(outState, this);
    }

    /**
     * Stops orientation updates. Of the two feedback popups, only the call feedback one is
     * dismissed here.
     */
    @Override
    protected void onStop() {
        mDelegate.onHostStop(this);
        getClass().getSimpleName();
        mOrientationListener.clearListener();
        if (mCallFeedbackPopup != null && mCallFeedbackPopup.isShowing()) {
            mCallFeedbackPopup.dismiss();
        }
        super.onStop();
    }

    /**
     * True when the controller is missing, its stopped flag is set, or the activity is finishing.
     * `isPaused` and `isSavedInstanceState` follow the same pattern with their own flags.
     */
    @Override
    public boolean isStopped() {
        return mDelegate == null || mDelegate.stopped.get() || isFinishing();
    }

    @Override
    public boolean isSavedInstanceState() {
        // Used as a guard before fragment transactions, activity starts and popups, because those
        // may fail once state has been saved.
        boolean result = mDelegate == null || mDelegate.savingState.get() || isFinishing();
        getClass().getSimpleName();
        return result;
    }

    @Override
    public boolean isPaused() {
        return mDelegate == null || mDelegate.paused.get() || isFinishing();
    }

    @Override
    public void handleFinishCallActivity() {
        if (mDelegate != null) {
            mDelegate.resetCallBar();
        }
    }

    /**
     * Returns false without touching the stack when the fragment is detached or state is already
     * saved. Otherwise it pops with the finish fallback enabled.
     */
    public boolean popBackStack(Fragment fragment) {
        if (AppUtils.isFragmentDetached(fragment)) {
            return false;
        }
        if (isSavedInstanceState()) {
            return false;
        }
        return popBackStackFragmentManager(true);
    }

    public boolean popBackStack() {
        if (isSavedInstanceState()) {
            return false;
        }
        return popBackStackFragmentManager(true);
    }

    public boolean popBackStack(boolean finishIfNoBackStack) {
        if (isSavedInstanceState()) {
            return false;
        }
        return popBackStackFragmentManager(finishIfNoBackStack);
    }

    /**
     * Pops only when more than one entry exists, so the last entry is never popped; with one or
     * zero entries the activity finishes if the flag allows. For example, a count of 2 pops; a
     * count of 1 with `finishIfNoBackStack` false does nothing. It returns true in every case once
     * the manager exists.
     */
    private boolean popBackStackFragmentManager(boolean finishIfNoBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return false;
        }
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 1) {
            fragmentManager.popBackStack();
        } else if (finishIfNoBackStack) {
            finish();
        }
        return true;
    }

    /**
     * EventBus 2 calls `onEventMainThread` methods on the main thread. API results are passed to
     * the call bar controller.
     */
    public void onEventMainThread(Event.ApiResultEvent apiResultEvent) {
        CallBarController delegate = mDelegate;
        getLocalClassName();
        delegate.onCallResult(apiResultEvent, this);
    }

    /**
     * Only the activity reported as top shows the call feedback popup, and only when one is not
     * already showing.
     */
    public void onEventMainThread(Event.CallTypeEvent event) {
        ComponentName topActivityClass = getComponentName();
        getClass().getSimpleName();
        if (AppUtils.isTopActivity(topActivityClass, this)) {
            if (AppUtils.isPopupShowing(mCallFeedbackPopup)) {
                return;
            }
            showCallFeedbackPopup(event.conferenceType, event.direction);
        }
    }

    /**
     * Like the call type handler, only the top activity reacts, here by showing the thanks popup.
     */
    public void onEventMainThread(Event.CallStartedEvent event) {
        ComponentName topActivityClass = getComponentName();
        getClass().getSimpleName();
        if (AppUtils.isTopActivity(topActivityClass, this)) {
            showThanksFeedbackPopup();
        }
    }

    /**
     * Disposing the subscriptions cancels in-flight chat loads so their callbacks do not run
     * afterwards. The bus is unregistered so events stop arriving, then the controller and the
     * permission helper are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getClass().getSimpleName();
        disposables.dispose();
        if (EventBus.getDefault().isRegistered(BaseAppCompatActivity.this)) {
            EventBus.getDefault().unregister(BaseAppCompatActivity.this);
        }
        mDelegate.onHostDestroy(this);
        // On devices whose manufacturer matches this string, a static `getInstance(Context)` on a
        // platform clipboard class is called through reflection with this activity. Any reflection
        // failure, such as the class being absent, is ignored.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            try {
                Class clazz = Class.forName("android.sec.clipboard.ClipboardUIManager");
                Method method = clazz.getDeclaredMethod("getInstance", Context.class);
                method.setAccessible(true);
                method.invoke(null, this);
            } catch (Exception e) {
                //ignore
            }
        }

        mPermissionDelegate.release();

        mOnBackPressedListener = null;
    }

    /**
     * Returns a new object sized from the default display's pixel size on every call.
     */
    @SuppressLint("NewApi")
    public ScreenDimensions getDeviceDimensions() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return new ScreenDimensions(size.x, size.y);
    }

    @Override
    public int getStatusBarHeight() {
        return AppUtils.getStatusBarOffsetForActivity(this);
    }

    /**
     * A non-empty message replaces the popup's default text. The popup becomes `mCurrentPopup`, so
     * `onPause` and the priority query see it.
     */
    @Override
    public void showMaintenanceDialog(String customMessage) {
        MaintenancePopup<BaseAppCompatActivity> popup = new MaintenancePopup<>(BaseAppCompatActivity.this);
        if (!TextUtils.isEmpty(customMessage)) {
            popup.messageText.setText(customMessage);
        }
        mCurrentPopup = popup;
        mCurrentPopup.onPreShow();
    }

    @Override
    public void playVideoExternal(String videoPath) {
        AppUtils.shareVideoFile(getActivity(), videoPath);
    }

    /**
     * `getActivity` returns this activity here, so the null check only matters for overrides.
     */
    @Override
    public void playVideo(@NonNull String videoPath) {
        Activity activity = getActivity();
        if (activity != null) {
            AppUtils.openVideoPlayer(activity, videoPath);
        }
    }

    /**
     * Launching is delegated to the map activity's launcher with the message and this activity.
     */
    @Override
    public void openMoisheActivity(Message message) {
        MoisheMapActivity.MoisheLauncher launcher = MoisheMapActivity.MoisheLauncher;
        launcher.startChinaMoishe(message, this);
    }

    @Override
    public void openArShowActivity(User user, ChatARObject object) {
        ShowARActivity.start(this, ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE, user, object);
    }

    public void superOnBackPressed() {
        super.onBackPressed();
    }

    public void clearBackStack() {
        AppUtils.clearBackStack(this);
    }

    public void hideKeyboard() {
        AppUtils.hideKeyboardForActivity(this);
    }

    public void invalidateFullscreen() {
    }

    /**
     * Below API 18 this does nothing. Otherwise the editor starts for result with request code
     * 300, and its answer arrives in `onActivityResult`.
     */
    @Override
    public void openImageEditor(OldImageEditorActivity.Request request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(BaseAppCompatActivity.this, OldImageEditorActivity.class);
            intent.putExtra(OldImageEditorActivity.REQUEST_KEY, request);
            startActivityForResult(intent, 300);
        }
    }

    /**
     * Skipped once state is saved. Otherwise it hides the keyboard and clears the back stack
     * before launching the chat screen as a new activity, never as a result.
     */
    @Override
    public void openChat(@NonNull Chat chat, boolean isNewChat, String textForChat) {
        if (isSavedInstanceState()) {
            return;
        }
        hideKeyboard();
        clearBackStack();
        openChatActivity(chat, isNewChat, textForChat, false);
    }

    /**
     * Forwards to the four-argument form with empty text, false and no subscriber. That form calls
     * the core with `forceNewChat` false, showing no loading indicator and not using the cache
     * only.
     */
    @UiThread
    public void openOrCreateTwosomeChat(@NonNull Long userId) {
        openOrCreateTwosomeChat(userId, "", false, null);
    }

    /**
     * Forwards to the next overload with false in front. That overload calls the core with
     * `forceNewChat` false, empty text, the first flag in the loading-indicator position and the
     * second as cache-only.
     */
    @Override
    public void openOrCreateTwosomeChat(@NonNull Long userId, boolean useCache, @Nullable Subscriber<ChatLoader.ChatLoadResult> onCompleted) {
        openOrCreateTwosomeChat(userId, false, useCache, onCompleted);
    }

    @UiThread
    public void openOrCreateTwosomeChat(@NonNull Long userId, boolean useCache, boolean useCacheOnly, @Nullable Subscriber<? super ChatLoader.ChatLoadResult> onCompleted) {
        openOrCreateTwosomeChat(userId, false, "", useCache, useCacheOnly, onCompleted);
    }

    /**
     * Calls the core with `forceNewChat` false and cache-only false. The boolean here is passed in
     * the loading-indicator position.
     */
    @UiThread
    public void openOrCreateTwosomeChat(@NonNull Long userId, String textForChat, boolean isNew, @Nullable Subscriber<ChatLoader.ChatLoadResult> onComplete) {
        openOrCreateTwosomeChat(userId, false, textForChat, isNew, false, onComplete);
    }

    /**
     * Boxes the primitive id and forwards every flag in order, with cache-only fixed to false.
     */
    @UiThread
    public void openOrCreateTwosomeChat(long userId, String textForChat, boolean forceNewChat, boolean showLoadingIndicator, @Nullable Subscriber<ChatLoader.ChatLoadResult> onCompleted) {
        openOrCreateTwosomeChat((Long) userId, forceNewChat, textForChat, showLoadingIndicator, false, onCompleted);
    }

    /**
     * Subscribes to the chat loader and adds the subscriber to `disposables`, so `onDestroy`
     * cancels it. Each emitted result opens the chat screen and is then passed on to the optional
     * caller subscriber. On error, the throwable is turned into an API result type for the shared
     * error toast before the caller is told. Completion is forwarded as is.
     */
    @UiThread
    public void openOrCreateTwosomeChat(@NonNull Long userId, boolean forceNewChat, String textForChat, boolean showLoadingIndicator, boolean useCacheOnly, @Nullable Subscriber<? super ChatLoader.ChatLoadResult> onCompleted) {
        io.reactivex.disposables.CompositeDisposable disposables = this.disposables;
        io.reactivex.Flowable<ChatLoader.ChatLoadResult> chatObservable = ChatLoader.loadChat(userId, forceNewChat, textForChat, showLoadingIndicator, useCacheOnly);
        io.reactivex.subscribers.DisposableSubscriber<ChatLoader.ChatLoadResult> observer = new io.reactivex.subscribers.DisposableSubscriber<ChatLoader.ChatLoadResult>() {
            @Override
            public void onError(Throwable t) {
                // The throwable is cast to `ApiException` and stored in a `BooleanResult`, which
                // exposes the derived result type.
                ApiResult.BooleanResult result = new ApiResult.BooleanResult();
                result.setException((ApiException) t);
                onCreateChatError(result.resultType);
                if (onCompleted != null) {
                    onCompleted.onError(t);
                }
            }

            @Override
            public void onComplete() {
                if (onCompleted != null) {
                    onCompleted.onComplete();
                }
            }

            @Override
            public void onNext(ChatLoader.ChatLoadResult chatLoadResult) {
                openChatActivity(chatLoadResult.chat, chatLoadResult.muted, chatLoadResult.draft, chatLoadResult.isNew);
                if (onCompleted != null) {
                    onCompleted.onNext(chatLoadResult);
                }
            }
        };
        chatObservable.subscribe(observer);
        // `DisposableSubscriber` implements `Disposable`, so the subscriber itself can be added to
        // the composite.
        disposables.add((io.reactivex.disposables.Disposable) observer);
    }

    /**
     * Time of the last accepted `openChatActivity` call. It starts at 0, so the first call always
     * passes.
     */
    long lastOpenChat = 0;

    /**
     * Calls within 500 ms of the last accepted one are dropped. For example, accepted at t=1000,
     * ignored at t=1300 (300 < 500), accepted at t=1600. The timestamp is updated before any other
     * work, so a launch later skipped because state was saved still restarts the window.
     */
    @UiThread
    public void openChatActivity(@NonNull Chat chat, boolean isNew, String textForChat, boolean isResult) {
        if ((System.currentTimeMillis() - lastOpenChat) < 500) {
            return;
        }
        lastOpenChat = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("rtjkdjhsfh", chat.getId());
        if (isNew) {
            bundle.putBoolean("xcbwaahjjtgfd", true);
        } else {
            bundle.putBoolean("xcbwaahjjtgfd", false);
        }
        if (!TextUtils.isEmpty(textForChat)) {
            bundle.putString("zcvzwrthsfg", textForChat);
        }

        hideKeyboard();
        // With `isResult` true, the chat id is handed back with result code 320 and this activity
        // finishes. Otherwise the chat screen starts for result, unless state is already saved.
        if (isResult) {
            Intent data = new Intent();
            data.putExtra("rtjkdjhsfh", chat.getId());
            setResult(320, data);
            finish();
        } else {
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtras(bundle);
            if (!isSavedInstanceState()) {
                startActivityForResult(i, 300);
            }
        }
        // The notification event is posted in both branches, including when the start was skipped.
        Event.Notification2.ChatNotificationSource notification2 = new Event.Notification2.ChatNotificationSource(chat);
        EventBus.getDefault().post(notification2);
    }

    @UiThread
    protected void onCreateChatError(@Nullable ApiResultType resultType) {
        onTaskFailed(resultType);
    }

    /**
     * Null is treated as `OTHER_ERROR`. `BLACKLIST` and `NETWORK_ERROR` get their own toasts;
     * every other type falls to the generic no-connection message.
     */
    @UiThread
    protected void onTaskFailed(@Nullable ApiResultType resultType) {
        if (resultType == null) {
            resultType = ApiResultType.OTHER_ERROR;
        }
        switch (resultType) {
            case BLACKLIST:
                MessageHelper.showStringToastDefault(R.string.error_black_list);
                break;
            case NETWORK_ERROR:
                MessageHelper.showStringToastDefault(R.string.error_need_connection);
                break;
            default:
                MessageHelper.showNoConnectionError();
                break;
        }
    }

    /**
     * Empty result arrays skip the counting and analytics but still reach the helper. The loop
     * counts granted entries. For example, permissions [CAMERA, RECORD_AUDIO] with results
     * [GRANTED, DENIED] give a count of 1 of 2, so no call starts, and analytics log Camera Yes
     * and Microphone No.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            int iSucceedPermissions = 0;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    iSucceedPermissions++;
                }
            }
            switch (requestCode) {
                // The outgoing call starts only when every result is granted and call data was set
                // earlier. Each permission is logged as Camera if it is CAMERA, otherwise as
                // Microphone.
                case 94:
                    if (iSucceedPermissions == grantResults.length && mCallParams != null) {
                        CallUtils.outgoingCall(BaseAppCompatActivity.this, mCallParams);
                    }
                    for (int i = 0; i < permissions.length; i++) {
                        String permissionName = permissions[i].equals(Manifest.permission.CAMERA) ? "Camera" : "Microphone";
                        String permissionGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED ? "Yes" : "No";
                        GoogleAnalyticsTracker.sendEvent("System permissions", permissionName, permissionGranted);
                    }
                    break;
                // Only the first permission is checked for a contacts permission. The logged
                // answer is Yes only if every result was granted.
                case 101:
                    if (permissions[0].equals(Manifest.permission.READ_CONTACTS) || permissions[0]
                            .equals(
                                    Manifest.permission.WRITE_CONTACTS)) {
                        String contacts = "Contacts";
                        String permissionGranted = iSucceedPermissions == grantResults.length ? "Yes" : "No";
                        GoogleAnalyticsTracker.sendEvent("System permissions", contacts, permissionGranted);
                    }
                    break;
            }
        }
        // The helper always sees the result last, after the analytics and call handling above.
        mPermissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the subset the helper reports as not granted. An empty array means everything is
     * granted, which is what `checkPermissionsBoolean` tests.
     */
    public String[] checkPermissions(@NonNull String[] permissions) {
        return mPermissionDelegate.filterDenied(permissions);
    }

    public boolean checkPermissionsBoolean(@NonNull String[] permissions) {
        return mPermissionDelegate.filterDenied(permissions).length == 0;
    }

    public void requestPermission(@NonNull String[] permissions, int requestCode) {
        mPermissionDelegate.requestPermission(permissions, requestCode, null);
    }

    public void showRationaleDialog(@NonNull String[] missingPermissions) {
        mPermissionDelegate.showRationale(missingPermissions);
    }

    public void showRationaleDialog(@NonNull String[] missingPermissions, DialogInterface.OnDismissListener onDismissListener) {
        mPermissionDelegate.showRationaleDialog(missingPermissions, onDismissListener);
    }

    /**
     * Empty hooks for subclasses. They are reached through the permission callback or the camera
     * alert listener.
     */
    protected void onRetryActionCameraNotAvailableAlert() {
    }

    public void onReturnFromSettingsAfterRequestPermissions(int requestCode) {
    }

    public void onShouldShowRationale(int requestCode, String[] permissions) {
    }

    public void onRationaleDialogCancelled() {
    }

    public void onPermissionGranted(int requestCode, String[] permissions) {
    }

    public boolean checkAndRequestPermissions(@NonNull String[] permissions, int requestCode) {
        return checkAndRequestPermissions(permissions, requestCode, null);
    }

    /**
     * Returns whatever the helper's request reports. The optional listener is handed to the helper
     * along with the request.
     */
    public boolean checkAndRequestPermissions(@NonNull String[] permissions, int requestCode, DialogInterface.OnDismissListener onDismissListener) {
        return mPermissionDelegate.requestPermissions(permissions, requestCode, onDismissListener);
    }

    /**
     * Does nothing for a null user. If a chat fragment is found by its class-name tag, it gets the
     * updated user. A names event then maps the user's id to the string "false" together with
     * `hideUserStatus`.
     */
    public void updateUserStatus(User user, boolean isUserUpdated, boolean hideUserStatus) {
        if (user != null) {
            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
            if (chatFragment != null) {
                new StringBuilder(" profile update chatFragment visible = ").append(chatFragment.isVisible());
                chatFragment.updateUser(user, isUserUpdated);
            }
            Map<Long, String> map = new HashMap<>();
            map.put(user.getId(), "false");
            EventBus.getDefault().post(new Event.ChatNamesEvent(map, hideUserStatus));
        }
    }

    /**
     * Online users map to "true"; otherwise the last-online value converted by `String.valueOf`.
     * For example, an offline user with last-online 1500 maps to "1500". The event always hides
     * status.
     */
    public void updateUserStatus(User user) {
        if (user != null) {

            Map<Long, String> map = new HashMap<>();
            map.put(user.getId(), user.getOnline() ? "true" : String.valueOf(user.getLast_online()));
            EventBus.getDefault().post(new Event.ChatNamesEvent(map, true));
        }
    }

    /**
     * These three wrappers pick a parent tag and result flag and go through the five-argument
     * overload.
     */
    public void openUserProfileFromChat(User user, boolean isUserUpdated, boolean fromChat) {
        openUserProfile(user, isUserUpdated, ChatFragment.class.getName(), false, fromChat);
    }

    public void openUserProfileFromUserList(User user) {
        openUserProfile(user, true, ChatUsersFragment.class.getName(), true, false);
    }

    public void openUserProfileFromChatOption(User user, boolean isUserUpdated, boolean fromChat) {
        openUserProfile(user, isUserUpdated, ChatOptionsFragment.class.getName(), true, fromChat);
    }

    /**
     * Forwards to the six-argument form with a null message id.
     */
    public void openUserProfile(User user, boolean isUserUpdated, String parentTag, boolean startForResult, boolean fromChat) {
        openUserProfile(user, isUserUpdated, ChatOptionsFragment.class.getName(), true, fromChat, null);
    }

    /**
     * Returns early with a non-fatal report when state is saved or the user is null.
     * `showedFromChat` is taken from an attached chat fragment's `chatFlag` and is false when
     * there is none. The bundle carries the user, its id and the flags, and the profile screen
     * starts for result with request code 300.
     */
    @Override
    public void openUserProfile(User user, boolean isUserUpdated, String parentTag, boolean startForResult, boolean fromChat, @Nullable Long messageId) {
        if (isSavedInstanceState()) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("openUserProfile() skip because of !isValidUi() " +
                    "isDestroyed = " + (Build.VERSION.SDK_INT > 17 ? String.valueOf(isDestroyed()) : "sdk <=17") +
                    " isFinishing =" + isFinishing() + " isRestricted =" + isRestricted()));
            return;
        }
        boolean showedFromChat = false;
        if (user == null) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("openUserProfile() user == null"));
            return;
        } else {
            Fragment chat = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
            if (chat != null) {
                ChatFragment chatFragment = (ChatFragment) chat;
                showedFromChat = chatFragment.chatFlag;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("bddsazfhrujfda", isUserUpdated);
        bundle.putParcelable("afagadgadgczb", user);
        bundle.putLong("jqoievnzmnka", user.getId());
        if (messageId != null) {
            bundle.putLong("sdfsfdsdfsdfkj25", messageId);
        }
        bundle.putBoolean("asdvfgok23,df", showedFromChat);
        bundle.putBoolean("asderh4tuyko9dw3rfsdg8po", fromChat);
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, 300);
    }

    /**
     * `isAcceptingText` reflects whether an editor currently holds an input connection, which is
     * used here as the keyboard-open signal.
     */
    public boolean isKeyboardOpen() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        return imm.isAcceptingText();
    }

    /**
     * Pixel width and height, a content height 120 dp shorter than the full height, and the
     * greatest common divisor of the two sides. For example, 1080x1920 at density 3.0 gives a
     * margin of 360, a content height of 1560 and a divisor of 120.
     */
    public static final class ScreenDimensions {
        public final int width;
        public final int height;

        private final int contentHeight;
        private final int divisor;

        public ScreenDimensions(int width, int height) {
            this.width = width;
            this.height = height;

            // The density comes from the application's resources, not this activity's.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, CysavikApp.getInstance().getResources().getDisplayMetrics());
            contentHeight = height - margin;

            divisor = gcd(width, height);
        }

        /**
         * Euclid's algorithm. gcd(1080, 1920) steps through (1920, 1080), (1080, 840), (840, 240),
         * (240, 120), (120, 0) and returns 120. With b zero it returns a, so gcd(0, 0) is 0.
         */
        private static int gcd(int a, int b) {
            while (b != 0) {
                int c = a;
                a = b;
                b = c % b;
            }
            return a;
        }

    }

    /**
     * Skipped in landscape. Otherwise it locks portrait and builds the popup; dismissing the popup
     * restores the user orientation. The popup is built before the state check, so it exists even
     * when it is not shown.
     */
    private void showCallFeedbackPopup(final Consts.ConferenceType type, final Consts.CallDirectionType direction) {
        new StringBuilder("showCallFeedbackPopup type ").append(type).append(" direction ").append(direction)
                .append(" orientation ").append(getResources().getConfiguration().orientation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mCallFeedbackPopupLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_call_feedback, null);
        mCallFeedbackPopup = new ActivityPopupWindow<>(mCallFeedbackPopupLayout, this);
        mCallFeedbackPopup.setContentView(mCallFeedbackPopupLayout);
        final TextView sendButton = (TextView) mCallFeedbackPopupLayout.findViewById(R.id.send_feedback_button);
        // Send starts disabled and is enabled by the first rating above zero. It is never disabled
        // again.
        AppUtils.setEnabledWithAlpha(sendButton, false);
        sendButton.setOnClickListener(view -> {
            final float rating = mCallFeedbackRatingBar.getRating();
            if (rating == 0) {
                MessageHelper.showStringToast(R.string.feedback_rating_is_empty, Toast.LENGTH_LONG);
                return;
            }
            // The rating goes out as a label and, truncated, as a value. For example, 4.5 is sent
            // as "4.5" and 4.
            GoogleAnalyticsTracker.sendEvent("Call", "Send feedback clicked", String.valueOf(rating), Long.valueOf((long) rating));
            // Ratings above 3 just close the popup; 3 or below also open the detailed feedback
            // screen with the call type and direction. For example, 4 closes the popup, while 3
            // opens the feedback screen.
            if (rating > 3) {
                mCallFeedbackPopup.dismiss();
            } else {
                CallFeedbackActivity.start(BaseAppCompatActivity.this, type, direction);
                mCallFeedbackPopup.dismiss();
            }
        });
        mCallFeedbackRatingBar = (RatingBar) mCallFeedbackPopupLayout.findViewById(R.id.ratingBar);
        mCallFeedbackRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating > 0) {
                    AppUtils.setEnabledWithAlpha(sendButton, true);
                }
            }
        });
        mCallFeedbackPopup.setOnDismissListener(() -> getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER));
        ImageButton close_btn = ((ImageButton) mCallFeedbackPopupLayout.findViewById(R.id.close_btn));
        close_btn.setOnClickListener(view -> {
            GoogleAnalyticsTracker.sendEvent("Call", "Call quality X clicked");
            mCallFeedbackPopup.dismiss();
        });
        TextView callFeedbackBody = (TextView) mCallFeedbackPopupLayout.findViewById(R.id.call_feedback_body);
        AppFonts.InstanceHolder.getInstance().applyLightTypeface(callFeedbackBody);
        new StringBuilder("showCallFeedbackPopup isSavedInstanceState() ").append(isSavedInstanceState())
                .append(" isStopped() ").append(isStopped()).append(" isPaused() ").append(isPaused()).append(" ")
                .append(getClass().getSimpleName());
        // Not shown once state is saved, stopped or paused, since showing a window then can fail.
        if (isSavedInstanceState() || isStopped() || isPaused()) {
            return;
        }
        mCallFeedbackPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        GoogleAnalyticsTracker.sendEvent("Call", "Call quality showed");
    }

    /**
     * Same flow as the call feedback popup, with only a close button. It is also skipped in
     * landscape and when not in the foreground.
     */
    private void showThanksFeedbackPopup() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mThanksFeedbackPopupLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.popup_thanks_feedback, null);
        mThanksFeedbackPopup = new ActivityPopupWindow<>(mThanksFeedbackPopupLayout, this);
        mThanksFeedbackPopup.setContentView(mThanksFeedbackPopupLayout);
        TextView close_button = (TextView) mThanksFeedbackPopupLayout.findViewById(R.id.close_button);
        close_button.setOnClickListener(view -> mThanksFeedbackPopup.dismiss());
        mThanksFeedbackPopup.setOnDismissListener(() -> getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER));
        mThanksFeedbackPopupLayout.findViewById(R.id.call_feedback_body);
        if (isSavedInstanceState() || isStopped() || isPaused()) {
            return;
        }
        mThanksFeedbackPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        GoogleAnalyticsTracker.sendEvent("Call", "Feedback Thank You showed");
    }

    /**
     * Returns true when it consumed the back press by dismissing a feedback popup, checking the
     * call feedback popup first. Otherwise it clears the pending permission request and returns
     * false so the caller continues normal back handling.
     */
    public boolean handleBackPressed() {
        if (AppUtils.isPopupShowing(mCallFeedbackPopup)) {
            mCallFeedbackPopup.dismiss();
            return true;
        }
        if (AppUtils.isPopupShowing(mThanksFeedbackPopup)) {
            mThanksFeedbackPopup.dismiss();
            return true;
        }
        if (mPermissionDelegate != null) {
            mPermissionDelegate.pendingRequest = false;
        }
        return false;
    }

    private OrientationTracker mOrientationListener;
    /**
     * Last value reported by the tracker. It is 0 until the tracker first reports.
     */
    private int currentOrientation;

    private void changeOrientation(int currentOrientation) {
        this.currentOrientation = currentOrientation;
    }

    /**
     * In landscape, 270 maps to `SCREEN_ORIENTATION_LANDSCAPE` and 90 to the reverse. Any other
     * value, such as 0, leaves the requested orientation unchanged. Outside landscape, portrait is
     * locked.
     */
    public void lockOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (currentOrientation == 270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (currentOrientation == 90) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        new StringBuilder("lockOrientation test lock ").append(currentOrientation);
    }

    public void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Posted 300 ms later on the application's main handler. The runnable refers to this activity
     * until it runs.
     */
    public void unlockOrientationWithDelay() {
        CysavikApp.getInstance().mainHandler.postDelayed(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER), 300);
    }

    /**
     * Recomputes from the display each time and stores the result in `mScreenResolution`.
     */
    public ScreenDimensions getScreenResolution() {
        mScreenResolution = getDeviceDimensions();
        return mScreenResolution;
    }

    public boolean isCallActivity() {
        return false;
    }

    @Override
    public boolean isMainActivity() {
        return false;
    }

    /**
     * Returns 0 when there is no controller or no call bar attached yet.
     */
    @Override
    public int getHeightCallBar() {
        if (mDelegate != null) {
            CallBar callBar = mDelegate.callBar;
            if (callBar != null) {
                return callBar.getCheckedHeight();
            }
        }
        return 0;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void setCallData(CallSessionManager.CallParams params) {
        mCallParams = params;
    }

    public void initDeprecatedPopup(){
        mCurrentPopup = new DeprecatedPopup<>(BaseAppCompatActivity.this);
    }

    /**
     * Requires `mCurrentPopup` to be a `DeprecatedPopup`, so `initDeprecatedPopup` must run first
     * with nothing replacing it in between. A non-empty message replaces the default text.
     */
    public void showDeprecatedPopup(@Nullable String customMessage) {
        DeprecatedPopup popup = (DeprecatedPopup) mCurrentPopup;
        if (!TextUtils.isEmpty(customMessage)) {
            popup.messageText.setText(customMessage);
        }
        mCurrentPopup.onPreShow();
    }

    /**
     * `Integer.MIN_VALUE` when no popup is held, so any popup's priority ranks above having none.
     */
    public int getCurrentPopupPriority(){
        return mCurrentPopup !=null ? mCurrentPopup.getPriority() : Integer.MIN_VALUE;
    }

    /**
     * Tries the store's app link first. It falls back to the store web page when nothing handles
     * the link, or when the start throws `ActivityNotFoundException`, which is also reported.
     */
    public void redirectToPlayMarketApp() {
        final String packageName = getPackageName();
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (AppUtils.canHandleIntent(BaseAppCompatActivity.this, marketIntent)) {
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                redirectToPlayMarketBrowser();
                CysavikApp.reportNonFatal(e);
            }
        } else {
            redirectToPlayMarketBrowser();
        }
    }

    /**
     * Starts only if some activity can handle the web link. Any exception from the start is
     * swallowed and nothing else happens.
     */
    public void redirectToPlayMarketBrowser() {
        final String packageName = getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        if (AppUtils.canHandleIntent(BaseAppCompatActivity.this, intent)) {
            try {
                startActivity(intent);
            } catch (Exception e) {
                getString(R.string.no_appropriate_apps);
            }
        }
    }

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return mFragmentInjector;
    }

    /**
     * The controller shows the alert with the listener built below. Retry reaches the subclass
     * hook; close reaches `onCloseActionCameraNotAvailableAlert`.
     */
    public void showCameraNotAvailableAlert(Runnable cancelRunnable){
      mDelegate.showCameraAlert(this,getCameraNotAvailableAlertContract(),cancelRunnable);
    }
    @NonNull
    @Override
    public CallBarController.CameraAlertListener getCameraNotAvailableAlertContract() {
        return new CallBarController.CameraAlertListener() {
            @Override
            public final void onRetry() {
                onRetryActionCameraNotAvailableAlert();
            }

            @Override
            public final void onClose() {
                onCloseActionCameraNotAvailableAlert();
            }
        };
    }

    /**
     * By default, closing the camera alert finishes the activity. Subclasses can override this.
     */
    public void onCloseActionCameraNotAvailableAlert() {
        finish();
    }

    /**
     * Added items are disposed together in `onDestroy`. After that the container is disposed, so
     * RxJava disposes anything added later right away.
     */
    public void addDisposable(io.reactivex.disposables.Disposable disposable){
        disposables.add(disposable);
    }

    /**
     * `clear` disposes the current items but keeps the container usable, unlike the `dispose` call
     * in `onDestroy`.
     */
    public void clearDisposables(){
        disposables.clear();
    }

}
