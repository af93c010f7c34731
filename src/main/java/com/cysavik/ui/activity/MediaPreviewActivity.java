/*
 * Shows a full-screen pager over the media messages of one chat and one message type, opened at a
 * chosen message. onCreate reads the chat id, type and starting message from the intent extras. It
 * loads the matching messages from the message DAO oldest first, drops entries whose files are
 * missing, finds the starting index, and wires the pager, counters, info line and save, share and
 * forward buttons. currentIndex is shared state: the page-change listener writes it, and each
 * button handler reads it to pick its message. Event-bus callbacks refresh the info line on
 * receipt changes and redraw pages after an image download; taps on pages fade the top and bottom
 * bars through animateBars.
 */
package com.cysavik.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.exception.FatalException;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.bubble.ImageMessageHolder;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.ReceiptsHolder;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMessages;

import dagger.android.AndroidInjection;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import uk.co.senab.photoview.DefaultOnDoubleTapListener;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MediaPreviewActivity extends HelperActivity {
    private static final String TAG = MediaPreviewActivity.class.getSimpleName();
    /**
     * Fade length in milliseconds, as AnimatorSet.setDuration expects.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Filled by AndroidInjection.inject, which runs first in onCreate.
     */
    @Inject
    DownloadClient downloadService;
    private ViewPager viewPager;
    private LinearLayout topBar;
    private FrameLayout bottomBar;
    private CustomImageView savePhotoButton;
    private CustomImageView sharePhotoButton;
    private CustomImageView forwardButton;
    private MediaPagerAdapter pagerAdapter;
    /**
     * Index of the currently shown page in {@link #mediaMessages}.
     */
    int currentIndex;
    /**
     * Set true at the end of onCreate and flipped by animateBars when a fade starts; tap handlers
     * pass it as the hide flag, so each tap toggles the bars.
     */
    private boolean barsVisible;

    /**
     * Reused buffer; getPageInfo empties it on every call instead of allocating a new one.
     */
    private StringBuilder infoBuilder;
    /**
     * List of all message in this chat, this type.
     */
    private List<Message> mediaMessages;
    /**
     * Stays 0 when the extra is absent; it filters the DAO query.
     */
    private long chatId;
    /**
     * Internal id of the media message the preview was opened with.
     */
    private long currentMessageId;
    /**
     * Passed to AppUtils.getMessageStatusText when the status of an own message is built.
     */
    private boolean showSenderName;
    /**
     * Selects both which messages are queried and which file filter runs; it falls back to
     * "loaded_image" when empty.
     */
    private String msgType;
    private TextView countText;
    /**
     * Shows the 1-based page number, so page index 0 displays "1".
     */
    TextView currentItemText;
    TextView infoText;

    /**
     * Injection runs before super.onCreate, as dagger.android expects for activities. The whole
     * message list and the pager are built here synchronously from the cache database.
     */
    public void onCreate(Bundle savedInstance) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstance);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Each extra is read only when present, so a missing key leaves the field at its
            // default of 0, false or null.
            if (args.containsKey("rtjkdjhsfh")) {
                chatId = args.getLong("rtjkdjhsfh");
            }

            if (args.containsKey("sdf9843uriewirhjoije1")) {
                showSenderName = args.getBoolean("sdf9843uriewirhjoije1");
            }

            if (args.containsKey("wetqeqebd")) {
                currentMessageId = args.getLong("wetqeqebd");
            }

            if (args.containsKey("12esadcrth56fb")) {
                msgType = args.getString("12esadcrth56fb");
            }
            // For video types, the extras can also ask for the video at a path to be shared or
            // opened in a player right away; the activity still goes on to build the pager
            // afterwards.
            if (msgType != null && ( msgType.equals("loaded_video") || msgType.equals("video_ar") ) ) {

                if (args.containsKey("sdfdfbrjywsfeht")){
                    String path = args.getString("sdfdfbrjywsfeht");
                    if (!TextUtils.isEmpty(path))
                        AppUtils.shareVideoFile(this, path);
                }

                if (args.containsKey("wer08w0er98w09e8r0w98r")){
                    String path = args.getString("wer08w0er98w09e8r0w98r");
                    if (!TextUtils.isEmpty(path)) {
                        AppUtils.openVideoPlayer(this, path);
                    }
                }
            }
        }

        // Needed before the switch below, since a switch on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(msgType)) {
            msgType = "loaded_image";
        }

        new StringBuilder("chatId = ").append(chatId).append(" curMsgId= ").append(currentMessageId)
                .append(" msgType = ").append(msgType);
        setContentView(R.layout.activity_photo_view);
        final MessageDao messageDao = CacheDatabase2.getCallbacks().getMessageDao();
        // Copied into an ArrayList so the filters below can remove entries through its iterator.
        mediaMessages = new ArrayList<>(messageDao.queryBuilder()
                .where(MessageDao.Properties.Type.eq(msgType),
                        MessageDao.Properties.Chat.eq(chatId)
                )
                .orderAsc(MessageDao.Properties.Timestamp)
                .list());
        // Images keep loaded entries and entries with existing files; videos keep existing files
        // plus the message the preview opened with; other types are not filtered.
        switch (msgType) {
            case "loaded_image":
                removeMissingFiles(mediaMessages);
                break;
            case "video_ar":
            case "loaded_video":
                filterMessages(mediaMessages);
                break;
            default:
                break;
        }

        // Must run after filtering, because removals shift positions; if the id is not found,
        // currentIndex keeps its prior value, which is 0 on a fresh create.
        findMessageIndex(currentMessageId);

        topBar = findViewById(R.id.top_bar);
        savePhotoButton = findViewById(R.id.save_photo_button);
        // The save button is hidden when this preference is true, and true is also the default
        // when it was never set.
        if (TinyDbWrap.TinyDbHolder.getInstance().getBoolean("iddqdiddqdiddqd", true)) {
            savePhotoButton.setVisibility(View.GONE);
        }
        savePhotoButton.setOnClickListener(this::savePhoto);
        sharePhotoButton = findViewById(R.id.share_button);
        sharePhotoButton.setOnClickListener(this::sharePhoto);
        forwardButton = findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(this::forwardMessage);
        // Hands the call bar view to the lifecycle helper that HelperActivity provides.
        lifecycleHelper.callBar = findViewById(R.id.call_bar);

        currentItemText = findViewById(R.id.current_item);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(currentItemText);
        countText = findViewById(R.id.count_item);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(countText);
        viewPager = findViewById(R.id.view_pager);

        new StringBuilder("photo activity  msg id = ").append(currentMessageId);

        currentItemText.setText(String.valueOf(currentIndex + 1));
        // The photo_count format string receives the total number of pages.
        countText.setText(String.format(getString(R.string.photo_count), mediaMessages.size()));

        pagerAdapter = new MediaPagerAdapter(this, mediaMessages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new AppUtils.FadePageTransformer());
        // The listener is added only after this call, so the starting page does not pass through
        // onPageSelected; the info line is set by hand further down.
        viewPager.setCurrentItem(currentIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                currentItemText.setText(String.valueOf(currentIndex + 1));
                // infoText is assigned only later in onCreate, so the null check covers any
                // selection that comes before then.
                if (infoText != null){
                    infoText.setText(getPageInfo(position));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        bottomBar = findViewById(R.id.bottom_bar);
        infoText = findViewById(R.id.info);
        // Needed because the listener was not called for the starting page.
        infoText.setText(getPageInfo(currentIndex));
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(infoText);
        barsVisible = true;
    }

    /**
     * For each receipt, the pager message with the same server id is located; only own messages
     * get their status updated through event.status. The info line is rebuilt when that message is
     * on screen. Receipts for unknown or incoming messages are ignored, and any exception is
     * reported as non-fatal so a bad event cannot crash the preview.
     */
    public void onEventMainThread(Event.MessageStatusEvent event) {
        try {
            for (ReceiptsHolder receipt : event.users) {
                int index = 0;
                String id = receipt.getId();
                Message current = null;
                for (Message next : pagerAdapter.messages) {
                    if (next.getId().equals(id)) {
                        current = next;
                        break;
                    }
                }
                if (current != null && current.getIs_mine()) {
                    // Position of the matched message, compared with currentIndex to decide
                    // whether the visible info line needs a refresh.
                    index = pagerAdapter.messages.indexOf(current);
                    event.status.updateMessage(current, receipt);
                    if (currentIndex == index) {
                        infoText.setText(getPageInfo(index));
                    }
                }
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same keys that onCreate reads from the intent extras.
        outState.putLong("rtjkdjhsfh", chatId);
        outState.putLong("wetqeqebd", currentMessageId);
        outState.putBoolean("sdf9843uriewirhjoije1", showSenderName);
        outState.putString("12esadcrth56fb", msgType);
        super.onSaveInstanceState(outState);
    }

    /**
     *
     * @return sender name and time of the message, followed by its status for own messages
     */
    private String getPageInfo(int mCurrentIndex) {
        // One buffer is cleared and refilled per call, so the returned String is a snapshot and
        // later calls do not change it.
        if (infoBuilder == null) {
            infoBuilder = new StringBuilder();
        } else {
            infoBuilder.delete(0, infoBuilder.length());
        }
        // When currentIndex is past the end of the list, the error is reported and an empty string
        // is returned, which blanks the info line.
        if (currentIndex >= mediaMessages.size()) {
            CysavikApp.reportRuntimeError(new RuntimeException("mCurrentIndex >= mediaMessages.size() !"));
            return "";
        }

        Message curMsg = mediaMessages.get(mCurrentIndex);
        // An incoming message gives "<owner name> <photo time>", and an own one gives "<you
        // string> <photo time>, <status text>"; a missing timestamp is handled through
        // getNotNullTimestamp.
        infoBuilder.append(curMsg.getIs_mine() ? getString(R.string.you) : User.getName(curMsg.obtainOwnerFromDb()))
                .append(" ").append(TimeFormatter.getInstance().getPhotoFormatTime(curMsg.getNotNullTimestamp()));

        if (curMsg.getIs_mine()) {
            infoBuilder.append(", ").append(AppUtils.getMessageStatusText(curMsg, showSenderName, false));
        }
        return infoBuilder.toString();
    }


    private void savePhoto(View v) {
        // Saving stops here whenever requestPermissions returns false for storage write access.
        if (!requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        final List<Message> messages = mediaMessages;
        if (messages.size() == 0) {
            CysavikApp.reportNonFatal(new FatalException("MediaPreview mediaMessages is empty"));
            return;
        }

        // The message is looked up again by server id, not taken from the list entry, and only a
        // found message with a support URL is saved; the success toast appears before the task is
        // posted.
        final Message message = Message.getMessageByServerId(messages.get(currentIndex).getId());
        if (message != null && message.getSupportUrl() != null) {
            MessageHelper.showStringToast(R.string.save_media_success, Toast.LENGTH_LONG);
            AppUtils.postMessageTask(message);
        }
    }

    /**
     * The share source depends on the message type: images use getSharePath, videos use getPath,
     * and audio uses the local path. An empty path, an unknown type or a false result from the
     * chooser helper all end in the error toast.
     */
    private void sharePhoto(View v) {
        final List<Message> messages = mediaMessages;
        if (messages.isEmpty()) {
            return;
        }
        final Message message = messages.get(currentIndex);
        String title = getResources().getString(R.string.sent_from_cysavik);
        String shareType = null;
        boolean isShared = false;
        switch (message.getType()) {
            case "loaded_image":
                shareType = "image/*";
                isShared = AppUtils.shareFileWithChooser(this, getSharePath(message), shareType, title);
                break;
            case "video_ar":
            case "loaded_video":
                shareType = "video/*";
                String videoPath = message.getPath();
                if (!TextUtils.isEmpty(videoPath)) {
                    isShared = AppUtils.shareFileWithChooser(this, videoPath, shareType, title);
                }
                break;
            case "audio":
                shareType = "audio/*";
                if (!TextUtils.isEmpty(message.getLocal_path())) {
                    isShared = AppUtils.shareFileWithChooser(this, message.getLocal_path(), shareType, title);
                }
                break;
            default:
                break;
        }

        if (!isShared) {
            MessageHelper.showStringToastDefault(R.string.error_media_sharing);
        }
    }

    /**
     * Passes a one-element list through the app-wide pending messages and starts the forward
     * screen with request code 1002; the result comes back through onActivityResult.
     */
    private void forwardMessage(View v) {
        final ArrayList<Message> forwardMessage = new ArrayList<>();
        if (mediaMessages.isEmpty()) {
            return;
        }
        final Message message = mediaMessages.get(currentIndex);
        if (message != null) {
            GoogleAnalyticsTracker.sendEvent("Chat room", "Message forward");
        }
        forwardMessage.add(message);
        CysavikApp.getInstance().setPendingMessages(forwardMessage);
        final Intent intent = new Intent(this, ForwardMessageActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * Finds the position of the message with the given internal id and makes it the current one.
     */
    private int findMessageIndex(long messageId) {
        // Matches on the internal id, not the server id. With internal ids [5, 9, 12], looking for
        // 9 returns 1 and sets currentIndex to 1, while looking for 7 returns -1 and leaves
        // currentIndex as it was.
        int foundIndex = -1;
        int index = 0;
        for (Message message : mediaMessages) {
            new StringBuilder("photo activity find id = ").append(message.getId());
            if (message.getInternalId() == messageId) {
                foundIndex = index;
                break;
            }
            index++;
        }

        if (foundIndex != -1) {
            currentIndex = foundIndex;
        }

        return foundIndex;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For result codes 300, 320 and 1002, the result and its data are forwarded to whoever
        // opened this preview and the preview closes; any other code keeps it open.
        if (resultCode == 300
                || resultCode == 320
                || resultCode == 1002) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Keeps only messages whose local file exists, and the message the preview was opened with.
     */
    private void filterMessages(List<Message> mediaMessages) {
        // The parameter hides the field of the same name, but onCreate passes that same list, so
        // removals change the pager's data.
        Iterator<Message> iterator = mediaMessages.iterator();
        while (iterator.hasNext()) {
            Message current = iterator.next();
            // The empty branch means keep: an entry stays when its local file exists or when it is
            // the message the preview opened with, even if that one has no file yet.
            if ((current.getLocal_path() != null && new File(current.getLocal_path()).exists()) ||
                    current.getInternalId() == currentMessageId) {
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * Remove messages, media file where wasn't downloaded.
     */
    private static void removeMissingFiles(List<Message> messageList) {
        Iterator<Message> iterator = messageList.iterator();
        Message current;
        while (iterator.hasNext()) {
            current = iterator.next();
            if(current.isLoadedImage()){
                continue;
            }
            String path = null;
            if(current.getLocal_path() != null) {
                path = current.getLocal_path();
            }else {
                iterator.remove();
                continue;
            }
            // A path starting with "file" is read as a URI and its path part is used for the
            // existence check.
            if(path.startsWith("file")){
                path = Uri.parse(path).getPath();
            }
            File file = new File(path);
            if (!file.exists()) {
                iterator.remove();
            }
        }
    }

    /**
     * @return path of the image for sharing.
     */
    private static String getSharePath(Message msg) {
        // Own messages with a local path share that file. For other images, the path is built from
        // the support URL's hashCode, which can be negative, so a hash of -123 gives IMAGE_DIR +
        // "/-123.jpeg". Messages that take that branch need a non-null support URL.
        String path;
        if (msg.getIs_mine() && !TextUtils.isEmpty(msg.getLocal_path())) {
            path = msg.getLocal_path().substring(5); // strip the "file:" prefix
        } else {
            String imageName = msg.getSupportUrl().hashCode() + ".jpeg";
            path = MediaStorage.IMAGE_DIR + "/" + imageName;
        }
        // The chosen path and the message are handed to ChatMessages.copyCachedThumbnail before
        // the path is returned to the chooser.
        ChatMessages.copyCachedThumbnail(path, msg);
        return path;
    }

    /**
     * A completed image load refreshes the pager when the opening message is still in the list; a
     * failed or cancelled load closes the preview and shows an error toast.
     */
    public void onEventMainThread(Event.OnImageLoadResult event) {
        switch (event.variant) {
            case OnLoadingComplete:
                Message message = event.imageInfo.getMessage();
                new StringBuilder(" OnFileDownloadComplete = ").append(message);
                if (message.getType().equals("loaded_image")) {
                    // Apart from the position, this also resets currentIndex to the opening
                    // message's index.
                    int foundImage = findMessageIndex(currentMessageId);
                    new StringBuilder("OnImageLoadResult position ").append(foundImage)
                            .append(" current item ").append(viewPager.getCurrentItem());
                    if (foundImage != -1) {
                        // Since getItemPosition returns POSITION_NONE, this rebuilds every page,
                        // so the new load state shows up.
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case OnLoadingFailed:
            case OnLoadingCancelled:
                finish();
                MessageHelper.showToast(getString(R.string.error_download));
                break;
            default:
                break;
        }
    }

    /**
     * Fades the top and bottom bars out ({@code hide}) or in, unless they already are in that state.
     */
    private static void animateBars(MediaPreviewActivity activity, boolean hide) {
        // Skipped after the state has been saved, and before onCreate has assigned bottomBar.
        if (activity.isSavedInstanceState() || activity.bottomBar == null) {
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator topBarAnim = null;
        ObjectAnimator bottomBarAnim = null;

        if (!hide) {
            // Bars fade in when either one is not fully opaque and fade out when either one is not
            // fully transparent, so a repeated request in the same direction does nothing; both
            // bars always animate together from full to zero alpha or back.
            if (activity.topBar.getAlpha() != 1.0f || activity.bottomBar.getAlpha() != 1.0f) {
                activity.barsVisible = true;
                topBarAnim = ObjectAnimator.ofFloat(activity.topBar, View.ALPHA, 0f, 1f);
                bottomBarAnim = ObjectAnimator.ofFloat(activity.bottomBar, View.ALPHA, 0f, 1f);
            }
        } else {
            if (activity.topBar.getAlpha() != 0.0f || activity.bottomBar.getAlpha() != 0.0f) {
                activity.barsVisible = false;
                topBarAnim = ObjectAnimator.ofFloat(activity.topBar, View.ALPHA, 1f, 0f);
                bottomBarAnim = ObjectAnimator.ofFloat(activity.bottomBar, View.ALPHA, 1f, 0f);
            }
        }

        if (topBarAnim != null && bottomBarAnim != null) {
            animatorSet.play(topBarAnim).with(bottomBarAnim);
            animatorSet.setDuration(ANIMATION_DURATION).start();
        }
    }

    /**
     * Holds the activity through a WeakReference so the listener attached to a PhotoView does not
     * keep a finished activity alive; each handler checks for null before use.
     */
    private static final class GestureListener extends DefaultOnDoubleTapListener {
        private  WeakReference<MediaPreviewActivity> activityRef;

        public GestureListener(MediaPreviewActivity activity, PhotoViewAttacher attacher) {
            super(attacher);
            activityRef = new WeakReference<>(activity);
            activityRef  = new WeakReference<MediaPreviewActivity>(activity);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap hides the bars and then lets the default handler do its zoom.
            final MediaPreviewActivity activity = activityRef.get();
            if (activity != null) {
                animateBars(activity, true);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Passing barsVisible as the hide flag toggles the bars: visible bars hide and hidden
            // bars show. Returning true consumes the tap.
            final MediaPreviewActivity activity = activityRef.get();
            if (activity != null) {
                animateBars(activity, activity.barsVisible);
            }
            return true;
        }
    }

    /**
     * Shows in pager images and video frames.
     */
    private static final class MediaPagerAdapter extends PagerAdapter {
        /**
         * This is the activity's own mediaMessages list, not a copy, so adapter positions match
         * currentIndex and the activity's indices.
         */
        List<Message> messages;
        private MediaPreviewActivity activity;

        public MediaPagerAdapter(MediaPreviewActivity activity, List<Message> messages) {
            this.messages = messages;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        /**
         * A click on a video page toggles the bars in the same way a single tap does on an image
         * page.
         */
        private void toggleBars(View view) {
            animateBars(activity, activity.barsVisible);
        }


        /**
         * Open the locally downloaded video or video from server (if not downloaded)
         */
        private void openMedia(Message message, ViewGroup container, View v) {
            // A downloaded video opens from its local file, otherwise it is streamed from its URL.
            // An empty URL is reported and nothing opens. Otherwise the message is marked played.
            if (message.getDownloadedState() == Message.DownloadedState.DOWNLOADED) {
                AppUtils.openVideoPlayer(activity, message.getLocal_path());
            } else {
                String url = message.getVideo() != null ? message.getVideo().getUrl() : null;
                if (TextUtils.isEmpty(url)) {
                    CysavikApp.reportRuntimeError(new NullPointerException("url = " + url));
                    return;
                }
                AppUtils.openVideoPlayer(activity, url);
            }
            MessageStatusMarker.getInstance().markPlayed(message);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page key is the inflated view itself, as isViewFromObject expects, so it can be
            // removed directly.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            // Image pages get a zoomable PhotoView with the tap listener; every other type gets a
            // video page with a thumbnail and a play button.
            final Message message = messages.get(position);
            if (message.getType().equals("loaded_image")) {
                v = activity.getLayoutInflater().inflate(R.layout.layout_scale_image, null);
                PhotoView photoView = v.findViewById(R.id.scale_view);
                GestureListener gestureListener = new GestureListener(activity, (PhotoViewAttacher) photoView.getIPhotoViewImplementation());
                photoView.setOnDoubleTapListener(gestureListener);
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                View progressLayout = v.findViewById(R.id.progress_layout);
                // An incoming image that is not yet loaded shows the progress layer, loads a
                // preview and posts a MessageUpdatedEvent on the default bus. An own image never
                // shows progress and is displayed from its local path, or from the support URL
                // when that path is null.
                if (!message.isLoadedImage() && !message.getIs_mine()) {
                    progressLayout.setVisibility(View.VISIBLE);
                    ImageMessageHolder.loadPreview(message, false, photoView);
                    EventBus.getDefault().post(new Event.MessageUpdatedEvent(message));
                } else {
                    progressLayout.setVisibility(View.GONE);
                    String imagePath = null;
                    if (message.getLocal_path() != null) {
                        imagePath = message.getLocal_path();
                    } else {
                        imagePath = message.getSupportUrl();
                    }

                    ImageLoader.getInstance().displayImage(imagePath, photoView);
                }
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                v = activity.getLayoutInflater().inflate(R.layout.layout_video_preview, null);
                final CustomImageView previewImage = v.findViewById(R.id.preview);
                final CustomImageView play = v.findViewById(R.id.play);
                View progressLayout = v.findViewById(R.id.progress_layout);
                progressLayout.setVisibility(View.GONE);
                if (message.getVideo() != null) {
                    // The thumbnail is requested only when the message has video data; without it,
                    // the error is reported and the page stays without a preview.
                    final String imgUrl = ChatMessages.getVideoThumbnail(message);
                    ImageLoader.getInstance().displayImage(imgUrl, previewImage);
                } else {
                    CysavikApp.reportRuntimeError(new CustomRuntimeException(
                            "Video message cur.getVideo() == null msg.id=" + message.getId()));
                }
                v.setOnClickListener(this::toggleBars);
                // Each page's lambda captures its own message, so the play button opens the video
                // for that page.
                play.setOnClickListener(view -> openMedia(message, container, view));
                container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all
            // pages, not just the changed ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Matches the key that instantiateItem returns, which is the page view.
            return (view == o);
        }
    }
}
