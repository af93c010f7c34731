/*
 * Asks the API to start an outgoing call to one user and reports the outcome through a callback.
 * run() calls startOutgoingCall; a normal return counts as success and triggers makeCall with the
 * user ID. An ApiException is packed into the result and passed to showError. clearCallback()
 * detaches the callback, so a request that finishes afterwards notifies no one.
 */
package com.dalromex;

import android.support.annotation.NonNull;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.model.response2.StatusResponse;
import com.dalromex.consts.Consts;

public class CanMakeCallRunnable implements Runnable {

    private static final String TAG = CanMakeCallRunnable.class.getSimpleName();
    private Long mUserId;
    private CanMakeCallResult mCanMakeCallResult;
    private Consts.ConferenceType conferenceType;

    public CanMakeCallRunnable(@NonNull Long userId, Consts.ConferenceType conferenceType, @NonNull CanMakeCallResult canMakeCallResult) {
        this.mUserId = userId;
        this.mCanMakeCallResult = canMakeCallResult;
        this.conferenceType = conferenceType;
    }

    @Override
    public void run() {
        ApiResult<StatusResponse> result = getCallResult();
        if (result == null)
            return;
        if (!checkCallResult(result)) {
            return;
        }
        // The field is read once into a local, so a clearCallback between the null check and the
        // call cannot leave a null receiver.
        CanMakeCallResult canMakeCallResult = mCanMakeCallResult;
        if (canMakeCallResult != null) {
            canMakeCallResult.makeCall(mUserId);
        }
    }

    /**
     * Marks the result OK whenever startOutgoingCall returns and stores any ApiException. No
     * StatusResponse body is ever attached, and other exception types propagate out of run().
     */
    private ApiResult<StatusResponse> getCallResult() {
        ApiResult<StatusResponse> apiResult = new ApiResult<>();
        try {
            ApiService.getInstance().startOutgoingCall(mUserId, conferenceType);
            apiResult.resultType = ApiResultType.OK;
        } catch (ApiException e) {
            apiResult.setException(e);
        }
        return apiResult;
    }

    /**
     * Returns true only for OK. Any other result type goes to showError if a callback is still
     * attached.
     */
    private boolean checkCallResult(@NonNull ApiResult<StatusResponse> callResultApi) {
        if (callResultApi.resultType == ApiResultType.OK) {
            return true;
        } else {
            CanMakeCallResult canMakeCallResult = mCanMakeCallResult;
            if (canMakeCallResult != null) {
                canMakeCallResult.showError(callResultApi);
            }
        }
        return false;
    }

    public void clearCallback() {
        this.mCanMakeCallResult = null;
    }

    public interface CanMakeCallResult {

        void makeCall(Long userId);

        void showError(ApiResult<StatusResponse> apiResult);
    }

}
