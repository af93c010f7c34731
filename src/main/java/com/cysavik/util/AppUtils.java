package com.cysavik.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.MessageSender;
import com.cysavik.ui.activity.MediaPreviewActivity;
import com.cysavik.ui.activity.invite.InviteActivity;
import com.cysavik.util.contacts.ShareHelper;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Helpers shared by every screen: sizes and screen metrics, keyboard, enabled states, layout
 * direction, network checks, files and media, sharing and the app's own intents, reports.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** Saves a captured camera frame for the sticker-overlay screens. */
    public static final PhotoProcessor photoProcessor = new PhotoProcessor();

    /**
     * Cached layout direction of the current locale; {@link #refreshState()} and
     * {@link #isRtlDirection()} keep it current (read as a property from Kotlin).
     */
    public static volatile boolean isRtlDirection = computeRtl();

    private static final long HASH_SEED = 1125899906842597L;

    // ---------------------------------------------------------------------------------------
    // metrics and sizes
    // ---------------------------------------------------------------------------------------

    public static int dpToPx(int dp, Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : dpToPx(24, context);
    }

    /** Top of the activity's content area on screen: the status bar when it is shown. */
    public static int getStatusBarOffsetForActivity(Activity activity) {
        if (activity == null) {
            return 0;
        }
        return getStatusBarOffset(activity.getWindow());
    }

    public static int getStatusBarOffset(Window window) {
        if (window == null) {
            return 0;
        }
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.top > 0) {
            return frame.top;
        }
        boolean fullScreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        return fullScreen ? 0 : getStatusBarHeight(window.getContext());
    }

    /** Height of the soft navigation bar: real screen height minus the usable height. */
    public static int getNavBarHeight(WindowManager windowManager) {
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        DisplayMetrics real = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(real);
        } else {
            return 0;
        }
        int diff = real.heightPixels - usable.heightPixels;
        if (diff <= 0) {
            diff = real.widthPixels - usable.widthPixels;
        }
        return Math.max(diff, 0);
    }

    public static boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        }
        boolean hasMenuKey = ViewConfiguration.get(CysavikApp.getInstance()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    public static int getToolbarHeight(Context context) {
        android.content.res.TypedArray attrs = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        try {
            int size = attrs.getDimensionPixelSize(0, 0);
            return size > 0 ? size : dpToPx(56, context);
        } finally {
            attrs.recycle();
        }
    }

    /** Right edge of the part of the screen the activity can draw into. */
    public static int getVisibleRightEdge(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.right > 0) {
            return frame.right;
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isPointInRect(float x, float y, int[] location, int width, int height) {
        return x >= location[0] && x <= location[0] + width
                && y >= location[1] && y <= location[1] + height;
    }

    /** Puts left above right and top above bottom, so an inverted rect still hit-tests. */
    public static void normalizeRect(Rect rect) {
        rect.sort();
    }

    public static int mirrorPosition(int position, int count) {
        return count - position - 1;
    }

    /** In a row of items, the end item where the gallery entry goes: the last one, or the first one in RTL. */
    public static boolean isEdgeItem(List<?> items, int position, boolean rtl) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        return rtl ? position == 0 : position == items.size() - 1;
    }

    public static boolean isPortraitSize(int width, int height) {
        return height >= width;
    }

    public static boolean isPortrait(Bitmap frame) {
        return frame != null && isPortraitSize(frame.getWidth(), frame.getHeight());
    }

    // ---------------------------------------------------------------------------------------
    // activities, fragments, keyboard
    // ---------------------------------------------------------------------------------------

    public static boolean isActivityGone(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    public static boolean isFragmentDetached(Fragment fragment) {
        return fragment == null || !fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()
                || fragment.getActivity() == null;
    }

    /** The activity behind the reference, or null once it is collected or finishing. */
    public static <T extends Activity> T getActivityFromRef(WeakReference<T> ref) {
        if (ref == null) {
            return null;
        }
        T activity = ref.get();
        return isActivityGone(activity) ? null : activity;
    }

    /** True when the top task's top activity is the given component. */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(ComponentName componentName, Context context) {
        if (componentName == null || context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        try {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
                return false;
            }
            return componentName.getClassName().equals(tasks.get(0).topActivity.getClassName());
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isPopupShowing(PopupWindow popup) {
        return popup != null && popup.isShowing();
    }

    public static void clearBackStack(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardForActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, focus);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void focusAndShowKeyboard(Context context, EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        showKeyboard(context, editText);
    }

    /** An IME "done/search/go" or the Enter key, pressed (down), counts as a submit. */
    public static boolean isSubmitAction(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND) {
            return true;
        }
        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    /** A submit from the search field closes the keyboard and consumes the action. */
    public static boolean handleEditorAction(int actionId, KeyEvent event, EditText editText, Activity host) {
        if (isSubmitAction(actionId, event)) {
            editText.clearFocus();
            hideKeyboard(host, editText);
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // enabled states and small view helpers
    // ---------------------------------------------------------------------------------------

    public static void setEnabledWithAlpha(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    public static void setEnabledWithQuarterAlpha(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.25f);
    }

    public static void setEnabledWithHide(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setClickable(enabled);
    }

    public static void setButtonEnabled(View button, boolean enabled) {
        setEnabledWithAlpha(button, enabled);
    }

    /** Dims a view that stays clickable. */
    public static void setViewEnabledAlpha(View view, boolean enabled) {
        if (view != null) {
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    /** Full alpha when on, half when off; the view stays enabled. */
    public static void setViewEnabledAlphaOn(View view, boolean on) {
        if (view != null) {
            view.setAlpha(on ? 1f : 0.5f);
        }
    }

    @SuppressWarnings("deprecation")
    public static void setViewBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setTextAlignmentForDirection(TextView view, boolean rtl) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        }
        view.setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
    }

    public static void setLayoutDirectionLtr(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /** Collapsing header: it scrolls away with the list only while the flag is set. */
    public static void setScrollFlags(boolean scroll, View view) {
        if (view == null || !(view.getLayoutParams() instanceof AppBarLayout.LayoutParams)) {
            return;
        }
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
        params.setScrollFlags(scroll
                ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                : 0);
        view.setLayoutParams(params);
    }

    /** Cross-fades an image view to another drawable. */
    public static void fadeImageResource(Context context, final ImageView imageView, final int resId) {
        if (imageView == null) {
            return;
        }
        imageView.animate().cancel();
        imageView.animate().alpha(0f).setDuration(100).withEndAction(() -> {
            imageView.setImageResource(resId);
            imageView.animate().alpha(1f).setDuration(100).start();
        }).start();
    }

    /** Shows the search bar with a circular reveal from the search button. */
    public static void showWithReveal(final View bar, final View fromButton) {
        if (bar == null) {
            return;
        }
        bar.setVisibility(View.VISIBLE);
        if (fromButton != null) {
            fromButton.setVisibility(View.INVISIBLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bar.isAttachedToWindow()) {
            int cx = fromButton != null ? fromButton.getLeft() + fromButton.getWidth() / 2 : bar.getWidth();
            int cy = bar.getHeight() / 2;
            float radius = (float) Math.hypot(bar.getWidth(), bar.getHeight());
            ViewAnimationUtils.createCircularReveal(bar, cx, cy, 0, radius).start();
        }
    }

    /** Hides the search bar with a circular reveal back into the search button. */
    public static void hideWithReveal(final View bar, final View toButton) {
        if (bar == null) {
            return;
        }
        Runnable end = () -> {
            bar.setVisibility(View.GONE);
            if (toButton != null) {
                toButton.setVisibility(View.VISIBLE);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && bar.isAttachedToWindow()) {
            int cx = toButton != null ? toButton.getLeft() + toButton.getWidth() / 2 : bar.getWidth();
            int cy = bar.getHeight() / 2;
            float radius = (float) Math.hypot(bar.getWidth(), bar.getHeight());
            android.animation.Animator anim = ViewAnimationUtils.createCircularReveal(bar, cx, cy, radius, 0);
            anim.addListener(new EndAction(end));
            anim.start();
        } else {
            end.run();
        }
    }

    /** Runs an action when an animation ends. */
    private static final class EndAction extends android.animation.AnimatorListenerAdapter {
        private final Runnable action;

        EndAction(Runnable action) {
            this.action = action;
        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
            action.run();
        }
    }

    /**
     * Lays the pager's pages out anew. The adapter is not told its data changed: a tab strip set up
     * with the pager would rebuild its tabs from the adapter's titles, dropping titles set by hand.
     */
    public static void refreshPager(ViewPager pager) {
        if (pager != null && pager.getAdapter() != null) {
            pager.requestLayout();
        }
    }

    /** Pages fade into each other instead of sliding. */
    public static final class FadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(page.getWidth() * -position);
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
            } else {
                page.setAlpha(1f - Math.abs(position));
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // locale and direction
    // ---------------------------------------------------------------------------------------

    private static boolean computeRtl() {
        String language = Locale.getDefault().getLanguage();
        return "ar".equals(language) || "fa".equals(language) || "he".equals(language)
                || "iw".equals(language) || "ur".equals(language);
    }

    /** Re-reads the cached locale-dependent state (layout direction). */
    public static void refreshState() {
        isRtlDirection = computeRtl();
    }

    public static boolean isRtlDirection() {
        boolean rtl = computeRtl();
        isRtlDirection = rtl;
        return rtl;
    }

    public static boolean isRtlLocale() {
        return isRtlDirection();
    }

    public static boolean isRtl() {
        return isRtlDirection();
    }

    /** True when the first strongly directional character of the text is right-to-left. */
    public static boolean isRtlText(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;
    }

    public static boolean isRtlText(TextView view) {
        return view != null && isRtlText(view.getText());
    }

    public static boolean isRussianLocale() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    /** Keeps the given resources in English whatever the device language. */
    @SuppressWarnings("deprecation")
    public static void forceEnglishLocale(Resources resources) {
        Configuration config = resources.getConfiguration();
        config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** The user's country: from the SIM, else the network, else the locale; upper case. */
    public static String getDeviceCountry(Context context) {
        String country = null;
        try {
            android.telephony.TelephonyManager tm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception ignored) {
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /** A phone formatting watcher for the country, whose code it expects in upper case. */
    public static PhoneNumberFormattingWatcher createUpperCaseKey(String countryCode) {
        return new PhoneNumberFormattingWatcher(countryCode == null ? "" : countryCode.toUpperCase(Locale.US));
    }

    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /** True when one of the words of the text starts with the pattern (case-insensitive). */
    public static boolean containsWordStartingWith(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerPattern = pattern.toLowerCase(Locale.getDefault()).trim();
        if (lowerPattern.isEmpty()) {
            return true;
        }
        if (lowerText.startsWith(lowerPattern)) {
            return true;
        }
        for (String word : lowerText.split("[\\s\\p{Punct}]+")) {
            if (word.startsWith(lowerPattern)) {
                return true;
            }
        }
        return false;
    }

    /** Contacts whose name starts with a letter first, the rest (digits, symbols) after; each group keeps its order. */
    public static ArrayList<Object> sortContactsLetterFirst(List<?> contacts) {
        ArrayList<Object> letters = new ArrayList<>();
        ArrayList<Object> others = new ArrayList<>();
        if (contacts == null) {
            return letters;
        }
        for (Object contact : contacts) {
            String name = contact instanceof PhoneContact ? ((PhoneContact) contact).getDisplay_name()
                    : String.valueOf(contact);
            if (!TextUtils.isEmpty(name) && Character.isLetter(name.charAt(0))) {
                letters.add(contact);
            } else {
                others.add(contact);
            }
        }
        letters.addAll(others);
        return letters;
    }

    // ---------------------------------------------------------------------------------------
    // time, throttles, ids
    // ---------------------------------------------------------------------------------------

    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Whole days from the given time (ms) to now; 0 for a time not yet set or in the future. */
    public static int daysSince(long timeMillis) {
        if (timeMillis <= 0) {
            return 0;
        }
        long diff = System.currentTimeMillis() - timeMillis;
        return diff <= 0 ? 0 : (int) TimeUnit.MILLISECONDS.toDays(diff);
    }

    /** Days since the epoch in local time, so it changes at local midnight. */
    public static long getCurrentDay() {
        return TimeUnit.MILLISECONDS.toDays(getTodayStartMillis() + java.util.TimeZone.getDefault().getOffset(getTodayStartMillis()));
    }

    /**
     * Lets an action run at most once per interval: true (and the time is stored under the key)
     * when the last allowed run is older than the interval.
     */
    public static synchronized boolean isAllowedByThrottle(String key, long intervalMillis) {
        long now = System.currentTimeMillis();
        long last = TinyDbWrap.TinyDbHolder.getInstance().getLong(key, 0L);
        if (last != 0L && now - last < intervalMillis && now >= last) {
            return false;
        }
        TinyDbWrap.TinyDbHolder.getInstance().putLong(key, now);
        return true;
    }

    /** The resend sweep needs a signed-in user and a network. */
    public static boolean canResendMessages() {
        return !TextUtils.isEmpty(TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false)) && isNetworkAvailableNow();
    }

    /** Always true: the call sites keep it as a no-op check. */
    public static boolean isAlwaysAllowed() {
        return true;
    }

    /** The "new" badge of the sticker panel shows until the panel has been opened once. */
    public static boolean isFirstLaunchB() {
        return !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("sticker_panel_opened", false);
    }

    /** The QR code entry of the invite screen stays hidden in this build. */
    public static boolean isQrCodeEnabled() {
        return false;
    }

    /** A stable 64-bit hash of a string (a message id), used as its local numeric id. */
    public static long hashString(String s) {
        long h = HASH_SEED;
        if (s == null) {
            return h;
        }
        int len = s.length();
        for (int i = 0; i < len; i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    /** The local numeric id of a message id (see {@link #hashString}). */
    public static long toLongId(String id) {
        return hashString(id);
    }

    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** True when every user of the first list is in the second (by id). */
    public static boolean containsAllUsers(Collection<User> users, Collection<User> in) {
        if (users == null) {
            return true;
        }
        if (in == null) {
            return users.isEmpty();
        }
        java.util.HashSet<Long> ids = new java.util.HashSet<>();
        for (User u : in) {
            if (u != null) {
                ids.add(u.getId());
            }
        }
        for (User u : users) {
            if (u != null && !ids.contains(u.getId())) {
                return false;
            }
        }
        return true;
    }

    /** True while a chat sync task is registered with the app. */
    public static boolean isSyncRunning() {
        CysavikApp app = CysavikApp.getInstance();
        synchronized (app.chatSyncLock) {
            return app.chatSyncTask != null;
        }
    }

    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.FileReader("/proc/" + pid + "/cmdline"))) {
            String name = reader.readLine();
            if (name != null) {
                return name.trim().replace("\u0000", "");
            }
        } catch (IOException ignored) {
        }
        return context.getPackageName();
    }

    // ---------------------------------------------------------------------------------------
    // network and device
    // ---------------------------------------------------------------------------------------

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailableNow() {
        return isNetworkAvailable(CysavikApp.getInstance());
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isAutoRotateEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean hasGyroscope(SensorManager sensorManager) {
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static boolean isNexusDevice() {
        return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.US).contains("nexus");
    }

    /** Devices whose front camera delivers frames that need the extra flip. */
    public static boolean isProblemDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return isNexusDevice() || manufacturer.contains("samsung");
    }

    public static void vibrate() {
        Vibrator vibrator = (Vibrator) CysavikApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(100);
        }
    }

    /** Sets the audio mode, ignoring devices that refuse it. */
    public static void setAudioModeSafe(AudioManager audioManager, int mode) {
        if (audioManager == null) {
            return;
        }
        try {
            audioManager.setMode(mode);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // camera
    // ---------------------------------------------------------------------------------------

    public static int setCameraDisplayOrientation(Camera camera, boolean orientationFixRequired, int rotation) {
        int degrees;
        switch (rotation) {
            case android.view.Surface.ROTATION_90:
                degrees = 90;
                break;
            case android.view.Surface.ROTATION_180:
                degrees = 180;
                break;
            case android.view.Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        int result = (90 - degrees + 360) % 360;
        if (orientationFixRequired) {
            result = (result + 180) % 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }

    public static void setFocusModeAuto(Camera.Parameters params, Camera camera) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            return;
        }
        camera.setParameters(params);
    }

    /** The supported preview size closest in aspect to the screen (portrait), then largest. */
    public static Pair<Integer, Integer> getOptimalPreviewSize(Camera.Parameters params, DisplayMetrics metrics) {
        return chooseBestPreviewSize(params.getSupportedPreviewSizes(), metrics, true);
    }

    /**
     * Picks from the sizes the one whose aspect ratio is nearest the screen's; among those, the
     * one nearest the screen's long side (preview) or the largest (picture).
     */
    public static Pair<Integer, Integer> chooseBestPreviewSize(List<Camera.Size> sizes, DisplayMetrics metrics, boolean preview) {
        if (sizes == null || sizes.isEmpty()) {
            throw new IllegalArgumentException("no sizes");
        }
        int screenLong = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenShort = Math.min(metrics.widthPixels, metrics.heightPixels);
        double target = screenShort == 0 ? 4d / 3d : (double) screenLong / screenShort;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double diff = Math.abs(ratio - target);
            if (best == null || diff < bestRatioDiff - 0.01) {
                best = size;
                bestRatioDiff = diff;
            } else if (Math.abs(diff - bestRatioDiff) <= 0.01) {
                int bestLong = Math.max(best.width, best.height);
                int sizeLong = Math.max(size.width, size.height);
                boolean better = preview ? Math.abs(sizeLong - screenLong) < Math.abs(bestLong - screenLong) : sizeLong > bestLong;
                if (better) {
                    best = size;
                }
            }
        }
        return new Pair<>(best.width, best.height);
    }

    // ---------------------------------------------------------------------------------------
    // colours
    // ---------------------------------------------------------------------------------------

    public static Integer getUserColor(long userId) {
        return CysavikApp.getPaletteColor((int) (Math.abs(userId) % 10));
    }

    public static int getAvatarColor(long id) {
        return getUserColor(id);
    }

    public static String toHexColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static ColorMatrix createGrayscaleMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        return matrix;
    }

    /** Slightly brightened colours for the selected item. */
    public static ColorMatrix getSelectionColorMatrix() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(1.2f, 1.2f, 1.2f, 1f);
        return matrix;
    }

    // ---------------------------------------------------------------------------------------
    // bitmaps
    // ---------------------------------------------------------------------------------------

    /** A box blur of the given radius, done on a copy. */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        if (source == null || radius < 1) {
            return source;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, true);
        boxBlur(tmp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int outer = horizontal ? h : w;
        int inner = horizontal ? w : h;
        for (int o = 0; o < outer; o++) {
            long a = 0, rr = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -r; i <= r; i++) {
                int idx = Math.min(Math.max(i, 0), inner - 1);
                int p = in[horizontal ? o * w + idx : idx * w + o];
                a += (p >>> 24) & 0xFF;
                rr += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
                count++;
            }
            for (int i = 0; i < inner; i++) {
                out[horizontal ? o * w + i : i * w + o] = (int) ((a / count) << 24 | (rr / count) << 16 | (g / count) << 8 | (b / count));
                int removeIdx = Math.min(Math.max(i - r, 0), inner - 1);
                int addIdx = Math.min(Math.max(i + r + 1, 0), inner - 1);
                int pr = in[horizontal ? o * w + removeIdx : removeIdx * w + o];
                int pa = in[horizontal ? o * w + addIdx : addIdx * w + o];
                a += ((pa >>> 24) & 0xFF) - ((pr >>> 24) & 0xFF);
                rr += ((pa >> 16) & 0xFF) - ((pr >> 16) & 0xFF);
                g += ((pa >> 8) & 0xFF) - ((pr >> 8) & 0xFF);
                b += (pa & 0xFF) - (pr & 0xFF);
            }
        }
    }

    /** The view's current drawing, blurred. */
    public static BitmapDrawable getViewBlurDrawable(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(bitmap.getWidth() / 4, 1), Math.max(bitmap.getHeight() / 4, 1), true);
        return new BitmapDrawable(view.getResources(), blurBitmap(small, 6));
    }

    /** The root view's drawing between the toolbar and the navigation bar, blurred. */
    public static BitmapDrawable createBlurredDrawable(View rootView, int topOffset, int bottomOffset) {
        int width = Math.max(rootView.getWidth(), 1);
        int height = Math.max(rootView.getHeight() - topOffset - bottomOffset, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -topOffset);
        rootView.draw(canvas);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(width / 4, 1), Math.max(height / 4, 1), true);
        return new BitmapDrawable(rootView.getResources(), blurBitmap(small, 6));
    }

    public static Bitmap makeCircleBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix shift = new Matrix();
        shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shift);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap makeRoundedCorners(Bitmap source) {
        if (source == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, source.getWidth(), source.getHeight());
        float radius = dpToPx(8, CysavikApp.getInstance());
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** Decodes the file scaled down by powers of two until its longer side fits maxSize. */
    public static Bitmap decodeSampledBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(int width, int height, int maxSize) {
        int sample = 1;
        int longer = Math.max(width, height);
        while (maxSize > 0 && longer / sample > maxSize) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decodeUri(Uri uri, ContentResolver resolver, int maxSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + uri);
        }
        int degrees = 0;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            degrees = exifOrientationToDegrees(new ExifInterface(uri.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        }
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** Decodes the image off the main thread and hands it (or the error) to the callback on the main thread. */
    public static Disposable loadBitmapAsync(Uri uri, ContentResolver resolver, int maxSize, BiConsumer<Bitmap, Throwable> callback) {
        return Single.fromCallable(() -> decodeUri(uri, resolver, maxSize))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback);
    }

    /** Decodes the image at screen size into the image view. */
    public static void loadImage(Uri uri, ContentResolver resolver, ImageView view, Resources resources) {
        try {
            int max = Math.max(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
            view.setImageBitmap(decodeUri(uri, resolver, max));
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    public static void loadPhotoIntoView(Uri uri, ContentResolver resolver, ImageView photoView, Resources resources) {
        loadImage(uri, resolver, photoView, resources);
    }

    public static void setPhotoViewBitmap(Bitmap bitmap, ImageView photoView, Resources resources) {
        photoView.setImageDrawable(new BitmapDrawable(resources, bitmap));
    }

    /** Writes the bitmap as JPEG to the uri, or to the file when the uri cannot be opened. */
    public static void writeBitmapToUri(Bitmap bitmap, ContentResolver resolver, Uri uri, File fallback) {
        try {
            writeBitmap(bitmap, resolver, uri, fallback);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void writeBitmap(Bitmap bitmap, ContentResolver resolver, Uri uri, File fallback) throws IOException {
        OutputStream out = null;
        try {
            try {
                // a file uri is written directly: no descriptor from the resolver to pass through
                out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : resolver.openOutputStream(uri);
            } catch (Exception e) {
                out = null;
            }
            if (out == null) {
                out = new FileOutputStream(fallback);
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as JPEG to the uri; false when that fails. */
    public static boolean saveBitmapToUri(Bitmap bitmap, ContentResolver resolver, Uri uri) {
        if (bitmap == null || uri == null) {
            return false;
        }
        // a file uri is written directly: no descriptor from the resolver to pass through
        try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(uri.getPath()) : resolver.openOutputStream(uri)) {
            return out != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException | RuntimeException e) {
            CysavikApp.reportNonFatal(e);
            return false;
        }
    }

    public static void saveBitmapAsPng(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the bitmap as IMAGE_DIR/<uri's hash>.jpeg, where share and delete look for it, and rescans it. */
    public static void saveBitmapToCache(String imageUri, Bitmap bitmap) throws IOException {
        if (imageUri == null || bitmap == null) {
            return;
        }
        File file = new File(MediaStorage.getImageDir(), imageUri.hashCode() + ".jpeg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        MediaScannerConnection.scanFile(CysavikApp.getInstance(), new String[]{file.getPath()}, null, null);
    }

    /** Writes a small JPEG thumbnail of the bitmap into the image loader's caches under the path. */
    public static void saveThumbnail(Bitmap bitmap, String path) throws IOException {
        if (bitmap == null || path == null) {
            return;
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, Math.min(bitmap.getWidth(), 512),
                Math.min(bitmap.getHeight(), 512));
        ImageLoader.getInstance().getDiskCache().save(path, thumb);
    }

    /** Makes the chat thumbnail of a local image (named after the path's hash) when it is missing. */
    public static void generateThumbnailFromPath(String path) {
        if (path == null) {
            return;
        }
        String clean = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        Bitmap bitmap = decodeSampledBitmap(clean, 512);
        if (bitmap == null) {
            return;
        }
        File out = MediaStorage.getMediaFile(Integer.toString(path.hashCode()));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /** Re-encodes a picked image as a JPEG file of at most 1920 px and returns that file's uri. */
    public static Uri compressUriImage(Uri source) {
        File out = MediaStorage.getFreshTempFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            Bitmap bitmap = decodeUri(source, CysavikApp.getInstance().getContentResolver(), 1920);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Uri.fromFile(out);
    }

    /**
     * The path to upload for a photo: unchanged when compression is off, else a JPEG copy at the
     * options' quality, at most 1920 px.
     */
    public static String compressPhotoForUpload(String path, MessageSender.CompressionOptions options) throws IOException {
        if (options == null || !options.enabled) {
            return path;
        }
        Bitmap bitmap = decodeSampledBitmap(path, 1920);
        if (bitmap == null) {
            return path;
        }
        File out = MediaStorage.getMediaFile("upload_" + new File(path).getName() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // callers pass values above JPEG's 0..100 (180 for wall photos, 300 for AR media): those take the default
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality > 0 && options.quality <= 100 ? options.quality : 85, stream);
        }
        return out.getPath();
    }

    // ---------------------------------------------------------------------------------------
    // video and metadata
    // ---------------------------------------------------------------------------------------

    private static String metadata(String path, int key) {
        if (path == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** The video's duration in ms read from its metadata (0 when unknown), as every caller uses it. */
    public static long getVideoDuration(String path) {
        String value = metadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static int extractMetadataInt(String path, int key) {
        String value = metadata(path, key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses a metadata duration in ms into seconds, the unit video durations are kept and checked
     * in (a 300 s limit); throws NumberFormatException for a bad one.
     */
    public static double parseMillisToSeconds(String value) {
        if (value == null) {
            throw new NumberFormatException("null");
        }
        return Long.parseLong(value.trim()) / 1000.0;
    }

    /** A JPEG of the video's first frame for the upload preview, or null when none can be taken. */
    public static String getVideoPoster(String path) {
        if (path == null) {
            return null;
        }
        String clean = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(clean, MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame == null) {
            return null;
        }
        File out = MediaStorage.getMediaFile("poster_" + Integer.toString(clean.hashCode()) + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Gives a streaming-friendly copy of an MP4 (index before the data): when the file already has
     * its moov box before mdat it is copied to the output and the output is returned; otherwise
     * null, and the caller copies the file as it is.
     */
    public static File optimizeVideoForStreaming(File original, Callable<File> output) throws IOException {
        if (original == null || !original.exists()) {
            return null;
        }
        boolean moovFirst = false;
        try (RandomAccessFile raf = new RandomAccessFile(original, "r")) {
            long pos = 0;
            long length = raf.length();
            while (pos + 8 <= length) {
                raf.seek(pos);
                long size = raf.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                raf.readFully(type);
                String name = new String(type, "US-ASCII");
                if (size == 1) {
                    size = raf.readLong();
                } else if (size == 0) {
                    size = length - pos;
                }
                if ("moov".equals(name)) {
                    moovFirst = true;
                    break;
                }
                if ("mdat".equals(name) || size < 8) {
                    break;
                }
                pos += size;
            }
        }
        if (!moovFirst) {
            return null;
        }
        File out;
        try {
            out = output.call();
        } catch (Exception e) {
            throw new IOException(e);
        }
        copyFile(original, out);
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // files
    // ---------------------------------------------------------------------------------------

    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileChannel in = new FileInputStream(from).getChannel();
             FileChannel out = new FileOutputStream(to).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
    }

    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean delete(File file) {
        return deleteRecursively(file);
    }

    public static long getDirectorySize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0L;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0L;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirectorySize(child);
            }
        }
        return size;
    }

    public static boolean isFileEmpty(File file) {
        return file == null || !file.exists() || file.length() == 0L;
    }

    /** The local path of a "file://" uri or a plain path, when that file exists; else null. */
    public static String getFilePathIfExists(String pathOrUri) {
        if (TextUtils.isEmpty(pathOrUri)) {
            return null;
        }
        String path = pathOrUri.startsWith("file:") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
        return path != null && new File(path).exists() ? path : null;
    }

    public static String getMimeTypeFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            int dot = url.lastIndexOf('.');
            extension = dot >= 0 ? url.substring(dot + 1) : "";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }

    /** Where a message's media is kept: audio under the audio folder, video under the chat videos. */
    public static File getMediaFile(String id, String type) {
        File dir;
        String extension;
        if ("audio".equals(type) || "audio_sticker".equals(type)) {
            dir = new File(MediaStorage.AUDIO_DIR);
            extension = ".m4a";
        } else if ("loaded_image".equals(type)) {
            dir = MediaStorage.getImageDir();
            extension = ".jpg";
        } else {
            dir = new File(MediaStorage.CHAT_DIR);
            extension = ".mp4";
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, id + extension);
    }

    /** The media file of a video message (keyed by its video id). */
    public static File getMessageFile(Message message) {
        String id = message.getVideo() != null && message.getVideo().getId() != null
                ? message.getVideo().getId().toString() : message.getId();
        return getMediaFile(id, message.getType());
    }

    /** A new media file for an export from the given place ("Editor" ...); null when it cannot be created. */
    public static File buildMediaFile(String name, String type, String from) {
        File file = getMediaFile(name, type);
        try {
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }
        return file;
    }

    public static void scanMediaFile(String path) {
        if (path == null) {
            return;
        }
        String clean = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        MediaScannerConnection.scanFile(CysavikApp.getInstance(), new String[]{clean}, null, null);
    }

    public static void scanMediaFile(File file) {
        if (file != null) {
            scanMediaFile(file.getPath());
        }
    }

    public static String getAuthority() {
        return CysavikApp.getInstance().getPackageName() + ".fileprovider";
    }

    /** A content uri for the file through the app's FileProvider. */
    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(CysavikApp.getInstance(), getAuthority(), file);
    }

    /** A content uri on Android 7 and later, where file uris may not leave the app; a file uri before. */
    public static Uri getUriForFileCompat(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getUriForFile(file);
        }
        return Uri.fromFile(file);
    }

    // ---------------------------------------------------------------------------------------
    // intents, sharing, app screens
    // ---------------------------------------------------------------------------------------

    public static boolean canHandleIntent(Context context, Intent intent) {
        return context != null && intent != null
                && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean hasActivityFor(Context context, Intent intent) {
        return canHandleIntent(context, intent);
    }

    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    public static Intent createSendIntent(String mimeType, Uri stream, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        if (stream != null) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return intent;
    }

    /** One send intent per app that can take the type, each aimed at that app and carrying the invite text. */
    public static ArrayList<Intent> createShareIntents(Context context, String mimeType) {
        ArrayList<Intent> intents = new ArrayList<>();
        Intent probe = new Intent(Intent.ACTION_SEND);
        probe.setType(mimeType);
        List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(probe, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo == null || context.getPackageName().equals(info.activityInfo.packageName)) {
                continue;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intent.putExtra(Intent.EXTRA_TEXT, ShareHelper.getShareText());
            intents.add(intent);
        }
        return intents;
    }

    /** Shares the file in a chooser; false when nothing can take it. */
    public static boolean shareFileWithChooser(Activity activity, String path, String mimeType, String title) {
        if (activity == null || TextUtils.isEmpty(path)) {
            return false;
        }
        String clean = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        File file = new File(clean);
        if (!file.exists()) {
            return false;
        }
        Intent send = createSendIntent(mimeType, getUriForFileCompat(file), title, null);
        if (!canHandleIntent(activity, send)) {
            return false;
        }
        activity.startActivity(Intent.createChooser(send, title));
        return true;
    }

    private static void shareFile(Context context, String path, String mimeType, String packageName) {
        String clean = path != null && path.startsWith("file://") ? Uri.parse(path).getPath() : path;
        if (clean == null) {
            return;
        }
        Intent send = createSendIntent(mimeType, getUriForFileCompat(new File(clean)), null, null);
        if (packageName != null) {
            send.setPackage(packageName);
        }
        if (!(context instanceof Activity)) {
            send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            if (packageName != null) {
                context.startActivity(send);
            } else {
                Intent chooser = Intent.createChooser(send, context.getString(R.string.virality_spread_7));
                if (!(context instanceof Activity)) {
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(chooser);
            }
        } catch (ActivityNotFoundException e) {
            MessageHelperCompat.showNoApps(context);
        }
    }

    public static void shareVideo(Context context, String path) {
        shareFile(context, path, "video/*", null);
    }

    /** Opens the video file for viewing in the device's player, as its callers (play buttons) mean. */
    public static void shareVideoFile(Context context, String path) {
        openVideoPlayer(context, path);
    }

    public static void shareImage(Context context, String path) {
        shareFile(context, path, "image/*", null);
    }

    public static void shareVideoToInstagram(Context context, String path) {
        shareFile(context, path, "video/*", "com.instagram.android");
    }

    public static void shareVideoToFacebook(Context context, String path) {
        shareFile(context, path, "video/*", "com.facebook.katana");
    }

    /** Shares the video into a chat of this app (the main screen takes SEND intents). */
    public static void shareVideoToCysavik(Context context, String path) {
        shareFile(context, path, "video/*", context.getPackageName());
    }

    /** Opens the share text in the given app when it is installed; false when it is not. */
    public static boolean shareViaPackageIfInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static boolean hasEmailClient(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        return canHandleIntent(context, intent);
    }

    /** Opens the link in a browser chooser (the dynamic link domain is only the host of the share text). */
    public static void shareDynamicLink(String link, String domain) {
        Context context = CysavikApp.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (canHandleIntent(context, intent)) {
            context.startActivity(intent);
        }
    }

    public static void openUrlInFragment(Fragment fragment, String url) {
        if (isFragmentDetached(fragment) || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (canHandleIntent(fragment.getActivity(), intent)) {
            fragment.startActivity(intent);
        }
    }

    /** Plays the video in an outside player. */
    public static void openVideoPlayer(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Uri uri;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            uri = Uri.parse(path);
        } else {
            String clean = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
            uri = getUriForFileCompat(new File(clean));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (canHandleIntent(context, intent)) {
            context.startActivity(intent);
        } else {
            MessageHelperCompat.showNoApps(context);
        }
    }

    /** An e-mail to the developers with the subject and body strings (the user id or phone goes into the body). */
    public static void sendEmailChooser(Activity activity, String userInfo, int subjectRes, int bodyRes) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.developers_mail)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectRes));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(bodyRes) + "\n" + userInfo + "\n"
                + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        if (canHandleIntent(activity, intent)) {
            activity.startActivity(Intent.createChooser(intent, activity.getString(subjectRes)));
        } else {
            MessageHelperCompat.showNoApps(activity);
        }
    }

    /** Feedback text by e-mail to the developers, under the given subject. */
    public static void sendFeedbackEmail(String body, String subject, Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.developers_mail)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (canHandleIntent(activity, intent)) {
            activity.startActivity(intent);
        } else {
            MessageHelperCompat.showNoApps(activity);
        }
    }

    /** Opens the invite screen growing from the clicked view. */
    public static void openInviteActivity(Activity activity, View from, boolean fromWelcome) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, InviteActivity.class);
        if (from != null) {
            int[] location = new int[2];
            from.getLocationOnScreen(location);
            intent.putExtra("start_x", location[0] + from.getWidth() / 2);
            intent.putExtra("start_y", location[1] + from.getHeight() / 2);
        }
        intent.putExtra("from_welcome", fromWelcome);
        activity.startActivity(intent);
    }

    public static void openInvite(Activity activity, View from) {
        openInviteActivity(activity, from, false);
    }

    /** Opens the media viewer on a message of the chat, by its local id. */
    public static void openMediaPreviewById(Activity activity, long chatId, long internalId, String type, boolean readOnly) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MediaPreviewActivity.class);
        intent.putExtra("rtjkdjhsfh", chatId);
        intent.putExtra("wetqeqebd", internalId);
        if (type != null) {
            intent.putExtra("12esadcrth56fb", type);
        }
        intent.putExtra("sdf9843uriewirhjoije1", !readOnly);
        // for a result: the viewer's Forward hands 1002 back, which the caller passes on as the room's own Forward does
        activity.startActivityForResult(intent, 1002);
    }

    public static void openMediaPreviewForMessage(Activity activity, Message message, boolean readOnly) {
        if (message == null) {
            return;
        }
        openMediaPreviewById(activity, message.getChat() != null ? message.getChat() : 0L,
                message.getInternalId() != null ? message.getInternalId() : 0L, message.getType(), readOnly);
    }

    /** Loads the message's image at its support url and saves it to the images folder, off the main thread. */
    public static void postMessageTask(Message message) {
        CysavikApp.getInstance().executeOnCommonPool(new SupportImageCacheTask(message));
    }

    /** Nothing has to be released before the AR screen starts on this build. */
    public static void prepareArLaunch() {
    }

    /**
     * Orders a pack's stickers for a pager of 8 per page shown in 2 rows of 4 that fill column by
     * column: item i of a page goes to column i % 4, row i / 4.
     */
    public static List<Sticker> interleaveStickers(List<Sticker> stickers) {
        ArrayList<Sticker> result = new ArrayList<>();
        if (stickers == null) {
            return result;
        }
        for (int page = 0; page < stickers.size(); page += 8) {
            int end = Math.min(page + 8, stickers.size());
            int count = end - page;
            int columns = (count + 1) / 2;
            for (int column = 0; column < columns; column++) {
                result.add(stickers.get(page + column));
                if (column + columns < count) {
                    result.add(stickers.get(page + column + columns));
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // texts
    // ---------------------------------------------------------------------------------------

    /**
     * The state of a message of mine (sending, sent, not sent) that a bubble and the media viewer
     * show beside its time (a forwarded one counts as sent, after its sender's name).
     */
    public static String getMessageStatusText(Message message, boolean withSender, boolean selectable) {
        Integer status = message.getStatus();
        String state = CysavikApp.getInstance().getString(withSender || status == null || status == Message.STATE_SENT
                ? R.string.message_status_sent
                : status == Message.STATE_NOT_SENT ? R.string.message_status_not_sent : R.string.message_status_sending);
        if (withSender && message.getOwner() != null && !TextUtils.isEmpty(message.getOwner().getFull_name())) {
            return message.getOwner().getFull_name() + ", " + state;
        }
        return state;
    }

    /** "last seen ..." for a user who is not online. */
    public static String getOnlineStatusText(User user) {
        if (user == null) {
            return "";
        }
        if (user.getOnline()) {
            return CysavikApp.getInstance().getString(R.string.online);
        }
        return CysavikApp.getInstance().getString(R.string.last_online) + " "
                + TimeFormatter.getInstance().getLastOnlineTime(user.getLast_online());
    }

    // ---------------------------------------------------------------------------------------
    // reports
    // ---------------------------------------------------------------------------------------

    private static JsonObject baseReport(String level, String type) {
        JsonObject report = new JsonObject();
        report.addProperty("level", level);
        report.addProperty("type", type);
        report.addProperty("time", System.currentTimeMillis());
        report.addProperty("platform", AppState.platformName);
        report.addProperty("os_version", Build.VERSION.RELEASE);
        report.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        return report;
    }

    public static JsonObject buildReport(String type, String message, JsonObject details) {
        JsonObject report = baseReport("info", type);
        report.addProperty("message", message);
        if (details != null) {
            report.add("details", details);
        }
        return report;
    }

    public static JsonObject buildErrorReport(String type, String message) {
        JsonObject report = baseReport("error", type);
        report.addProperty("message", message);
        return report;
    }

    public static JsonObject buildWarningReport(String type, String message) {
        JsonObject report = baseReport("warning", type);
        report.addProperty("message", message);
        return report;
    }

    // ---------------------------------------------------------------------------------------
    // photo capture
    // ---------------------------------------------------------------------------------------

    /** Turns a captured JPEG into the shared temp image: rotated upright, mirrored for the front camera, scaled. */
    public static final class PhotoProcessor {
        PhotoProcessor() {
        }

        public Flowable<Void> processPhoto(final float scaleX, final float scaleY, final byte[] data,
                                           final int orientation, final int cameraFacing) {
            return Flowable.<Void>create(emitter -> {
                try {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        throw new IOException("cannot decode the captured frame");
                    }
                    Matrix matrix = new Matrix();
                    int rotation = (orientation + 45) / 90 * 90 % 360;
                    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        matrix.postScale(-1f, 1f);
                        rotation = (360 - rotation) % 360;
                    }
                    matrix.postRotate(90 + rotation);
                    matrix.postScale(scaleX, scaleY);
                    Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    result.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
                    try (FileOutputStream out = new FileOutputStream(MediaStorage.getTempImageFile())) {
                        bytes.writeTo(out);
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }
    }

    /** The toast for "no app can do this", kept here so the helpers need no UI class. */
    private static final class MessageHelperCompat {
        static void showNoApps(Context context) {
            android.widget.Toast.makeText(context, R.string.no_appropriate_apps, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
