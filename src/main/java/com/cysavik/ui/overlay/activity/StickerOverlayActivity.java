/*
 * Second step of the photo overlay flow: the user places a sticker on the photo saved in the temp
 * image file, may then record audio, and Next opens GenerateVideoActivity. DragStickerFragment
 * holds R.id.container on both steps, while R.id.bottom_container holds a ChatStickersFragment or
 * an AudioRecordFragment. showStep swaps the two, and a non-null getAudioFragment() is how each
 * handler tells which step is showing. The step flags and the recorded ChatAudio are saved in
 * onSaveInstanceState and read back in onCreate. The FFmpeg binary starts loading in onCreate and
 * is released in onDestroy, and a 1001 result from the generator is passed up so
 * ImageCaptureActivity closes too.
 */
package com.cysavik.ui.overlay.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.events.Event;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.model.overlay.StickerOverlayWorker;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.overlay.camera.DragStickerFragment;
import com.cysavik.ui.view.chat.attachments.AudioRecordFragment;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.overlay.GestureState;

import ffmpeg.wrapper.FFmpegLoadTask;
import ffmpeg.wrapper.FFmpegWrapper;
import ffmpeg.wrapper.LoadBinaryHandler;
import ffmpeg.wrapper.exceptions.FFmpegNotSupportedException;

