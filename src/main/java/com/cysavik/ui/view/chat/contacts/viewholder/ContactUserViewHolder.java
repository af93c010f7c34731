/*
 * Row for an app user in the contact lists, set up by an integer mode. The constructor chooses, by
 * mode, whether to register a context menu and how to show the chat icon and the call buttons.
 * bind stores the user's followed and blacklisted flags, fills the text and avatar, tags the row
 * with the user and wires the call buttons. onCreateContextMenu later reads the mode and those
 * flags to build entries, then forwards each selection to the MenuItemListener. Both call buttons
 * share one 500 ms tap throttle.
 */
package com.cysavik.ui.view.chat.contacts.viewholder;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.User;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.MenuItemListener;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.contacts.InviteContactViewHolder;
import com.cysavik.util.AppFonts;
import com.dalromex.CallUtils;
import com.dalromex.consts.Consts;

public final class ContactUserViewHolder extends ClickableViewHolder implements View.OnCreateContextMenuListener {

    private final View contactItem;
    private final TextView displayName;
    private final TextView secondLine;
    private final AvatarView avatar;
    public final View chatContainer;
    /**
     * Set by the constructor and overwritten by bind. A new value from bind changes only the menu
     * entries; menu registration and icon visibility stay as the constructor chose them.
     */
    private int mode;
    private final MenuItemListener listener;
    /**
     * Snapshot from the last bind, read when the context menu is built.
     */
    private boolean followed;
    private boolean blacklisted;
    private final ViewGroup callLayout;
    private final CustomImageView videoButton;
    private final CustomImageView audioButton;
    // Time of the last started call, used to ignore repeated taps within 500 ms
    private long lastCallTime = 0;
    /**
     * Null when built through either shorter constructor; the call buttons then do nothing.
     */
    private Context context;

    /**
     * Mode 0 with no context: no context menu, and call taps are ignored.
     */
    public ContactUserViewHolder(final View itemView, MenuItemListener listener) {
        this(itemView, 0, listener);
    }

    public ContactUserViewHolder(final View itemView, int mode, MenuItemListener listener) {
        this(itemView, mode, listener, null);
    }

    public ContactUserViewHolder(final View itemView, int mode, MenuItemListener listener, Context context) {
        super(itemView);
        contactItem = itemView.findViewById(R.id.ui_fragment_contacts_item);
        displayName = (TextView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_display_name);
        secondLine = (TextView) itemView.findViewById(R.id.ui_fragment_contacts_item_second_line);
        avatar = (AvatarView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_avatar);

        CustomImageView ivChat = (CustomImageView) itemView.findViewById(R.id.ui_fragment_contacts_item_user_chat);
        // The chat icon is kept only as a local variable, so its tint and visibility are fixed
        // here and bind never changes them.
        ivChat.setColorFilter(ContextCompat.getColor(CysavikApp.getInstance(), R.color.toolbar_color), PorterDuff.Mode.MULTIPLY);
        chatContainer = itemView.findViewById(R.id.user_chat_container);
        callLayout = (ViewGroup) itemView.findViewById(R.id.call_layout);
        videoButton = (CustomImageView) itemView.findViewById(R.id.start_video_button);
        audioButton = (CustomImageView) itemView.findViewById(R.id.start_audio_button);

        this.mode = mode;
        this.listener = listener;
        // Modes 0, 3 and 4 get no long-press menu. Of the modes that register one,
        // onCreateContextMenu adds entries only for 1, 2 and 5.
        if (mode != 0 && mode != 4 && mode != 3) {
            itemView.setOnCreateContextMenuListener(this);
        }
        this.context = context;
        // Modes 2 and 6 hide the chat icon. Mode 7 also shows the call buttons. Mode 3 loads an
        // image into the icon. All other modes leave the inflated layout as it is.
        switch (mode) {
            case 2:
            case 6: {
                ivChat.setVisibility(View.GONE);
                break;
            }
            case 7: {
                ivChat.setVisibility(View.GONE);
                callLayout.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                ImageLoader.getInstance().displayImage("drawable://2131231364", ivChat);
                break;
            }
        }
    }

    public final void bind(User user, int mode) {
        this.mode = mode;
        this.blacklisted = user.getBlacklisted();
        this.followed = user.isFollowed();

        // Clearing the text keeps a recycled row from showing the last user's about text. The
        // light typeface is applied only when there is text, so a cleared row keeps whatever
        // typeface it had.
        if (user.getAbout() == null || user.getAbout().isEmpty()) {
            secondLine.setText("");
        } else {
            AppFonts.InstanceHolder.getInstance().applyLightTypeface(secondLine);
            secondLine.setText(user.getAbout());
        }

        // contactItem and chatContainer both carry the user, so their click handlers can recover
        // it from the view.
        contactItem.setTag(user);
        // Stub users get the invite look. For other users the color is set back to black because a
        // recycled row may still have the invite color.
        if (user.isStub()) {
            displayName.setText(R.string.stub_text_2);
            InviteContactViewHolder.applyInviteStyle(displayName, avatar);
        } else {
            displayName.setTextColor(ContextCompat.getColor(CysavikApp.getInstance(), R.color.black));
            String displayUserName = user.getName();
            displayName.setText(displayUserName);
            FollowedUserRepository.showAvatarPlain(user, avatar);
        }
        chatContainer.setTag(user);

        // The listeners are replaced on every bind so each one captures the user now shown, not
        // one from an earlier bind.
        videoButton.setOnClickListener(view -> startVideoCall(user, view));
        audioButton.setOnClickListener(view -> startAudioCall(user, view));
    }

