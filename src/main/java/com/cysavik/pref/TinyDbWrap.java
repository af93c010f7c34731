/*
 * Provides one process-wide store for app settings, counters, session data and the auth token on
 * top of TinyDb, reached through the single instance held by TinyDbHolder. Most typed getters
 * first look in the extras map shared through Attributes.Holder and, on a miss, read
 * SharedPreferences and cache the result there. The put methods write that cache and then the
 * store, so later reads in the process come from memory. Strings pass through the cipher from
 * CipherCache, encrypted on write and decrypted on read, while ints, longs, booleans, doubles and
 * long lists are stored as plain values. Cache and store access is serialized on one private lock,
 * and clearAll resets the cache, the cached token, the timestamp, the ciphers and the whole store
 * together.
 */
package com.cysavik.pref;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.cysavik.api.ApiUtils;
import com.cysavik.api.adapter.ChatterAdapter;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Chat;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.exception.ApiIncorrectTokenException;
import com.cysavik.model.Attributes;
import com.cysavik.util.AppUtils;
import com.cysavik.util.contacts.ContactSyncer;
import com.cysavik.util.crypt.CipherCache;
import com.cysavik.util.crypt.DesCipher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

public final class TinyDbWrap {

    /**
     * Guards the shared extras cache and the store together; Java monitors are reentrant, so a
     * method such as setFlagIfAbsent can call other locked methods while holding it.
     */
    private final Object lock = new Object();

    /**
     * Set in the constructor from the application context; getBoolean and putInt test it for null,
     * while the other accessors use it directly.
     */
    public TinyDb tinyDb;

    /**
     * Runs once, when TinyDbHolder is first initialized, so the application instance must already
     * exist by the first getInstance call.
     */
    private TinyDbWrap() {
        if (tinyDb == null) {
            tinyDb = new TinyDb(CysavikApp.getInstance().getApplicationContext());
        }
    }

    /**
     * Returns true only to the first caller that finds the flag unset, because the check and the
     * write happen under one hold of the lock. Example: absent key writes true and returns true,
     * and a second call returns false until the key is removed or cleared.
     */
    public final boolean setFlagIfAbsent(String key) {
        synchronized (lock) {
            if (!getBoolean(key, false)) {
                putBoolean(key, true);
                return true;
            }
            return false;
        }
    }

    /**
     * Stored encrypted through putString, so it also lands in the cache; checkTokenChanged
     * compares against this value.
     */
    public static void setSecretPart(String part) {
        final TinyDbWrap tinyDbWrap = TinyDbHolder.getInstance();
        tinyDbWrap.putString("dfs98as9dfn8s98fnsndf9nf32", part);
    }

    public static String getSecretPart() {
        return TinyDbHolder.getInstance().getString("dfs98as9dfn8s98fnsndf9nf32", "");
    }

    /**
     * An absent counter reads as 0, so the first call stores and returns -1, and a stored 5
     * becomes 4. The new value is committed synchronously rather than applied.
     */
    public final long decrementCounter() {
        long decrementCounter = getLong("sqpimndsddetf9df8736", 0) - 1;
        putLongCommit("sqpimndsddetf9df8736", decrementCounter);
        return decrementCounter;
    }

    /**
     * Compares the value remembered under its own key with the current secret part. It reports a
     * change, and remembers the current part, when nothing was remembered, when the two differ, or
     * when the remembered value ends with "?r0"; a value with that suffix therefore makes every
     * call return true.
     */
    public static boolean checkTokenChanged() {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        final String secretPart = instance.getString("sdfghjklkdfbgfghjn52", "");

        if (TextUtils.isEmpty(secretPart) || (!secretPart.equals(getSecretPart()) || secretPart.endsWith("?r0"))) {
            instance.putString("sdfghjklkdfbgfghjn52", getSecretPart());
            return true;
        }
        return false;
    }

    /**
     * A null id is stored as 0, and getStoredId turns 0 back into null, so an id of 0 reads back
     * as absent.
     */
    public final void setStoredId(@Nullable Long id) {
        if (id == null) {
            id = 0l;
        }
        putLong("-re09w-0er-w09er-0w9er53", id);
    }

    /** The signed-in user's id, stored with the session at sign-in; 0 when none. */
    public final void setUserId(long id) {
        putLong("current_user_id", id);
    }

