/*
 * Row for a phone contact who can be invited. The constructor hides the avatar and chat icon,
 * shows the invite container and routes its taps to onInviteClick. When the container's contact
 * has user_rel_id -1, a tap logs an AppsFlyer event, opens the phone chooser, marks the row's
 * contact as synced and swaps the invite button for the chat icon 200 ms later. For other contacts
 * the tap goes to inviteClickListener. The adapter must tag both the row and the invite container
 * before any tap.
 */
package com.cysavik.ui.view.chat.contacts.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.PhoneContact;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.contacts.ContactSyncer;
import com.cysavik.util.contacts.ShareHelper;

import java.lang.ref.WeakReference;

public final class ContactInviteViewHolder extends ClickableViewHolder {


    public final View contactItem;
    public final TextView displayName;
    public final TextView secondLine;
    public final AvatarView avatar;
    public final TextView inviteButton;

    public final View inviteContainer;
    public final ImageView chatIcon;

    /**
     * get() returns null once the activity has been collected, and that value is passed to the
     * phone chooser as it is.
     */
    public final WeakReference<BaseAppCompatActivity> activityRef;
    public View.OnClickListener inviteClickListener;

    public ContactInviteViewHolder(final WeakReference<BaseAppCompatActivity> activityRef,
                                   final View itemView) {
        super(itemView);
        this.activityRef = activityRef;
        contactItem = itemView.findViewById(R.id.ui_fragment_contacts_item);
        displayName = (TextView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_display_name);
        secondLine = (TextView) itemView.findViewById(R.id.ui_fragment_contacts_item_second_line);
        avatar = (AvatarView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_avatar);
        // Invite rows never show an avatar.
        avatar.setVisibility(View.GONE);

        inviteContainer = itemView.findViewById(R.id.contact_item_user_invite_container);

        chatIcon = (CustomImageView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_chat);

        // The chat icon gets its image now but stays hidden until showChatIcon reveals it after an
        // invite.
        chatIcon.setImageResource(R.drawable.store_main_loaded);
        chatIcon.setVisibility(View.GONE);
        inviteContainer.setVisibility(View.VISIBLE);
        inviteButton = (TextView) itemView.findViewById(R.id.contact_item_user_invite);

        // The lambda captures itemView so the handler can read the row's tag as well as the
        // container's.
        inviteContainer.setOnClickListener(v -> onInviteClick(itemView, v));
    }


    /**
     * rowView is the row and inviteView the invite container. The invite container's tag must be a
     * PhoneContact; a user_rel_id of -1 starts an invite. Any other value goes to
     * inviteClickListener, which must be set by then.
     */
    private void onInviteClick(View rowView, View inviteView) {
        // instanceof is already false for a null tag, so an untagged container skips both branches
        // and only the analytics event below is sent.
        if (inviteView.getTag() != null && inviteView.getTag() instanceof PhoneContact) {
            if (((PhoneContact) inviteView.getTag()).getUser_rel_id() == -1) {

                AppsFlyerLib.getInstance().trackEvent(CysavikApp.getInstance().getApplicationContext(), "Invite friends", null);

                ShareHelper.getInstance().showPhoneChooser(activityRef.get(), (PhoneContact) inviteView.getTag());
                // This reads the row's tag, which is a different tag from the invite container's;
                // it must also be a PhoneContact or the cast throws.
                PhoneContact phoneContact = (PhoneContact) rowView.getTag();
                // Records the contact's id as synced in the shared syncer map.
                ContactSyncer.SyncerHolder.getInstance().contactSynced.put(phoneContact.getId(), true);
                // The swap runs on the UI thread 200 ms later. After it the invite container is
                // GONE and takes no more taps.
                inviteView.postDelayed(this::showChatIcon, 200);
            } else {
                inviteClickListener.onClick(inviteView);
            }
        }
        // Sent for every tap, including taps that hit neither branch.
        GoogleAnalyticsTracker.sendEvent("Friends invite", "Invite button", "SMS");
    }


    private void showChatIcon() {
        chatIcon.setVisibility(View.VISIBLE);
        inviteContainer.setVisibility(View.GONE);
    }
}
