/*
 * Base for call fragments: it binds to the hosting CallActivity, reads the peer User from the
 * arguments and shows that user's avatar and name in whichever of those views the layout contains.
 */
package com.dalromex.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.User;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.image.ImageOptions;
import com.dalromex.ui.activity.CallActivity;

public abstract class CallFragment extends Fragment {
    public static final int CALL_CONNECT = R.string.call_connect;
    protected User mUser;
    protected CallActivity mCallActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a CallActivity; any other activity throws
        // ClassCastException here.
        mCallActivity = (CallActivity) getActivity();
        if (getArguments() != null) {
            mUser = (User) getArguments().getParcelable("dfasgdfgsdfgdfg");
        }
    }

    protected void initViews(View view) {
        // Without a user, or when a view is absent from the layout, the views keep their layout
        // defaults.
        if (mUser != null) {
            AvatarView avatarView = (AvatarView) view.findViewById(R.id.call_avatar);
            if (avatarView != null) {
                avatarView.setSquare(true);
                avatarView.displayUserAvatar(mUser, mUser.getPreparedAvatar(), ImageOptions.DisplayOptions.getInstance().chatImageOptions, false, false);
            }

            TextView avatarUserName = (TextView) view.findViewById(R.id.call_user_name);
            if (avatarUserName != null) {
                avatarUserName.setText(mUser.getName());
            }
        }
    }

    public abstract void setMainText(String text);
}
