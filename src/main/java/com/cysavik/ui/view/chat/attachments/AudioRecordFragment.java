/*
 * Hosts an AudioRecordView in a support Fragment and configures it from the "limit" argument
 * (default 300) and the "style" argument ("chat", "editor", or other). onCreate reads the
 * arguments and restores a saved ChatAudio. onCreateView inflates and styles the view and hands it
 * the activity, limit, style and audio. onStart shows a finished record, and onResume resets the
 * time and progress and sets whether the controls are enabled. The record callback can arrive
 * before or after the view exists, and it is forwarded in both cases. playAudio plays a ChatAudio
 * through the view's shared MediaPlayer and drives its progress bar with a posted task.
 */
package com.cysavik.ui.view.chat.attachments;

import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.AudioRecordView;
import com.cysavik.ui.view.AudioRecordView.PlaybackProgressTask;
import com.cysavik.util.AppUtils;

public class AudioRecordFragment extends Fragment {
    private static String      TAG;
    public  AudioRecordView    recordView;
    private ChatAudio          chatAudio;
    private AudioRecorder.RecordingCallback recordCallback;
    private String             style;
    private int                limit;

    static {
        TAG = "b";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The 300 default applies both when the key is missing and when there are no arguments
            // at all.
            this.limit = args.getInt("limit", 300);
            // Bundle.getString with a default also returns "" for an explicit null, so style is
            // never null in the equals checks below.
            this.style = args.getString("style", "");
        } else {
            this.limit = 300;
            this.style = "";
        }
        if (savedInstanceState != null) {
            // This is the ChatAudio written by onSaveInstanceState under the same key; it stays
            // null if none was saved.
            this.chatAudio = savedInstanceState.getParcelable("record");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.recordView = (AudioRecordView) inflater.inflate(R.layout.fragment_record_audio, container, false);
        // A retained instance survives configuration changes, so chatAudio and recordCallback
        // carry over to the new view.
        setRetainInstance(true);
        StringBuilder stringBuilder = new StringBuilder("isFromChat = ");
        stringBuilder.append(this.style.equals("chat"));
        if (this.style.equals("editor")) {
            // Editor style uses a bottom-anchored panel, full width and 210dp high, with 20dp side
            // and bottom margins.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(210, getContext()));
            params.gravity = Gravity.BOTTOM;
            params.leftMargin = AppUtils.dpToPx(20, getContext());
            params.rightMargin = AppUtils.dpToPx(20, getContext());
            params.bottomMargin = AppUtils.dpToPx(20, getContext());
            this.recordView.setLayoutParams(params);
            this.recordView.setAlpha(0.75f);
            // The view's root background must be a GradientDrawable, or this cast throws.
            GradientDrawable drawable = (GradientDrawable) this.recordView.getRootBg();
            drawable.setCornerRadius((float) AppUtils.dpToPx(15, getContext()));
            this.recordView.setBackground(drawable);
            this.recordView.recordButton.setImageDrawable(ResourcesCompat.getDrawable(this.recordView.getResources(), R.drawable.selector_record_audio_editor, null));
            // Marking the button as recording makes it draw its drawable at 80% size and hides the
            // circle unless the button is pressed.
            this.recordView.recordButton.recording = true;
            this.recordView.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(this.recordView.getResources(), R.drawable.background_progress_audio_editor, null));
            this.recordView.darkBackground.setBackground(ResourcesCompat.getDrawable(this.recordView.getResources(), R.drawable.bg_dark_rounded, null));
        }
        // The host activity must be a BaseAppCompatActivity.
        this.recordView.setActivity((BaseAppCompatActivity) getActivity());
        this.recordView.setSecondLimit(this.limit);
        this.recordView.setStyle(this.style);
        this.recordView.setChatAudio(this.chatAudio);
        if (this.style.equals("chat")) {
            this.recordView.setHelpText(getString(R.string.start_audio_record));
        } else if (this.style.equals("editor")) {
            // The editor help text has the limit formatted into it.
            this.recordView.setHelpText(getString(R.string.new_editors_recording_text_before_recording, new Object[]{Integer.valueOf(this.limit)}));
        }
        return this.recordView;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (this.recordCallback != null) {
            this.recordView.setRecordCallback(this.recordCallback);
        }
    }

    public void onStart() {
        super.onStart();
        StringBuilder stringBuilder = new StringBuilder("onStart ");
        stringBuilder.append(this.chatAudio != null);
        if (this.chatAudio != null) {
            // A record restored from saved state is shown as already complete.
            this.recordView.setCompleteAudio(this.chatAudio);
        }
    }

    public void onPause() {
        super.onPause();
        setRetainInstance(true);
    }

    public void onResume() {
        super.onResume();
        StringBuilder stringBuilder = new StringBuilder("onResume type ");
        stringBuilder.append(this.style);
        // The time and progress go back to zero on every resume.
        this.recordView.setTime(0);
        this.recordView.setProgress(0);
        if (this.style.equals("chat")) {
            GradientDrawable drawable = (GradientDrawable) this.recordView.getRootBg();
            // Chat style uses square corners (radius 0), unlike the 15dp corners of the editor
            // style.
            drawable.setCornerRadius((float) AppUtils.dpToPx(0, getContext()));
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.recordView.setBackground(drawable);
            } else {
                this.recordView.setBackgroundDrawable(drawable);
            }
        }
        // Controls are enabled only when checkPermissions returns a non-empty array for the
        // storage permissions.
        this.recordView.setControlsEnabled(((BaseAppCompatActivity) getActivity()).checkPermissions(ChatAttachmentsPresenter.storagePermissions).length != 0);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is stored when there is no audio, and onCreate then leaves chatAudio null.
        if (this.chatAudio != null) {
            outState.putParcelable("record", this.chatAudio);
        }
        super.onSaveInstanceState(outState);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Pending progress updates are removed and the progress listener is detached before
        // recording is stopped and the view is reset.
        this.recordView.handler.removeCallbacks(this.recordView.progressUpdater);
        this.recordView.recordController.progressListener = null;
        this.recordView.recordController.stopRecording(false);
        this.recordView.resetRecord(true);
    }

    public void onDestroy() {
        // Because the instance is retained, onDestroy runs only when the fragment is finally
        // removed, not on rotation.
        this.chatAudio = null;
        this.recordCallback = null;
        super.onDestroy();
    }

    public final void setRecordCallback(AudioRecorder.RecordingCallback recordCallback) {
        this.recordCallback = recordCallback;
        // Before onCreateView the view is null; onViewCreated forwards the stored callback later.
        if (this.recordView != null) {
            this.recordView.setRecordCallback(this.recordCallback);
        }
    }

    public final void playAudio(ChatAudio chatAudio) {
        // Does nothing when the fragment is not attached to an activity.
        if (isAdded()) {
            AudioRecordView view = this.recordView;
            view.helpView.setVisibility(View.GONE);
            // The view is reset before the new audio is assigned, so state from the previous
            // record does not remain.
            view.resetRecord(true);
            view.chatAudio = chatAudio;
            view.timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.add_sound_play, 0, 0, 0);
            view.progressBar.setProgressDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.background_progress_audio_play, null));
            view.progressBar.setProgress(0);
            view.progressBar.setVisibility(View.VISIBLE);
            view.timeView.setVisibility(View.VISIBLE);
            try {
                // One MediaPlayer is reused, and it is reset before each new data source.
                if (view.mediaPlayer == null) {
                    view.mediaPlayer = new MediaPlayer();
                    view.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    view.mediaPlayer.setVolume(1.0f, 1.0f);
                }
                view.mediaPlayer.reset();
                view.mediaPlayer.setDataSource(chatAudio.getFile_url());
                // prepare is synchronous and blocks the calling thread until the source is ready.
                view.mediaPlayer.prepare();
                view.mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // On failure it returns before the progress task is set up, leaving the progress
                // bar visible at 0.
                return;
            }
            view.time = 0.0f;
            double durationSeconds = ((double) view.mediaPlayer.getDuration()) / 1000.0d;
            // The maximum is the duration in hundredths of a second; for example, 12,345 ms gives
            // 12.345 s and a maximum of 1234.
            view.progressBar.setMax((int) (100.0d * durationSeconds));
            view.playbackProgressTask = new PlaybackProgressTask(view, durationSeconds);
            // The progress task runs on the view's handler, starting from time 0.
            view.handler.post(view.playbackProgressTask);
        }
    }

    public final void stopRecording() {
        // Only disables the view's controls; no recorder method is called here.
        this.recordView.setControlsEnabled(false);
    }
}
