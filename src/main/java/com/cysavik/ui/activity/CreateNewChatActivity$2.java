package com.cysavik.ui.activity;

import android.support.v4.app.Fragment;

import com.cysavik.api.exception.ApiException;
import com.cysavik.api.ApiResult.BooleanResult;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.CreateNewGroupChatFragment;
import com.cysavik.util.CallbackSubscriber;

/**
 * Subscriber for adding users to an existing chat. On success it returns result 330 and closes the
 * activity.
 */
public final class CreateNewChatActivity$2 extends CallbackSubscriber{
    final CreateNewChatActivity activity;

    public CreateNewChatActivity$2(CreateNewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(final Throwable t) {
        final BooleanResult result = new BooleanResult();
        // Every error must be an ApiException, or this cast throws.
        result.setException((ApiException) t);

        activity.onTaskFailed(result.resultType);

        CysavikApp.reportNonFatal(t);

        final Fragment f =
                activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (f != null && f instanceof CreateNewGroupChatFragment) {
            ((CreateNewGroupChatFragment) f).hideProgress();
        }
    }

    @Override
    public final void onNext(final Object t) {
        // Once state is saved, the toast, result and finish are all skipped and the activity stays
        // open.
        if (!activity.isSavedInstanceState()) {
            MessageHelper.showStringToastDefault(R.string.add_users_to_chat_ok);
            activity.setResult(330);
            activity.finish();
        }
    }
}
