/*
 * Binds one row of an options list: a title plus a selector icon, where type 0 shows a selectable
 * icon and any other type shows a right arrow. Tapping either the icon or the row content posts a
 * CounterEvent with the bound position to the default EventBus and toggles the icon's selected
 * state locally. The next bind overwrites that local toggle with its isSelected argument.
 */
package com.cysavik.ui.view.chat.options;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.AppUtils;

import de.greenrobot.event.EventBus;

public final class OptionViewHolder extends RecyclerView.ViewHolder {
    private TextView                titleView;
    private CustomImageView selectorView;
    private ViewGroup               contentView;

    public OptionViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.text);
        selectorView = (CustomImageView) view.findViewById(com.cysavik.cnsn.R.id.selector);
        contentView = (ViewGroup) view.findViewById(com.cysavik.cnsn.R.id.main_content);
    }

    public final void bind(String title, int type, int position, boolean isSelected) {
        titleView.setText(title);
        if (type == 0) {
            selectorView.setImageDrawable(ContextCompat.getDrawable(CysavikApp.getInstance(), com.cysavik.cnsn.R.drawable.selector_store_enable));
        } else {
            selectorView.setImageDrawable(ContextCompat.getDrawable(CysavikApp.getInstance(), com.cysavik.cnsn.R.drawable.arrow_right));
        }
        // Applies 12dp padding on every side, converted through the application context.
        selectorView.setPadding(AppUtils.dpToPx(12, CysavikApp.getInstance()), AppUtils.dpToPx(12, CysavikApp.getInstance()), AppUtils.dpToPx(12, CysavikApp.getInstance()), AppUtils.dpToPx(12, CysavikApp.getInstance()));
        // Listeners are replaced on every bind and capture the position from that bind.
        selectorView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                onSelectorClick(position, view);
            }
        });
        contentView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                OptionViewHolder.this.onContentClick(position, view);
            }
        });
        // The selected state is set from the argument each bind, which undoes any earlier local
        // toggle.
        selectorView.setSelected(isSelected);
    }

    /**
     * The icon and content handlers behave the same: post the event, then flip the selected state.
     */
    private void onSelectorClick(int position, View view) {
        EventBus.getDefault().post(new Event.CounterEvent(position));
        selectorView.setSelected(!selectorView.isSelected());
    }

    private void onContentClick(int position, View view) {
        EventBus.getDefault().post(new Event.CounterEvent(position));
        selectorView.setSelected(!selectorView.isSelected());
    }
}
