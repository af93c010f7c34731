/*
 * AR view that displays a received AR chat message. bind stores the state, the message object and
 * the sender, and clearActionDescription then lays out the message text, the title and each image
 * or video attachment on the left or right side through gameController. Images without a
 * downloaded local file are requested from the injected image loader. This view observes that
 * loader, so a later success shows the picture and a failure shows a toast, both only for
 * attachments of the current message. A reply button fades in five seconds after layout once
 * applyOrientation has armed it for a sender other than the current user, and it is hidden on
 * marker hint, resume and detach.
 */
package com.cysavik.ar;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.injection.view.support.SupportInjectorHolder;
import com.cysavik.ar.game.ArContent;
import com.cysavik.ar.game.ReplyArView;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.chat.ChatImageLoader;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.List;

import javax.inject.Inject;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ShowARViewImpl extends ARViewImpl<ArScreenView.ArViewListener> implements SupportInjectorHolder, ReplyArView, ChatImageLoader.ImageLoadObserver {
    /**
     * Filled by injectBySelf in initViews, which also registers this view as the loader's
     * observer; it stays unset before initViews runs.
     */
    @Inject
    ChatImageLoader chatMediaLoader;
    @Inject
    DispatchingAndroidInjector<View> androidInjector;

    @Override
    public final AndroidInjector<View> getAndroidInjector() {
        return androidInjector;
    }

    public ShowARViewImpl(Context context) {
        super(context);
    }

    public ShowARViewImpl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowARViewImpl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Looked up in initViews; every reply-button method below assumes that has run.
     */
    private View replyButton;
    /**
     * Non-null only after applyOrientation arms the fade-in for a message from another user. It
     * also serves as the flag that a reply button is pending or shown, and only
     * hideReplyButton(true) clears it.
     */
    private Runnable hideReplyRunnable;

    @Override
    protected void initViews(Context context) {
        // Injection comes first so chatMediaLoader is set by the time it is used on the last line.
        SupportInjectorHolder.DefaultImpls.injectBySelf(this);
        super.initViews(context);
        replyButton = findViewById(R.id.reply_btn);
        chatMediaLoader.addObserver(this);
    }

    /**
     * Runs as the completion callback of the message text, so the title is placed after the text.
     * Color.parseColor throws IllegalArgumentException on a malformed colour string.
     */
    private void showTitle() {
        new StringBuilder("chatARObject.getTitle_text() ").append(chatObject.getTitle_text()).append(" ")
                .append(chatObject.getTitle_color());
        // TextUtils.isEmpty covers both null and "", so a message without a title leaves the title
        // untouched.
        if (!TextUtils.isEmpty(chatObject.getTitle_text())) {
            setArHolderText(chatObject.getTitle_text(), 4,
                    ArBitmapHolderFactory.TYPE.TITLE, Color.parseColor(chatObject.getTitle_color()), null);
        }
    }

    @Override
    protected boolean initArSession() {
        //super.initArSession() returned false
        if (!super.initArSession()) return false;
        // The model name is set only after the base session has started; if the base fails, false
        // is returned and no model is chosen.
        gameController.setModelName("cysavik_base_model.g3db");
        return true;
    }

    /**
     * After the base clear, lays out the message in a fixed order: text with showTitle chained
     * behind it, then each attachment, then the delayed reply fade-in, then onArReady for message
     * states.
     */
    @Override
    public final void clearActionDescription() {
        super.clearActionDescription();
        if (!TextUtils.isEmpty(chatObject.getText())) {
            setArHolderText(chatObject.getText(), 2, ArBitmapHolderFactory.TYPE.TEXT,
                    Color.BLACK, this::showTitle);
        }
        List<ARMediaAttach> media = chatObject.getMedia();
        if (media != null) {
            for (final ARMediaAttach attach : media) {
                // Gives the entity its session before its related image or video is read below.
                attach.__setDaoSession(CacheDatabase2.getCallbacks());
                // isLeft gives side 0, anything else side 1; onLoadingSucceeded uses the same
                // mapping, so an image that arrives late lands on the same side.
                int side = attach.isLeft() ? 0 : 1;
                // Any type other than the string form of IMAGE is treated as a video.
                if (attach.getType().equals(ArContent.Type.IMAGE.toString())) {
                    // loadMedia shows the picture at once when a local path exists and the
                    // attachment is downloaded. Otherwise it returns false and a download is
                    // requested below.
                    boolean exists = loadMedia(attach, side, attach.getImage().getLocal_path());
                    if (!exists) {
                        // The request carries this attachment so onLoadingSucceeded or
                        // onLoadingEnded can match the result back to this message. The remote URL
                        // is the source, the local path is used unchanged, no Message is tied to
                        // it, and the result is saved to the database.
                        chatMediaLoader.loadImage(new ChatImageLoader.ChatImageRequest() {
                            @Override
                            public Long getId() {
                                return chatObject.getId();
                            }

                            @Override
                            public ChatImage getChatImage() {
                                return attach.getImage();
                            }

                            @Override
                            public String getImageUri(ChatImage chatImage) {
                                return chatImage.getUrl();
                            }

                            @Nullable
                            @Override
                            public ARMediaAttach getMediaAttach() {
                                return attach;
                            }

                            @Override
                            public String getFilePath(String localPath) {
                                return localPath;
                            }

                            @Nullable
                            @Override
                            public Message getMessage() {
                                return null;
                            }

                            @Override
                            public boolean shouldSaveToDb() {
                                return true;
                            }

                            @Override
                            public void release() {

                            }
                        });
                    }
                } else {
                    // Videos go straight to the controller with both the original path and the
                    // URL, with none of the local-file check that images get.
                    gameController.playVideo(side, attach.getVideo().getOriginal_path(), attach.getVideo().getUrl());
                }
            }
        }
        // Only applyOrientation arms the fade-in, and the 5000 ms delay counts from the time the
        // content is laid out.
        if (hideReplyRunnable != null) {
            replyButton.postDelayed(hideReplyRunnable, 5000L);
        }
        // City-tour states take no action here. Message states run onArReady, and states not
        // listed fall through the switch with no action.
        switch (state) {
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                break;
            case SHOWING_LOAD_AR_MOISHE_MESSAGE:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE:
            case SHOWING_RECEIVED_REGULAR_AR_MESSAGE:
                onArReady();
                break;
        }
    }

    /**
     * When the marker hint appears, the reply button is hidden and its pending fade-in is
     * cancelled. hideReplyRunnable is kept, so clearActionDescription can post it again later.
     */
    @Override
    protected final void updateMarkerHint(boolean visible) {
        super.updateMarkerHint(visible);
        if (visible && (replyButton.getVisibility() == VISIBLE || hideReplyRunnable != null)) {
            replyButton.setVisibility(GONE);
            hideReplyButton(false);
        }
    }

    /**
     * Cancels any posted fade-in and any running animation, and does nothing if no fade-in was
     * armed. With clear set to true it also drops the runnable, so nothing can post it again, as
     * on detach.
     */
    private void hideReplyButton(boolean clear) {
        if (hideReplyRunnable == null) return;
        replyButton.removeCallbacks(hideReplyRunnable);
        replyButton.clearAnimation();
        if (clear) hideReplyRunnable = null;
    }

    @Override
    protected void onArReady() {
        // The message is marked played only when the current user differs from the bound user; the
        // analytics event is sent either way.
        if (!CurrentUser.getCurrentUser().equals(user)) {
            showArUnavailable();
        }
        GoogleAnalyticsTracker.sendEvent("AR message discover",
                "Cysavik placed");
    }

    @Override
    public final void onResume() {
        super.onResume();
        replyButton.setVisibility(GONE);
        // Drops a pending fade-in on every resume; it is posted again only by the next
        // clearActionDescription.
        replyButton.removeCallbacks(hideReplyRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        hideReplyButton(true);
        // Unregisters from the loader so that load results stop reaching this view after it is
        // detached.
        chatMediaLoader.removeObserver(this);
    }

    /**
     * With the non-legacy renderer, some states are swapped for their variant that allows placing
     * Cysavik. The match is by ordinal, so reordering ARState changes which states are swapped.
     */
    @Override
    public void setData(ARState state) {
        if (!useLegacyRenderer) {
            // Switch to the state variant that also allows placing Cysavik
            switch (state.ordinal()) {
                case 3:
                    state = ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE;
                    break;
                case 5:
                    state = ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE;
                    break;
                case 8:
                    state = ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR;
                    break;
                case 10:
                    state = ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR;
                    break;
                default:
                    break;
            }
        }
        // The possibly swapped state is stored, so every later switch on state sees the placing
        // variant.
        this.state = state;
    }

    @NonNull
    protected final Message showArUnavailable() {
        Message message = CacheDatabase2.getCallbacks().getMessageDao().load(chatObject.getId());
        MessageStatusMarker.getInstance().markPlayed(message);
        return message;
    }

    @Override
    public void setReplyOnClickListener(OnClickListener replyClickListener) {
        replyButton.setOnClickListener(replyClickListener);
    }

    protected User user;

    /**
     * Order matters: setData runs first so the switch below sees the swapped state, and user is
     * set before applyOrientation reads it. A null chatObject is stored without a session.
     */
    @Override
    public final void bind(ARState state, ChatARObject chatObject, User user) {
        setData(state);
        this.user = user;
        this.chatObject = chatObject;
        if (chatObject != null) {
            chatObject.__setDaoSession(CacheDatabase2.getCallbacks());
        }
        switch (this.state) {
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case SHOWING_LOAD_AR_MOISHE_MESSAGE:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE:
                break;
            // Only a received regular message records a screen view and arms the reply fade-in.
            case SHOWING_RECEIVED_REGULAR_AR_MESSAGE:
                GoogleAnalyticsTracker.sendScreenView("AR message discover");
                applyOrientation();
                break;
        }
    }

    /**
     * Arms the fade-in only when a user is bound and is not the current user; for a missing user
     * or your own message, hideReplyRunnable is left as it was.
     */
    protected final void applyOrientation() {
        if (user == null || user.getId() == CurrentUser.getCurrentUserId()) {
            return;
        }
        hideReplyRunnable = this::fadeInReplyButton;
    }

    private void fadeInReplyButton() {
        // Alpha is set to 0 before the button becomes visible, so it never shows at full opacity
        // before the animation to 1 starts.
        replyButton.setAlpha(0f);
        replyButton.setVisibility(VISIBLE);
        replyButton.animate()
                .alpha(1f)
                .start();
    }

    @Override
    public final void onLoadingEnded(ChatImageLoader.ChatImageRequest chatImageRequest) {
        // The failure toast is shown only for attachments of this message.
        ARMediaAttach mediaAttach = chatImageRequest.getMediaAttach();
        // indexOf compares with equals, so requests without an attachment, or for attachments
        // outside this message's media list, are ignored.
        if (mediaAttach == null) return;
        List<ARMediaAttach> mediaAttaches = chatObject.getMedia();
        if (mediaAttaches == null || mediaAttaches.indexOf(mediaAttach) == -1)
            return;
        MessageHelper.showStringToastDefault(R.string.load_image_failed);
    }

    @Override
    public final void onLoadingSucceeded(ChatImageLoader.ChatImageRequest chatImageRequest) {
        ARMediaAttach mediaAttach = chatImageRequest.getMediaAttach();
        if (mediaAttach == null) return;
        List<ARMediaAttach> mediaAttaches = chatObject.getMedia();
        if (mediaAttaches == null || mediaAttaches.indexOf(mediaAttach) == -1)
            return;
        int side = mediaAttach.isLeft() ? 0 : 1;
        loadMedia(mediaAttach, side, mediaAttach.getImage().getLocal_path());
    }

    /**
     * Returns true only after showing the picture, which needs both a non-empty local path and a
     * downloaded attachment. For example, a path that is set with isDownloaded false returns false
     * and shows nothing.
     */
    private boolean loadMedia(ARMediaAttach attach, int side, String localPath) {
        boolean exists = !TextUtils.isEmpty(localPath);
        if (exists && attach.isDownloaded()) {
            gameController.showPicture(Uri.parse(localPath), side);
            return true;
        } else {
            return false;
        }
    }
}
