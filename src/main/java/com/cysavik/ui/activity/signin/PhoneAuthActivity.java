/*
 * Phone-number sign-in step built on PhoneConfirmActivity. submitPhone starts a background
 * PhoneAuthTask, and its callback shows the progress view and then branches on the result type. On
 * success it shows a toast, stores the phone in TinyDb preferences, and starts
 * SmsConfirmAuthActivity in a fresh task. Other outcomes show a toast or a dialog on this screen.
 * The callback reaches the activity only through a WeakReference and skips work when AppUtils
 * reports the activity gone.
 */
package com.cysavik.ui.activity.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.signin.RegistrationTasks;
import com.cysavik.cnsn.R;
import com.cysavik.enums.RegistrationState;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public class PhoneAuthActivity extends PhoneConfirmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Here hiding progress only records the IS_PHONE_AUTH registration state; the progress view
     * itself is hidden in onRequestResult.
     */
    @Override
    public final void hideProgress() {
        RegistrationTasks.setRegistrationState(RegistrationState.IS_PHONE_AUTH);
    }

    @Override
    public final void submitPhone(String phone) {
        RegistrationTasks.PhoneAuthTask phoneTask = new RegistrationTasks.PhoneAuthTask(new PhoneAuthCallback(this));
        // The phone is passed as the task's single argument.
        phoneTask.executeOnAppExecutor(new String[]{phone});
    }

    /**
     * A static nested class holds no implicit reference to the activity, so the running task keeps
     * the activity alive only through the weak reference.
     */
    private static final class PhoneAuthCallback implements RegistrationTasks.PhoneAuthTaskCallback {
        private final WeakReference<PhoneAuthActivity> activityRef;

        private PhoneAuthCallback(final PhoneAuthActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onRequestStarted() {
            PhoneAuthActivity activity = activityRef.get();
            // The weak reference may already be cleared, and AppUtils.isActivityGone decides
            // whether the callback should do anything.
            if (AppUtils.isActivityGone((Activity) activity))
                return;
            if (activity.getProgressView() != null)
                activity.getProgressView().setVisibility(View.VISIBLE);
        }

        @Override
        public void onRequestResult(ApiResult.BooleanResult result, String phone) {
            PhoneAuthActivity activity = activityRef.get();
            if (AppUtils.isActivityGone((Activity) activity))
                return;
            activity.getProgressView().setVisibility(View.GONE);
            ApiException exception;
            switch (result.resultType) {
                case OK:
                    MessageHelper.showStringToastDefault(R.string.sms_nave_been_sent);
                    TinyDbWrap.TinyDbHolder.getInstance().putString("kjhgksdhjgnrsmnrr7743", phone);
                    Intent intent = new Intent(activity, SmsConfirmAuthActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity in the current
                    // task, so Back does not return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    break;
                case TOO_MANY_REQUEST:
                    MessageHelper.showStringToastDefault(R.string.too_many_sms_requests);
                    break;
                case NETWORK_ERROR:
                    MessageHelper.showNetworkError();
                    break;
                case INVALID_PHONE:
                    activity.showContactDevelopersDialog();
                    break;
                // Both alert cases show the exception's user-facing detail, or null when the
                // result carries no exception.
                case UPGRADE_REQUIRED_ALERT:
                    exception = result.exception;
                    String message = exception != null ? exception.getDetailForUser() : null;
                    activity.initDeprecatedPopup();
                    activity.showDeprecatedPopup(message);
                    break;
                case MAINTENANCE_WORK_ALERT:
                    exception = result.exception;
                    activity.showMaintenanceDialog(exception != null ? exception.getDetailForUser() : null);
                    break;
                // Any other result type shows a generic message and reports the result's throwable
                // as non-fatal.
                default:
                    MessageHelper.showSomethingWrong();
                    CysavikApp.reportNonFatal(result.getThrowable());
            }
            // Clearing the reference after a result means any later call on this callback finds no
            // activity and returns early.
            activityRef.clear();
        }
    }
}
