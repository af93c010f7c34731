package com.cysavik.asynctask.signin;

import android.view.View;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.ui.activity.signin.PhoneConfirmActivity;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/** Adds the phone to the signed-in account; the server then sends the code by SMS. */
public final class SendPhoneTask extends CysavikAsyncTask<String, Void, Boolean> {
    private final WeakReference<PhoneConfirmActivity> activityRef;
    private String phone;

    public SendPhoneTask(PhoneConfirmActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        PhoneConfirmActivity activity = activityRef.get();
        if (!AppUtils.isActivityGone(activity) && activity.getProgressView() != null) {
            activity.getProgressView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        phone = params[0];
        try {
            ApiService.getInstance().addPhone(phone);
            return true;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        PhoneConfirmActivity activity = activityRef.get();
        if (!AppUtils.isActivityGone(activity)) {
            activity.onSmsSent(sent, phone);
        }
    }
}
