/*
 * After a successful follow request, slides the follow banner up out of view with an animation and
 * shows the user-followed toast; no other callback is handled here.
 */
package com.cysavik.ui.fragment.chat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.cnsn.R;
import com.cysavik.model.chat.FollowBlacklistCallback;
import com.cysavik.ui.MessageHelper;

final class FollowBlacklistListener implements FollowBlacklistCallback {
    final ChatFragment fragment;

    FollowBlacklistListener(ChatFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onCreateFollowBlacklistSuccess() {
        YoYo.with(Techniques.SlideOutUp).playOn(fragment.followBanner);
        MessageHelper.showStringToastDefault(R.string.user_followed);
    }
}
