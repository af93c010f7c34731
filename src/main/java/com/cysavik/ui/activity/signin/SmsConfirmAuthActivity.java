/*
 * Reuses the SMS confirmation screen for phone sign-in. It requests the code under the auth
 * registration state, resends it through PhoneAuthTask and verifies the code together with the
 * phone number. Back and wrong-code navigation go to PhoneAuthActivity. The overrides are final.
 */
package com.cysavik.ui.activity.signin;

import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.RegistrationTasks;
import com.cysavik.asynctask.signin.VerifyAuthCodeTask;
import com.cysavik.cnsn.R;
import com.cysavik.enums.RegistrationState;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public class SmsConfirmAuthActivity extends SmsConfirmActivity {

    @Override
    public final Class<? extends PhoneConfirmActivity> getPhoneActivityClass() {
        return PhoneAuthActivity.class;
    }

    @Override
    protected final void requestSmsCode() {
        RegistrationTasks.requestSmsCode(RegistrationState.IS_CONFIRM_SMS_AUTH);
    }

    @Override
    public final void sendSmsCode(String phone) {
        // The callback shows progress while the request runs and a result toast when it ends.
        AuthResendCallback callback = new AuthResendCallback(this);
        new RegistrationTasks.PhoneAuthTask(callback).sendCode(new String[]{phone});
    }

    @Override
    public final void verifyCode(CharSequence charSequence) {
        // The array order is code, then the phone number read into the inherited field in
        // onCreate.
        new VerifyAuthCodeTask(this).verifyAuthCode(new String[]{charSequence.toString(), phone});
    }

    /**
     * Holds the activity weakly, so a pending request does not keep it alive; each callback
     * returns early once the activity is gone.
     */
    private static final class AuthResendCallback implements RegistrationTasks.PhoneAuthTaskCallback {

        private final WeakReference<SmsConfirmAuthActivity> activityRef;

        private AuthResendCallback(SmsConfirmAuthActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onRequestStarted() {
            SmsConfirmAuthActivity activity = activityRef.get();
            if (AppUtils.isActivityGone(activity)) {
                return;
            }
            if (activity.progressView != null) {
                activity.progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onRequestResult(ApiResult.BooleanResult result, String phone) {
            SmsConfirmAuthActivity activity = activityRef.get();
            if (AppUtils.isActivityGone(activity)) {
                return;
            }
            activity.progressView.setVisibility(View.GONE);
            // result type ordinals: 0 sent, 9 too many requests, 4 network error
            switch (result.resultType.ordinal()) {
                case 0:
                    MessageHelper.showStringToastDefault(R.string.sms_nave_been_sent);
                    break;
                case 9:
                    MessageHelper.showStringToastDefault(R.string.too_many_sms_requests);
                    break;
                case 4:
                    MessageHelper.showNetworkError();
                    break;
                // Any other outcome shows a generic send error and reports the result's throwable
                // as a non-fatal error.
                default:
                    MessageHelper.showStringToastDefault(R.string.error_sent_sms);
                    CysavikApp.reportNonFatal(result.getThrowable());
            }
            // Drops the activity reference once a result has been handled.
            activityRef.clear();
        }
    }
}
