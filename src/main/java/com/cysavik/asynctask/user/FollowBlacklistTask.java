/*
 * Follows one user on the server in the background, mirrors the change locally, then reports the
 * outcome on the main thread through one of three optional callbacks. doInBackground hands the
 * User array to followUser. followUser calls the follow API, marks the user followed, pushes it
 * into the followed-user repository and, when the user has a phone, links it to the first matching
 * phone contact. The IntegerResult it returns carries the result type that onPostExecute switches
 * on; only ApiException is turned into a result.
 */
package com.cysavik.asynctask.user;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.PhoneContactDao;
import com.cysavik.database2.User;
import com.cysavik.exception.FatalException;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.FollowBlacklistCallback;
import com.cysavik.util.CysavikAsyncTask;
import com.cysavik.util.contacts.ContactSyncer;

import java.util.ArrayList;

/**
 * Start following to user.
 */
public final class FollowBlacklistTask extends CysavikAsyncTask<User, Void, ApiResult.IntegerResult> {

    /**
     * Any listener may be null; onPostExecute checks each one before calling it, so a missing
     * listener simply drops that outcome.
     */
    private final FollowBlacklistCallback successListener;
    private final ErrorCallback blacklistListener;
    private final ErrorCallback errorListener;
    private long userId;

    @Override
    protected final ApiResult.IntegerResult doInBackground(User... params) {
        return followUser(params);
    }

    @Override
    protected final void onPostExecute(ApiResult.IntegerResult aResult) {
        // OK calls successListener, BLACKLIST calls blacklistListener and AUTH_ERROR calls
        // nothing. Every other type, including whatever setException leaves, calls errorListener.
        switch (aResult.resultType) {
            case OK:
                if (successListener != null) {
                    successListener.onCreateFollowBlacklistSuccess();
                }
                break;
            case BLACKLIST:
                if (blacklistListener != null) {
                    blacklistListener.onError();
                }
                break;
            case AUTH_ERROR:
                break;
            default:
                if (errorListener != null) {
                    errorListener.onError();
                }
                break;
        }
    }

    /**
     * constructor.
     *
     * @param successListener        callback on success
     * @param blacklistFollowHandler callback on blacklist user
     * @param errorFollowHandler     callback on error
     */
    public FollowBlacklistTask(@Nullable final FollowBlacklistCallback successListener,
                               @Nullable final ErrorCallback blacklistFollowHandler,
                               @Nullable final ErrorCallback errorFollowHandler) {
        this.successListener = successListener;
        this.blacklistListener = blacklistFollowHandler;
        this.errorListener = errorFollowHandler;
    }

    /**
     * Needs at least one element in params and uses only params[0]. An empty array raises an index
     * error, which is not an ApiException and so escapes the catch.
     */
    private ApiResult.IntegerResult followUser(final User... params) {
        final ApiResult.IntegerResult result = new ApiResult.IntegerResult();
        try {
            User unfollow = params[0];
            userId = unfollow.getId();

            // The server call comes first, so when it throws ApiException the user object, the
            // repository and the contacts are left untouched.
            ApiService.getInstance().createFollow(userId);
            unfollow.setFollow(true);

            // Wraps the single user in a one-element list for the repository's batch update.
            FollowedUserRepository.getInstance().updateFollowedUsers(new ArrayList<User>(1) {{
                add(unfollow);
            }});

            String phoneNumber = unfollow.getPhone();
            // A missing phone is only reported as non-fatal; contact linking is skipped and the
            // result still ends as OK.
            if (TextUtils.isEmpty(phoneNumber)) {
                CysavikApp.reportNonFatal(new FatalException("user.phone = " + phoneNumber + " user = " + unfollow));
            } else {
                // The number is used as the LIKE pattern with no wildcards added, so it has to
                // match the whole Phone_array value. When several contacts match, only the first
                // is linked.
                ArrayList<PhoneContact> phoneContacts = new ArrayList<>(CacheDatabase2.getCallbacks().getPhoneContactDao()
                        .queryBuilder().where(PhoneContactDao.Properties.Phone_array.like(phoneNumber)).list());
                if (phoneContacts.size() > 0) {
                    ContactSyncer.SyncerHolder.getInstance().linkUserToContact(unfollow, phoneContacts.get(0));
                }
            }

            String tag = CurrentUser.TAG;
            // OK is set only after every step above has succeeded.
            result.resultType = ApiResultType.OK;
        } catch (final ApiException e) {
            result.setException(e);
        }
        return result;
    }
}
