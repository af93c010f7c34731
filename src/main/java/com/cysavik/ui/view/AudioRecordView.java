/*
 * Shows a hold-to-record audio panel. A press inside the record button starts an AudioRecorder
 * task on the app's common pool, and a Handler loop redraws the countdown and progress bar every
 * 100 ms. Releasing, cancelling or reaching secondLimit stops the take. The touch listener and
 * progressUpdater share the started, inside, limitReached and lastTouchTime state, so a stop
 * already done by the limit is not repeated on the next ACTION_UP. The style string picks chat,
 * editor or overlay hint texts, and the touch listener, progressUpdater and resetRecord read
 * activity, style, secondLimit and recordCallback directly, so their setters take effect on the
 * next event.
 */
package com.cysavik.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.model.chat.ChatAttachmentsPresenter;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.view.chat.attachments.AudioRecordButton;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.tutor.TutorHandler;

/**
 * Main view for recording audio in overlay editor or in chat
 */

public class AudioRecordView extends FrameLayout {

    /**
     * Supplies the button centre, drawable radius and elapsed time (getTime), and serves as the
     * recorder's progressListener while a take is held.
     */
    public AudioRecordButton recordButton;

    public View transLayer;
    public View darkBackground;
    public TextView helpView;
    private TextView permissionText;
    private TextView permissionButton;
    private TextView rerecordView;
    public ProgressBar progressBar;
    public ChatAudio chatAudio;
    public TextView timeView;

    public AudioRecorder recordController;
    private AudioRecorder.RecordingCallback recordCallback;

    /**
     * Elapsed seconds of the current take or playback: progressUpdater copies it from recordButton
     * and PlaybackProgressTask advances it; the bar shows it as time * 100.
     */
    public float time = 0;
    /**
     * Moment the last take ended; ACTION_DOWN is ignored within 200 ms of it, so a quick tap right
     * after a release does not start a new take.
     */
    private long lastTouchTime;

    /**
     * Hint restored after a take in chat or editor style; setHelpText sets it and shows it at
     * once.
     */
    private String helpText;
    private Rect bounds;

    public MediaPlayer mediaPlayer;
    private BaseAppCompatActivity activity;

    /**
     * Compared only with "chat" and "editor"; a null style counts as overlay style, which also
     * makes transLayer visible again after each take.
     */
    private String style;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the view, and the progress runnables run there.
     */
    public Handler handler;
    public Runnable progressUpdater;
    public Runnable playbackProgressTask;

    private int topMargin;
    /**
     * Request code sent with the storage permission request; setResultCodePermission can replace
     * the default set in init.
     */
    private int resultCodePermission;
    private ViewGroup stubView;

    /**
     * Set when progressUpdater stops a take at secondLimit; the following ACTION_UP or
     * ACTION_CANCEL clears it instead of stopping the recorder a second time.
     */
    private boolean limitReached;
    /**
     * Maximum take length in seconds; the bar's max is secondLimit * 100, so one progress unit is
     * a hundredth of a second.
     */
    private int secondLimit;

    public AudioRecordView(Context context) {
        super(context);
        init(context);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public AudioRecordView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.popup_chat_audio, this);
        recordController = new AudioRecorder();
        // recordCallback is still null at this point; setRecordCallback later assigns the callback
        // to recordController as well.
        recordController.callback = recordCallback;
        resultCodePermission = 85;
        bounds = new Rect();

        helpView = (TextView) findViewById(R.id.help);

        if (isChatMode()) {
            helpView.setText(CysavikApp.getInstance().getString(R.string.start_audio_record));
        } else {
            helpView.setText(CysavikApp.getInstance().getString(R.string.overlay_start_audio_record));
        }

        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(helpView);

