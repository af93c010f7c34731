package com.cysavik.ui.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cysavik.api.exception.ApiException;
import com.cysavik.api.ApiResult.BooleanResult;
import com.cysavik.cnsn.R;
import com.cysavik.domain_layer.chatter.usecase.create.CreateChatResult;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.fragment.CreateNewGroupChatFragment;
import com.cysavik.util.ProgressObserver;

/**
 * Observer for chat creation. On success it returns the new chat id to the caller with result 320
 * and closes the activity.
 */
public final class CreateNewChatActivity$1 extends ProgressObserver{
    final CreateNewChatActivity activity;

    public CreateNewChatActivity$1(CreateNewChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNext(Object o) {
        CreateChatResult creationResult = (CreateChatResult) o;
        // The toast lists blockedUsers joined with ", ". The chat result is still returned.
        if (creationResult.blockedUsers != null && creationResult.blockedUsers.size() > 0) {
            MessageHelper.showToast(activity.getString(R.string.user_who_blocked_you,
                                                                  TextUtils.join(", ", creationResult.blockedUsers)));
        }

        final Intent intent = new Intent();
        // Same key string as CreateNewChatActivity's KEY_CHAT_ID.
        intent.putExtra("rtjkdjhsfh", creationResult.chat.getId());
        activity.setResult(320, intent);
        activity.finish();

        // finish() only schedules destruction, so the fragment is still attached and its progress
        // can be hidden.
        final Fragment f =
                activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (f != null && f instanceof CreateNewGroupChatFragment) {
            ((CreateNewGroupChatFragment) f).hideProgress();
        }
    }

    @Override
    public final void onError(Throwable t) {
        BooleanResult result = new BooleanResult();
        // Every error must be an ApiException, or this cast throws.
        result.setException((ApiException) t);

        activity.onCreateChatError(result.resultType);

        final Fragment f =
                activity.getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (f != null && f instanceof CreateNewGroupChatFragment) {
            ((CreateNewGroupChatFragment) f).hideProgress();
        }
    }
}
