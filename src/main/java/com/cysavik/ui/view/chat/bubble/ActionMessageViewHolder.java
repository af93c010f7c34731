/*
 * Binds a chat message that carries an action into a bubble showing the message text and a button
 * with the action's label. Tapping the button posts a TwoStringEvent with the action's link and
 * target on the default EventBus. bind stops before touching any view when the message has no
 * action. setAvatarVisible swaps the bubble background between a full and a cropped incoming
 * drawable and mirrors the horizontal padding for right-to-left locales.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppUtils;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

public final class ActionMessageViewHolder extends MessageViewHolder {
    private ViewGroup textLayout;
    private TextView textView;
    private ViewGroup buttonLayout;
    private TextView buttonText;

    public ActionMessageViewHolder(Context context, View itemView, ActionModeListener actionModeListener, MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
        super(context, itemView, actionModeListener, positionTracker);
        textView = (TextView) itemView.findViewById(R.id.text);
        textView.setTypeface(typeface);

        dateText.setTypeface(typeface);
        textLayout = (ViewGroup) itemView.findViewById(com.cysavik.cnsn.R.id.text_layout);
        buttonLayout = (ViewGroup) itemView.findViewById(R.id.button);

        // The button label is taken as the layout's first child, so the button layout's child at
        // index 0 must be a TextView or this cast throws.
        buttonText = (TextView) buttonLayout.getChildAt(0);

        // Registered once per holder, not per bind: the handler reads the holder's message field
        // at tap time, so it acts on whatever message that field holds then.
        buttonLayout.setOnClickListener(this::onTextClick);
    }

    private void onTextClick(View view) {
        // Link goes first and target second in the event's two strings.
        EventBus.getDefault().post(new Event.TwoStringEvent(message.getAction().getLink(), message.getAction().getTarget()));
    }

    @Override
    public final void bind(Message message, int type, boolean next, boolean new_block) {
        // Returning here skips super.bind too, so a recycled holder keeps the text, button label
        // and base state from its previous message.
        if (message.getAction() == null) {
            return;
        }
        boolean rtl = AppUtils.isRtlText(message.getText());
        if (rtl) {
            char[] chars = message.getText().toCharArray();
        }
        // Leading and trailing whitespace is trimmed before display.
        textView.setText(message.getText().trim());
        buttonText.setText(message.getAction().getText());
        textView.setTextColor(context.getResources().getColor(com.cysavik.cnsn.R.color.new_text_color));

        // The base bind gets only the message and the block flag; type and next are not passed on.
        super.bind(message, new_block);
    }

    @Override
    public final void setAvatarVisible(boolean visible) {
        super.setAvatarVisible(visible);
        if (visible) {
            textLayout.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg);
        } else {
            textLayout.setBackgroundResource(com.cysavik.cnsn.R.drawable.ic_inc_msg_crop);
        }
        // Padding is left, top, right, bottom in dp: RTL gives 10, 6, 14, 8 and LTR gives 14, 6,
        // 10, 8, so the wider 14dp inset moves to the other side.
        if (AppUtils.isRtlLocale()) {
            textLayout.setPadding(AppUtils.dpToPx(10, context), AppUtils.dpToPx(6, context), AppUtils.dpToPx(14, context), AppUtils.dpToPx(8, context));
        } else {
            textLayout.setPadding(AppUtils.dpToPx(14, context), AppUtils.dpToPx(6, context), AppUtils.dpToPx(10, context), AppUtils.dpToPx(8, context));
        }
    }
}
