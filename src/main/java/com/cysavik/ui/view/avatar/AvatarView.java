/*
 * Shows a user's avatar as either a remote image or initials on a colored circle, using two
 * children inflated from a layout. The user-based entry points first check for an empty thumbnail
 * URL, which switches to initials or the default avatar. Otherwise they end in the static
 * loadAvatar, which hands the URL to Universal Image Loader; displayImage without a user and
 * displayAvatar go there directly. The image view's tag records the last requested URL, so
 * taxi-mode calls can skip reloading it. With square set, onMeasure sizes the view and its
 * children as squares from the measured height.
 */
package com.cysavik.ui.view.avatar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.User;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.image.ImageOptions;

public class AvatarView extends FrameLayout {

    private static final String TAG = "AvatarView";
    protected CustomImageView avatarImageView;
    protected AvatarTextView avatarTextView;
    private boolean square;

    /**
     * Inflates the children only when the flag is true; with false, avatarImageView and
     * avatarTextView stay null until initViews is called, which lets NoticeAvatarView add its own
     * children first.
     */
    public AvatarView(Context context, boolean skipView) {
        super(context);
        if (skipView) {
            initViews(context);
        }
    }

    public AvatarView(Context context) {
        super(context);
        initViews(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    @SuppressLint("DefaultLocale")
    protected final void initViews(Context context) {
        // inflate attaches the layout to this view, so the lookups below search the newly added
        // children.
        View root = inflate(context, R.layout.user_avatar_view, this);
        avatarImageView = (CustomImageView) root.findViewById(R.id.avatar_image_view);
        avatarTextView = (AvatarTextView) root.findViewById(R.id.avatar_text_view);
    }

    public final void displayImage(AvatarSource source, DisplayImageOptions displayOptions, boolean isInTaxi, boolean checkAlreadyLoaded) {
        new StringBuilder("AvatarView displayImage ").append(avatarImageView.hashCode());
        // A null user means the source's thumbnail is loaded as is, without the empty-URL check
        // that switches to initials.
        User otherUser = source.getOtherUserThrowNonFatalCrash();
        if (otherUser == null) {
            loadAvatar(displayOptions, source.getAvatarThumbnail(), avatarImageView, this, isInTaxi, checkAlreadyLoaded);
        } else {
            displayUser(otherUser, displayOptions, isInTaxi, checkAlreadyLoaded);
        }
    }

    /**
     * Static so displayAvatar can load into a bare image view that has no AvatarView around it.
     */
    private static void loadAvatar(DisplayImageOptions displayImageOptions, String avatarUrl, CustomImageView imageView, AvatarView avatarView, boolean isInTaxi, boolean checkAlreadyLoaded) {
        // Loads unless in taxi mode with the tag already equal to the URL: isInTaxi true with tag
        // "a" and URL "a" skips, while any non-taxi call or a null tag loads.
        boolean needLoadImage = !isInTaxi || !(imageView.getTag() != null && imageView.getTag().equals(avatarUrl));
        if (needLoadImage) {
            // avatarView is null when only a bare image view is loaded
            if (avatarView != null) {
                avatarView.avatarImageView.setVisibility(VISIBLE);
                if (avatarView.avatarTextView != null) {
                    avatarView.avatarTextView.setVisibility(VISIBLE);
                    // Initials from an earlier user are cleared and the default avatar background
                    // restored; drawable is nulled because that resource replaces the oval, so a
                    // later setColor attaches a fresh one.
                    if (!TextUtils.isEmpty(avatarView.avatarTextView.getText())) {
                        avatarView.avatarTextView.drawable = null;
                        avatarView.avatarTextView.setText("");
                        avatarView.avatarTextView.setBackgroundResource(R.drawable.default_avatar);
                    }
                }
            }
            // The tag is set before the request so the next taxi-mode call compares against this
            // URL even while loading is still running.
            imageView.setTag(avatarUrl);
            cancelAnimation(imageView);
            ImageLoader.getInstance().displayImage(avatarUrl, imageView, displayImageOptions);
        }
    }

    public final void displayUser(User user, DisplayImageOptions displayOptions, boolean isInTaxi, boolean checkAlreadyLoaded) {
        displayUserAvatar(user, user.getPreparedAvatarThumbnail(), displayOptions, isInTaxi, checkAlreadyLoaded);
    }

    public final void displayUserAvatar(final User user, String avatarUrlThumb, DisplayImageOptions displayOptions, boolean isInTaxi, boolean checkAlreadyLoaded) {
        String nameForAutoAvatar = user.getNameForAutoAvatar();
        long userId = user.getId();
        // A true result means initials or the default avatar are already shown, so no image is
        // requested.
        final boolean showInitials = showInitialsIfNoAvatar(avatarUrlThumb, nameForAutoAvatar, userId);
        if (showInitials) {
            return;
        }

        loadAvatar(displayOptions, avatarUrlThumb, avatarImageView, this, isInTaxi, checkAlreadyLoaded);
    }

    public final void displaySuggestUser(final SuggestUser user, DisplayImageOptions displayOptions) {
        String nameForAutoAvatar = user.getName();
        long userId = user.getId();
        final boolean showInitials = showInitialsIfNoAvatar(user.getAvatar(), nameForAutoAvatar, userId);
        if (showInitials) {
            return;
        }

        // Suggested users always load in taxi mode, so rebinding the same URL does not restart the
        // load.
        loadAvatar(displayOptions, user.getAvatar(), avatarImageView, this, true, false);
    }

    public static void displayAvatar(final CustomImageView imageView, String avatarUrlThumb) {
        DisplayImageOptions displayOptions = ImageOptions.getInstance().avatarOptions;
        // Non-taxi mode, so every call reloads even when the URL matches the tag.
        loadAvatar(displayOptions, avatarUrlThumb, imageView, null, false, false);
    }

    /**
     * Returns true for any empty URL, so callers then load nothing; empty initials reset text and
     * background to the default avatar. The tag is cleared so a later taxi load of the earlier URL
     * is not skipped.
     */
    private boolean showInitialsIfNoAvatar(final String avatarUrlThumb, String nameForAutoAvatar, long userId) {
        if (TextUtils.isEmpty(avatarUrlThumb)) {
            avatarImageView.setVisibility(GONE);
            avatarImageView.setTag(null);
            avatarImageView.setImageBitmap(null);
            avatarTextView.setVisibility(VISIBLE);
            cancelAnimation(avatarImageView);
            final String initials = PrepareUserActivity.getInitials(nameForAutoAvatar);
            if (!TextUtils.isEmpty(initials)) {
                avatarTextView.setColor(AppUtils.getUserColor(userId));
                avatarTextView.setText(initials);
                return true;
            } else {
                avatarTextView.drawable = null;
                avatarTextView.setText("");
                avatarTextView.setBackgroundResource(R.drawable.default_avatar);
                return true;
            }
        }
        return false;
    }


    private static void cancelAnimation(CustomImageView imageView) {
        Animation animation = imageView.getAnimation();
        if (animation != null) {
            animation.cancel();
            imageView.setAnimation(null);
        }
    }

    public CustomImageView getImageView() {
        return avatarImageView;
    }


    public final void showImage() {
        avatarImageView.setVisibility(VISIBLE);
        avatarTextView.setVisibility(GONE);
    }

    public final void showText() {
        // Unlike showImage, this leaves the image view's visibility as it is.
        avatarTextView.setVisibility(VISIBLE);
    }

    public final void hideText() {
        avatarTextView.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        new StringBuilder("onMeasure mSquare = ").append(this.square);
        // Example: a measured height of 120 with 10 px top and bottom padding and a MATCH_PARENT
        // child gives the view 120 x 120 and the child an exact 100 x 100 at the top-left corner.
        if (square) {
            final int size = getMeasuredHeight();
            setMeasuredDimension(size, size);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int verticalPadding = getPaddingTop() + getPaddingBottom();
                int childHeightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), verticalPadding, lp.height);
                // The height-derived spec serves both dimensions, so the incoming width spec and
                // horizontal padding play no part.
                child.measure(childHeightSpec, childHeightSpec);
                child.layout(0, 0, child.getMeasuredHeight(), child.getMeasuredHeight());
            }
        }
    }

    public void setSquare(boolean square) {
        // Takes effect at the next measure pass; nothing here requests a new layout.
        this.square = square;
    }

    /**
     * Supplies either a user, whose name and thumbnail drive initials or image, or, when that user
     * is null, a bare thumbnail URL.
     */
    public interface AvatarSource {
        User getOtherUserThrowNonFatalCrash();

        String getAvatarThumbnail();
    }
}
