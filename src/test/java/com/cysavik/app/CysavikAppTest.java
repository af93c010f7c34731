package com.cysavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.profile.presentation.ui.ProfileChangingActivity;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.cysavik.database2.Chat;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CysavikAppTest {

    /** onCreate hands onDelayedStartup to the common pool, and it runs to its last steps. */
    @Test
    public void delayedStartupRunsToItsEnd() throws Exception {
        // its last step comes after the time formatter, fonts and user socket steps: none threw
        assertTrue(DelayedStartup.await());
        assertEquals(815, TinyDbWrap.TinyDbHolder.getInstance().getInt("wwqssssdjrlsc", 0));
        assertEquals(29, TinyDbWrap.TinyDbHolder.getInstance().getInt("kkjhggfyrudhdbb", 0));
        // its fonts step loaded the three faces from the assets, not the system's fallback
        com.cysavik.util.AppFonts fonts = com.cysavik.util.AppFonts.getInstance();
        assertFalse(fonts.lightTypeface == android.graphics.Typeface.SANS_SERIF || fonts.regularTypeface == android.graphics.Typeface.SANS_SERIF
                || fonts.mediumTypeface == android.graphics.Typeface.DEFAULT_BOLD);
    }

    /** The translated day words are literal text in the formats, not pattern letters. */
    @Test
    public void timeFormatterKeepsTranslatedWordsLiteral() {
        long now = System.currentTimeMillis();
        TimeFormatter formatter = TimeFormatter.getInstance();
        assertTrue(formatter.getLastOnlineTime(now).startsWith("Today "));
        assertTrue(formatter.getCallTime(now).startsWith("Today "));
        assertTrue(formatter.getPhotoFormatTime(now).contains(" at "));
    }

    /** A last online time or a call on this day a year ago shows its date, not Today. */
    @Test
    public void timeFormatterDatesTheSameDayLastYear() {
        java.util.Calendar then = java.util.Calendar.getInstance();
        int day = then.get(java.util.Calendar.DAY_OF_YEAR);
        then.add(java.util.Calendar.YEAR, -1);
        then.set(java.util.Calendar.DAY_OF_YEAR, day);
        TimeFormatter formatter = TimeFormatter.getInstance();
        assertFalse(formatter.getLastOnlineTime(then.getTimeInMillis()).startsWith("Today "));
        assertFalse(formatter.getCallTime(then.getTimeInMillis()).startsWith("Today "));
    }

    /** A time from the last minute of the day before yesterday shows its date, not Yesterday. */
    @Test
    public void timeFormatterDatesTheDayBeforeYesterday() {
        TimeFormatter formatter = TimeFormatter.getInstance();
        long time = formatter.getLastDayTimestamp(System.currentTimeMillis()) - TimeFormatter.DAY - TimeFormatter.MINUTE;
        assertFalse(formatter.getDate(time, java.util.Locale.ENGLISH).equals("Yesterday"));
    }

    /** The data wipe of sign-out empties the chat store and, when asked, the preferences. */
    @Test
    public void clearAllDataWipesChatsAndPreferences() {
        DelayedStartup.await();
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(new Chat(42L));
        TinyDbWrap.TinyDbHolder.getInstance().putString("gfftershkvb", "17");
        CysavikApp.clearAllData(false);
        assertEquals(0L, CacheDatabase2.getCallbacks().getChatDao().count());
        assertEquals("17", TinyDbWrap.TinyDbHolder.getInstance().getString("gfftershkvb", ""));
        CysavikApp.clearAllData(true);
        assertFalse(TinyDbWrap.TinyDbHolder.getInstance().contains("gfftershkvb"));
    }

    /** The data wipe of sign-out empties the image cache, not the app's own files (the image cache's folder is the cache dir). */
    @Test
    public void clearAllDataKeepsTheAppsFiles() throws Exception {
        DelayedStartup.await();
        File own = new File(CysavikApp.getInstance().getFilesDir(), "kept.txt");
        java.nio.file.Files.write(own.toPath(), new byte[]{1, 2, 3});
        CysavikApp.clearAllData(false);
        assertTrue("the app's files survive sign-out", own.exists());
    }

    /** A non-fatal error goes to the crash reporter that onCreate started. */
    @Test
    public void reportNonFatalReachesCrashReporter() throws Exception {
        RuntimeException error = new RuntimeException("probe");
        CysavikApp.reportNonFatal(error);
        Field logged = com.crashlytics.android.Crashlytics.class.getDeclaredField("LOGGED");
        logged.setAccessible(true);
        assertTrue(((java.util.List<?>) logged.get(null)).contains(error));
    }

    /** Sign-out removes the app's Android account (the one the address-book sync runs
     *  under) and no other; the rest of logoutUser ends in System.exit and can't run here. */
    @Test
    public void signOutRemovesOnlyTheAppsAccount() {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(CysavikApp.getInstance());
        accounts.addAccountExplicitly(new android.accounts.Account("Cysavik", "com.cysavik.messenger"), null, null);
        accounts.addAccountExplicitly(new android.accounts.Account("someone", "org.example.mail"), null, null);
        CysavikApp.removeAccounts();
        assertEquals(0, accounts.getAccountsByType("com.cysavik.messenger").length);
        assertEquals(1, accounts.getAccountsByType("org.example.mail").length);
    }

    /** The image loader set up at the start shows my avatar rounded, fading in (the profile edit screen). */
    @Test
    public void avatarShowsRoundedAndFadesIn() throws Exception {
        long me = TestServer.get().userIdOf(TestServer.signIn("+15550000101"));
        File picture = new File(CysavikApp.getInstance().getCacheDir(), "my-avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ApiService api = ApiService.getInstance();
        api.addAvatar(api.uploadImageFile(picture.getPath()).get("url").getAsString());
        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(api.getUser(me));

        ProfileChangingActivity screen = Robolectric.buildActivity(ProfileChangingActivity.class).setup().visible().get();
        ImageView avatar = screen.findViewById(R.id.avatar_change_profile);
        com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor(
                () -> avatar.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
        // the fade-in ran on the view (Robolectric plays view animations at once and keeps them listed)
        assertTrue(org.robolectric.Shadows.shadowOf(avatar).getAnimations().stream().anyMatch(a -> a instanceof AlphaAnimation));
    }
}