    public final long getUserId() {
        return getLong("current_user_id", 0);
    }

    /** The signed-in user's birthday (ms) and gender as last saved by the profile editor; 0 / "" when none. */
    public final void saveBirthday(@Nullable Long birthday) {
        putLong("current_user_birthday", birthday == null ? 0 : birthday);
    }

    public final void saveGender(@Nullable String gender) {
        putString("current_user_gender", gender == null ? "" : gender);
    }

    public final String getGender() {
        return getString("current_user_gender", "");
    }

    /** Null when no birthday was saved. */
    @Nullable
    public final Long getBirthday() {
        // A birthday saved as exactly 0 ms also reads back as null, since saveBirthday maps null
        // to that same 0.
        long birthday = getLong("current_user_birthday", 0);
        return birthday == 0 ? null : birthday;
    }

    public final Long getStoredId() {
        Long id = getLong("-re09w-0er-w09er-0w9er53", 0);
        if (id == 0) {
            id = null;
        }
        return id;
    }

    /**
     * Null is stored as the empty string, and getOptionalString maps the empty string back to
     * null, so an empty value and no value look the same on read.
     */
    public final void setOptionalString(@Nullable String value) {
        if (value == null) {
            value = "";
        }
        putString("d0sf8s6f87s6d78f6s89df54", value);
    }

    public final String getOptionalString() {
        String rawString = getString("d0sf8s6f87s6d78f6s89df54", "");
        return "".equals(rawString) ? null : rawString;
    }

    /**
     * Rebuilds the saved chatter list from JSON on every call without using the extras cache.
     * Returns null when nothing is stored or when parsing throws, the exception only being
     * printed.
     */
    @Nullable
    public final List<Chatter> getChatters() {
        final String storedSubscrString = getString("f0s9d0f98s0df890sd89", "");
        List<Chatter> chatters = null;
        if (!TextUtils.isEmpty(storedSubscrString)) {
            List<Chatter> subchatters;
            try {
                // ChatterAdapter is registered for the element type, so each Chatter in the JSON
                // array is read by it rather than by Gson's reflection.
                subchatters = new GsonBuilder().registerTypeAdapter(Chatter.class, new ChatterAdapter()).create().fromJson(storedSubscrString, ChatterList.class);
                chatters = subchatters;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return chatters;
    }

    public static TinyDbWrap getInstance() {
        return TinyDbHolder.getInstance();
    }

    /**
     * The JVM creates the instance when this class is first initialized, which happens on the
     * first getInstance call, and class initialization makes that creation thread-safe.
     */
    public static final class TinyDbHolder {
        private static final TinyDbWrap instance = new TinyDbWrap();

        private TinyDbHolder() {
        }

        public static TinyDbWrap getInstance() {
            return instance;
        }
    }

    /**
     * The whole lookup sits in a try, so a cached entry of another type (the Integer cast fails)
     * or a stored entry of another type makes it return def instead of throwing. On a miss the
     * stored value, or def if absent, is cached, so a later call with a different def still gets
     * the first result.
     */
    public final int getInt(String key, int def) {
        try {
            synchronized (lock) {
                if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                    return (Integer) Attributes.Holder.getInstance().extras.get(key);
                } else {
                    int value = tinyDb.prefs.getInt(key, def);
                    Attributes.Holder.getInstance().extras.put(key, value);
                    return value;
                }
            }
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Without a store the write is skipped and reported, and the cache is left unchanged as well.
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public final void putInt(String key, int val) {
        synchronized (lock) {
            if (tinyDb != null) {
                Attributes.Holder.getInstance().extras.put(key, val);
                tinyDb.prefs.edit().putInt(key, val).apply();
            } else {
                CysavikApp.reportNonFatal(new NullPointerException("mTinyDB == null"));
            }
        }
    }

    /**
     * After the first read of a key the value comes from the cache. Only the store read is
     * guarded; if it throws, the error is reported and nothing is cached, so the next call tries
     * the store again.
     */
    public final long getLong(String key, long def) {
        synchronized (lock) {
            if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                return (Long) Attributes.Holder.getInstance().extras.get(key);
            } else {
                long value = 0;
                try {
                    value = tinyDb.getLong(key, def);
                    Attributes.Holder.getInstance().extras.put(key, value);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
                return value;
            }
        }
    }

    public final void putLong(String key, long val) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, val);
            tinyDb.prefs.edit().putLong(key, val).apply();
        }
    }

