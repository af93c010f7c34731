/*
 * Shows an incoming text bubble with an incentive button below the text. bind runs the base bind,
 * sets the trimmed text, picks the button label by whether the text begins with the profile
 * incentive string formatted with the current user's server name, and makes the button post
 * ChatUpdatedEvent. setAvatarVisible swaps the bubble background between a full and a cropped
 * drawable and mirrors the horizontal padding for RTL locales.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppUtils;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

public final class TextMessageViewHolder extends MessageViewHolder {


    private final TextView textView;

    private final ViewGroup textLayout;
    private final ViewGroup buttonLayout;
    private final TextView button;

    public TextMessageViewHolder(Context context, View itemView, ActionModeListener selectionController, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
        super(context, itemView, selectionController, positionTracker);


        textView = (TextView) itemView.findViewById(R.id.text);
        textView.setTypeface(typeface);
        dateText.setTypeface(typeface);


        textLayout = (ViewGroup) itemView.findViewById(com.cysavik.cnsn.R.id.text_layout);

        buttonLayout = (ViewGroup) itemView.findViewById(R.id.button);

        // The button label is the first child of the button layout, which must therefore have at
        // least one child.
        button = (TextView) buttonLayout.getChildAt(0);

    }

    @Override
    public final void bind(Message message, int highlightPosition, boolean avatarVisible, boolean selectorSwitch) {

        bind(message, selectorSwitch);
    }


    @Override
    public final void bind(Message message, boolean selectorSwitch) {

        super.bind(message, selectorSwitch);


        if (AppUtils.isRtlText(message.getText())) {
            message.getText().toCharArray();
        }

        textView.setText(message.getText().trim());

        // When no current user is found, the check is skipped and label b is used.
        User currentUser = CurrentUser.getCurrentUserOrReport();
        // Example: if the text starts with the incentive string formatted with the user's server
        // name, label a is shown; any other text gets label b.
        if (currentUser != null && message.getText().startsWith(
                CysavikApp.getInstance()
                        .getString(com.cysavik.cnsn.R.string.profile_incentive_a_1, currentUser.getServerName()))) {
            button.setText(CysavikApp.getInstance()
                    .getString(com.cysavik.cnsn.R.string.profile_incentive_button_a));
        } else {
            button.setText(CysavikApp.getInstance()
                    .getString(com.cysavik.cnsn.R.string.profile_incentive_button_b));
        }

        textView.setTextColor(context.getResources().getColor(com.cysavik.cnsn.R.color.new_text_color));

        // The button handler is static and only posts ChatUpdatedEvent, so it does not depend on
        // which message is bound.
        buttonLayout.setOnClickListener(TextMessageViewHolder::onIncentiveButtonClick);
        super.bind(message, selectorSwitch);
    }

    private static void onIncentiveButtonClick(View v) {
        EventBus.getDefault().post(new Event.ChatUpdatedEvent());

    }

    @Override
    public final void setAvatarVisible(boolean b) {
        super.setAvatarVisible(b);

        if (b) {
            textLayout.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg);
        } else {
            textLayout.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg_crop);
        }

        if (AppUtils.isRtlLocale()) {
            // Top padding is 6 dp and bottom padding is 8 dp in both directions; horizontally, LTR
            // uses 14 dp left and 10 dp right, and RTL reverses them.
            textLayout.setPadding(AppUtils.dpToPx(10, context), AppUtils.dpToPx(6, context), AppUtils.dpToPx(14, context), AppUtils.dpToPx(8, context));
        } else {
            textLayout.setPadding(AppUtils.dpToPx(14, context), AppUtils.dpToPx(6, context), AppUtils.dpToPx(10, context), AppUtils.dpToPx(8, context));
        }

    }
}
