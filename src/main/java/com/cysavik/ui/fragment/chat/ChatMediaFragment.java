/*
 * Shows one chat's media as a three-column grid grouped under month headers, and opens, downloads
 * or plays an item when it is tapped. onCreateView reads the chat id from the arguments and walks
 * the cached media messages in the order ChatMediaUtils returns them. It inserts a MONTH header
 * whenever the formatted label changes and hands the list to a GridMediaAdapter whose click
 * listener leads to onMediaItemClicked. Taps read the item kind and internal id from view tags. A
 * message with no file on disk goes to downloadMessage, which queues a MessageDownloadTask on the
 * injected DownloadClient and keeps its subscriber in a CompositeDisposable that is cleared in
 * onDestroyView.
 */
package com.cysavik.ui.fragment.chat;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.exception.NonFatalException;
import com.cysavik.model.grid_media.GridMediaFolderItem;
import com.cysavik.model.grid_media.GridMediaHeaderItem;
import com.cysavik.model.grid_media.GridMediaItem;
import com.cysavik.model.grid_media.GridMessageCaptionItem;
import com.cysavik.model.grid_media.MessageGridMediaItem;
import com.cysavik.model.grid_media.TypeGridMediaItem;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.MessageDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.chat.GridMediaAdapter;
import com.cysavik.ui.view.chat.mediagrid.AudioGridHolder;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMediaUtils;

