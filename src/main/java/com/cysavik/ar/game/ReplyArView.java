/*
 * Screen view contract for AR replies: it is bound to an AR state, a chat object and the own user,
 * takes a reply click handler, and takes new state through setData.
 */
package com.cysavik.ar.game;

import android.view.View;

import com.cysavik.ar.ARState;
import com.cysavik.ar.ArScreenView;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.User;

public interface ReplyArView extends ArScreenView<ArScreenView.ArViewListener> {
	void bind(ARState state, ChatARObject chatARObject, User selfUser);

	void setReplyOnClickListener(View.OnClickListener onClick);

	void setData(ARState state);
}
