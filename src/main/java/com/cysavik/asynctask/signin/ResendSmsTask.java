package com.cysavik.asynctask.signin;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.signin.SmsConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/** Sends a new SMS code for the phone being added to the account. */
public final class ResendSmsTask extends CysavikAsyncTask<String, Void, ApiResult.BooleanResult> {
    private final WeakReference<SmsConfirmActivity> activityRef;

    public ResendSmsTask(SmsConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void resendSms(String... params) {
        executeOnAppExecutor(params);
    }

    @Override
    protected ApiResult.BooleanResult doInBackground(String... params) {
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        try {
            ApiService.getInstance().addPhone(params[0]);
            result.setData(true);
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult.BooleanResult result) {
        if (AppUtils.isActivityGone(activityRef.get())) {
            return;
        }
        if (result.isOk()) {
            MessageHelper.showStringToastDefault(R.string.sms_nave_been_sent);
        } else if (result.resultType == ApiResultType.TOO_MANY_REQUEST) {
            MessageHelper.showStringToastDefault(R.string.too_many_sms_requests);
        } else if (result.resultType == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else {
            MessageHelper.showStringToastDefault(R.string.error_sent_sms);
        }
    }
}