import dagger.android.support.AndroidSupportInjection;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class ChatMediaFragment extends Fragment {

    static final String TAG = "f";
    /**
     * Stays -1 when the arguments carry no chat id; in that case no adapter is ever created.
     */
    private long chatId;
    /**
     * Set in onAttach and cleared in onDetach; isActive, openMessage and the back button all read
     * it.
     */
    private ChatActivity chatActivity;
    /**
     * Filled by AndroidSupportInjection in onAttach, before any download can be queued from a tap.
     */
    @Inject
    DownloadClient downloadManager;
    /**
     * Null until onCreateView finds a chat id, which is why the span lookup and onStop check it
     * first.
     */
    GridMediaAdapter mediaAdapter;
    /**
     * Created in onAttach. It collects each download's subscriber and is cleared, not disposed, so
     * it can be reused if the view is created again.
     */
    private CompositeDisposable disposables;
    /**
     * Passed unchanged to both media preview openers.
     */
    private boolean readOnly;

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach, so downloadManager is already set when the rest of
        // the lifecycle starts.
        AndroidSupportInjection.inject(this);

        super.onAttach(context);
        chatActivity = (ChatActivity) getActivity();
        disposables = new CompositeDisposable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        chatActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        View result = inflater.inflate(R.layout.fragment_grid_media, container, false);


        RecyclerView recyclerView = (RecyclerView) result.findViewById(R.id.ui_grid_media_grid);

        recyclerView.setHasFixedSize(true);
        // Three cells per row; the span lookup below decides how many cells each item takes.
        recyclerView.setLayoutManager(new GridLayoutManager(chatActivity, 3));

        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes the full span count (3), so each month starts on its own row;
                // every media item takes one cell. With no adapter every position reports 1.
                return ((mediaAdapter != null) && (mediaAdapter.items.get(position).type == TypeGridMediaItem.MONTH)) ? layoutManager.getSpanCount() : 1;
            }
        });

        final View none = result.findViewById(R.id.no_media);

        Bundle b = getArguments();

        if (b != null) {

            // readOnly only changes when the key is present; otherwise it keeps the field default,
            // false.
            if (b.containsKey("sdf9843uriewirhjoije1")) {
                readOnly = b.getBoolean("sdf9843uriewirhjoije1");
            }

            chatId = b.getLong("chat_id", -1L);

            if (chatId != -1) {
                long currentChatId = chatId;
                String currentMonth = "";
                ArrayList<GridMediaItem> items = new ArrayList<>();
                List<Message> cachedMessages = ChatMediaUtils.getMediaMessages(currentChatId);

                for (Message message : cachedMessages) {
                    long time;
                    // A message with timestamp 0 is skipped completely: it adds no header and no
                    // item. The StringBuilder lines build text that is not used anywhere.
                    if ((time = message.getTimestamp()) != 0) {
                        new StringBuilder("time:").append(time).append("cachedMessages HolderImageMessageMine.getThumbnail(msg) = ").append(ChatMediaUtils.getMediaPath(message));
                    } else {
                        new StringBuilder("time:").append(time).append("cachedMessages local null");
                        continue;
                    }
                    String thisMonth = TimeFormatter.getInstance().getGridMediaFormatTime(time, 0);

                    // A month header is added whenever the formatted month changes.
                    if (thisMonth != null && !currentMonth.equalsIgnoreCase(thisMonth)) {
                        // Example: labels March, March, April give header, item, item, header,
                        // item. The match ignores case, and a null label never starts a header, so
                        // that message joins the group before it.
                        currentMonth = thisMonth;
                        GridMediaHeaderItem month = new GridMediaHeaderItem();
                        month.type = TypeGridMediaItem.MONTH;
                        month.label = currentMonth;
                        items.add(month);
                    }

                    // Types are matched ignoring case. An image item keeps the media path as its
                    // name and the internal id that later arrives as the click parameter.
                    if (message.getType().equalsIgnoreCase("loaded_image")) {
                        GridMediaFolderItem mediaItem = new GridMediaFolderItem();
                        mediaItem.type = TypeGridMediaItem.IMAGE;
                        String thumbnailPath = ChatMediaUtils.getMediaPath(message);
                        mediaItem.name = thumbnailPath;
                        Long gridFileId = message.getInternalId();
                        mediaItem.id = gridFileId;
                        items.add(mediaItem);
                    } else {
                        if (message.getType().equalsIgnoreCase("audio")) {
                            MessageGridMediaItem mediaItem = new MessageGridMediaItem();
                            mediaItem.type = TypeGridMediaItem.AUDIO;
                            mediaItem.message = message;
                            // The duration falls back to 0 when the message has no audio payload.
                            mediaItem.duration = (message.getAudio() != null) ? message.getAudio().getCeilDuration() : 0d;
                            items.add(mediaItem);
                        } else {
                            // Every other type is shown as video only if it has a video payload,
                            // with its thumbnail as the caption. Otherwise it is reported as
                            // non-fatal and left out, although a header may already have been
                            // added for it.
                            if (message.getVideo() != null) {
                                GridMessageCaptionItem mediaItem = new GridMessageCaptionItem();
                                mediaItem.type = TypeGridMediaItem.VIDEO;
                                mediaItem.message = message;
                                mediaItem.caption = message.getVideo().getThumbnail();
                                items.add(mediaItem);
                            } else {
                                CysavikApp.reportNonFatal(new NonFatalException("msg id =" + message.getId() + " getVideo() == null"));
                            }
                        }
                    }
                }

                // Any entry, headers included, hides the no-media view; otherwise the view stays
                // as it was inflated.
                if (!items.isEmpty()) {
                    none.setVisibility(View.GONE);
                }
                mediaAdapter = new GridMediaAdapter(items);
                mediaAdapter.clickListener = rootView -> onMediaItemClicked(rootView);

                recyclerView.setAdapter(mediaAdapter);
            }
        }


        // Back pops this fragment through the host activity.
        result.findViewById(R.id.back).setOnClickListener(view -> chatActivity.popBackStack(ChatMediaFragment.this));

        TextView titleView = (TextView) result.findViewById(com.cysavik.cnsn.R.id.title);
        titleView.setText(getString(R.string.chat_media));
        return result;
    }

    /**
     * Handles three tag kinds. Kind 2 reloads the message and previews it, downloading first if
     * its file is missing. Kind 1 previews directly by chat id and internal id. Kind 3 plays the
     * local file as sound, downloading first if it is missing. A missing view or tag, a
     * non-Integer kind, or a non-Long parameter does nothing.
     */
    private void onMediaItemClicked(View clickedView) {
        if (clickedView == null) return;
        Object type = clickedView.getTag(R.id.id_grid_media_type);
        if (type == null) return;
        if (!(type instanceof Integer)) return;
        Object parameter = clickedView.getTag(R.id.id_grid_media_parameter);
        if (parameter == null) return;
        if (((Integer) type) == 2 && parameter instanceof Long) {
            long internalId = (Long) parameter;
            Message message = CacheDatabase2.getCallbacks().getMessageDao().load(internalId);
            // The message may no longer be in the cache database; the user gets a toast instead of
            // a preview.
            if (message == null) {
                MessageHelper.showStringToastDefault(R.string.something_wrong_wrong_data);
                return;
            }

            // A null path and a path whose file is gone are treated the same way. After the
            // download, onComplete opens video types itself.
            if (message.getLocal_path() == null || !new File(message.getLocal_path()).exists()) {
                downloadMessage(message);
            } else {
                openMessage(message);
            }
            return;
        }

        if (((Integer) type) == 1 && parameter instanceof Long) {
            long internalId = (Long) parameter;
            AppUtils.openMediaPreviewById(chatActivity, chatId, internalId, null, readOnly);
            return;
        }
        if (((Integer) type) != 3 || !(parameter instanceof Long)) {
            return;
        }
        long internalId = (Long) parameter;
        Message message = CacheDatabase2.getCallbacks().getMessageDao().load(internalId);
        if (message != null) {
            // The content updater's default service is started before both the download branch and
            // the playback branch.
            CysavikApp.getInstance().getContentUpdater().startDefaultService();
            if (message.getLocal_path() == null || !new File(message.getLocal_path()).exists()) {
                downloadMessage(message);
            } else {
                // The local path is parsed as a Uri and passed with the internal id to the sound
                // player.
                CysavikApp.getInstance().getContentUpdater().playSoundUri(Uri.parse(message.getLocal_path()), internalId);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes every pending download subscriber, so their callbacks stop once the view is
        // gone.
        disposables.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment no longer holds the activity.
        chatActivity = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        CysavikApp.getInstance().getContentUpdater().startDefaultService();
        if (mediaAdapter != null) {
            // Each audio holder the adapter tracks is taken off EventBus if it is still
            // registered; the check skips holders that were never registered.
            for (AudioGridHolder holder : mediaAdapter.audioHolders) {
                if (EventBus.getDefault().isRegistered(holder))
                    EventBus.getDefault().unregister(holder);
            }
        }
    }

    private void openMessage(Message message) {
        if (isActive()) {
            AppUtils.openMediaPreviewForMessage(chatActivity, message, readOnly);
        }
    }

    /**
     * True only while the host activity has not saved its instance state; UI work such as opening
     * a preview is skipped after that point.
     */
    boolean isActive() {
        return !chatActivity.isSavedInstanceState();
    }

    private void downloadMessage(@NonNull final Message message) {
        // Status 0 is set before the task is queued and 1 on error. The adapter is refreshed so
        // the grid can redraw the item with its new status.
        message.setStatus(0);
        if (isActive() && isAdded()) {
            mediaAdapter.notifyDataSetChanged();
        }
        MessageDownloadTask downloadTask = new MessageDownloadTask(message, new ProgressObserver<Integer>() {
            @Override
            public void onError(Throwable e) {
                // The status is updated even when the fragment is inactive; only the UI steps
                // below require isActive and isAdded.
                message.setStatus(1);
                if (isActive() && isAdded()) {
                    if ("audio".equalsIgnoreCase(message.getType())) {
                        // An audio failure also posts an IntLongEvent with code 3 and the
                        // message's internal id.
                        EventBus.getDefault().post(new Event.IntLongEvent(3, message.getInternalId()));
                    }
                    if (e instanceof LowMemoryException) {
                        MessageHelper.showLowStorageWarning();
                    } else {
                        MessageHelper.showToast(getString(R.string.error_download_file));
                    }
                    // On error only the two video types refresh the grid.
                    switch (message.getType()) {
                        case "loaded_video":
                        case "video_ar":
                            mediaAdapter.notifyDataSetChanged();
                            break;
                    }
                }
            }

            @Override
            public void onComplete() {
                new StringBuilder(" OnFileDownloadComplete = ").append(message);
                if (isActive() && isAdded()) {
                    // On success the two video types open the preview and refresh the grid; every
                    // other type, audio included, is played from its new local path.
                    switch (message.getType()) {
                        case "loaded_video":
                        case "video_ar":
                            openMessage(message);
                            mediaAdapter.notifyDataSetChanged();
                            break;
                        default:
                            CysavikApp.getInstance().getContentUpdater().playSoundUri(Uri.parse(message.getLocal_path()), message.getInternalId());
                    }
                }
            }
        }, true);
        // The subscriber is registered before the task is queued, so clearing disposables in
        // onDestroyView also covers downloads that are still running.
        disposables.add(downloadTask.getSubscriber());
        downloadManager.addTask(downloadTask);
    }
}
