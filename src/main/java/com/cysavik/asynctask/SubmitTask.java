/*
 * Sends three feedback values to the server in the background and acts on the outcome. On success
 * a stored value is set to 4, an auth error passes silently, and any other result type shows a
 * generic error message.
 */
package com.cysavik.asynctask;

import com.cysavik.api.ApiResult;
import com.cysavik.api.ApiResultType;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.CysavikAsyncTask;

public final class SubmitTask extends CysavikAsyncTask {

    private final String firstValue;
    private final String secondValue;
    private final String thirdValue;

    public SubmitTask(String firstValue, String secondValue, String thirdValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return fetchResult();
    }

    @Override
    protected final void onPostExecute(Object res) {
        ApiResult.BooleanResult result = (ApiResult.BooleanResult) res;
        switch (result.resultType) {
            case OK:
                // fetchResult has already written this value on success, so writing it again
                // leaves it unchanged.
                TinyDbWrap.TinyDbHolder.getInstance().putInt("hgdsjhvbrosu", 4);
                break;
            case AUTH_ERROR:
                break;
            default:
                MessageHelper.showSomethingWrong();
                break;
        }
    }

    private ApiResult.BooleanResult fetchResult() {
        ApiResult.BooleanResult result = new ApiResult.BooleanResult();
        // Only ApiException is caught; it is recorded on the result so onPostExecute can branch on
        // its type, and other exceptions are not handled here.
        try {
            ApiService.getInstance().postFeedback(firstValue, secondValue, thirdValue);
            TinyDbWrap.TinyDbHolder.getInstance().putInt("hgdsjhvbrosu", 4);
            result.resultType = ApiResultType.OK;
        } catch (ApiException apiException) {
            result.setException(apiException);
        }
        return result;
    }

}
