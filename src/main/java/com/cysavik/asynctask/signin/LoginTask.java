package com.cysavik.asynctask.signin;

import android.util.Pair;
import android.view.View;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.response.auth.AuthSession;
import com.cysavik.app.CysavikApp;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.auth.EmailAuthFragment;
import com.cysavik.util.CysavikAsyncTask;

import java.lang.ref.WeakReference;

/** E-mail sign-in: the pair is (e-mail, password). A valid session opens the profile set-up. */
public final class LoginTask extends CysavikAsyncTask<Pair, Void, ApiResult<AuthSession>> {
    private final WeakReference<EmailAuthFragment> fragmentRef;

    public LoginTask(EmailAuthFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected void onPreExecute() {
        EmailAuthFragment fragment = fragmentRef.get();
        if (fragment != null && fragment.progressView != null) {
            fragment.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ApiResult<AuthSession> doInBackground(Pair... params) {
        ApiResult<AuthSession> result = new ApiResult<>();
        try {
            result.setData(ApiService.getInstance().loginWithEmail((String) params[0].first, (String) params[0].second));
        } catch (Exception e) {
            RegistrationTasks.setFailure(result, e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(ApiResult<AuthSession> result) {
        EmailAuthFragment fragment = fragmentRef.get();
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        fragment.progressView.setVisibility(View.GONE);
        if (result.isOk() && result.data != null && result.data.isValid()) {
            RegistrationTasks.startSession(fragment.getActivity(), result.data);
        } else if (result.resultType == ApiResultType.NETWORK_ERROR) {
            MessageHelper.showNetworkError();
        } else {
            MessageHelper.showSomethingWrong();
            if (result.resultType != ApiResultType.AUTH_ERROR) {
                CysavikApp.reportNonFatal(result.getThrowable());
            }
        }
    }
}
