/*
 * A compound header for editing a chat, made of an avatar, a name field, a counter showing
 * "count/max" and an OK button, all inflated from one layout by every constructor.
 * loadAvatarWithClick wraps the avatar view in a CaptureMechanism. When avatar changes are locked
 * or a click listener is given, it installs an interceptor that hides the keyboard and then
 * decides whether the capture flow goes ahead. bindChat fills the avatar from the chat's other
 * user or from the chat's own thumbnail. A TextWatcher added on attach and removed on detach keeps
 * the counter in step with the name, and on detach the capture mechanism also saves its photo URI.
 */
package com.cysavik.ui.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CaptureMechanism;
import com.cysavik.util.image.ImageOptions;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class EditChatHeader extends RelativeLayout {
    private static final String logTag = EditChatHeader.class.getSimpleName();
    public TextView chatNameCounter;
    public HelveticaEditText chatNameEdit;
    public View okButton;
    private CaptureMechanism captureMechanism;
    private DrawTextImageView avatarView;
    private String customChatAvatar;
    private TextWatcher chatNameWatcher;
    private String counterSuffix;
    /**
     * Held weakly so the header does not keep the activity alive. The interceptor uses it only to
     * reach the input method service.
     */
    private WeakReference<Activity> activityRef;
    private boolean isFromNewChat;
    /**
     * Read by the interceptor at click time. When true, the interceptor returns false before
     * calling avatarClickListener.
     */
    private boolean changeAvatarLocked;
    private View.OnClickListener avatarClickListener;

    public EditChatHeader(Context context) {
        super(context);
        initViews(context);
    }

    public EditChatHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public EditChatHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private EditChatHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    @SuppressLint("DefaultLocale")
    private void initViews(Context context) {
        inflate(context, R.layout.edit_chat_header, this);
        this.avatarView = (DrawTextImageView) findViewById(R.id.edit_chat_header_avatar);
        this.chatNameEdit = (HelveticaEditText) findViewById(R.id.chat_name);
        // In right-to-left locales the typed name is aligned to the right edge.
        if (AppUtils.isRtlDirection()) this.chatNameEdit.setGravity(Gravity.RIGHT);
        this.chatNameCounter = (TextView) findViewById(R.id.chat_name_counter);
        this.okButton = findViewById(R.id.ok);
        // Built once from the resource limit. If max_chat_name_size were 25, the suffix is "/25"
        // and the call below shows "0/25".
        this.counterSuffix = "/"+ getResources().getInteger(R.integer.max_chat_name_size);
        this.setNewCount(0);
        // Lets a tap give the field focus, which handleKeyEvent and the back key in
        // HelveticaEditText can later clear.
        this.chatNameEdit.setFocusableInTouchMode(true);
    }

    /**
     * Meant for an editor-action callback. It returns true only when AppUtils.isSubmitAction
     * accepts the action or key event, and in that case it first drops focus from the name field.
     */
    public final boolean handleKeyEvent(int actionId, @Nullable KeyEvent event) {
        boolean handled = AppUtils.isSubmitAction(actionId, event);
        if (handled) this.chatNameEdit.clearFocus();
        return handled;
    }

    /**
     * Passes a lock of true and no listener, so an interceptor is installed that hides the
     * keyboard and returns false until setChangeAvatarDisabled clears the lock.
     */
    public final void loadAvatar(BaseAppCompatActivity activity, @NonNull CaptureMechanism.ResultView listener, String avatarUrl, int placeholderRes, DisplayImageOptions originalDisplayOptions) {
        this.loadAvatarWithClick(activity, listener, true, null, avatarUrl, placeholderRes, originalDisplayOptions);
    }

    /**
     * Each call replaces the activity reference and the capture mechanism, so an interceptor set
     * on an earlier mechanism no longer applies.
     */
    public final void loadAvatarWithClick(BaseAppCompatActivity activity, @NonNull CaptureMechanism.ResultView resultView, boolean disableClickListener, @Nullable final OnClickListener avatarClickListener, String avatarUrl, int placeholderRes, DisplayImageOptions originalDisplayOptions) {
        this.activityRef = new WeakReference<>(activity);
        this.captureMechanism = new CaptureMechanism(activity, resultView, originalDisplayOptions,
                this.avatarView, avatarUrl, placeholderRes);
        // Kept in a field rather than captured by the interceptor, so a later
        // setChangeAvatarDisabled call changes how an already installed interceptor answers.
        this.changeAvatarLocked = disableClickListener;
        int avatarSize = (int) getResources().getDimension(R.dimen.server_avatar_size);
        this.avatarView.setSize(avatarSize,
                avatarSize, getResources().getColor(R.color.transparent));
        this.avatarClickListener = avatarClickListener;
        // With no lock and no listener, no interceptor is set and the mechanism keeps its own
        // behaviour. Later calls to setChangeAvatarDisabled then have no effect on it.
        if (disableClickListener || avatarClickListener != null) {
            this.captureMechanism.interceptor = new ViewPredicate() {
                @Override
                public final boolean test(View view) {
                    // The keyboard is hidden before the lock is checked, so it closes even when
                    // the tap is refused. This step is skipped if the activity is gone or
                    // finishing.
                    if (EditChatHeader.this.activityRef != null) {
                        Activity activity = EditChatHeader.this.activityRef.get();
                        if (activity != null && !activity.isFinishing()) {
                            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(EditChatHeader.this.chatNameEdit.getWindowToken(), 0);
                        }
                    }

                    // Reads the fields, not the method arguments, so the current lock and listener
                    // decide the result.
                    if (EditChatHeader.this.changeAvatarLocked) return false;
                    if (EditChatHeader.this.avatarClickListener != null) {
                        EditChatHeader.this.avatarClickListener.onClick(view);
                    }
                    // Reached when unlocked, whether or not a listener ran.
                    return true;
                }
            };
        }
    }

    /**
     * Picks the avatar source in a fixed order: the chat thumbnail when there is no other user,
     * then the user's prepared thumbnail, then initials on a colour, then a fixed drawable.
     */
    public final void bindChat(Chat dbChat) {
        boolean otherUserInfoNotExist;

        User otherUser = dbChat.getOtherUserThrowNonFatalCrash();
        // Returns right after starting the load, so none of the user-based branches run.
        if (otherUser == null) {
            ImageLoader.getInstance().displayImage(
                    dbChat.getAvatarThumbnail(),
                    this.avatarView,
                    ImageOptions.DisplayOptions.getInstance().coverOptions);
            return;
        }

        String otherUserAvatarThumbnail = otherUser.getPreparedAvatarThumbnail();
        String userName = otherUser.getNameForAutoAvatar();
        Long userId = otherUser.getId();

        otherUserInfoNotExist = TextUtils.isEmpty(otherUserAvatarThumbnail);

        // An empty thumbnail means no photo: the user's initials are drawn instead, and if no
        // initials can be made from the name, a fixed drawable is shown.
        if (otherUserInfoNotExist) {
            String initials = PrepareUserActivity.getInitials(userName);
            if (TextUtils.isEmpty(initials)) {
                AvatarView.displayAvatar(this.avatarView, "drawable://2131231067");
            } else {
                // The background colour for the initials is picked from the user id.
                Integer color = AppUtils.getUserColor(userId);
                this.avatarView.setTextAndColor(initials, color, true);
            }
        }
        // Runs only when the thumbnail is non-empty, so the photo and the initials are never both
        // applied.
        if (!otherUserInfoNotExist)
            ImageLoader.getInstance().displayImage(
                    otherUserAvatarThumbnail,
                    this.avatarView,
                    ImageOptions.DisplayOptions.getInstance().coverOptions);
    }

    public void setText(String text) {
        chatNameEdit.setText(text);
    }

    public String getText() {
        return chatNameEdit.getText().toString();
    }

    /**
     * Returns the header's own token, which is the same one the name field has while both sit in
     * the same attached window.
     */
    public IBinder getTextWindowToken() {
        return getWindowToken();
    }

    public String getCustomChatAvatar() {
        return this.customChatAvatar;
    }

    public void setCustomChatAvatar(String customChatAvatar) {
        this.customChatAvatar = customChatAvatar;
    }

    public HelveticaEditText getChatNameEditText() {
        return this.chatNameEdit;
    }

    /**
     * Clears the lock and sets the listener used by the interceptor, so later taps call the
     * listener and let the capture proceed. This works only if loadAvatarWithClick installed an
     * interceptor.
     */
    public void setChangeAvatarDisabled(final OnClickListener listener) {
        this.changeAvatarLocked = false;
        this.avatarClickListener = listener;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setIsFromNewChat(boolean isFromNewChat) {
        this.isFromNewChat = isFromNewChat;
    }

    public DrawTextImageView getAvatarImageView() {
        return this.avatarView;
    }

    /**
     * Null until loadAvatar or loadAvatarWithClick has run.
     */
    @Nullable
    public CaptureMechanism getCaptureMechanism() {
        return this.captureMechanism;
    }

    public void setEditTextHint(String hint){
        this.chatNameEdit.setHint(hint);
    }

    public Editable getEditableText() {
        return chatNameEdit.getEditableText();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        chatNameEdit.setOnEditorActionListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new watcher is made on every attach and removed on detach, so repeated attach and
        // detach cycles do not stack watchers.
        this.chatNameWatcher = new TextWatcher() {
            @SuppressLint("DefaultLocale")
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
                EditChatHeader.this.setNewCount(s.length());
            }
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public final void afterTextChanged(Editable s) {
            }
        };
        if (this.chatNameEdit != null) {
            this.chatNameEdit.addTextChangedListener(this.chatNameWatcher);
            // Updates the counter for text that was set before the view was attached, when no
            // watcher was there to see it.
            setNewCount(this.chatNameEdit.length());
        }
    }

    /**
     * Formats with the default locale. A count of 12 with the suffix "/25" shows "12/25".
     */
    public void setNewCount(int count) {
        this.chatNameCounter.setText(String.format(Locale.getDefault(),
                "%d%s", count, this.counterSuffix));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the capture mechanism keep the pending photo URI before the view goes away.
        if (this.captureMechanism != null) this.captureMechanism.savePhotoUri();
        if (this.chatNameEdit != null && this.chatNameWatcher != null)
            this.chatNameEdit.removeTextChangedListener(this.chatNameWatcher);
    }

    public void setAvatarEnabled(boolean isEnabled) {
        this.avatarView.setEnabled(isEnabled);
    }
}