        timeView = (TextView) findViewById(R.id.time);
        AppFonts.InstanceHolder.getInstance().applyRegularTypeface(timeView);
        timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_rec_circle, 0, 0, 0);

        stubView = (ViewGroup) findViewById(R.id.stub);

        permissionText = (TextView) stubView.findViewById(R.id.stub_text);
        permissionText.setText(CysavikApp.getInstance().getString(R.string.permission_audio_text));
        transLayer = findViewById(R.id.translayer);

        permissionButton = (TextView) stubView.findViewById(R.id.stub_button);
        permissionButton.setText(CysavikApp.getInstance().getString(R.string.permission_audio_button));
        permissionButton.setOnClickListener(view -> onPermissionClick(view));

        rerecordView = (TextView) findViewById(R.id.rerecord);
        rerecordView.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.record_progress);
        progressBar.setProgress(0);
        // secondLimit is still 0 during construction, so the max starts at 0; resetRecord(true)
        // sets it to secondLimit * 100 the first time the max differs, which happens on the first
        // press.
        progressBar.setMax(secondLimit * 100);

        darkBackground = findViewById(R.id.dark_bg);

        handler = new Handler();
        // Each 100 ms tick calls resetRecord(true) first, then shows the remaining time and
        // progress from the time read on the previous tick, and only then reads the new time. With
        // secondLimit 30 and time 12.3 the label shows 17.7 s left and the bar 1230 of 3000.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                resetRecord(true);
                timeView.setText(TimeFormatter.getInstance().getFormattedAudioTime(secondLimit - time));

                progressBar.setProgress((int) (time * 100));
                time = recordButton.getTime();
                // At the limit the take ends here with the same UI reset as a normal release, and
                // limitReached tells the touch listener that the stop has already happened.
                if (time >= secondLimit) {
                    limitReached = true;
                    recordButton.setPressed(false);
                    recordButton.time = 0;
                    if (isChatMode() || (style != null && style.equals("editor"))) {
                        rerecordView.setVisibility(View.INVISIBLE);
                        helpView.setText(helpText);
                    } else {
                        rerecordView.setVisibility(View.VISIBLE);
                        helpView.setText(CysavikApp.getInstance().getText(R.string.overlay_rerecord_audio_record));
                    }
                    lastTouchTime = System.currentTimeMillis();

                    progressBar.setVisibility(View.INVISIBLE);
                    timeView.setVisibility(View.INVISIBLE);

                    recordButton.setSelected(false);

                    if (style == null) {
                        transLayer.setVisibility(View.VISIBLE);
                    }
                    recordController.progressListener = null;
                    progressBar.setProgress(0);
                    handler.removeCallbacks(progressUpdater);
                    // The limit stop always passes true, as if the finger were still over the
                    // button.
                    recordController.stopRecording(true);
                } else {
                    // Reposting itself keeps the loop alive; only the limit branch above or a
                    // release or cancel that removes the callback ends it.
                    handler.postDelayed(this, 100);
                }
            }
        };

        recordButton = (AudioRecordButton) findViewById(R.id.make_audio);
        recordButton.setOnTouchListener(new OnTouchListener() {
            // Set only when ACTION_DOWN began a take; MOVE and UP events act on a take only when
            // it is set.
            private boolean started;
            // Whether the finger is over the button right now; on release it is passed to
            // stopRecording and picks the overlay hint.
            private boolean inside;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Once the activity is gone every event is consumed with no effect.
                if (AppUtils.isActivityGone(activity)) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A take starts only when the press lands in the button's square hit area
                        // and more than 200 ms after the previous take ended.
                        if (isInside(recordButton.getCenterX(), recordButton.getCenterY(), (int) event.getX(), (int) event.getY())
                                && System.currentTimeMillis() - lastTouchTime > 200) {
                            started = true;
                            //Lock orientation while recording
                            if (AppUtils.isAutoRotateEnabled(getContext())) {
                                activity.lockOrientation();
                            }

                            // Drops any pending playback tick, releases a previous player and
                            // rebuilds the bar for recording if its max is stale.
                            resetRecord(true);

                            time = 0;
                            progressBar.setProgress(0);
                            rerecordView.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);
                            timeView.setVisibility(View.VISIBLE);
                            recordButton.setSelected(true);

                            recordButton.setPressed(true);
                            // Starts the progressUpdater loop right away on the handler's thread.
                            handler.post(progressUpdater);

                            recordController.progressListener = recordButton;
                            inside = true;
                            // The recording flag keeps the same recordingTask from being submitted
                            // again while it is still running.
                            if (!recordController.recordingTask.recording) {
                                CysavikApp.getInstance().executeOnCommonPool(recordController.recordingTask);
                            }

                            if (recordCallback != null) {
                                recordCallback.onRecordingStart();
                            }
                            if (isChatMode()) {
                                helpView.setText(getResources().getText(R.string.audio_record_started));
                            } else {
                                helpView.setText(getResources().getText(R.string.overlay_audio_record_started));
                            }

                            final TutorHandler tutor = TutorHandler.getInstance();
                            // On the listed tutorial screens the tutorial timeout is paused while
                            // recording; ACTION_CANCEL resumes it.
                            if (tutor.isTutorial
                                    && (tutor.currentScreen == TutorHandler.Screen.ANIMATED_3D_3
                                    || tutor.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
                                    || tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4
                                    || tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
                                    || tutor.currentScreen == TutorHandler.Screen.PREDICTION_2
                                    || tutor.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
                                tutor.pauseTimeout();
                            }

                        } else {
                            started = false;
                            // A press outside the hit area or too soon after the last take is not
                            // consumed here, and started stays false, so the later events of this
                            // gesture do nothing.
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The limit already stopped this take, so only the flag, background and
                        // orientation lock are reset.
                        if (limitReached) {
                            limitReached = false;
                            darkBackground.setVisibility(View.GONE);
                            if (AppUtils.isAutoRotateEnabled(getContext())) {
                                activity.unlockOrientationWithDelay();
                            }
                            return true;
                        }
                        darkBackground.setVisibility(View.GONE);
                        if (started) {
                            recordButton.setPressed(false);
                            recordButton.time = 0;
                            if (isChatMode() || (style != null && style.equals("editor"))) {
                                rerecordView.setVisibility(View.INVISIBLE);
                                helpView.setText(helpText);
                            } else {
                                // In overlay style, a release over the button offers a rerecord,
                                // and a release outside goes back to the start hint.
                                if (inside) {
                                    rerecordView.setVisibility(View.VISIBLE);
                                    helpView.setText(CysavikApp.getInstance().getText(R.string.overlay_rerecord_audio_record));
                                } else {
                                    rerecordView.setVisibility(View.INVISIBLE);
                                    helpView.setText(CysavikApp.getInstance().getText(R.string.overlay_start_audio_record));
                                }
                            }
                            lastTouchTime = System.currentTimeMillis();

                            progressBar.setVisibility(View.INVISIBLE);
                            timeView.setVisibility(View.INVISIBLE);

                            recordButton.setSelected(false);

                            if (style == null) {
                                transLayer.setVisibility(View.VISIBLE);
                            }
                            recordController.progressListener = null;
                            progressBar.setProgress(0);
                            handler.removeCallbacks(progressUpdater);
                            // Passes whether the finger was over the button at release.
                            recordController.stopRecording(inside);
                        }

                        //Unlock autorotation with delay
                        if (AppUtils.isAutoRotateEnabled(getContext())) {
                            // The orientation is unlocked on every release, whether or not a take
                            // was started.
                            activity.unlockOrientationWithDelay();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!started) {
                            return false;
                        }

                        // Dragging out of the hit area darkens the background and shows the
                        // outside hint, and dragging back restores both; only inside changes, and
                        // recording goes on.
                        if (isInside(recordButton.getCenterX(), recordButton.getCenterY(), (int) event.getX(), (int) event.getY())) {
                            inside = true;
                            darkBackground.setVisibility(View.GONE);
                            if (isChatMode()) {
                                helpView.setText(getResources().getText(R.string.audio_record_started));
                            } else {
                                helpView.setText(getResources().getText(R.string.overlay_audio_record_started));
                            }
                        } else {
                            inside = false;
                            darkBackground.setVisibility(View.VISIBLE);
                            if (isChatMode()) {
                                helpView.setText(getResources().getText(R.string.audio_record_outside));
                            } else {
                                helpView.setText(getResources().getText(R.string.overlay_audio_record_outside));
                            }
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // On cancel a running take is stopped, and the hint, background,
                        // orientation lock and tutorial timeout are reset.
                        if (started && !limitReached) {
                            recordButton.setPressed(false);
                            recordButton.time = 0;
                            recordButton.setSelected(false);
                            lastTouchTime = System.currentTimeMillis();
                            progressBar.setVisibility(View.INVISIBLE);
                            timeView.setVisibility(View.INVISIBLE);
                            recordController.progressListener = null;
                            progressBar.setProgress(0);
                            handler.removeCallbacks(progressUpdater);
                            recordController.stopRecording(false);
                        }
                        // These flags are reset on every cancel, even when no take is running.
                        started = false;
                        limitReached = false;
                        // The overlay rerecord hint is set on cancel in every style, chat
                        // included.
                        helpView.setText(getResources().getText(R.string.overlay_rerecord_audio_record));
                        darkBackground.setVisibility(View.GONE);

                        //Unlock autorotation with delay
                        if (AppUtils.isAutoRotateEnabled(getContext())) {
                            activity.unlockOrientationWithDelay();
                        }

                        final TutorHandler tutor = TutorHandler.getInstance();
                        if (tutor.isTutorial
                                && (tutor.currentScreen == TutorHandler.Screen.ANIMATED_3D_3
                                || tutor.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
                                || tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4
                                || tutor.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
                                || tutor.currentScreen == TutorHandler.Screen.PREDICTION_2
                                || tutor.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
                            tutor.resumeTimeout();
                        }


                        break;
                }
                return true;
            }

            // Square test, not a circle: both offsets must be under the drawable radius. With
            // radius 50, centre (100,100) and touch (140,60), dx and dy are 40, so the point
            // counts as inside even though its distance is about 57.
            private boolean isInside(int cx, int cy, int x, int y) {
                return (Math.abs(x - cx) < recordButton.getDrawableRadius()
                        && Math.abs(y - cy) < recordButton.getDrawableRadius());

            }
        });

        // Outside chat mode the record button is moved down by a 30 dp top margin.
        if(!isChatMode()) {
            topMargin = AppUtils.dpToPx(30, context);
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recordButton.getLayoutParams();
            lp.topMargin = topMargin;
            recordButton.setLayoutParams(lp);
        }
    }

    /**
     * Requests the storage permissions under resultCodePermission and logs the tap; nothing
     * happens when the activity is gone.
     */
    private void onPermissionClick(View view) {
        if (!AppUtils.isActivityGone(activity)) {
            activity.checkAndRequestPermissions(ChatAttachmentsPresenter.storagePermissions, resultCodePermission);
            GoogleAnalyticsTracker.sendEvent("Video overlay add audio", "Button allow tapped");
        }
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setSecondLimit(int secondLimit) {
        this.secondLimit = secondLimit;
    }

    public void setChatAudio(ChatAudio chatAudio) {
        this.chatAudio = chatAudio;
    }

    public void setActivity(BaseAppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Whole seconds go into the float time that both progress runnables read.
     */
    public void setTime(int time) {
        this.time = time;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Stores the finished audio and reports it; recordCallback is called with no null check, so
     * setRecordCallback must come first.
     */
    public void setCompleteAudio(ChatAudio chatAudio) {
        this.chatAudio = chatAudio;
        recordCallback.onAudioSaved(chatAudio);
    }

    final public void setControlsEnabled(boolean enabled) {
        if (enabled) {
            recordButton.setEnabled(false);
            stubView.setVisibility(View.VISIBLE);
        } else {
            recordButton.setEnabled(true);
            stubView.setVisibility(View.GONE);
        }
    }

    /**
     * Also hands the callback to the existing recordController, so events during recording reach
     * the new callback.
     */
    public void setRecordCallback(AudioRecorder.RecordingCallback callback) {
        this.recordCallback = callback;
        if (recordController != null) {
            recordController.callback = recordCallback;
        }
    }

    /**
     * Always drops the pending playbackProgressTask and releases the player. The bar, drawable and text
     * are rebuilt only when clearProgress is set and the max no longer equals secondLimit * 100.
     */
    final public void resetRecord(boolean clearProgress) {
        if (playbackProgressTask != null) {
            handler.removeCallbacks(playbackProgressTask);
        }
        if (clearProgress && progressBar.getMax() != (secondLimit * 100)) {
            timeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.shape_rec_circle, 0, 0, 0);
            timeView.setText("");
            // While recordButton reports recording the editor progress drawable is used, otherwise
            // the default audio one.
            if (recordButton.recording) {
                progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.background_progress_audio_editor, null));
            } else {
                progressBar.setProgressDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.background_progress_audio, null));
            }
            progressBar.setProgress(0);
            progressBar.setMax((secondLimit * 100));
        }

        // Releasing the player here means every resetRecord call also ends any playback.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setResultCodePermission(int resultCodePermission) {
        this.resultCodePermission = resultCodePermission;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
        helpView.setText(helpText);
    }

    public Drawable getRootBg() {
        return findViewById(R.id.root_audio).getBackground();
    }

    /**
     * Status 2 shows the shorter-than-one-second toast and 3 the general record error toast; 1 and
     * any other value show nothing.
     */
    public static void showRecordError(int status) {
        switch (status) {
            case 1:
                break;
            case 2:
                MessageHelper.postStringToastDefault(R.string.audio_less_than_1_second);
                break;
            case 3:
                MessageHelper.postStringToastDefault(R.string.error_record_audio);
                break;
        }
    }

    /**
     * Only an exact "chat" counts; a null style is not chat mode.
     */
    private boolean isChatMode() {
        return style != null && style.equals("chat");
    }

    /**
     * Drives the playback countdown: each run shows the remaining time and progress for the
     * current outer.time, adds 0.1 s and reposts itself after 100 ms on outer.handler. Once time
     * reaches limitTime the bar is pinned to limitTime * 100, the label to zero, and posting
     * stops; from time 0 with limitTime 5.0 this takes about 50 runs. resetRecord removes it only
     * when it is stored in playbackProgressTask.
     */
    public static final class PlaybackProgressTask implements Runnable {
        final AudioRecordView outer;
        final double limitTime;

        public PlaybackProgressTask(AudioRecordView outer, double limitTime) {
            this.outer = outer;
            this.limitTime = limitTime;
        }


        @Override
        public void run() {
            outer.timeView.setText(TimeFormatter.getInstance().getFormattedAudioTime(limitTime - outer.time));
            outer.progressBar.setProgress((int) (outer.time * 100));
            outer.time += 0.1;
            if (outer.time >= limitTime) {
                outer.progressBar.setProgress((int) (limitTime * 100));
                outer.timeView.setText(TimeFormatter.getInstance().getFormattedAudioTime(0.0));
                return;
            }
            outer.handler.postDelayed(this, 100);
        }
    }
}
