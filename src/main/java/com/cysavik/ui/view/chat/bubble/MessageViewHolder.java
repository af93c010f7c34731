/*
 * Base RecyclerView holder for chat bubbles: it finds the shared views, routes clicks, long
 * clicks, avatar taps and error taps through the selection controller, and binds status, avatar,
 * info rows and timestamps. Each tap follows the same route: when selection takes it, the
 * ChatActivity's action mode is ended if nothing remains selected and is refreshed otherwise; when
 * it does not, the listener receives the message or the user. The PositionTracker is shared by all
 * holders: selectedPosition marks the holder whose top and bottom info rows are expanded, position
 * marks a holder that bind resets and gives a full date, and expandOrCollapse moves
 * selectedPosition between holders. The context is cast to ChatActivity throughout, and a pulse
 * posted on the app's main handler bounces the avatar while selectorSwitch is on.
 */
package com.cysavik.ui.view.chat.bubble;

import android.Manifest;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.listeners.MessageUserListener;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.ui.view.chat.DotsTextView;
import com.cysavik.ui.view.chat.TrimmedTextView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.PermissionUtils;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.selection.SelectableViewHolder;

import de.greenrobot.event.EventBus;

public abstract class MessageViewHolder extends SelectableViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Converted to pixels by getDefaultMarginPx; at a display density of 2.0, 45 dp gives 90 px.
     */
    final int avatarMarginDp = 45;
    final CustomImageView msgError;

    /**
     * When set, bind treats an own message's status as 2.
     */
    boolean forwarded;
    /**
     * While true, expandOrCollapse ignores taps; it is set from outside this class.
     */
    public boolean pressed;

    protected final ActionModeListener selectionController;

    protected

    View rootContainer;
    public final View messageContainer;
    protected final View imageContainer;

    public final View bottomInfoLayout;
    final View contentContainer;
    public final View topInfoLayout;
    private final TextView alt_date;

    final CustomImageView imIcon;

    final TextView dateText;
    final TextView okText;
    final DotsTextView dotsText;
    protected MessageUserListener listener;
    protected

    TrimmedTextView messageText;
    protected final AvatarView avatarView;
    private final CustomImageView mTapSelection;
    final MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker;

    boolean activated = false;
    /**
     * Decides in setAvatarHighlighted whether the avatar can reach full opacity.
     */
    private boolean selectable;

    final Context context;

    final Typeface typeface;

    MessageViewHolder(
            Context context,
            View itemView,
            ActionModeListener selectionController,
            MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker) {
        super(itemView, selectionController);
        this.context = context;
        this.selectionController = selectionController;
        this.positionTracker = positionTracker;

        // Some of these lookups may find nothing in layouts that lack the view; the constructor
        // checks dateText, avatarView and msgError before using them.
        rootContainer = itemView.findViewById(R.id.root_container);

        contentContainer = itemView.findViewById(R.id.content_container);
        messageContainer = itemView.findViewById(R.id.msg_container);
        imageContainer = itemView.findViewById(R.id.image_container);

        bottomInfoLayout = itemView.findViewById(R.id.bottom_info_layout);
        topInfoLayout = itemView.findViewById(R.id.top_info_layout);

        alt_date = (TextView) itemView.findViewById(R.id.top_info_text);
        imIcon = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.image);
        dateText = (TextView) itemView.findViewById(R.id.date);
        msgError = (CustomImageView) itemView.findViewById(R.id.error);
        okText = (TextView) itemView.findViewById(R.id.ok);
        dotsText = (DotsTextView) itemView.findViewById(R.id.dots);
        mTapSelection = (CustomImageView) itemView.findViewById(R.id.selector_view);
        avatarView = (AvatarView) itemView.findViewById(R.id.avatar);

        typeface = AppFonts.InstanceHolder.getInstance().regularTypeface;
        if (dateText != null) {
            dateText.setTypeface(typeface);
        }

        // bind later replaces this click listener with onTopInfoClick.
        itemView.setOnLongClickListener(this);
        itemView.setLongClickable(true);
        itemView.setOnClickListener(this);

        if (null != avatarView) {
            avatarView.setOnClickListener(this::onAvatarClick);
        }

        if (null != msgError) {
            msgError.setOnClickListener(this::onErrorClick);
        }
    }

    /**
     * listener is used without a null check, so setListener must run before the avatar is tapped;
     * invalidateActionMode runs in every branch, even right after finishActionMode.
     */
    private void onAvatarClick(View vaLayoutParams) {
        if (!selectionController.tapSelection(MessageViewHolder.this)) {
            listener.onUserClick(message.obtainOwnerFromDb());
        } else {
            if (selectionController.getSelectedItems().size() == 0) {
                ((ChatActivity) context).finishActionMode();
            }
        }
        ((ChatActivity) context).invalidateActionMode();

    }

    /**
     * Same routing as the avatar tap, but it reports the message's internal id through
     * onUserIdClick.
     */
    private void onErrorClick(View vLayoutParams) {
        if (!selectionController.tapSelection(MessageViewHolder.this)) {
            listener.onUserIdClick(message.getInternalId());
        } else {
            if (selectionController.getSelectedItems().size() == 0) {
                ((ChatActivity) context).finishActionMode();
            }
        }
        ((ChatActivity) context).invalidateActionMode();

    }

    @Override
    public final void setAvatarHighlighted(boolean b) {
        if (avatarView == null) return;
        if (selectable) {
            if (b) {
                avatarView.setAlpha(1.0f);
            } else {
                avatarView.setAlpha(0.5f);
            }
        } else {
            avatarView.setAlpha(0.5f);
        }
    }

    /**
     * Becomes the itemView click handler at the end of bind.
     */
    private void onTopInfoClick(View view) {
        onItemTap();
    }

    @Override
    public final void setForwarded(boolean b) {
        forwarded = b;
    }

    @Override
    public boolean onLongClick(View view) {
        if (selectionController != null) {
            ChatActivity activity = ((ChatActivity) context);
            activity.finishActionMode();
            selectionController.setSelectionMode(true);
            selectionController.select(this);
            try {
                activity.beginChatActionMode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    @Override
    public void onClick(View vLayoutParams) {
        onItemClick();
    }

    @Override
    public final void setActivated(boolean b) {
        this.activated = b;
    }

    /**
     * The base returns false; the value is passed to getMessageStatusText in bind.
     */
    protected boolean isSelectable() {
        return false;
    }

    @Override
    public final void setChecked(boolean b) {
        // Mirrors the checked state onto itemView's activated state, and only touches the
        // selector's visibility when it would actually change.
        itemView.setActivated(b);

        if (mTapSelection != null) {
            if (b) {
                if (mTapSelection.getVisibility() != View.VISIBLE) {
                    mTapSelection.setVisibility(View.VISIBLE);
                }
            } else {
                if (mTapSelection.getVisibility() != View.GONE) {
                    mTapSelection.setVisibility(View.GONE);
                }
            }
        }

    }


    @Override
    public final void setListener(MessageUserListener listener) {
        this.listener = listener;
    }

    private int getDefaultMarginPx() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, avatarMarginDp, context.getResources().getDisplayMetrics());
    }


    @Override
    public void setAvatarVisible(boolean b) {
        if (avatarView != null) {

            if (b) {
                avatarView.setVisibility(View.VISIBLE);
            } else {
                avatarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty hook that bind calls with the status-indicator visibility; subclasses may override it.
     */
    protected void setStatusVisibility(int gone) {

    }

    /**
     * The status and margin block runs only for own messages; the avatar, info-row, pulse and date
     * steps run for every message.
     */
    public void bind(final Message message, boolean selectorSwitch) {


        Integer status = message.getStatus();

        if (message.getIs_mine()) {
            RelativeLayout.LayoutParams contentContainerLayoutParams =
                    (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();

            // A forwarded message is always shown as status 2, which hides both the dots and the
            // error icon.
            if (forwarded) {
                status = 2;
            }
            okText.setText(AppUtils.getMessageStatusText(message, forwarded, isSelectable()));

            // statuses 0 and 3 keep the sending indicator running, 2 hides it, any other shows the error icon
            switch (status) {
                // Error case: the margin of getDefaultMarginPx goes on the left for RTL and on the
                // right otherwise, and the error icon is shown.
                default:
                    dotsText.stop();
                    dotsText.setVisibility(View.GONE);

                    setStatusVisibility(View.GONE);

                    if (AppUtils.isRtlLocale()) {
                        contentContainerLayoutParams.leftMargin = getDefaultMarginPx();
                        // The RTL left margin is applied again in a post, which runs after the
                        // setLayoutParams at the end of this switch.
                        contentContainer.post(() -> applyOutgoingMargin(contentContainerLayoutParams));
                    } else {
                        contentContainerLayoutParams.rightMargin = getDefaultMarginPx();
                    }
                    msgError.setVisibility(View.VISIBLE);
                    break;

                case 0:
                case 3:
                    setStatusVisibility(View.VISIBLE);
                    msgError.setVisibility(View.GONE);

                    dotsText.setVisibility(View.VISIBLE);
                    if (!dotsText.isPlaying()) {
                        dotsText.showAndPlay();
                    }

                    // Sending and delivered own messages take the edge margin from
                    // applyIncomingMargins, which also zeroes the opposite side.
                    applyIncomingMargins(contentContainerLayoutParams);
                    break;

                case 2:
                    setStatusVisibility(View.GONE);
                    msgError.setVisibility(View.GONE);

                    dotsText.stop();
                    dotsText.setVisibility(View.GONE);

                    applyIncomingMargins(contentContainerLayoutParams);
                    break;
            }

            // The params were changed in place; this call makes the view apply them.
            contentContainer.setLayoutParams(contentContainerLayoutParams);
        }

        User ownerUser = null;
        final Message lastMessage = message;

        if (lastMessage != null) {

            // The owner is loaded from the database; the avatar image is drawn only for other
            // users' messages and only while the avatar is visible.
            ownerUser = lastMessage.obtainOwnerFromDb();

            if (ownerUser != null && !lastMessage.getIs_mine()) {
                if (avatarView.getVisibility() == View.VISIBLE) {
                    avatarView.displayUser(ownerUser, ImageOptions.DisplayOptions.getInstance().avatarOptions, true, true );
                }
            }
        }

        // The holder at selectedPosition shows its info without animation. The one at position is
        // reset, and every other holder hides its info. Animator errors are printed and ignored.
        try {
            int newPosition = this.getAdapterPosition();
            if (newPosition == positionTracker.selectedPosition) {
                //Just animate show info. Nor need to hide.
                MessageInfoAnimator.animateShow(this, topInfoLayout, bottomInfoLayout, false);

            } else if (newPosition == positionTracker.position) {
                MessageInfoAnimator.resetHolder(this);
            } else {
                MessageInfoAnimator.animateHide(this, topInfoLayout, bottomInfoLayout, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (message == null) {
            CysavikApp.reportNonFatal(new IllegalStateException("message == null"));
            return;
        }


        // With selectorSwitch on, the message container is raised to at least 76 dp, the avatar
        // gets a 13 dp top margin, and the pulse starts; removing pending callbacks before posting
        // keeps repeated binds from running two pulse loops at once.
        if (selectorSwitch) {
            if (avatarView != null && messageContainer != null) {
                if (messageContainer.getHeight() < AppUtils.dpToPx(76, messageContainer.getContext())) {
                    FrameLayout.LayoutParams layoutParams =
                            (FrameLayout.LayoutParams) messageContainer.getLayoutParams();
                    layoutParams.height = AppUtils.dpToPx(76, messageContainer.getContext());
                    messageContainer.setLayoutParams(layoutParams);
                }

                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
                layoutParams.topMargin = AppUtils.dpToPx(13, messageContainer.getContext());
                avatarView.setLayoutParams(layoutParams);
                CysavikApp.getInstance().mainHandler.removeCallbacks(pulseRunnable);
                CysavikApp.getInstance().mainHandler.post(pulseRunnable);

            }
        } else {
            // Turning the switch off stops any pending pulse.
            CysavikApp.getInstance().mainHandler.removeCallbacks(pulseRunnable);
        }
        // With no owner, the dates are left as they were and the itemView keeps the constructor's
        // click listener.
        if (ownerUser == null) {
            CysavikApp.reportNonFatal(new IllegalStateException("owner == null"));
            return;
        }


        // Own messages show the day's date in the top row; other users' messages show the owner's
        // name there.
        if (alt_date != null) {
            if (message.getIs_mine()) {
                long ts = TimeFormatter.getInstance()
                        .getLastDayTimestamp(message.getCurrentTimezoneTimestamp());
                String date = TimeFormatter.getInstance()
                        .getDate(ts, context.getResources().getConfiguration().locale);
                alt_date.setText(date);
            } else {
                alt_date.setText(ownerUser.getName());
            }
        }


        // At the tracker's position an own message shows "date, time" in dateText and blanks the
        // top row; other own messages show only the time; messages from others always show "date,
        // time".
        if (positionTracker.position == this.getAdapterPosition() && message.getIs_mine()) {
            long ts = TimeFormatter.getInstance()
                    .getLastDayTimestamp(message.getCurrentTimezoneTimestamp());
            String date = TimeFormatter.getInstance()
                    .getDate(ts, context.getResources().getConfiguration().locale);
            String time = message.getCurrentTimezoneTime();
            dateText.setText(date + ", " + time);
            alt_date.setText("");
        } else if (message.getIs_mine()) {
            String time = message.getCurrentTimezoneTime();
            dateText.setText(time);
        } else {

            long ts = TimeFormatter.getInstance()
                    .getLastDayTimestamp(message.getCurrentTimezoneTimestamp());
            String date = TimeFormatter.getInstance()
                    .getDate(ts, context.getResources().getConfiguration().locale);
            String time = message.getCurrentTimezoneTime();

            dateText.setText(date + ", " + time);

        }
        // From here on, taps on the item go through onItemTap instead of onClick.
        itemView.setOnClickListener(this::onTopInfoClick);

    }

    /**
     * Outside action mode the tap toggles the info rows; inside it, the tap counts as a click only
     * while the chat fragment is expanded. MessageTappedEvent is posted in every case.
     */
    private void onItemTap() {
        boolean collapsed = ((ChatActivity) context).isChatFragmentCollapsed();
        if (!((ChatActivity) context).actionModeActive) {
            expandOrCollapse(collapsed);
        } else if (!collapsed) {
            onItemClick();
        }
        EventBus.getDefault().post(new Event.MessageTappedEvent());
    }

    @Override
    public final void setSelectable(boolean b) {
        selectable = b;
    }

    /**
     * Nothing happens for the holder at position, or while pressed or animating. Tapping the
     * holder that shows its info hides it and sets selectedPosition to -1. Otherwise the previous
     * holder's info is hidden, if that holder is on screen, and this holder takes over. itemView's
     * parent must be a RecyclerView.
     */
    protected void expandOrCollapse(boolean chatFragmentCollapsed) {

        if (positionTracker.position != getAdapterPosition()) {
            if (pressed || topInfoLayout.getAnimation() != null
                    || bottomInfoLayout.getAnimation() != null) {
                return;
            }
            if (positionTracker.selectedPosition == getAdapterPosition()) {
                positionTracker.selectedPosition = -1;
                MessageInfoAnimator.animateHide(this, topInfoLayout, bottomInfoLayout, true);
            } else {
                RecyclerView view = ((RecyclerView) itemView.getParent());
                // When selectedPosition is -1 no holder matches, so nothing is hidden.
                RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(positionTracker.selectedPosition);
                if (holder != null && holder instanceof MessageViewHolder) {
                    MessageViewHolder messageHolder = ((MessageViewHolder) holder);
                    MessageInfoAnimator.animateHide(messageHolder, messageHolder.topInfoLayout, messageHolder.bottomInfoLayout, true);
                }
                positionTracker.selectedPosition = getAdapterPosition();
                MessageInfoAnimator.animateShow(this, topInfoLayout, bottomInfoLayout, true);
            }
        }
    }

    /**
     * When selection does not take the tap, selection mode is switched off and the listener, if
     * set, gets the message; the action mode is refreshed in every case.
     */
    final void onItemClick() {
        if (!selectionController.tapSelection(this)) {
            selectionController.setSelectionMode(false);

            if (listener != null) {
                listener.onMessageClick(message);
            }
        } else {
            if (selectionController.getSelectedItems().size() == 0) {
                ((ChatActivity) context).finishActionMode();
            }
        }
        ((ChatActivity) context).invalidateActionMode();

    }

    /**
     * Used only from the post in bind's error case.
     */
    private void applyOutgoingMargin(RelativeLayout.LayoutParams lp) {
        lp.leftMargin = getDefaultMarginPx();
        contentContainer.setLayoutParams(lp);
    }

    /**
     * Puts the edge margin on the right for RTL and on the left otherwise, and zeroes the other
     * side; the caller must apply the params afterwards, as bind does.
     */
    private void applyIncomingMargins(RelativeLayout.LayoutParams lp) {
        if (AppUtils.isRtlLocale()) {
            lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_content_margin_from_other_edge);
            lp.leftMargin = 0;
        } else {
            lp.rightMargin = 0;
            lp.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.message_content_margin_from_other_edge);
        }
    }

    /**
     * Sets the direction flag and the trimmed text, then linkifies it; when links are found, taps
     * on the text go to onItemTap and long presses go to this holder.
     */
    public final void setMessageText(String text) {

        boolean rtl = AppUtils.isRtlText(text);
        if (rtl) {
            text.toCharArray();
        }

        messageText.setRTL(rtl);

        messageText.setText(text.trim());

        boolean url = false;
        try {
            url = Linkify.addLinks(messageText, Linkify.ALL);
            if (url) {
                Linkify.addLinks(messageText, Linkify.ALL);
                messageText.setUrl(url);
            }

        } catch (Exception e) {
            // If the first addLinks throws, url stays false and no text listeners are added.
            CysavikApp.reportNonFatal(e);
        }

        if (url) {
            messageText.setOnClickListener(this::onTextClick);

            messageText.setOnLongClickListener(this);
        }
    }

    private void onTextClick(View view) {
        onItemTap();

    }

    @Override
    public final void registerPosition(MessageInfoAnimator.PositionTracker<MessageViewHolder> r) {
        r.replacePosition(this);
    }

    /**
     * Runtime permissions start at API 23, so older devices always return true; otherwise, without
     * write permission, an IndexFlagEvent carrying the adapter position and the flag is posted and
     * false is returned.
     */
    public final boolean checkStoragePermission(boolean fromPressedButton) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EventBus.getDefault().post(new Event.IndexFlagEvent(getAdapterPosition(), fromPressedButton));
            return false;
        } else return true;
    }

    /**
     * Bounces the avatar for one second and reposts itself every second until bind runs with
     * selectorSwitch false, the holder is recycled or the activity is destroyed.
     */
    private Runnable pulseRunnable = new Runnable() {
        @Override
        public void run() {
            if (getAdapterPosition() == RecyclerView.NO_POSITION || ((ChatActivity) context).isDestroyed()) {
                return;
            }

            YoYo.AnimationComposer animation = YoYo.with(Techniques.Bounce);
            animation.duration(1000L);
            animation.playOn(avatarView);

            // The repost delay equals the 1000 ms bounce, so each bounce starts as the previous
            // one ends.
            CysavikApp.getInstance().mainHandler.postDelayed(this, 1000l);
        }
    };



}