public class StickerOverlayActivity extends LifecycleActivity
        implements AudioRecorder.RecordingCallback, DragStickerFragment.DragListener, ChatStickersFragment.StickerEventListener {
    public static final String TAG = "StickerOverlayActivity";
    private static final String EXTRA_AUDIO_FRAGMENT_RESTORED = "is_audio_frag_res";
    private static final String EXTRA_AUDIO_RECORDING = "is_audio_rec";
    private static final String EXTRA_RESTORE = "restore";
    private static final String EXTRA_RECORDED_AUDIO = "recorded_audio";
    /** Flag indicating that the audio record fragment was already displayed to user */
    private boolean audioFragmentRestored;
    /** Flag indicating whether the audio recorder successfully recorded a track before */
    private boolean audioRecording;
    /**
     * Read from EXTRA_RESTORE, which onSaveInstanceState always writes as true; it picks between
     * building new fragments and keeping the restored ones.
     */
    private boolean restoring;
    TextView nextButton;
    private TextView titleView;
    View container;
    private View backView;
    /**
     * Set by onAudioSaved, cleared by showStep when returning to stickers, and passed into the
     * OverlayRequest.
     */
    ChatAudio recordedAudio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger Android injection for activities runs before super.onCreate.
        dagger.android.AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_overlay);
        final FFmpegWrapper fFmpegWrapper = FFmpegWrapper.getInstance(this);
        try {
            // the support check is disabled, so this exception is never thrown
            if (false) {
                throw (FFmpegNotSupportedException) null;
            }
            // If the binary fails to load, a non-fatal report is sent and the screen closes.
            LoadBinaryHandler handler = new LoadBinaryHandler() {
                @Override
                public final void onFailure() {
                    CysavikApp.reportNonFatal(new RuntimeException("FFmpeg LoadBinaryResponseHandler  onFailure"));
                    finish();
                }
            };
            fFmpegWrapper.loadTask = new FFmpegLoadTask(fFmpegWrapper.context, handler);
            fFmpegWrapper.loadTask.start();
        } catch (FFmpegNotSupportedException e) {
            CysavikApp.reportNonFatal(new RuntimeException("FFmpegNotSupportedException"));
        }
        // On a fresh start there is no bundle, so the flags stay false and recordedAudio stays
        // null.
        if (savedInstanceState != null) {
            audioFragmentRestored = savedInstanceState.getBoolean(EXTRA_AUDIO_FRAGMENT_RESTORED, false);
            audioRecording = savedInstanceState.getBoolean(EXTRA_AUDIO_RECORDING, false);
            restoring = savedInstanceState.getBoolean(EXTRA_RESTORE, false);
            recordedAudio = savedInstanceState.getParcelable(EXTRA_RECORDED_AUDIO);
        }


        new StringBuilder("mChatAudio exist = ").append(recordedAudio != null);
        container = findViewById(R.id.container);
        backView = findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // On the audio step, the back button returns to the sticker step and drops the
                // recording; it does not close the screen.
                if (getAudioFragment() != null) {
                    showStep(true, false);
                } else {
                    finish();
                    GoogleAnalyticsTracker.sendEvent("Video overlay add sticker", "Screen closed", "Button back");
                }
            }
        });
        titleView = ((TextView) findViewById(com.cysavik.cnsn.R.id.title));
        setTitle(getString(R.string.add_sticker));

        nextButton = ((TextView) findViewById(R.id.action));
        nextButton.setText(getString(R.string.next));
        // Next starts disabled; onBackgroundChanged enables it.
        AppUtils.setEnabledWithAlpha(nextButton, false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // On the audio step Next starts video generation; on the sticker step it moves to
                // the audio step.
                if (getAudioFragment() != null) {
                    final DragStickerFragment dragStickerFragment = getRecordFragment();
                    StickerOverlayWorker.OverlayRequest overlayRequest = null;
                    // A request is built only when the first sticker has a non-zero width;
                    // otherwise the "request" extra is null. Its arguments are image path, sticker
                    // data, width, left, top, the square image width and the recorded audio.
                    if (dragStickerFragment != null && dragStickerFragment.getFirstStickerWidth() != 0) {
                        overlayRequest = new StickerOverlayWorker.OverlayRequest(
                                dragStickerFragment.imagePath,
                                dragStickerFragment.getFirstStickerData(),
                                dragStickerFragment.getFirstStickerWidth(),
                                dragStickerFragment.getFirstStickerLeft(),
                                dragStickerFragment.getFirstStickerTop(),
                                dragStickerFragment.squareImage.getWidth(),
                                recordedAudio);
                    }
                    Intent nextScreenIntent = new Intent(StickerOverlayActivity.this, GenerateVideoActivity.class);
                    nextScreenIntent.putExtra("request", overlayRequest);
                    // A blurred bitmap of the container is passed as the next screen's background.
                    nextScreenIntent.putExtra("background", AppUtils.getViewBlurDrawable(container).getBitmap());
                    startActivityForResult(nextScreenIntent, 1001);
                    // Before any recording the button reads skip_audio, which does not match next,
                    // so "Button skip pressed" is logged. onAudioSaved sets the text to next.
                    GoogleAnalyticsTracker.sendEvent("Video overlay add audio",
                            getString(R.string.next).contentEquals(nextButton.getText())
                                    ? "Button next pressed" : "Button skip pressed");
                } else {
                    showStep(false, false);
                }
            }
        });

        // On a fresh start the drag fragment gets the temp image path that ImageCaptureActivity
        // wrote. On a restore, the fragment manager brings the fragments back and only the title,
        // Next text and enabled state are set, with a recorded track taking priority over a bare
        // audio step.
        if (!restoring) {
            Bundle bundle = new Bundle();
            bundle.putString("path", MediaStorage.getTempImageFile().getPath());
            final Fragment fragment = DragStickerFragment.instantiate(this, DragStickerFragment.class.getName());
            fragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, DragStickerFragment.class.getSimpleName())
                    .commit();
            final Fragment f2 = ChatStickersFragment.instantiate(this, ChatStickersFragment.class.getName(), stickerPanelArgs());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.bottom_container, f2, ChatStickersFragment.class.getSimpleName())
                    .commit();
        } else {
            if (audioRecording) {
                setTitle(getString(R.string.add_audio));
                setNextText(getString(R.string.next));
                onBackgroundChanged();
            } else if (audioFragmentRestored) {
                setTitle(getString(R.string.add_audio));
                setNextText(getString(R.string.skip));
                onBackgroundChanged();
            }
        }
        // A restored AudioRecordFragment is a new instance, so the callback is set again here;
        // onDestroy clears it.
        final AudioRecordFragment audioRecordFragment = getAudioFragment();
        if (audioRecordFragment != null) {
            audioRecordFragment.setRecordCallback(this);
        }

        GoogleAnalyticsTracker.sendEvent("Video overlay add sticker");
        // The "Show (unique)" event fires only while stickerTipShown is still false on the shared
        // object from getSyncHelper.
        GestureState state = CysavikApp.getInstance().getSyncHelper();
        if (!state.stickerTipShown) {
            state.stickerTipShown = true;
            GoogleAnalyticsTracker.sendEvent("Video overlay add sticker", "Show (unique)");
        }
    }

    /** The panel's height, as the room gives its sticker panel: the panel makes its cells a third of it. */
    private Bundle stickerPanelArgs() {
        Bundle args = new Bundle();
        // Sends the pixel size of overlay_sticker_panel_height under the key shown. Both onCreate
        // and showStep use it, so the panel has the same height either way.
        args.putInt("asdfghjk", getResources().getDimensionPixelSize(R.dimen.overlay_sticker_panel_height));
        return args;
    }

    private void setTitle(String title) {
        titleView.setText(title);
    }

    private void setNextText(String text) {
        nextButton.setText(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves which step was showing and the recorded audio, read back in onCreate after
        // a restore.
        outState.putBoolean(EXTRA_AUDIO_FRAGMENT_RESTORED, getAudioFragment() != null);
        outState.putBoolean(EXTRA_AUDIO_RECORDING, recordedAudio != null);
        // Always true, so any recreation from saved state takes the restore branch in onCreate.
        outState.putBoolean(EXTRA_RESTORE, true);
        outState.putParcelable(EXTRA_RECORDED_AUDIO, recordedAudio);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        final AudioRecordFragment audioRecordFragment = getAudioFragment();
        if (audioRecordFragment != null) {
            // Resets the record view when the screen stops, passing whether the fragment is still
            // added.
            audioRecordFragment.recordView.resetRecord(audioRecordFragment.isAdded());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the FFmpegWrapper instance loaded in onCreate.
        FFmpegWrapper.release();
        final AudioRecordFragment audioRecordFragment = getAudioFragment();
        if (audioRecordFragment != null) {
            audioRecordFragment.setRecordCallback(null);
        }
    }

    @Override
    public final void onBackgroundChanged() {
        AppUtils.setEnabledWithAlpha(nextButton, true);
    }

    @Nullable
    final AudioRecordFragment getAudioFragment() {
        // Looks up the simple class name, which is the tag showStep uses. A fragment of another
        // type under that tag is reported and treated as absent.
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(AudioRecordFragment.class.getSimpleName());
        if (fragment != null) {
            if (fragment instanceof AudioRecordFragment) {
                return (AudioRecordFragment) fragment;
            } else {
                CysavikApp.reportNonFatal(new CustomRuntimeException("getAudioFragment fragment " + fragment.getClass()));
            }
        }
        return null;
    }

    @Nullable
    final DragStickerFragment getRecordFragment() {
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(DragStickerFragment.class.getSimpleName());
        if (fragment != null) {
            return ((DragStickerFragment) fragment);
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(101, permissions, grantResults);

        String result;
        // Request code 85 is logged under the add-audio category; a grant calls stopRecording on
        // the record fragment, if one is present.
        if (requestCode == 85) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final AudioRecordFragment fragment = getAudioFragment();
                if (fragment != null) {
                    fragment.stopRecording();
                }
                result = "Allowed";
            } else {
                result = "Denied";
            }

            GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Permission", result);
        }
    }

    @Override
    public final void onAudioSaved(final ChatAudio audio) {
        // Keeps the track for the OverlayRequest, switches Next to next, plays the track once, and
        // makes a tap on the drag fragment's layer replay it.
        recordedAudio = audio;
        setNextText(getString(R.string.next));
        final AudioRecordFragment audioRecordFragment = getAudioFragment();
        if (audioRecordFragment != null) {
            audioRecordFragment.playAudio(audio);
            final DragStickerFragment dragStickerFragment = getRecordFragment();
            if (dragStickerFragment != null) {
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        audioRecordFragment.playAudio(audio);
                    }
                };
                dragStickerFragment.layerView.setOnClickListener(listener);
            }
        }
        // The duration is cast to int for the event label.
        GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Button record pressed", String.valueOf((int) audio.getDuration()));
    }

    @Override
    public final void onRecordingResult(int totalRecordedDuration) {
        final AudioRecordFragment audioRecordFragment = getAudioFragment();
        if (audioRecordFragment != null) {
            audioRecordFragment.recordView.timeView.setVisibility(View.GONE);
        }
        GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Button record pressed", "0");
    }

    @Override
    public final boolean isDragAllowed() {
        // audioFragmentRestored is set only from saved state, so on a first visit to the audio
        // step dragging stays allowed.
        return !audioFragmentRestored;
    }

    @Override
    public final void onDraggingChanged(boolean dragging) {
    }

    @Override
    public void onBackPressed() {
        // On the audio step, Back returns to the sticker step with backPress true, which only
        // changes the logged label.
        if (getAudioFragment() != null) {
            showStep(true, true);
        } else {
            super.onBackPressed();
            GoogleAnalyticsTracker.sendEvent("Video overlay add sticker", "Screen closed", "Back");
        }
    }

    @Override
    public final void onStickersCountChanged(int i) {
    }

    @Override
    public final void onStickerRemoved() {
    }

    @Override
    public final void onStickerTapped() {
    }

    @Override
    public final int getMaxStickers() {
        return 0;
    }

    /**
     * A sticker chosen in the panel goes on the photo and enables Next.
     */
    @Override
    public final void onStickerTextEvent(Event.StickerTextEvent event) {
        final DragStickerFragment dragStickerFragment = getRecordFragment();
        // Does nothing if no drag fragment is found.
        if (dragStickerFragment == null) return;
        dragStickerFragment.addSticker(event.sticker);
    }

    @Override
    public final void onPrivateStickerEvent(Event.PrivateStickerEvent event) {
    }

    @Override
    public final void onAudioTapped() {
    }

    @Override
    public final void onRecordingStart() {
    }

    /**
     * Replaces the fragment in the bottom container
     *
     * @param showStickers true if we show to sticker fragment, false to show record fragment
     * @param backPress    is transaction was called due to back press
     */
    final void showStep(boolean showStickers, boolean backPress) {
        // The drag fragment's layer is hidden on the sticker step and shown on the audio step, and
        // its poll timer is reset when moving to audio.
        final DragStickerFragment dragStickerFragment = getRecordFragment();
        if (dragStickerFragment != null) {
            dragStickerFragment.setLayerHidden(showStickers);
            if (!showStickers) {
                dragStickerFragment.resetPollTimer();
            }
        }
        Fragment fragment = null;
        if (showStickers) {
            // Dropping the track means a later Next without a new recording sends no audio.
            recordedAudio = null;
            fragment = ChatStickersFragment.instantiate(this, ChatStickersFragment.class.getName(), stickerPanelArgs());
            setTitle(getString(R.string.add_sticker));
            setNextText(getString(R.string.next));
            GoogleAnalyticsTracker.sendEvent("Video overlay add sticker");
            GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Screen closed", backPress ? "Back" : "Button back");

        } else {
            Bundle bundle = new Bundle();
            // The record fragment gets 10 under the "limit" key, and this activity as its
            // callback.
            bundle.putInt("limit", 10);
            fragment = AudioRecordFragment.instantiate(getActivity(), AudioRecordFragment.class.getName());
            fragment.setArguments(bundle);
            ((AudioRecordFragment) fragment).setRecordCallback(this);
            setTitle(getString(R.string.add_audio));
            setNextText(getString(R.string.skip_audio));
            GoogleAnalyticsTracker.sendEvent("Video overlay add audio");
            GoogleAnalyticsTracker.sendEvent("Video overlay add sticker", "Button next pressed");
            GestureState state = CysavikApp.getInstance().getSyncHelper();
            if (!state.audioTipShown) {
                state.audioTipShown = true;
                GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Show (unique)");
            }
        }
        // Tags with the simple class name, so getAudioFragment finds the record fragment only
        // after this swap has been committed.
        getSupportFragmentManager().beginTransaction().replace(R.id.bottom_container, fragment, fragment.getClass().getSimpleName()).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // get back from generating video standalone activity
        if (requestCode == 1001 && resultCode == 1001) {
            // Passing 1001 upward lets ImageCaptureActivity's onActivityResult finish as well.
            setResult(1001);
            finish();
        }
    }
}