    /**
     * context must be a BaseAppCompatActivity, or the cast throws; without a context the tap does nothing.
     */
    private void startVideoCall(User user, View view) {
        if (context == null) {
            return;
        }
        // lastCallTime is shared with startAudioCall. Example: a call at t=1000 sets it to 1000. A
        // tap at 1400 gives 400, which is not over 500, so it is ignored. A tap at 1600 gives 600
        // and starts a call. A video tap followed by an audio tap 300 ms later also starts only
        // one call.
        if (lastCallTime == 0 || System.currentTimeMillis() - lastCallTime > 500) {
            lastCallTime = System.currentTimeMillis();
            CallUtils.outgoingCall(user, (BaseAppCompatActivity) context, Consts.ConferenceType.CONFERENCE_TYPE_VIDEO);
        }
    }

    /**
     * Same null-context return, cast rule and shared 500 ms throttle as startVideoCall, but starts
     * an audio conference.
     */
    private void startAudioCall(User user, View view) {
        if (context == null) {
            return;
        }
        if (lastCallTime == 0 || System.currentTimeMillis() - lastCallTime > 500) {
            lastCallTime = System.currentTimeMillis();
            CallUtils.outgoingCall(user, (BaseAppCompatActivity) context, Consts.ConferenceType.CONFERENCE_TYPE_AUDIO);
        }
    }

    /**
     * Builds entries from the mode and the flags from the last bind, then attaches one handler to
     * every entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int title;

        switch (mode) {
            // Mode 1 gets four entries: follow or unfollow by followed, blacklist or unblacklist
            // by blacklisted, then send and cancel.
            case 1:
                if (followed) {
                    title = R.string.context_menu_contacts_delete;
                    menu.add(Menu.NONE, R.id.id_context_menu_contacts_delete, Menu.NONE, title);
                } else {
                    title = R.string.context_menu_contacts_add;
                    menu.add(Menu.NONE, R.id.id_context_menu_contacts_add, Menu.NONE, title);
                }

                if (blacklisted) {
                    title = R.string.context_menu_blacklist_delete;
                    menu.add(Menu.NONE, R.id.id_context_menu_blacklist_delete, Menu.NONE, title);
                } else {
                    title = R.string.context_menu_contacts_blacklist;
                    menu.add(Menu.NONE, R.id.id_context_menu_contacts_blacklist, Menu.NONE, title);
                }

                title = R.string.context_menu_contacts_send;
                menu.add(Menu.NONE, R.id.id_context_menu_contacts_send, Menu.NONE, title);

                title = R.string.context_menu_contacts_cancel;
                menu.add(Menu.NONE, R.id.id_context_menu_contacts_cancel, Menu.NONE, title);
                break;

            // Cancel here uses the blacklist cancel id, not the contacts one, so the listener can
            // tell which list it came from.
            case 2:
                title = R.string.context_menu_blacklist_delete;
                menu.add(Menu.NONE, R.id.id_context_menu_blacklist_delete, Menu.NONE, title);

                title = R.string.context_menu_contacts_cancel;
                menu.add(Menu.NONE, R.id.id_context_menu_blacklist_cancel, Menu.NONE, title);
                break;
            // Mode 5 matches mode 1 without the blacklist entry, so it gets three entries.
            case 5:
                if (followed) {
                    title = R.string.context_menu_contacts_delete;
                    menu.add(Menu.NONE, R.id.id_context_menu_contacts_delete, Menu.NONE, title);
                } else {
                    title = R.string.context_menu_contacts_add;
                    menu.add(Menu.NONE, R.id.id_context_menu_contacts_add, Menu.NONE, title);
                }
                title = R.string.context_menu_contacts_send;
                menu.add(Menu.NONE, R.id.id_context_menu_contacts_send, Menu.NONE, title);

                title = R.string.context_menu_contacts_cancel;
                menu.add(Menu.NONE, R.id.id_context_menu_contacts_cancel, Menu.NONE, title);
                break;
            default:
        }

        // Returning true marks the click as handled even when no listener is set, so the platform
        // takes no further action on the item.
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (ContactUserViewHolder.this.listener != null) {
                    ContactUserViewHolder.this.listener.onMenuItemSelected(item);
                }
                return true;
            }
        };

        // This runs after all entries are added, so every entry built above, in any mode, gets the
        // shared handler.
        for (int i = 0, size = menu.size(); i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setOnMenuItemClickListener(listener);
        }
    }

}
