/*
 * Shows a horizontal strip of device photos and videos in one of two modes, picked by a boolean
 * argument that defaults to chat mode. onCreate builds the ChatMediaAdapter, onCreateView wires
 * the list, the close button and a permission stub, and onResume checks storage read permission
 * and then either loads media or shows the stub. Taps come back through the adapter listener to
 * onItemClick. In chat mode a first tap marks an item and shows its send button, while the other
 * mode clicks the send button at once. onItemSelected passes the chosen item to the
 * BaseMediaActivity as a Uri or a File.
 */
package com.cysavik.ui.view.chat.attachments;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.BaseMediaActivity;
import com.cysavik.ui.adapter.chat.ChatMediaAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;

import java.io.File;

public class ChatGalleryFragment extends Fragment implements ChatMediaAdapter.MediaItemListener {
    private static final String TAG = "d";
    private RecyclerView galleryList;
    private ChatMediaAdapter adapter;
    /**
     * Copied into adapter.thumbSize. onResume does nothing until this is above zero, so no
     * permission check or media load happens before setSelectedPosition supplies a positive value.
     */
    private int selectedPosition;
    private boolean inChatMode = true;

    private TextView stubButton;
    private TextView stubText;
    private ViewGroup stubView;
    /**
     * Null means the current view has not been checked yet; otherwise it holds the last result.
     * onResume acts only on null or on a change, and onDestroyView resets it.
     */
    private Boolean permissionGranted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            inChatMode = arguments.getBoolean("8fa7s87d9f8798ds7a9f87", true);
        }
        // Built once per fragment instance, not once per view; onDestroyView detaches it instead
        // of discarding it.
        adapter = new ChatMediaAdapter((BaseMediaActivity) getActivity(), inChatMode);
        adapter.setHasStableIds(true);
        if (inChatMode) {
            GoogleAnalyticsTracker.sendEvent("Chat room", "Gallery show");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View galleryView = getActivity().getLayoutInflater().inflate(R.layout.popup_chat_gallery, null);
        final CustomImageView close = (CustomImageView) galleryView.findViewById(R.id.gallery_photo);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) close.getLayoutParams();
        // One dimension serves as bottom padding in chat mode and as top margin otherwise. This
        // puts the close button at the bottom edge in chat and at the top edge in the other mode.
        if (inChatMode) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            close.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.gallery_button_bottom_margin));
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.gallery_button_bottom_margin);
        }
        close.setLayoutParams(layoutParams);
        close.setOnClickListener(v -> onCloseClicked(v));

        galleryList = (RecyclerView) galleryView.findViewById(R.id.gallery_list);
        adapter.listener = this;
        // In an RTL locale the layout is reversed, so the first item starts at the right edge.
        if (AppUtils.isRtlLocale()) {
            galleryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true));
        } else {
            galleryList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        }
        galleryList.setHasFixedSize(true);
        galleryList.setItemAnimator(new DefaultItemAnimator());
        galleryList.setAdapter(adapter);
        adapter.thumbSize = selectedPosition;
        galleryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change while an item is selected drops the selection. The clear
                // is posted so the adapter changes after the scroll callback returns rather than
                // inside it.
                if (ChatGalleryFragment.this.adapter.selectedItem == null) {
                    return;
                }
                galleryList.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.clearSelection();
                    }
                });
            }
        });
        stubView = (ViewGroup) galleryView.findViewById(R.id.stub);
        stubButton = (TextView) stubView.findViewById(R.id.stub_button);
        stubText = (TextView) stubView.findViewById(R.id.stub_text);
        stubText.setText(getActivity().getString(R.string.permission_gallery_text));
        stubButton.setText(getActivity().getString(R.string.permission_gallery_button));
        stubButton.setOnClickListener(v -> onAllowPhotosClicked(v));
        return galleryView;
    }

    private void onCloseClicked(View v) {
        BaseMediaActivity activity = (BaseMediaActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.onCancelled();
    }

    private void onAllowPhotosClicked(View v) {
        BaseMediaActivity activity = (BaseMediaActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Manifest.permission.READ_EXTERNAL_STORAGE was added in API 16, so below that the button
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((BaseAppCompatActivity) getActivity()).checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 84);
            if (!inChatMode) {
                GoogleAnalyticsTracker.sendEvent("Video overlay choose photo", "Button allow tapped");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectedPosition > 0) {
            boolean isGranted = true;
            // Runtime permissions start at API 23, so older devices keep isGranted true. A
            // non-empty result from checkPermissions counts as not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] needed = ((BaseAppCompatActivity) getActivity()).checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
                if (needed.length != 0) {
                    isGranted = false;
                }
            }
            // Example: a first resume without permission stores false and shows the stub. Once the
            // permission is granted, the next resume sees true differ from false, hides the stub
            // and loads media. Later resumes with no change do nothing.
            if (permissionGranted == null || isGranted != permissionGranted) {
                permissionGranted = isGranted;
                if (isGranted) {
                    setStubVisible(false);
                    adapter.loadMedia();
                } else {
                    setStubVisible(true);
                }
            }
        }
    }

    /**
     * Hiding the stub also calls adapter.loadMedia; showing it only changes visibility.
     */
    public final void setStubVisible(boolean visible) {
        if (visible) {
            stubView.setVisibility(View.VISIBLE);
        } else {
            stubView.setVisibility(View.GONE);
            adapter.loadMedia();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so its listener, selection, cancelled flag and
        // removeHandler are settled here. The permission result is forgotten so the next view
        // checks again.
        adapter.listener = null;
        adapter.clearSelection();
        adapter.cancelled = true;
        if (adapter.removeHandler != null) {
            adapter.removeHandler.requestStop();
        }
        permissionGranted = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From the first pause on, the instance is retained across activity recreation. onCreate
        // then does not run again and the adapter is reused.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onItemClick(View v, ChatMediaAdapter.MediaItem item) {
        // Linear search of adapter.items by path: pos ends at the first match, or at -1 when
        // nothing matches.
        int pos = 0;
        while (true) {
            if (pos >= adapter.items.size()) {
                pos = -1;
                break;
            }
            if (item.path.equals(adapter.items.get(pos).path)) {
                break;
            }
            pos++;
        }
        if (!inChatMode) {
            adapter.setSelectedItem(item);
            adapter.selectedPosition = pos;
            CustomImageView sendButton = (CustomImageView) v.findViewById(R.id.sendBtn);
            sendButton.callOnClick();
        } else {
            new StringBuilder("ololo item click")
                    .append(" isSendPrepare = ").append(item.selected)
                    .append(" pos = ").append(pos)
                    .append(" type = ").append(item.type);
            // A first tap on an unselected item reloads its thumbnail, shows the send button,
            // hides the video indicator for type 1, and records the item as the adapter's
            // selection at pos.
            if (!item.selected) {
                View srcImage = v.findViewById(R.id.srcImageView);
                ChatMediaAdapter.loadThumbnail((CustomImageView) srcImage, item.path);

                CustomImageView sendButton = (CustomImageView) v.findViewById(R.id.sendBtn);
                sendButton.setVisibility(View.VISIBLE);

                if (item.type == 1) {
                    CustomImageView videoIndicator = (CustomImageView) v.findViewById(R.id.video_indicator);
                    videoIndicator.setVisibility(View.GONE);
                }
                item.failed = true;
                item.selected = true;
                adapter.setSelectedItem(item);
                adapter.selectedPosition = pos;
            } else {
                adapter.setSelectedItem(null);
                adapter.selectedPosition = -1;
                adapter.refreshItem(pos);
            }
        }
    }

    @Override
    public final void onItemSelected(ChatMediaAdapter.MediaItem item) {
        BaseMediaActivity activity = (BaseMediaActivity) getActivity();
        // In chat mode a non-zero type goes out as a Uri with its duration from
        // AppUtils.parseMillisToSeconds, or null when item.duration does not parse. Every other
        // case goes out as a File.
        if (inChatMode && item.type != 0) {
            Double videoDuration = null;
            try {
                videoDuration = (double) AppUtils.parseMillisToSeconds(item.duration);
            } catch (NumberFormatException e) {
                videoDuration = null;
            }
            activity.onMediaReceived(Uri.parse(item.path), "Gallery", videoDuration);
        } else {
            activity.onFileReceived(new File(item.path), "Gallery");
        }
        adapter.clearSelection();
    }

    /**
     * May run before onCreate. In that case only the field is set, and onCreateView copies it into
     * the adapter later.
     */
    public final void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        if (adapter != null) {
            adapter.thumbSize = this.selectedPosition;
        }
    }
}