    /**
     * Doubles are kept as plain decimal strings, not encrypted; TinyDb.getDouble yields 0 for an
     * absent key or unparsable text, and that 0 is cached like any other result.
     */
    public final double getDouble(String key) {
        synchronized (lock) {
            if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                return (Double) Attributes.Holder.getInstance().extras.get(key);
            } else {
                double value = 0;
                try {
                    value = tinyDb.getDouble(key);
                    Attributes.Holder.getInstance().extras.put(key, value);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
                return value;
            }
        }
    }

    /**
     * String.valueOf gives the decimal text, e.g. 1.5 is stored as "1.5", which getDouble parses
     * back.
     */
    public final void putDouble(String key, double val) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, val);
            tinyDb.putString(key, String.valueOf(val));
        }
    }

    public final String getString(String key) {
        return getString(key, "");
    }

    /**
     * A null def is replaced by "" first. The store default is the encrypted def, so decrypting
     * the result gives back def when the key is absent, and a null from decryption also falls back
     * to def. The result is cached, so the def of the first call for a key holds for the rest of
     * the process.
     */
    public final String getString(String key, String def) {
        synchronized (lock) {
            if (def == null) {
                def = "";
            }

            if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                return (String) Attributes.Holder.getInstance().extras.get(key);
            } else {
                String value = (CipherCache.InstanceHolder.getInstance().getCipher().decrypt(
                        tinyDb.getString(key,
                                CipherCache.InstanceHolder.getInstance().getCipher().encrypt(def))));

                if (value == null) {
                    value = def;
                }

                Attributes.Holder.getInstance().extras.put(key, value);
                return value;
            }
        }
    }

    /**
     * The cache keeps the plain value while the store gets the ciphertext, so reads within the
     * process skip decryption.
     */
    public final void putString(String key, String val) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, val);
            tinyDb.putString(key, CipherCache.InstanceHolder.getInstance().getCipher().encrypt(val));
        }
    }

    /**
     * With no store this returns false regardless of def and caches nothing.
     */
    public final boolean getBoolean(String key, boolean def) {
        synchronized (lock) {
            if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                return (Boolean) Attributes.Holder.getInstance().extras.get(key);
            } else if (tinyDb == null) {
                return false;
            } else {
                boolean value = tinyDb.prefs.getBoolean(key, def);
                Attributes.Holder.getInstance().extras.put(key, value);
                return value;
            }
        }
    }

    public final boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public final void putBoolean(String key, boolean val) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, val);
            tinyDb.prefs.edit().putBoolean(key, val).apply();
        }
    }

    /**
     * Always writes true, whatever was stored, and commits synchronously, returning whether the
     * write reached disk; the cache is updated even when the commit fails.
     */
    public final boolean putBooleanCommit(String key) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, true);
            return tinyDb.prefs.edit().putBoolean(key, true).commit();
        }
    }

    /**
     * Like putLong, but commits synchronously and returns the commit result; decrementCounter
     * relies on this.
     */
    private boolean putLongCommit(String key, long val) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, val);
            return tinyDb.prefs.edit().putLong(key, val).commit();
        }
    }

    /**
     * A miss reads through TinyDb, where an absent key gives an empty list, and that list is
     * cached.
     */
    public final ArrayList<Long> getLongList(String key) {
        synchronized (lock) {
            if (Attributes.Holder.getInstance().extras.containsKey(key)) {
                return (ArrayList<Long>) Attributes.Holder.getInstance().extras.get(key);
            } else {
                ArrayList<Long> value = tinyDb.getLongList(key);
                Attributes.Holder.getInstance().extras.put(key, value);
                return value;
            }
        }
    }

    /**
     * The caller's list object goes into the cache as is, so getLongList for this key returns that
     * same object until the entry is replaced, removed or cleared.
     */
    public final void putLongList(String key, List<Long> list) {
        synchronized (lock) {
            Attributes.Holder.getInstance().extras.put(key, list);
            tinyDb.putLongList(key, list);
        }
    }

    /**
     * Checks only the store, without the lock or the cache; values written through the put methods
     * show up here at once because apply() updates the in-memory preferences before the disk
     * write.
     */
    public final boolean contains(String key) {
        return tinyDb.prefs.contains(key);
    }

    /** Removes the key; the removal is committed and its result returned. */
    public final boolean remove(String key) {
        synchronized (lock) {
            // The cache entry goes first so the next read of the key falls through to the store.
            Attributes.Holder.getInstance().extras.remove(key);
            return tinyDb.prefs.edit().remove(key).commit();
        }
    }

    /**
     * Resets the shared in-memory state along with the store: cached token, timestamp, extras and
     * cached ciphers, then commits an empty store and returns whether that succeeded.
     */
    public final boolean clearAll() {
        synchronized (lock) {
            Attributes.Holder.getInstance().key = null;
            Attributes.Holder.getInstance().timestamp = 0;
            Attributes.Holder.getInstance().extras.clear();
            final CipherCache cipherCache = CipherCache.InstanceHolder.getInstance();
            if (cipherCache.ciphers != null) {
                cipherCache.ciphers.clear();
            }
            return tinyDb.prefs.edit().clear().commit();
        }
    }

    /**
     * Lazily loads the timestamp from the store into the shared holder; 0 doubles as "not loaded",
     * so a stored 0 is read from the store again on each call.
     */
    public final long getTimestamp() {
        synchronized (lock) {
            if (Attributes.Holder.getInstance().timestamp == 0) {
                Attributes.Holder.getInstance().timestamp = tinyDb.getLong("kgdkjng", 0);
            }
            return Attributes.Holder.getInstance().timestamp;
        }
    }

    /**
     * Sets the holder field and commits the store synchronously; the commit result is discarded.
     */
    public final void setTimestamp(long timestamp) {
        synchronized (lock) {
            Attributes.Holder.getInstance().timestamp = timestamp;
            tinyDb.prefs.edit().putLong("kgdkjng", timestamp).commit();
        }
    }

    /**
     * Builds the token from two encrypted parts on first use and caches it in the holder's key.
     * With both parts empty it reports, with the last contact-sync error as the cause if there is
     * one, and returns "". If one part fails ApiUtils.isNotBlank it reports only the lengths and
     * returns "". Otherwise the trimmed parts are joined and cached, e.g. "a" and "bc1" give
     * "abc1".
     */
    @NonNull
    public final String getAuthToken(boolean reportError) {
        synchronized (lock) {
            String key = Attributes.Holder.getInstance().key;
            if (key == null || key.isEmpty()) {
                final DesCipher cipher = CipherCache.InstanceHolder.getInstance().getCipher();
                // The encrypted empty string serves as the store default, so an absent part
                // decrypts to "".
                final String defVal = cipher.encrypt("");
                final String onePart = cipher.decrypt(tinyDb.getString("fsg86jhjh76n", defVal));
                final String twoPart = cipher.decrypt(tinyDb.getString("8495760934903fg", defVal));
                if (TextUtils.isEmpty(onePart) && TextUtils.isEmpty(twoPart)) {
                    if (reportError) {
                        final Exception lastError = ContactSyncer.SyncerHolder.getInstance().lastError;
                        CysavikApp.reportNonFatal(lastError != null ? new ApiIncorrectTokenException("Token is empty", lastError) : new ApiIncorrectTokenException("Token is empty"));
                    }
                    return "";
                } else {
                    if (!ApiUtils.isNotBlank(onePart) || !ApiUtils.isNotBlank(twoPart)) {
                        if (reportError) {
                            // only the lengths are reported so the token itself never reaches the crash log
                            CysavikApp.reportNonFatal(new ApiIncorrectTokenException("onePart length = " + (TextUtils.isEmpty(onePart) ? 0 : onePart.length()) + " twoPart length = " + (TextUtils.isEmpty(twoPart) ? 0 : twoPart.length())));
                        }
                        return "";
                    } else {
                        Attributes.Holder.getInstance().key = onePart.trim() + twoPart.trim();
                    }
                }
                key = Attributes.Holder.getInstance().key;
            }
            if (ApiUtils.isNotBlank(key)) {
                return key;
            }
        }
        // Reached when the cached or rebuilt token fails ApiUtils.isNotBlank; the report is made
        // after the lock is released.
        if (reportError) {
            CysavikApp.reportNonFatal(new ApiIncorrectTokenException("api request called with incorrect token"));
        }
        return "";
    }

    /**
     * Null or empty tokens are rejected before any state changes. The full token is cached first,
     * then the first character and the rest are encrypted and committed under two keys, e.g.
     * "abc123" becomes "a" and "bc123". The second write runs only if the first succeeded, true
     * means both commits succeeded, and the cached token stays either way.
     */
    public final boolean setAuthToken(String token) {
        if (token == null || token.length() <= 0) {
            return false;
        }
        synchronized (lock) {
            Attributes.Holder.getInstance().key = token;
            boolean writeResult = tinyDb.putStringCommit("fsg86jhjh76n", CipherCache.InstanceHolder.getInstance().getCipher().encrypt(token.substring(0, 1)));
            return writeResult && tinyDb.putStringCommit("8495760934903fg", CipherCache.InstanceHolder.getInstance().getCipher().encrypt(token.substring(1)));
        }
    }

    /**
     * Builds a per-id key by appending the id, e.g. id 42 gives the prefix followed by "42"; an id
     * never written reads as true.
     */
    public final boolean getFlagForId(long id) {
        return getBoolean("sdfpsdfjweofdgpdr1" + id, true);
    }

    /**
     * Stores the value encrypted and sets the companion flag to true in the same call.
     */
    public final void saveReferrer(String valueA) {
        putString("gfftershkvb", valueA);
        putBoolean("f878f6d0s89df5s4s6f87s55", true);
    }

    /**
     * Here and in the similar getters below, -1 marks a value that was never stored.
     */
    public final long getNotificationsMutedUntil() {
        return getLong("mmmhgffda", -1l);
    }

    /**
     * The first call with no stored time saves the current time in ms, and later calls return that
     * same moment. Because -1 is the sentinel, a stored -1 would be overwritten.
     */
    public final long getOrInitTime() {
        if (getLong("r0009hbgkbkrj75e", -1) == -1) {
            putLong("r0009hbgkbkrj75e", Calendar.getInstance().getTimeInMillis());
        }
        return getLong("r0009hbgkbkrj75e", -1);
    }

    public final long getInviteTime() {
        return getLong("hfjh674mfnsjnfa", -1);
    }

    /**
     * Reads the chat id list straight from TinyDb, bypassing the cache and the cipher, and counts
     * distinct entries through a TreeSet: 3,5,3 counts as 2 and an absent list as 0.
     */
    public final int getChatCount() {
        ArrayList<Integer> chatList = tinyDb.getIntList("fhkjfhbdjklkskh");
        return new TreeSet<>(chatList).size();
    }

    /**
     * Tutor chats count as listed without touching the store; other chats are looked up in the
     * stored id list.
     */
    public final boolean isChatInList(@NonNull Chat chat) {
        if (chat.isTutorChat()) {
            return true;
        }
        ArrayList<Long> chatList = tinyDb.getLongList("fhkjfhbdjklkskh");

        final TreeSet<Long> chatSet;
        chatSet = new TreeSet<>(chatList);
        return chatSet.contains(chat.getId());
    }

    /**
     * Appends the id only when isChatInList reports it missing, so a tutor chat is never added;
     * reading and writing go through TinyDb directly, outside the extras cache.
     */
    public final void addChatToList(@NonNull Chat chat) {
        if (!isChatInList(chat)) {
            ArrayList<Long> chatList = tinyDb.getLongList("fhkjfhbdjklkskh");
            chatList.add(chat.getId());
            tinyDb.putLongList("fhkjfhbdjklkskh", chatList);
        }
    }

    public final long getLastContactsSyncTime() {
        return getLong("hdfknvsdfn887784", -1);
    }

    /**
     * The store is written only on the first call that finds the flag unset.
     */
    public final void markNewUsersFound() {
        if (!getBoolean("lkfjglkdj2glklksgj5986", false)) {
            putBoolean("lkfjglkdj2glklksgj5986", true);
        }
    }

    public final long getLastPhonesSentTime() {
        return getLong("asfhffbbrt84", -1);
    }

    public final long getSpreadStoreOpenCount() {
        return getLong("sdgok25scipaaqq", -1);
    }

    /**
     * Clamps the stored height into the range from keyboard_height up to max_keyboard_height, both
     * in pixels from getDimension. With, say, 200 and 400: stored 0 gives 200, 300 stays 300 and
     * 500 gives 400.
     */
    public final int getPortraitKeyboardHeight() {
        final int keyboardH = getInt("dfjdflakfjoqei", 0);

        int maxKeyboardH = keyboardH < CysavikApp.getInstance().getResources().getDimension(R.dimen.max_keyboard_height) ? keyboardH : (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.max_keyboard_height);
        int minKeyboardH = maxKeyboardH < (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.keyboard_height) ? (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.keyboard_height) : maxKeyboardH;
        return minKeyboardH;
    }

    /**
     * Nothing stored returns keyboard_height; otherwise the result is the smallest of the stored
     * value, max_keyboard_height and keyboard_height. With, say, 200 and 400: stored 150 stays 150
     * and 300 gives 200.
     */
    public final int getLandscapeKeyboardHeight() {
        final int keyboardH = getInt("rieopiterptgtrhk", 0);

        if (keyboardH == 0) {
            return (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.keyboard_height);
        } else {
            int maxKeyboardH = keyboardH < CysavikApp.getInstance().getResources().getDimension(R.dimen.max_keyboard_height) ? keyboardH : (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.max_keyboard_height);
            int minKeyboardH = maxKeyboardH < (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.keyboard_height) ? maxKeyboardH : (int) CysavikApp.getInstance().getResources().getDimension(R.dimen.keyboard_height);
            return minKeyboardH;
        }
    }

    /**
     * An absent country falls back to the device country, which is then cached for the rest of the
     * process like any other read.
     */
    public final String getCountry() {
        return getString("dmmvleoriogladgl", AppUtils.getDeviceCountry(CysavikApp.getInstance()));
    }

    public final void setCountry(String countryCode) {
        putString("dmmvleoriogladgl", countryCode);
    }

    /**
     * A null list removes the key; otherwise only the pack ids are saved, in list order.
     */
    public final void setStickerOrder(List<StickerPack> packs) {
        if (packs == null) {
            remove("asdkfersdfskgbomioqwe");
        } else {
            ArrayList<Long> orderList = new ArrayList<>();
            for (int i = 0; i < packs.size(); i++) {
                StringBuilder append = new StringBuilder("save order ").append(packs.get(i).getId());
                orderList.add(packs.get(i).getId());
            }
            putLongList("asdkfersdfskgbomioqwe", orderList);
        }
    }

    /**
     * Falls back to a new list holding only 2 when nothing is saved; that fallback is not written
     * to the store.
     */
    public final ArrayList<Long> getStickerOrder() {
        ArrayList<Long> longList = getLongList("asdkfersdfskgbomioqwe");
        if (longList == null || longList.isEmpty()) {
            longList = new ArrayList<>();
            longList.add(2L);
        }
        return longList;
    }

    /**
     * Prefers the list under a second key and falls back to getStickerOrder, and through it to the
     * single-entry default.
     */
    public final ArrayList<Long> getStickerOrderOrDefault() {
        ArrayList<Long> longList = getLongList("lcvsdpqowjeiodpbvfpkzxjqw");
        if (longList == null || longList.isEmpty()) {
            return getStickerOrder();
        } else {
            return longList;
        }
    }

    /**
     * Same fallback to a new list holding only 2 as getStickerOrder, but for its own key.
     */
    public final ArrayList<Long> getStickerOrderB() {
        ArrayList<Long> orderList = getLongList("asdmciureubuwhoemdce12333");
        if (orderList == null || orderList.isEmpty()) {
            orderList = new ArrayList<>();
            orderList.add(2L);
            return orderList;
        } else {
            return orderList;
        }
    }

    /**
     * A null list removes the key, so the next getStickerOrderB returns the default again.
     */
    public final void setStickerOrderB(ArrayList<Long> packs) {
        if (packs == null) {
            remove("asdmciureubuwhoemdce12333");
        } else {
            putLongList("asdmciureubuwhoemdce12333", packs);
        }
    }

    public static long getInviteCounter() {
        return TinyDbHolder.getInstance().getInt("asfadcoorlglspw", 0);
    }

    /**
     * Возвращает зачение инкрементированному на 1
     */
    public final int incrementCounter(String counterKey) {
        // An absent counter starts from 0, so the first call stores and returns 1.
        final int counter = getInt(counterKey, 0) + 1;
        putInt(counterKey, counter);
        return counter;
    }

    /**
     * These tutor and pending-media setters store their values encrypted through putString, which
     * also fills the cache.
     */
    public static void setTutorState(String valueG) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putString("jdopkqwek;dsfbgygrtgbjoijgenk[qpw", valueG);
    }

    public static String getTutorScreen() {
        return TinyDbHolder.getInstance().getString("jdopkqwek;dsfbgygrtgbjoijgenk[qpw", "");
    }

    public static void setTutorReturnState(String valueI) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putString("ap[wl[lrewpohemgsdF:>jyt[ojpt", valueI);
    }

    /**
     * Shares its key with setValueK, so it returns whatever that setter last stored, 0 by default.
     */
    public static int getTestGroup() {
        return TinyDbHolder.getInstance().getInt("jiorejgx;dvkoergkoihtjgtiotu4jgio", 0);
    }

    public static void setValueK(int valueK) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putInt("jiorejgx;dvkoergkoihtjgtiotu4jgio", valueK);
    }

    public static void setPendingVideoName(String valueL) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putString("jewifwoefjbtuhgouposv,sdpovkpmit", valueL);
    }

    public static void setPendingAudioId(String valueM) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putString("ieorjgomndfovnodbnumxzckmjkiungiuehvnosdjv", valueM);
    }

    public static void setTutorResumeInfo(String valueN) {
        final TinyDbWrap instance = TinyDbHolder.getInstance();
        instance.putString("oeiwjfmfklgbmklmxcbhjbhdfsjpr,lk,opdsfjhof", valueN);
    }

    /** How the settings screen asked the tutor to start ("start" or "start-menu"). */
    public static void setTutorStartMode(String mode) {
        TinyDbHolder.getInstance().putString("tutor_start_mode", mode);
    }

    public static String getTutorStartMode() {
        return TinyDbHolder.getInstance().getString("tutor_start_mode", "");
    }

    public static void setTutorStep(String step) {
        TinyDbHolder.getInstance().putString("tutor_step", step);
    }

    public static String getTutorStep() {
        return TinyDbHolder.getInstance().getString("tutor_step", "");
    }

    /**
     * Kept as a plain int, unlike the tutor strings above, which are encrypted.
     */
    public static void setTutorCounter(int counter) {
        TinyDbHolder.getInstance().putInt("tutor_counter", counter);
    }

    public static int getTutorCounter() {
        return TinyDbHolder.getInstance().getInt("tutor_counter", 0);
    }

    /** When the last chat sync got its messages (ms); 0 when never. */
    public final long getLastSyncTime() {
        return getLong("last_chat_sync_time", 0);
    }

    public final void setLastSyncTime(long time) {
        putLong("last_chat_sync_time", time);
    }

    /** The stored height of the screen area (px); the display height when none was stored. */
    public final int getScreenHeight() {
        // The display height is only the default; once read it is cached, so later display changes
        // are not seen until the entry is replaced or cleared.
        return getInt("screen_height", CysavikApp.getInstance().getResources().getDisplayMetrics().heightPixels);
    }

    public final void setScreenHeight(int height) {
        putInt("screen_height", height);
    }

    /** True when the saved QR code image was made for another share URL than the current one. */
    public final boolean isQrCodeOutdated() {
        // An absent stored URL reads as "", so it counts as outdated unless the current share
        // URL's text is empty.
        return !getString("qr_code_url", "").equals(String.valueOf(CysavikApp.getInstance().getShareUrl()));
    }

    public final void setQrCodeUrl(String url) {
        putString("qr_code_url", url);
    }

    /** Blocks until every pending write has reached the store. */
    public final void flush() {
        synchronized (lock) {
            // Holding the lock keeps other wrapper writes from being queued while the empty commit
            // waits.
            tinyDb.prefs.edit().commit();
        }
    }

    /**
     * A concrete subclass fixes the element type to Chatter, which lets Gson read a JSON array
     * into it from the class alone, with no TypeToken.
     */
    public static class ChatterList extends ArrayList<Chatter> {

    }
}
