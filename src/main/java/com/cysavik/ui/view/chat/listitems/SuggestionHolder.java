/*
 * Row for a suggested user: bind looks up the user at a position, shows the avatar and name, and
 * stores the id, which a click then reports to the listener. When the source has no user at that
 * position, the row is blanked and its click listener removed, so a recycled row cannot report a
 * previous user's id.
 */
package com.cysavik.ui.view.chat.listitems;

import android.view.View;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.adapter.chat.ChatListSource;
import com.cysavik.ui.adapter.listeners.ChatterListener;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.image.ImageOptions;

public final class SuggestionHolder extends BaseHolder implements View.OnClickListener {

    private AvatarView avatar;
    private TextView nameText;

    private Long userId;
    public ChatterListener listener;

    public SuggestionHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.avatar);
        nameText = itemView.findViewById(R.id.name);

        // A stored boolean flag limits the analytics event to once: the first holder built while
        // the flag is false sets it and sends the event, and later holders skip both steps.
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("1dwsdflsdpfzw3j2p4f12", false)) {
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("1dwsdflsdpfzw3j2p4f12", true);
            GoogleAnalyticsTracker.sendEvent("Suggestions", "Suggestions shown");
        }
    }

    @Override
    public void bind(ChatListSource source, int position) {
        SuggestUser suggestUser = source.getSuggestUser(position);
        if (suggestUser != null) {
            userId = suggestUser.getId();
            avatar.setVisibility(View.VISIBLE);
            avatar.displaySuggestUser(suggestUser, ImageOptions.getInstance().avatarOptions);
            nameText.setText(suggestUser.getName());
            itemView.setOnClickListener(this);
        } else {
            userId = null;
            // INVISIBLE rather than GONE keeps the avatar's space, so an empty row keeps its
            // layout.
            avatar.setVisibility(View.INVISIBLE);
            nameText.setText(null);
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onChatterIdClick(userId);
        }
    }
}
