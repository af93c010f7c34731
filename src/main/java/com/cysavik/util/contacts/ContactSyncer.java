/*
 * Keeps one shared sync object that pulls the user's phone contacts through an Rx stream, writes
 * unsynced ones into the Android contacts provider under the app's account, and passes results to
 * up to two ApiCallback listeners. updateContactsPhoneList starts the stream: each ListHolder page
 * goes through insertRawData, then reaches onSuccess, or reportError on failure. Items of pages
 * with no more data collect in pendingItems, which getPhoneContacts copies. The context field must
 * be set before insertion runs, and needUpdateRawContacts decides whether insertion happens at
 * all.
 */
package com.cysavik.util.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.User;
import com.cysavik.listeners.ApiCallback;
import com.cysavik.model.blacklist.ListHolder;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;

public final class ContactSyncer implements ApiCallback {

    /**
     * Second receiver of every page and error, called after listener; a page at position 2 has its
     * items set again before it is passed on.
     */
    private ApiCallback secondaryListener;
    /**
     * Primary receiver of forwarded pages and errors; when null, forwarding to it is skipped.
     */
    public ApiCallback listener;
    /**
     * Supplies the content resolver and string resources to insertRawData, so it must be non-null
     * whenever insertion runs on unsynced contacts.
     */
    public Context context;

    /**
     * Set once insertRawData finds a current user; nothing here resets it.
     */
    public volatile boolean userFound;
    /**
     * When false, insertRawData makes no provider writes and only passes items to
     * FollowedUserRepository.
     */
    volatile boolean needUpdateRawContacts;
    /**
     * Counts raw-contact batches attempted in the current insertRawData pass; it is incremented
     * before applyBatch, so failed batches count too.
     */
    private int insertedCount;
    public volatile boolean completed;
    /**
     * Items from pages that reported no more data; a page with hasMore empties it after both
     * listeners have run.
     */
    private HashSet<Object> pendingItems = new HashSet<>();
    private LongSparseArray<PhoneContact> contactsById = new LongSparseArray<>();
    public LongSparseArray<Boolean> contactSynced = new LongSparseArray<>();
    public Exception lastError;

    private ContactSyncer() {
    }

    /**
     * Holder idiom: class initialisation creates the single instance the first time getInstance
     * loads this class, and the JVM makes that initialisation thread-safe.
     */
    public static final class SyncerHolder {

        private static final ContactSyncer instance;

        static {
            instance = new ContactSyncer();
        }

        private SyncerHolder() {
        }

        public static ContactSyncer getInstance() {
            return instance;
        }
    }

    /**
     * Adds final-page items before notifying, so listeners that call getPhoneContacts already see
     * them. Example: a final page of 3 items leaves 3 entries, and a later page with hasMore
     * leaves none.
     */
    @Override
    public final void onSuccess(ListHolder listHolder) {
        if (!listHolder.hasMore) {
            pendingItems.addAll(listHolder.items);
        }
        if (listener != null) {
            listener.onSuccess(listHolder);
        }
        if (secondaryListener != null) {
            if (listHolder.position == 2) {
                listHolder.setItems(listHolder.items);
            }
            secondaryListener.onSuccess(listHolder);
        }
        if (listHolder.hasMore) {
            pendingItems.clear();
        }
    }


    /**
     * Adds CALLER_IS_SYNCADAPTER=true so the contacts provider treats the write as coming from the
     * account's sync adapter; every insert in insertRawData goes through this.
     */
    private static Uri addSyncAdapterParam(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /** Whether a contacts sync has been started since the syncer was last rearmed. */
    private volatile boolean syncStarted;

    public final void setSyncStarted(boolean syncStarted) {
        this.syncStarted = syncStarted;
    }

    public final boolean isSyncStarted() {
        return syncStarted;
    }

    public final void setNeedUpdateRawContacts(boolean needUpdateRawContacts) {
        this.needUpdateRawContacts = needUpdateRawContacts;
        new StringBuilder().append("needUpdateRawContacts = ").append(this.needUpdateRawContacts);

    }

    /**
     * Passes the same ApiException to listener, then to secondaryListener; either may be null.
     */
    @Override
    public final void onError(@NonNull ApiException e) {
        if (listener != null) {
            listener.onError(e);
        }
        if (secondaryListener != null) {
            secondaryListener.onError(e);
        }
    }

    /**
     * Starts a refresh and returns a copy of pendingItems right away, so the copy reflects pages
     * already delivered; the refresh just started reports to onSuccess later, on the main thread.
     */
    public final ArrayList<Object> getPhoneContacts(boolean update) {
        updateContactsPhoneList(update);
        return new ArrayList<>(pendingItems);
    }

    public final void updateContactsPhoneList(boolean update) {
        lastError = new Exception("updateContactsPhoneList token is = \"" + TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false) + '\"');
        // Starts no second stream while the asynctask ContactSyncer reports a sync in progress.
        boolean syncing = com.cysavik.asynctask.contacts.ContactSyncer.isSyncing();
        if (!syncing) {
            // insertRawData runs in map, ahead of observeOn, so provider queries and batches stay
            // off the main thread while onSuccess and reportError run on it; subscribeOn places
            // the subscription on the app's common pool.
            com.cysavik.asynctask.contacts.ContactSyncer.observeSync(update)
                    .map(value -> ContactSyncer.this.insertRawData(value))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                    .subscribe(new Consumer<ListHolder>() {
                        @Override
                        public final void accept(@io.reactivex.annotations.NonNull ListHolder listHolder) {
                            ContactSyncer.this.onSuccess(listHolder);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public final void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                            ContactSyncer.this.reportError(e);
                        }
                    });
        }
    }

