/*
 * Base presenter for sticker attachment views. Attaching makes it the view's recording callback,
 * registers it on the EventBus and refreshes the view; detaching removes the text watcher, clears
 * the callback and unregisters. As recording callback it shows record errors, resumes tutorial
 * timeouts on certain screens, and on saved audio either hands the sticker to the tutorial or
 * sends it with the audio through ChatActivity before closing the attachments. Subclasses decide
 * through isSpecialSticker whether a sent sticker is marked special. CommentWatcher keeps a
 * character counter current while the comment changes.
 */
package com.cysavik.ui.view.chat.attachments.stickers.mvp;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;

import com.cysavik.basemvp.BasePresenter;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.model.chat.AudioRecorder;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.AudioRecordView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.tutor.TutorHandler;

import de.greenrobot.event.EventBus;

public abstract class ChatStickerPresenter<MpvViewT extends ChatStickerView, V> extends BasePresenter<MpvViewT, V> implements AudioRecorder.RecordingCallback {
    private final String className = getClass().getName();
    public TextWatcher textWatcher;
    private EventBus eventBus;

    public ChatStickerPresenter(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public final void attachView(MpvViewT mvpView) {
        super.attachView(mvpView);
        mvpView.setPresenterListener(this);

        // The isRegistered check keeps a repeated attach from registering this presenter twice.
        if (!eventBus.isRegistered(this))
            eventBus.register(this);

        getMvpView().refreshView();
    }

    @Override
    public void detachView() {
        // Done while the view is still attached, before super.detachView runs.
        if (textWatcher != null) {
            getMvpView().getEditText().removeTextChangedListener(textWatcher);
        }
        getMvpView().setPresenterListener(null);

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        super.detachView();
    }

    @Override
    public final void onRecordingStart() {
    }

    @Override
    public final void onRecordingResult(int recordResult) {
        AudioRecordView.showRecordError(recordResult);

        TutorHandler tutorHandler = TutorHandler.getInstance();
        // The timeout resumes only inside the tutorial and only on the six listed screens.
        if (tutorHandler.isTutorial && (tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_3
                || tutorHandler.currentScreen == TutorHandler.Screen.ANIMATED_3D_4
                || tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_4
                || tutorHandler.currentScreen == TutorHandler.Screen.AUDIO_AND_COMMENT_STICKERS_5
                || tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_2
                || tutorHandler.currentScreen == TutorHandler.Screen.PREDICTION_3)) {
            tutorHandler.resumeTimeout();
        }
    }

    /**
     * Counts saved audio stickers under a fixed preference key, capped at 6: stored 0 to 5 become
     * 1 to 6, and 6 stays 6.
     */
    public static void bumpTutorCounter() {
        int counter = TinyDbWrap.getInstance().getInt("34bdfgpo2334dfg-szine2la2", 0);
        if (counter < 6) {
            TinyDbWrap.getInstance().putInt("34bdfgpo2334dfg-szine2la2", ++counter);
        }
    }

    /**
     * EventBus calls this on the main thread for each PositionEvent and moves the view to that
     * page.
     */
    public void onEventMainThread(Event.PositionEvent event) {
        getMvpView().setCurrentPage(event.position);
    }

    @Override
    public final void onAudioSaved(@NonNull ChatAudio audio) {
        new StringBuilder("sendAudioSticker dur = ").append(audio.getDuration()).append(" url = ").append(audio.getFile_url()).append(" id = ").append(audio.getId());

        bumpTutorCounter();

        ChatStickerView viewHost = getMvpView();
        Sticker sticker = viewHost.getSticker();
        ChatActivity chatActivity = viewHost.getChatActivity();
        boolean specialSticker = isSpecialSticker();
        new StringBuilder("TutorHandler.getInstance().isTutorial()").append(TutorHandler.getInstance().isTutorial);
        // In the tutorial, if onUserResponse accepts "audio_sticker", the sticker and audio are
        // stored in the tutorial with a new local id instead of being sent. Otherwise
        // ChatActivity.sendSticker sends them with the subclass's special flag. Attachments close
        // and analytics record the duration either way.
        boolean handled = false;
        if (TutorHandler.getInstance().isTutorial) {
            final long now = System.currentTimeMillis();
            handled = TutorHandler.getInstance().onUserResponse(now, "audio_sticker", null);
            if (handled) {
                TutorHandler.getInstance().setCommentSticker(sticker, ChatMessages.nextLocalId(), null, audio);
            }
        }
        if (!handled) {
            chatActivity.sendSticker(sticker, null, audio, specialSticker);
        }

        viewHost.closeAttachments();

        GoogleAnalyticsTracker.sendEvent(viewHost.getScreenName(), "Audio sticker sent", sticker.getServer_id().toString(), (long) audio.getDuration());
    }

    public abstract boolean isSpecialSticker();

    /**
     * After each edit it removes itself, shows the count as "length/75" (12 chars gives "12/75")
     * and adds itself back, so the counter update cannot call it again. beforeTextChanged keeps
     * the cursor position.
     */
    public static final class CommentWatcher implements TextWatcher {
        int selectionStart;
        final ChatStickerPresenter presenter;

        public CommentWatcher(ChatStickerPresenter presenter) {
            this.presenter = presenter;
            selectionStart = 0;
        }

        public final void afterTextChanged(Editable s) {
            ((ChatStickerView) presenter.getMvpView()).getEditText().removeTextChangedListener(this);
            ((ChatStickerView) presenter.getMvpView()).showCharCounter((new StringBuilder()).append(s.length()).append("/75").toString());
            ((ChatStickerView) presenter.getMvpView()).getEditText().addTextChangedListener(this);
        }

        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            selectionStart = ((ChatStickerView) presenter.getMvpView()).getEditText().getSelectionStart();
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
