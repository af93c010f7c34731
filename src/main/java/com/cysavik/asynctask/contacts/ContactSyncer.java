package com.cysavik.asynctask.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.NetworkFailException;
import com.cysavik.api.exception.RetrofitException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.PhoneContactDao;
import com.cysavik.database2.User;
import com.cysavik.database2.UserDao;
import com.cysavik.database2.UserLocalName;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.model.blacklist.ListHolder;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.contacts.ContactBatcher;

import de.greenrobot.dao.DaoException;
import de.greenrobot.event.EventBus;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ContactSyncer {

    public static Flowable<ListHolder> observeSync(final boolean forceSync) {
        return Flowable.create( e -> runSync(forceSync, e), BackpressureStrategy.BUFFER);
    }

    private static boolean syncing;
    private static boolean brazilLocale;

    private static HashMap<String, User> mapFollowedUsers(final List<User> allUsers) {
        final HashMap<String, User> usersMap = new HashMap<>();
        for (User user : allUsers) {
            String phone = user.getPhone();
            if (phone != null && !phone.isEmpty() && user.isFollowed()) {
                usersMap.put(phone, user);
            }
        }
        return usersMap;
    }

    private static ArrayList<PhoneContact> buildContactBatch(final HashMap<String, String> names,
                                                             final HashMap<String, ArrayList<String>> phones,
                                                             final int offset) {
        ArrayList<PhoneContact> localContacts = new ArrayList<>();
        HashMap<String, PhoneContact> batchContacts = new HashMap<>();
        Object[] keys = names.keySet().toArray();

        if (offset >= keys.length) {
            return new ArrayList<>();
        }

        int id;
        int batchOffset;

        if (offset == -1) { //full sync
            batchOffset = 0;
            id = keys.length;
        } else {
            batchOffset = offset;
            id = batchOffset + 200;
        }

        User currentUser = CurrentUser.getCurrentUserOrLogout();
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getPhone()) && currentUser.getPhone().startsWith("+55")) {
            brazilLocale = true;
        }

        while (batchOffset < id && batchOffset != keys.length) {
            try {
                String iId = (String) keys[batchOffset];
                String name = names.get(iId);
                if (phones.get(iId) != null) {
                    ArrayList<String> phs = phones.get(iId);
                    for (String p : phs) {
                        p = normalizePhone(p);
                        if (!TextUtils.isEmpty(p)) {
                            PhoneContact phoneContact = batchContacts.get(iId);
                            if (phoneContact == null) {
                                phoneContact = new PhoneContact(Long.parseLong(iId));
                                phoneContact.setDisplay_name(name);
                                phoneContact.addPhone(p);
                            } else {
                                if (!phoneContact.getPhoneArray().contains(p)) {
                                    phoneContact.addPhone(p);
                                }
                            }
                            batchContacts.put(iId, phoneContact);
                        }
                    }
                }
            } catch (Exception e) {
                CysavikApp.reportRuntimeError(e);
                break;
            }
            batchOffset++;
        }
        localContacts.addAll(batchContacts.values());
        return localContacts;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static ArrayList<PhoneContact> readContactsWithPhones() {
        ArrayList<PhoneContact> localContacts = new ArrayList<PhoneContact>();
        Cursor cursor = null;
        Cursor pCur = null;

        ContentResolver cr = CysavikApp.getInstance().getContentResolver();

        String phone = null;
        String CONTACT_ID = ContactsContract.Contacts._ID;
        String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String DATA = ContactsContract.CommonDataKinds.Phone.NUMBER;
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        try {
            cursor = cr.query(CONTENT_URI, null, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
                    new String[]{String.valueOf(TinyDbWrap.TinyDbHolder.getInstance().getLastContactsSyncTime())}, DISPLAY_NAME + " asc");
        } catch (SecurityException e) {
            CysavikApp.reportRuntimeError(e);
        }
        if (cursor == null) {
            return localContacts;
        }
        if (cursor.getCount() > 0) {

            User currentUser = CurrentUser.getCurrentUserOrLogout();
            if (currentUser != null && !TextUtils.isEmpty(currentUser.getPhone()) && currentUser.getPhone().startsWith("+55")) {
                brazilLocale = true;
            }
            while (cursor.moveToNext()) {
                String con_id = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                int hasPhoneNumber;
                try {
                    hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));
                } catch (NumberFormatException e) {
                    CysavikApp.reportRuntimeError(new NumberFormatException("HAS_PHONE_NUMBER column contains " +
                            cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER))));
                    // an unreadable value is treated as having a phone number
                    hasPhoneNumber = 1;
                }

                if (hasPhoneNumber > 0) {
                    try {
                        pCur = cr.query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID + " = ?", new String[]{con_id}, null);
                    } catch (Exception e) {
                        CysavikApp.reportRuntimeError(e);
                        pCur = null;
                    }
                    if (pCur == null) {
                        continue;
                    }
                    if (pCur.getCount() <= 0) {
                        pCur.close();
                        continue;
                    }
                    PhoneContact phoneContact = new PhoneContact(Long.parseLong(con_id));
                    phoneContact.setDisplay_name(name);
                    while (pCur.moveToNext()) {
                        phone = pCur.getString(pCur.getColumnIndex(DATA));
                        phone = normalizeForUpload(phone);
                        if (!TextUtils.isEmpty(phone)) {
                            phoneContact.addPhone(phone);
                        }
                    }
                    if (!phoneContact.getPhoneArray().isEmpty()) {
                        localContacts.add(phoneContact);
                    }
                    pCur.close();
                }
            }
        }
        cursor.close();
        return localContacts;
    }

    private static HashMap<String, String> readContactNames(boolean useTimeFilter) {
        Cursor cursor = null;
        ContentResolver cr = CysavikApp.getInstance().getContentResolver();
        String CONTACT_ID = ContactsContract.Contacts._ID;
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String updated = null;
        String[] arrayLoad = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && useTimeFilter) {
            updated = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?";
            String time = String.valueOf(TinyDbWrap.TinyDbHolder.getInstance().getLastContactsSyncTime());
            arrayLoad = new String[]{time};
        }
        try {
            cursor = cr.query(CONTENT_URI, null, updated,
                    arrayLoad, DISPLAY_NAME + " asc");
        } catch (Exception e) {
            CysavikApp.reportRuntimeError(e);
            cursor = null;
        }
        HashMap<String, String> names = new HashMap<>();
        if (cursor == null) {
            return names;
        }
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    String con_id = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
                    String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                    names.put(con_id, name);
                }
            } catch (IllegalStateException e) {
                CysavikApp.reportRuntimeError(e);
            }
        }
        cursor.close();
        return names;
    }

    private static HashMap<String, ArrayList<String>> readContactPhones() {
        Cursor pCurs = null;
        ContentResolver cr = CysavikApp.getInstance().getContentResolver();
        long time = System.currentTimeMillis();

        String DATA = ContactsContract.CommonDataKinds.Phone.NUMBER;
        Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String CONTACT_ID_ = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;

        try {
            pCurs = cr.query(PHONE_CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            CysavikApp.reportRuntimeError(e);
            pCurs = null;
        }
        new StringBuilder("after query").append(System.currentTimeMillis() - time);
        HashMap<String, ArrayList<String>> phones = new HashMap<>();
        if (pCurs == null) {
            return phones;
        }
        try {
            if (pCurs.getCount() > 0) {
                while (pCurs.moveToNext()) {
                    String con_id = pCurs.getString(pCurs.getColumnIndex(CONTACT_ID_));
                    String phone = pCurs.getString(pCurs.getColumnIndex(DATA));
                    ArrayList<String> arr = phones.get(con_id);
                    if (arr == null) {
                        arr = new ArrayList<>();
                        phones.put(con_id, arr);
                    }
                    if (phone != null && !phone.contains("*") && !phone.contains("#")) {
                        phones.get(con_id).add(phone);
                    }
                }
            }
        } catch (IllegalStateException e) {
            CysavikApp.reportRuntimeError(e);
            return null;
        } finally {
            pCurs.close();
        }
        return phones;
    }

    private static void savePhoneContacts(final ArrayList<PhoneContact> contacts) {
        CacheDatabase2.getCallbacks().getPhoneContactDao().insertOrReplaceInTx(contacts);
    }

    private static ArrayList<User> syncNewUsers(final HashMap<String, User> followedUsers,
                                                final ArrayList<PhoneContact> batch) throws ApiException {
        ArrayList<User> newUsers;
        ArrayList<PhoneContact> newServerContacts = new ArrayList<>();
        for (PhoneContact contact : batch) {
            if (contact.isAlreadyOnServer()) {
                continue;
            }
            boolean serverExists = false;
            if (followedUsers != null) {
                for (String p : contact.getPhoneArray()) {
                    User u = followedUsers.get(p);
                    if (u != null) {
                        serverExists = true;
                        break;
                    }
                }
            }
            if (!serverExists) {
                newServerContacts.add(contact);
            }
        }

        if (!newServerContacts.isEmpty()) {
            newUsers = uploadContactsToServer(newServerContacts);
        } else {
            newUsers = new ArrayList<>();
        }
        linkUsersToContacts(batch, newUsers);
        savePhoneContacts(batch);
        if (!newUsers.isEmpty()) {
            TinyDbWrap.TinyDbHolder.getInstance().markNewUsersFound();
        }
        return newUsers;
    }

    private static ArrayList<String> collectPhoneNumbers(ArrayList<PhoneContact> contacts) {
        Set<String> phNumbers = new HashSet<>();
        for (PhoneContact contact : contacts) {
            phNumbers.addAll(contact.getPhoneArray());
        }
        return new ArrayList<>(phNumbers);
    }

    private static ArrayList<User> uploadContactsToServer(ArrayList<PhoneContact> contacts) throws ApiException {
        ArrayList<User> result = new ArrayList<>();
        for (ArrayList<PhoneContact> batch : ContactBatcher.splitIntoBatches(contacts)) {
            int serverTry = 0;
            while (serverTry < 4) {
                try {
                    ArrayList<String> phoneNumbers = collectPhoneNumbers(batch);
                    List<User> users = ApiService.getInstance().matchPhonebook(phoneNumbers);
                    // mark as already sent
                    markAlreadyOnServer(batch);

                    if (users != null && !users.isEmpty()) {
                        result.addAll(users);
                    }
                    serverTry = 4;
                } catch (ApiException e) {
                    serverTry++;
                    if (e instanceof NetworkFailException) {
                        throw e;
                    }
                    if (e instanceof RetrofitException) {
                        if (serverTry == 3) {
                            CysavikApp.reportRuntimeError(new CustomRuntimeException("Api returns error on phone send after 3 tries, ", e));
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    private static void linkUsersToContacts(ArrayList<PhoneContact> contacts, List<User> users) {
        HashMap<String, User> usersMap = new HashMap<>();
        for (User user : users) {
            if (user.getPhone() != null) {
                usersMap.put(user.getPhone(), user);
            }
        }
        for (PhoneContact contact : contacts) {
            if (contact.getPhoneArray().size() == 0) {
                continue;
            }
            for (String p : contact.getPhoneArray()) {
                User test = usersMap.get(p);
                if (test != null) {
                    CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(test);
                    com.cysavik.util.contacts.ContactSyncer.SyncerHolder.getInstance();
                    com.cysavik.util.contacts.ContactSyncer.linkUserToContact(test, contact);
                    test.setFollow(true);
                }
            }
        }
    }

    private static Pattern phonePattern = Pattern.compile("\\+[^0][0-9]+");

    private static String normalizePhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        String unparsedNum = phone.replaceAll("[-\\[\\]\\{\\}() .^:,]", "");
        if (unparsedNum.length() > 5) { // at least 6 characters
            if (unparsedNum.length() > 16) { // at most 16 characters
                return null;
            }
        } else {
            return null;
        }
        String savedLocale = TinyDbWrap.TinyDbHolder.getInstance().getCountry();
        if (savedLocale == null) {
            savedLocale = Locale.getDefault().getCountry();
        }
        String locale = savedLocale.toUpperCase();
        unparsedNum = applyRussianPrefix(unparsedNum, locale);
        boolean parsed = true;

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(unparsedNum, locale);
        } catch (NumberParseException e) {
            parsed = false;
        }
        if (parsed) {
            unparsedNum = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            unparsedNum = unparsedNum.replaceAll("[-\\[\\]\\{\\}() .^:,]", "");
            unparsedNum = applyBrazilPrefix(unparsedNum);
        } else {
            unparsedNum = "";
        }
        if (unparsedNum.length() > 5) { // at least 6 characters
            if (unparsedNum.length() > 16) { // at most 16 characters
                CysavikApp.reportRuntimeError(new CustomRuntimeException("unparsedNum=" + unparsedNum
                        + ", user_id=" + CurrentUser.getCurrentUserId() + ", locale=" + savedLocale));
                return null;
            }
        } else {
            CysavikApp.reportRuntimeError(new CustomRuntimeException("unparsedNum=" + unparsedNum
                    + ", user_id=" + CurrentUser.getCurrentUserId() + ", locale=" + savedLocale));
            return null;
        }


        if (!phonePattern.matcher(unparsedNum).matches()) {
            new StringBuilder("finalValidate fail: original phone ").append(phone)
                    .append(" prepared phone ").append(unparsedNum);
            final JsonObject report = AppUtils.buildWarningReport("invalid_number",
                    "final validate: found bad phone number");
            report.addProperty("original_phone", phone);
            report.addProperty("prepared_phone", unparsedNum);
            report.addProperty("saved_locale", savedLocale);
            CysavikApp.getInstance().executeOnUncritical(() -> sendPhoneReport(report));
            unparsedNum = null;
        }
        return unparsedNum;
    }

    private static void sendPhoneReport(JsonObject report) {
        ApiService.getInstance().logToKibana("phones", report);
    }

    public static boolean isSyncing() {
        return syncing;
    }

    public static PhoneContact findContactByUser(final User user) {
        final ArrayList<PhoneContact> contactsWith = new ArrayList<>(CacheDatabase2.getCallbacks()
                .getPhoneContactDao().queryBuilder()
                .where(PhoneContactDao.Properties.Phone_array.like("%" + user.getPhone() + "%"))
                .list());
        if (contactsWith.size() > 0) {
            final PhoneContact phoneContact = contactsWith.get(0);
            if (contactsWith.size() > 1) {
                CysavikApp.reportRuntimeError(new DaoException("Expected unique result, but count was " + contactsWith.size()));
            }
            return phoneContact;
        } else {
            return null;
        }
    }

    private static void attachUsersToContacts(final ArrayList<PhoneContact> contacts,
                                              final HashMap<String, User> allUsers) {
        for (PhoneContact contact : contacts) {
            final ArrayList<String> phoneArray = contact.getPhoneArray();
            if (phoneArray != null) {
                for (String p : phoneArray) {
                    if (allUsers.get(p) != null) {
                        User user = allUsers.get(p);
                        if (user != null) {
                            contact.setUser(user);
                            com.cysavik.util.contacts.ContactSyncer.SyncerHolder.getInstance();
                            com.cysavik.util.contacts.ContactSyncer.linkUserToContact(user, contact);
                        }
                    }
                }
            }
        }
        final HashMap<Long, User> userMap = new HashMap<>(allUsers.size());
        for (User user : allUsers.values()) {
            userMap.put(user.getId(), user);
        }
        EventBus.getDefault().post(new Event.UserChangeEvent(userMap, UserChangeEventType.LOCAL_NAME_UPDATED));
    }

    private static void dedupeContacts(final ArrayList<PhoneContact> contacts) {
        HashMap<String, PhoneContact> uniqueArray = new HashMap<>();
        for (PhoneContact contact : contacts) {
            if (contact.getPhoneArray().size() > 0) {
                PhoneContact c = uniqueArray.get(contact.getPhoneArray().get(0));
                if (c != null) {
                    if (c.getUser_rel_id() == -1 && contact.getUser_rel_id() != -1) {
                        if (contact.getPhoneArray().size() > 0) {
                            uniqueArray.put(contact.getPhoneArray().get(0), contact);
                        }
                    }
                } else {
                    if (contact.getPhoneArray().size() > 0) {
                        uniqueArray.put(contact.getPhoneArray().get(0), contact);
                    }
                }
            }
        }
        contacts.clear();
        for (Map.Entry<String, PhoneContact> kvp : uniqueArray.entrySet()) {
            contacts.add(kvp.getValue());
        }
    }

    private static void keepUnlinkedContacts(final ArrayList<PhoneContact> contacts) {
        ArrayList<PhoneContact> unlinkedContacts = new ArrayList<>();
        for (PhoneContact contact : contacts) {
            if (contact.getUser_rel_id() == -1) {
                unlinkedContacts.add(contact);
            }
        }
        contacts.clear();
        contacts.addAll(unlinkedContacts);
    }

    private static String normalizeForUpload(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        String unparsedNum = phone.replaceAll("[-\\[\\]\\{\\}() .^:,]", "");
        if (unparsedNum.length() > 5) { // at least 6 characters
            if (unparsedNum.length() > 16) { // at most 16 characters
                return null;
            }
        } else {
            return null;
        }

        String savedLocale = TinyDbWrap.TinyDbHolder.getInstance().getCountry();
        String locale;
        if (savedLocale == null) {
            locale = Locale.getDefault().getCountry();
        } else {
            locale = savedLocale;
        }
        locale = locale.toUpperCase();

        unparsedNum = applyRussianPrefix(unparsedNum, locale);

        boolean parsed = true;

        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(unparsedNum, locale);
        } catch (NumberParseException e) {
            parsed = false;
        }
        if (parsed) {
            unparsedNum = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            unparsedNum = unparsedNum.replaceAll("[-\\[\\]\\{\\}() .^:,]", "");
            unparsedNum = applyBrazilPrefix(unparsedNum);
        }
        if (!unparsedNum.startsWith("+") || unparsedNum.length() <= 5 || unparsedNum.length() > 16) {
            unparsedNum = null;
        }
        return unparsedNum;
    }

    private static String applyRussianPrefix(final String phone, final String locale) {
        if (phone.startsWith("00") && "RU".equals(locale)) {
            return phone.replaceFirst("00", "+7");
        } else {
            return phone;
        }
    }

    private static String applyBrazilPrefix(final String phone) {
        if (!brazilLocale) {
            return phone;
        }
        User currentUser = CurrentUser.getCurrentUserOrLogout();
        if (currentUser == null || TextUtils.isEmpty(currentUser.getPhone())) {
            return phone;
        }
        String userPhone = currentUser.getPhone();
        if (userPhone.startsWith("+55") && phone.startsWith("+55") && phone.length() < 13) {
            String cityCode = userPhone.substring(0, 5);
            String newApplied = cityCode + phone.substring(3);
            return newApplied;
        }
        return phone;
    }

    private static void persistPhoneContacts(final ArrayList<PhoneContact> contacts) {
        CacheDatabase2.getCallbacks().getPhoneContactDao().insertOrReplaceInTx(contacts);
    }

    private static void saveUserLocalNames() {
        ArrayList<PhoneContact> contacts = new ArrayList<>(CacheDatabase2.getCallbacks().getPhoneContactDao().loadAll());
        for (PhoneContact contact : contacts) {
            if (contact.getUser_rel_id() > -1 && !TextUtils.isEmpty(contact.getDisplay_name())) {
                CacheDatabase2.getCallbacks().getUserLocalNameDao().insertOrReplace(new UserLocalName(contact.getUser_rel_id(), contact.getDisplay_name()));
            }
        }
    }

    public static void reportPhonebookState() {
        Cursor cursor = null;
        ContentResolver cr = CysavikApp.getInstance().getContentResolver();

        String DATA = ContactsContract.CommonDataKinds.Phone.NUMBER;
        Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        try {
            cursor = cr.query(PHONE_CONTENT_URI, null, null, null, null);
        } catch (SecurityException e) {
            CysavikApp.reportRuntimeError(e);
            cursor = null;
        }
        ArrayList<String> phones = new ArrayList<>();
        if (cursor == null) {
            return;
        }
        try {

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(cursor.getColumnIndex(DATA));
                    phones.add(phone);
                }
            }
        } catch (IllegalStateException e) {
            CysavikApp.reportRuntimeError(e);
        } finally {
            cursor.close();

            CustomRuntimeException e = new CustomRuntimeException(TinyDbWrap.TinyDbHolder.getInstance().getCountry()
                    + " " + phones.toString());
            Crashlytics.setLong("phonebook_spy_user_id", CurrentUser.getCurrentUserId());
            CysavikApp.reportRuntimeError(e);
        }
    }

    private static void markAlreadyOnServer(final ArrayList<PhoneContact> batch) {
        for (PhoneContact contact : batch) {
            contact.setAlready_on_server(true);
        }
        CacheDatabase2.getCallbacks().getPhoneContactDao().updateInTx(batch);
    }

    private static HashMap<String, PhoneContact> loadAlreadyOnServerContacts() {
        HashMap<String, PhoneContact> map = new HashMap<>();
        ArrayList<PhoneContact> contacts = new ArrayList<>(CacheDatabase2.getCallbacks().getPhoneContactDao().queryBuilder()
                .where(PhoneContactDao.Properties.Already_on_server.eq(true)).list());
        for (PhoneContact contact : contacts) {
            map.put(contact.getDisplay_name(), contact);
        }
        return map;
    }

    private static void markUnchangedContacts(final ArrayList<PhoneContact> batch, final HashMap<String, PhoneContact> old) {
        if (old == null || old.size() == 0) {
            return;
        }
        for (PhoneContact contact : batch) {
            PhoneContact oldContact = old.get(contact.getDisplay_name());
            if (oldContact != null) {
                if (oldContact.getPhoneArray().toString().equals(contact.getPhoneArray().toString())) {
                    contact.setAlready_on_server(true);
                }
            }
        }

    }

    private static void runSync(final boolean forceSync, final FlowableEmitter e) throws Exception {
        ContactSyncer.syncing = true;
        ApiException networkFailException = null;
        ArrayList<PhoneContact> initialContacts = new ArrayList<>();
        try {
            initialContacts.addAll(CacheDatabase2.getCallbacks().getPhoneContactDao()
                    .queryBuilder().orderAsc(PhoneContactDao.Properties.Display_name)
                    .limit(50)
                    .list());
        } catch (SQLiteException ex) {
            CysavikApp.reportRuntimeError(ex);
        }

        long l = System.currentTimeMillis();

        ListHolder listHolder = new ListHolder();
        listHolder.isRefreshing = true;
        listHolder.hasMore = false;
        listHolder.setItems(initialContacts);
        listHolder.position = 2;
        if (e.isCancelled()) {
            return;
        }
        e.onNext(listHolder);

        ArrayList<PhoneContact> allContacts = new ArrayList<>(CacheDatabase2.getCallbacks().getPhoneContactDao().loadAll());
        List<User> userList = CacheDatabase2.getCallbacks().getUserDao()
                .queryBuilder()
                .where(UserDao.Properties.Phone.notEq(""), UserDao.Properties.Id.notEq(CurrentUser.getCurrentUserId()))
                .list();

        HashMap<String, User> followedUsers = mapFollowedUsers(userList);

        HashMap<String, PhoneContact> previous = loadAlreadyOnServerContacts();

        long lastSync = TinyDbWrap.TinyDbHolder.getInstance().getLastContactsSyncTime();
        if (lastSync == -1 || allContacts.size() == 0) {
            CacheDatabase2.getCallbacks().getPhoneContactDao().deleteAll();
            CacheDatabase2.getCallbacks().getUserLocalNameDao().deleteAll();
            HashMap<Long, PhoneContact> localContacts = new HashMap<>();

            HashMap<String, String> names = readContactNames(false);
            HashMap<String, ArrayList<String>> phones = readContactPhones();

            int batchCount = (names.keySet().size() / 200) + 1;

            boolean sendToServer;
            if ((System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastPhonesSentTime() > 12 * 60 * 60 * 1000 && !forceSync)
                    || (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastPhonesSentTime() > 30000 && forceSync)) {
                sendToServer = true;
            } else {
                if (forceSync) {
                    CysavikApp.getInstance().mainHandler.post(MessageHelper::showDataUpdated);
                }
                sendToServer = false;
            }
            for (int i = 0; i < batchCount; i++) {
                long startTime = System.currentTimeMillis();
                ArrayList<PhoneContact> newBatch = buildContactBatch(names, phones, i * 200);
                if (newBatch.size() == 0) {
                    continue;
                }
                attachUsersToContacts(newBatch, followedUsers);
                dedupeContacts(newBatch);

                markUnchangedContacts(newBatch, previous);
                savePhoneContacts(newBatch);
                keepUnlinkedContacts(newBatch);
                ListHolder holder = new ListHolder();
                holder.setItems(newBatch);
                holder.position = 2;
                if (i == 0) {
                    holder.isRefreshing = true;
                }
                if (i == batchCount - 1) {
                    holder.hasMore = true;
                }
                if (e.isCancelled()) {
                    return;
                }
                e.onNext(holder);

                ArrayList<User> newUsers = null;
                if (sendToServer) {
                    try {
                        startTime = System.currentTimeMillis();
                        newUsers = syncNewUsers(followedUsers, newBatch);
                        TinyDbWrap.TinyDbHolder.getInstance().putLong("asfhffbbrt84", System.currentTimeMillis());
                    } catch (ApiException ex) {
                        networkFailException = ex;
                    }
                    if (newUsers != null) {
                        CacheDatabase2.getCallbacks().getUserDao().insertOrReplaceInTx(newUsers);
                    }
                    if (newUsers != null && newUsers.size() > 0) {
                        ListHolder newUsersHolder = new ListHolder();
                        newUsersHolder.hasMore = true;
                        newUsersHolder.setItems(newUsers);
                        newUsersHolder.position = 4;
                        if (e.isCancelled()) {
                            return;
                        }
                        e.onNext(newUsersHolder);
                    }
                }

                for (PhoneContact contact : newBatch) {
                    localContacts.put(contact.getId(), contact);
                }
            }
            ContactSyncer.syncing = false;
            ListHolder finishedListHolder = new ListHolder();
            finishedListHolder.hasMore = true;
            finishedListHolder.position = 2;
            if (e.isCancelled()) {
                return;
            }
            e.onNext(finishedListHolder);
            TinyDbWrap.TinyDbHolder.getInstance().putLong("hdfknvsdfn887784", System.currentTimeMillis());
            persistPhoneContacts(new ArrayList<>(localContacts.values()));
            saveUserLocalNames();

            FollowedUserRepository.getInstance().onContactsFetched();
        } else {
            //non-full sync
            ArrayList<PhoneContact> batch;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                batch = readContactsWithPhones();
            } else {
                HashMap<String, String> names = readContactNames(true);
                HashMap<String, ArrayList<String>> phones = readContactPhones();
                batch = buildContactBatch(names, phones, -1);
            }

            ArrayList<PhoneContact> mergedContacts = new ArrayList<>();
            if (batch.size() > 0) {
                attachUsersToContacts(batch, followedUsers);
                markUnchangedContacts(batch, previous);
                persistPhoneContacts(batch);
                TinyDbWrap.TinyDbHolder.getInstance().putLong("hdfknvsdfn887784", System.currentTimeMillis());
                LongSparseArray<PhoneContact> contactsMap = new LongSparseArray<>();
                for (PhoneContact contact : allContacts) {
                    contactsMap.put(contact.getId(), contact);
                }
                for (PhoneContact contact : batch) {
                    contactsMap.put(contact.getId(), contact);
                }
                for (int i = 0; i < contactsMap.size(); i++) {
                    mergedContacts.add(contactsMap.get(contactsMap.keyAt(i)));
                }
                dedupeContacts(mergedContacts);
                allContacts = mergedContacts;
            }

            new StringBuilder("ContactBatch ").append(System.currentTimeMillis() - l);
            l = System.currentTimeMillis();
            final ListHolder contactListHolder = new ListHolder();
            contactListHolder.isRefreshing = true;
            contactListHolder.hasMore = true;
            contactListHolder.setItems(allContacts);
            contactListHolder.position = 2;
            ContactSyncer.syncing = false;

            if (e.isCancelled()) {
                return;
            }

            e.onNext(contactListHolder);
            new StringBuilder("ContactBatch send ").append(System.currentTimeMillis() - l);

            if ((System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastPhonesSentTime() > 12 * 60 * 60 * 1000 && !forceSync)
                    || (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastPhonesSentTime() > 30000 && forceSync)) {
                ArrayList<User> newUsers = null;
                try {
                    newUsers = syncNewUsers(followedUsers, allContacts);
                    new StringBuilder("2 newUsers.count=").append(newUsers.size());
                    TinyDbWrap.TinyDbHolder.getInstance().putLong("asfhffbbrt84", System.currentTimeMillis());
                } catch (ApiException ex) {
                    networkFailException = ex;
                }
                if (newUsers != null && newUsers.size() > 0) {
                    List<PhoneContact> unlinkedContacts = CacheDatabase2.getCallbacks().getPhoneContactDao().queryBuilder()
                            .where(PhoneContactDao.Properties.User_rel_id.eq(-1L)).list();
                    ArrayList<PhoneContact> unlinked = new ArrayList<>(unlinkedContacts);
                    ListHolder unlinkedHolder = new ListHolder();
                    unlinkedHolder.hasMore = true;
                    unlinkedHolder.setItems(unlinked);
                    unlinkedHolder.position = 2;
                    if (e.isCancelled()) {
                        return;
                    }
                    e.onNext(unlinkedHolder);
                    ListHolder newUsersHolder = new ListHolder();
                    newUsersHolder.hasMore = true;
                    newUsersHolder.setItems(newUsers);
                    newUsersHolder.position = 4;
                    if (e.isCancelled()) {
                        return;
                    }
                    e.onNext(newUsersHolder);
                }
                saveUserLocalNames();
            } else {
                if (forceSync) {
                    CysavikApp.getInstance().mainHandler.post(MessageHelper::showDataUpdated);
                }
            }

            FollowedUserRepository.getInstance().onContactsFetched();
        }
        if (networkFailException != null && !e.isCancelled()) {
            e.onError(networkFailException);
        }
    }
}
