/*
 * Shows the editor's post-processing buttons and forwards every tap to the hosting activity, which
 * must implement ControlsListener. onAttach binds the listener, and onCreate reads the content
 * type from the arguments. onCreateView inflates the layout, restores the mute and play selection
 * from fields, asks the listener which optional buttons to show, and sets the send label from
 * where the editor was opened. Because the instance is retained, muteSelected and playSelected
 * survive a configuration change and are reapplied when the view is recreated.
 */
package com.telrorix.presentation.post_proc;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.cysavik.util.AppUtils;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PostProcessingControlsFragment extends Fragment {
    private ControlsListener listener;

    View muteButton;
    View playButton;
    private View stickerButton;
    private View micButton;
    private View sendButton;
    private View shareButton;
    private View saveButton;

    /**
     * Mirror the buttons' selected state so it can be reapplied to a recreated view.
     */
    private boolean muteSelected;
    private boolean playSelected;

    /**
     * Read from the "type" argument and 0 when absent; only the value 2 enables the play control.
     */
    private int contentType;
    /**
     * Attached to the play button in onCreateView; if it is still null then, no touch listener is
     * set.
     */
    View.OnTouchListener touchListener;

    /**
     * Does nothing until onCreateView has found the sticker button.
     */
    public final void setStickerVisible(boolean visible) {
        if (stickerButton != null) {
            AppUtils.setEnabledWithAlpha(stickerButton, visible);
        }
    }

    public final void setMicVisible(boolean visible) {
        AppUtils.setEnabledWithAlpha(micButton, visible);
    }

    /**
     * Needs the view to exist, because muteButton is null before onCreateView.
     */
    public final void setMuteVisible(boolean visible) {
        muteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // ControlsListener.
        listener = (ControlsListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        if (getArguments() != null) {
            contentType = getArguments().getInt("type", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_control_post_processing, container, false);

        muteButton = root.findViewById(R.id.mute);
        // The listener bound in onAttach is queried here, so onAttach must already have run.
        setMuteVisible(listener.isMuteVisible());
        muteButton.setSelected(muteSelected);
        muteButton.setOnClickListener(this::onMuteClick);

        playButton = root.findViewById(R.id.play);
        // the play control is only shown for content type 2
        playButton.setVisibility(contentType == 2 ? View.VISIBLE : View.GONE);
        playButton.setSelected(playSelected);
        updatePlayAlpha();
        playButton.setOnClickListener(this::onPlayClick);
        playButton.setOnTouchListener(touchListener);

        stickerButton = root.findViewById(R.id.sticker);
        stickerButton.setOnClickListener(this::onStickerClick);
        setStickerVisible(listener.isStickerVisible());

        micButton = root.findViewById(R.id.mic);
        micButton.setOnClickListener(this::onMicClick);
        setMicVisible(listener.isMicVisible());

        sendButton = root.findViewById(R.id.send);
        sendButton.setOnClickListener(this::onSendClick);

        shareButton = root.findViewById(R.id.share);
        shareButton.setOnClickListener(this::onShareClick);

        saveButton = root.findViewById(R.id.save);
        saveButton.setOnClickListener(this::onMemoryClick);

        View profileButton = root.findViewById(R.id.profile);
        profileButton.setOnClickListener(this::onProfileClick);

        root.findViewById(R.id.editor_close).setOnClickListener(this::onCloseClick);

        new StringBuilder("onCreateView mOpenFrom = ").append(listener.getOpenFrom());
        TextView sendText = (TextView) root.findViewById(R.id.send_text);
        // Only MAIN and PROFILE change the label. Other sources keep the layout's default text,
        // and only PROFILE hides the profile button.
        switch (listener.getOpenFrom()) {
            case MAIN:
                sendText.setText(R.string.new_editors_send_to);
                break;

            case PROFILE:
                profileButton.setVisibility(View.GONE);
                sendText.setText(R.string.ar_post);
                break;

            default:
                break;
        }

        return root;
    }

    /**
     * Toggles from the view's current selected state. For example, a selected mute button becomes
     * unselected and the listener is told setMuted(false).
     */
    private void onMuteClick(View view) {
        if (view.isSelected()) {
            setMuteSelected(false);
            listener.setMuted(false);
        } else {
            setMuteSelected(true);
            listener.setMuted(true);
        }
    }

    /**
     * Selected means paused. A tap on an unselected button selects it and calls setPlaying(false),
     * and the opaque icon then shows until the next tap resumes playback and fades the icon out.
     */
    private void onPlayClick(View view) {
        if (contentType == 2) {
            if (!view.isSelected()) {
                setPlaySelected(true);
                listener.setPlaying(false);
            } else {
                setPlaySelected(false);
                listener.setPlaying(true);
            }
            updatePlayAlpha();
        }
    }

    private void onStickerClick(View view) {
        listener.openStickers();
    }

    private void onMicClick(View view) {
        listener.openMic();
    }

    /**
     * Maps the open source to a destination: MAIN sends to MESSAGE, PROFILE to
     * PROFILE_FROM_PROFILE and CHAT to CHAT. Any other source ignores the tap.
     */
    private void onSendClick(View view) {
        switch (listener.getOpenFrom()) {
            case MAIN:
                listener.openDestination(ContentDestination.MESSAGE);
                break;

            case PROFILE:
                listener.openDestination(ContentDestination.PROFILE_FROM_PROFILE);
                break;

            case CHAT:
                listener.openDestination(ContentDestination.CHAT);
                break;

            default:
                break;
        }
    }

    private void onShareClick(View view) {
        listener.openDestination(ContentDestination.SHARE);
    }

    private void onMemoryClick(View view) {
        listener.openDestination(ContentDestination.MEMORY);
    }

    private void onProfileClick(View view) {
        listener.openDestination(ContentDestination.PROFILE);
    }

    private void onCloseClick(View view) {
        listener.onBackPressed();
    }

    /**
     * Fades the play icon over 200 ms, to fully opaque when selected and fully transparent
     * otherwise. During playback the icon is invisible but stays VISIBLE, so it still receives
     * taps.
     */
    private void updatePlayAlpha() {
        if (playSelected) {
            playButton.animate().alpha(1.0f).setDuration(200L).start();
        } else {
            playButton.animate().alpha(0.0f).setDuration(200L).start();
        }
    }

    /**
     * Public so the host can sync the mute state. It needs the view to exist, and the stored flag
     * is reapplied in onCreateView.
     */
    public final void setMuteSelected(boolean value) {
        muteButton.setSelected(value);
        muteSelected = value;
    }

    private void setPlaySelected(boolean value) {
        playButton.setSelected(value);
        playSelected = value;
    }

    /**
     * Clears only three of the click listeners; the other buttons keep theirs.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sendButton.setOnClickListener(null);
        shareButton.setOnClickListener(null);
        saveButton.setOnClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the host; listener methods cannot
        // be used until the next onAttach.
        listener = null;
    }

    /**
     * Callbacks the host activity implements. The is...Visible methods are read once per
     * onCreateView.
     */
    public interface ControlsListener {
        void openDestination(ContentDestination destination);

        void setMuted(boolean isMuted);

        void setPlaying(boolean isPlaying);

        void openStickers();

        void openMic();

        EditorV2Fragment.OpenFrom getOpenFrom();

        boolean isStickerVisible();

        boolean isMicVisible();

        boolean isMuteVisible();

        void onBackPressed();
    }

}