    /**
     * Returns null or empty pages untouched and skips the repository update for them. Otherwise,
     * when needUpdateRawContacts is set, it inserts each PhoneContact whose rel id is 0 or more
     * and that is not yet synced, then hands all items to FollowedUserRepository.
     */
    private ListHolder insertRawData(ListHolder listHolder) throws Exception {
        if (listHolder.items == null || 0 == listHolder.items.size()) {
            return listHolder;
        }
        if (needUpdateRawContacts) {
            insertedCount = 0;
            new StringBuilder().append("phoneContacts size = ").append(listHolder.items.size());
            for (Object o : listHolder.items) {
                if (o instanceof PhoneContact) {
                    PhoneContact user = (PhoneContact) o;
                    // The contact is marked synced after this block unless applyBatch throws, so a
                    // failed insert is retried on a later pass.
                    if (user.getUser_rel_id() > -1L && !user.isSynced()) {
                        String str_rel_id = user.getUser_rel_id().toString();
                        String str_name = user.getDisplay_name();
                        // Only the first phone goes into the labels and the comparison with the
                        // current user's phone.
                        String str_phone = user.getPhoneArray().get(0);

                        Context context = this.context;
                        // Put the data in the contacts provider
                        ContentResolver contentResolver = context.getContentResolver();
                        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
                        boolean checkUser = false;
                        boolean exists = false;
                        Cursor cursor = null;
                        User current_user = CurrentUser.getCurrentUserOrReport();
                        // With no current user, checkUser stays false: nothing is inserted, yet
                        // the contact is still marked synced below. The same happens when its
                        // first phone equals the user's own phone.
                        if (current_user != null) {
                            this.userFound = true;
                            checkUser = !str_phone.equals(current_user.getPhone()); // Do not insert the user

                        }

                        if (checkUser) {
                            try {
                                // Looks for a data row whose DATA1 is the rel id and DATA2 the app
                                // name, the same pair the chat row below writes, so a contact
                                // inserted on an earlier run is found and not inserted again.
                                Uri uri = ContactsContract.Data.CONTENT_URI.buildUpon()
                                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                                        .appendQueryParameter(ContactsContract.Data.DATA2, context.getResources().getString(R.string.app_name))
                                        .build();
                                String selection = ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.Data.DATA2 + " = ?";
                                String[] selectionArgs;
                                selectionArgs = new String[]{str_rel_id, context.getResources().getString(R.string.app_name)};
                                String[] projection = new String[]{ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME};

                                cursor = contentResolver.query(uri, projection, selection,
                                        selectionArgs, null);

                                // Any matching row counts as existing; a failed query leaves
                                // exists false, so the insert still goes ahead.
                                if (cursor != null && cursor.getCount() != -1 && cursor.moveToFirst()) {
                                    exists = true;
                                    new StringBuilder().append("Account ").append(str_name).append(" already exists. RelId = ").append(str_rel_id);

                                } else {
                                    exists = false;
                                }
                            } catch (Exception e) {
                                new StringBuilder().append("Exception = ").append(e.toString());
                                e.printStackTrace();
                            } finally {
                                // Closing in finally frees the cursor whether the query found a
                                // row, found nothing or threw.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }


                            if (!exists) {
                                // Operation 0 creates the raw contact under the app's account,
                                // with the rel id in SYNC1. It must stay first, because every data
                                // row below refers back to index 0.
                                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI));
                                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "Cysavik");
                                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.cysavik.messenger");
                                builder.withValue(ContactsContract.RawContacts.SYNC1, str_rel_id);
                                operationList.add(builder.build());

                                // Operation 1 makes this account's contacts that belong to no
                                // group visible, so the new raw contact shows up in contact lists.
                                builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.Settings.CONTENT_URI));
                                builder.withValue(ContactsContract.Settings.ACCOUNT_NAME, "Cysavik");
                                builder.withValue(ContactsContract.Settings.ACCOUNT_TYPE, "com.cysavik.messenger");
                                builder.withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
                                operationList.add(builder.build());

                                // Name, chat and call data rows
                                builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.Data.CONTENT_URI));
                                // withValueBackReference fills RAW_CONTACT_ID with the id that
                                // operation 0 returns when the batch runs.
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                                builder.withValue(ContactsContract.Data.DATA1, str_name);
                                operationList.add(builder.build());

                                builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.Data.CONTENT_URI));
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                                // The chat, call and video-call rows share one layout: DATA1 holds
                                // the rel id, DATA2 the app name, and DATA3 a label made of a
                                // resource string plus the phone.
                                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.cysavik.chat");
                                builder.withValue(ContactsContract.Data.DATA1, str_rel_id);
                                builder.withValue(ContactsContract.Data.DATA2, context.getResources().getString(R.string.app_name));
                                builder.withValue(ContactsContract.Data.DATA3, context.getResources().getString(R.string.write_msg) + " " + str_phone);
                                operationList.add(builder.build());

                                builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.Data.CONTENT_URI));
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.cysavik.call");
                                builder.withValue(ContactsContract.Data.DATA1, str_rel_id);
                                builder.withValue(ContactsContract.Data.DATA2, context.getResources().getString(R.string.app_name));
                                // Uses entry 2 of participant_context_menu for the call row and
                                // entry 1 for the video row, so the array needs at least three
                                // entries.
                                builder.withValue(ContactsContract.Data.DATA3, context.getResources().getStringArray(R.array.participant_context_menu)[2] + " " + str_phone);

                                operationList.add(builder.build());

                                builder = ContentProviderOperation.newInsert(addSyncAdapterParam(ContactsContract.Data.CONTENT_URI));
                                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/com.cysavik.video_call");
                                builder.withValue(ContactsContract.Data.DATA1, str_rel_id);
                                builder.withValue(ContactsContract.Data.DATA2, context.getResources().getString(R.string.app_name));
                                builder.withValue(ContactsContract.Data.DATA3, context.getResources().getStringArray(R.array.participant_context_menu)[1] + " " + str_phone);
                                operationList.add(builder.build());

                                // Ask the contact provider to create a new contact
                                try {
                                    ++insertedCount;
                                    // Sends all six operations to the contacts authority in one
                                    // batch.
                                    contentResolver.applyBatch("com.android.contacts", operationList);

                                    new StringBuilder().append("Selected account: ").append(str_name).append(" (com.cysavik.messenger)");
                                    new StringBuilder().append("Creating contact: ").append(str_rel_id).append(" Number = ").append(insertedCount).append(" ").append(Thread.currentThread().getName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    new StringBuilder().append("Exception encountered while inserting contact: ").append(str_name).append("phone = ").append(str_phone).append(" relId = ").append(str_rel_id);
                                    // continue skips setSynced, which leaves the contact for the
                                    // next pass.
                                    continue;

                                }

                            }
                        }

                        user.setSynced(true);
                    }
                }
            }
            new StringBuilder().append("onNext() insertRawData() ").append(Thread.currentThread().getName());
        }
        // Runs whether or not raw contacts were written, so the repository sees every item of a
        // non-empty page.
        FollowedUserRepository.getInstance().updateFromList(listHolder.items);
        return listHolder;
    }


    /**
     * Wraps any other Throwable in an ApiException and reports it as non-fatal first, so listeners
     * receive an ApiException in every case.
     */
    private void reportError(Throwable e) throws Exception {
        ApiException apiException;
        if (e instanceof ApiException) {
            apiException = (ApiException) e;
        } else {
            CysavikApp.reportNonFatal(new IllegalStateException("!(e instanceof ApiException) in getContactsPhoneList()", e));
            apiException = new ApiException(e);
        }
        onError(apiException);
    }



    //  utility methods ----------->

    public static void linkUserToContact(User user, PhoneContact contact) {
        // Null users are ignored. The user changes only when its local name is empty or differs
        // from the contact's display name; then the name, the contact id as local id and the link
        // are set, and the row is saved and updated through the DAO. Example: local name "old" and
        // contact name "new" trigger an update, while equal names write nothing.
        if (user == null) return;

        if (TextUtils.isEmpty(user.getLocalName()) || !user.getLocalName().equals(contact.getDisplay_name())) {
            user.setLocalName(contact.getDisplay_name());
            user.setLocal_id(String.valueOf(contact.getId()));
            user.saveLocalName();

            contact.setUser(user);

            CacheDatabase2.getCallbacks().getUserDao().update(user);
        }
    }
}
