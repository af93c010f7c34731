package com.cysavik.asynctask.signin;

import android.app.Activity;
import android.content.Intent;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.enums.RegistrationState;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.signin.PhoneConfirmActivity;
import com.cysavik.ui.activity.signin.SmsConfirmActivity;
import com.cysavik.util.CysavikAsyncTask;

/**
 * Sign-in steps shared by the phone and code screens: the resume point of sign-in, the return to
 * a phone screen, the request of an SMS code for a phone and the start of a session.
 */
public final class RegistrationTasks {

    private RegistrationTasks() {
    }

    /** Stores the screen that sign-in resumes at (pref key {@link RegistrationState#STATE}). */
    public static void setRegistrationState(RegistrationState state) {
        TinyDbWrap.TinyDbHolder.getInstance().putInt(RegistrationState.STATE, state.getKey());
    }

    public static RegistrationState getRegistrationState() {
        int key = TinyDbWrap.TinyDbHolder.getInstance().getInt(RegistrationState.STATE, RegistrationState.IS_DEFAULT.getKey());
        for (RegistrationState state : RegistrationState.values()) {
            if (state.getKey() == key) {
                return state;
            }
        }
        return RegistrationState.IS_DEFAULT;
    }

    /**
     * The code screen is open: the SMS went out from the phone screen before it, so sign-in now
     * resumes at the code entry of the given state.
     */
    public static void requestSmsCode(RegistrationState state) {
        setRegistrationState(state);
    }

    /** Opens the phone screen as a fresh task and closes the code screen. */
    public static void returnToPhoneScreen(Activity activity, Class<? extends PhoneConfirmActivity> phoneActivityClass) {
        Intent intent = new Intent(activity, phoneActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Stores the session of a signed-in user (token and id) and opens the profile set-up.
     * New accounts are marked as new users.
     */
    public static void startSession(Activity activity, AuthSession session) {
        TinyDbWrap prefs = TinyDbWrap.TinyDbHolder.getInstance();
        prefs.setAuthToken(session.token);
        prefs.setUserId(session.id);
        setRegistrationState(RegistrationState.IS_USER_PREPARING);
        if (session.isNew) {
            prefs.putBoolean("uujhfhgrllldjs", true);
            SmsConfirmActivity.markAndOpenPrepare(activity);
        } else {
            SmsConfirmActivity.openPrepareUser(activity);
        }
    }

    /** Fills a result from a failed call: the API error decides the type, anything else is OTHER_ERROR. */
    static void setFailure(ApiResult<?> result, Exception e) {
        if (e instanceof ApiException) {
            result.setException((ApiException) e);
        } else {
            result.setError(ApiResultType.OTHER_ERROR, e);
        }
    }

    public interface PhoneAuthTaskCallback {
        void onRequestStarted();

        void onRequestResult(ApiResult.BooleanResult result, String phone);
    }

    /** Sends the phone number for a sign-in code by SMS (auth step one). */
    public static final class PhoneAuthTask extends CysavikAsyncTask<String, Void, ApiResult.BooleanResult> {
        private final PhoneAuthTaskCallback callback;
        private String phone;

        public PhoneAuthTask(PhoneAuthTaskCallback callback) {
            this.callback = callback;
        }

        public void sendCode(String... params) {
            executeOnAppExecutor(params);
        }

        @Override
        protected void onPreExecute() {
            callback.onRequestStarted();
        }

        @Override
        protected ApiResult.BooleanResult doInBackground(String... params) {
            phone = params[0];
            ApiResult.BooleanResult result = new ApiResult.BooleanResult();
            try {
                ApiService.getInstance().sendAuthCode(phone);
                result.setData(true);
            } catch (Exception e) {
                setFailure(result, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ApiResult.BooleanResult result) {
            callback.onRequestResult(result, phone);
        }
    }
}
