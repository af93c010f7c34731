/*
 * Runs a scripted onboarding conversation in the tutor chat and, outside it, answers the user's
 * free-chat messages with canned replies. One shared instance walks an ordered list of screens.
 * For each screen, showCurrentScreen posts bot text, a sticker, audio or video, then either
 * schedules the next screen or waits for a reply. Bot text is typed out step by step through
 * chat-name events before the full message is created. Three Handlers share the timing: one for
 * typing and delayed posts, one for timeouts, advances and 200 ms reply polling, one for view
 * animations. stop saves progress and start resumes it; start needs screen data and currentScreen
 * set first.
 */
package com.cysavik.util.tutor;

import android.animation.ObjectAnimator;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.TutorData;
import com.cysavik.database2.TutorMessage;
import com.cysavik.events.Event;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.tasks.StickerDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ObjectStorage;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.chat.ChatMessages;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Every Handler here is built with the no-argument constructor, so all of them post to the Looper
 * of the thread that first touches SingletonHolder, and the runnables read and write the shared
 * flags on that thread.
 */
public class TutorHandler {
    private static final String TAG = TutorHandler.class.getSimpleName();

    private static final String[] PLACEHOLDER_IDS = { "" };
    /**
     * Reply stickers for free chat. onUserMessage increments lastAnswerIndex and then picks
     * STICKER_IDS[lastAnswerIndex % 3]. Example: going from 3 to 4 gives index 1, "sticker_happy".
     */
    static final String[] STICKER_IDS = new String[] { "sticker_hello", "sticker_happy", "sticker_flying_kiss" };

    /**
     * Carries each typing step and every delayed sticker, audio or comment-sticker post.
     * cancelTimers clears all of its callbacks, so a stop also drops messages not yet posted.
     */
    private final Handler typingHandler = new Handler();
    /**
     * Text for the next comment sticker. Screens set it just before sendCommentSticker, but the
     * posting runnable reads it one second later, so a value written within that second is the
     * text that gets posted.
     */
    private String pendingText = "";
    /**
     * True from start until stop or endTutorial. When a typing run finishes, it decides between
     * the tutorial path (arm a timeout or schedule the next screen) and the free-chat path
     * (follow-up stickers); createBotMessage also uses it to clear tutorMessageFlag.
     */
    public volatile boolean isTutorial;
    /**
     * How long, in ms, a screen waits for a reply before timeoutRunnable moves on; it is also the
     * upper bound of checkResponseRunnable's reply window. start resets it to 5000,
     * AUDIO_AND_COMMENT_STICKERS_4 and popup close raise it to 7000, PREDICTION_2 sets 8000 and
     * PREDICTION_3 sets 5000 again.
     */
    private long responseTimeout = 5000L;
    /**
     * When set as AUDIO_AND_COMMENT_STICKERS_4 finishes typing, no response timeout is armed, so
     * that screen waits only on checkResponseRunnable. stop and endTutorial clear it.
     */
    public boolean autoAdvance;
    /**
     * Delay in ms before advanceRunnable after a bot message that needs no reply, before the
     * free-chat sticker reply, and before the AUDIO_AND_COMMENT_STICKERS_2 advance.
     */
    private int replyDelay = 2000;
    /**
     * Checked on entry to AUDIO_AND_COMMENT_STICKERS_4. When set, it is cleared, the screen steps
     * back to AUDIO_AND_COMMENT_STICKERS_3, and advanceRunnable re-enters
     * AUDIO_AND_COMMENT_STICKERS_4 after 1 s, this time on the normal path.
     */
    public volatile boolean delayChanged;
    /**
     * Latest sticker-metadata request from ANIMATED_3D_3 or PREDICTION_1. stop disposes it, so its
     * success callback no longer queues a download after the tutorial ends.
     */
    private Disposable stickerDisposable;

    /**
     * Screens run in declaration order because next() is ordinal + 1, so adding or moving a
     * constant changes every advance. stop stores screens by name through toString, so renaming
     * one changes the saved values.
     */
    public enum Screen {
        WELCOME_0,
        WELCOME_1,
        WELCOME_2,

        LIVE_TYPING_1,
        LIVE_TYPING_2,
        LIVE_TYPING_3,

        ANIMATED_3D_1,
        ANIMATED_3D_2,
        ANIMATED_3D_3,
        ANIMATED_3D_4,

        AUDIO_AND_COMMENT_STICKERS_1,
        AUDIO_AND_COMMENT_STICKERS_2,
        AUDIO_AND_COMMENT_STICKERS_3,
        AUDIO_AND_COMMENT_STICKERS_4,
        AUDIO_AND_COMMENT_STICKERS_5,

        PREDICTION_1,
        PREDICTION_2,
        PREDICTION_3,

        PERSONAL_PROFILE_1,
        PERSONAL_PROFILE_2,
        PERSONAL_PROFILE_3,

        EDITOR_1,
        EDITOR_2,
        EDITOR_3,
        EDITOR_4,

        LAST_MESSAGE_1,
        LAST_MESSAGE_2,
        LAST_MESSAGE_3,
        LAST_MESSAGE_4,

        USER_CAME_BACK_1,
        /**
         * Last screen: next() returns null here, so an advance from USER_CAME_BACK_2 leaves
         * currentScreen null and showCurrentScreen returns without acting.
         */
        USER_CAME_BACK_2 {
            @Override
            public final Screen next() {
                return null;
            }
        };

        /**
         * Default step. LAST_MESSAGE_4.next() is USER_CAME_BACK_1, so paths that finish the
         * tutorial test for LAST_MESSAGE_4 before advancing, as timeoutRunnable does.
         */
        public Screen next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Null means no tutorial screen is active; showCurrentScreen then returns at once, and the
     * runnables that call next() keep it null.
     */
    public Screen currentScreen;
    /**
     * Set outside this class. returnToScreen resumes here after a "yes" on a come-back screen.
     * showCurrentScreen keeps the stored return state only while currentScreen equals it or is a
     * come-back screen.
     */
    public Screen returnScreen;

    /**
     * In free chat, the index in answers of the last text reply; it is used to avoid a repeat and
     * to pick the follow-up sticker in sendBotMessage. Each user sticker also increments it to
     * rotate STICKER_IDS, which shifts the value the next text reply avoids.
     */
    int lastAnswerIndex = 0;
    private int pendingCount = 0;
    /**
     * Starts at 1 and grows by one per text reply; whenever it is a multiple of 5, that reply is
     * replaced by an explanation.
     */
    private int answerCount = 1;
    /**
     * Index pools into answers, chosen by hour of day. The welcome id is only ever excluded, so
     * onUserMessage never picks index 2. Every pool id is kept out of the random pick used outside
     * those hours.
     */
    private final Integer [] welcomeAnswerIds = {2};
    private final Integer [] noonAnswerIds = {3, 24, 25, 29};
    private final Integer [] nightAnswerIds = {12, 16, 17, 18, 19, 20, 28, 31, 33};
    private final Integer [] morningAnswerIds = {15, 21, 22, 23, 34};

    /**
     * Loaded once when the singleton is built. The pools reach index 34, so answers needs at least
     * 35 entries. The random pick in onUserMessage also needs at least one index outside the pools
     * and unequal to lastAnswerIndex, or its loop never ends.
     */
    private String[] answers = CysavikApp.getInstance().getResources().getStringArray(R.array.cysavik_answers_array);
    /**
     * On every fifth reply, explanations[(answerCount / 5) % length] is shown in place of the
     * chosen answer.
     */
    private String[] explanations = CysavikApp.getInstance().getResources().getStringArray(R.array.cysavik_explain_array);

    /**
     * True while a typing run is in progress. Most screens skip their bot message while it is set,
     * onUserResponse counts a reply as an interruption only while it is set, and cancelTimers
     * clears it.
     */
    private volatile boolean botSending = false;

    /**
     * Wall-clock ms of the last bot prompt and of the user's last reply. checkResponseRunnable
     * advances WELCOME_2 only when the reply lands strictly within responseTimeout after the
     * prompt.
     */
    private volatile long botMessageTime;
    private volatile long userResponseTime;

    /**
     * Only the newest typing run is kept here. cancelTimers ends all runs through
     * removeCallbacksAndMessages, not through this reference.
     */
    private Runnable typingRunnable;

    /**
     * Maps each action key to that section's ordered messages, built by setTutorData.
     * showCurrentScreen and the praise paths read fixed positions, such as index 6 of
     * "audio_and_comment_stickers" and index 4 of "3d_animated_language", so a missing key or a
     * short list throws when that screen runs.
     */
    public HashMap<String, List<TutorMessage>> tutorScreensData;

    /**
     * Set when LAST_MESSAGE_4 times out. While it is true, cancelTimers leaves bounceRunnable
     * running and stop keeps bounceView, so the bounce goes on after the tutorial ends until the
     * view leaves its window.
     */
    public volatile boolean tutorialCompleted;
    /**
     * Comment-sticker data stored by setCommentSticker. When the user interrupts bot typing, the
     * typing run re-posts it in a StickerSentEvent after the full text and then clears it.
     * commentTime holds the stickerId argument.
     */
    private String commentText;
    private Sticker tutorSticker;
    private long commentTime;
    public View rootView;
    /**
     * Target of shakeRunnable; once it is selected, the typing run and checkResponseRunnable stop
     * the shake. onUserResponse also reads the yes and no strings through its context, so it must
     * be set when a come-back answer arrives.
     */
    public CustomImageView animatedView;
    public View bounceView;
    /**
     * While set, stop only adjusts editorHandled and tutorStarted and returns, leaving timers,
     * flags and currentScreen as they are; that stop call clears it.
     */
    public volatile boolean permissionRequested;
    /**
     * Lets a stop at EDITOR_4 with a permission request pending reset tutorStarted once; a second
     * such stop at EDITOR_4 does nothing. PERSONAL_PROFILE_1, LAST_MESSAGE_1, and permission stops
     * on PERSONAL_PROFILE_3 or the prediction screens clear it again.
     */
    private volatile boolean editorHandled;
    /**
     * Set while a permission popup is open on a screen that waits for a reply. Closing the popup
     * then re-arms polling and a 7 s timeout instead of scheduling the next screen.
     */
    private volatile boolean needRunHandlers;
    /**
     * Set once checkResponseRunnable has acted on the section's reply, so later replies no longer
     * mark userResponded. Each section's first screen clears it.
     */
    private boolean responseHandled;
    private ChatAudio tutorAudio;
    /**
     * True when the user replied while the bot was still typing. The typing run then stops early,
     * posts its full text and the stored comment sticker, and clears the flag.
     */
    public volatile boolean userResponded;
    private volatile boolean specialStickerSent;

    private boolean permissionPopupOpened;
    /**
     * Set by screens that need a reply. When typing ends with it set, a response timeout is armed
     * instead of advanceRunnable, and the flag is cleared.
     */
    private volatile boolean awaitingUserResponse;
    /**
     * Reply-type flags set by onUserResponse from the message type and polled by
     * checkResponseRunnable; resetResponseFlags clears all four.
     */
    private volatile boolean userSentSticker;
    private volatile boolean userSentAudioSticker;
    private volatile boolean userSentTextSticker;
    private volatile boolean userSentText;
    /**
     * Checked at each typing step. When true during the tutorial, the run ends, clears the typing
     * indicator, and posts its text only in certain cases. cancelTimers leaves it true, and a
     * stale true would end the next run at its first step, so start and popup close reset it.
     */
    private volatile boolean liveTypingStopped;
    /**
     * Pauses the response timeout on LIVE_TYPING_2 and 3. If it is set when LIVE_TYPING_2 finishes
     * typing, no timeout is armed.
     */
    private boolean liveTypingPaused;
    /**
     * Set outside this class; checkResponseRunnable consumes it on PREDICTION_2 or 3 and clears
     * it.
     */
    public boolean predictionStickerSent;
    /** Set while the sticker attachment overlay is shown during the tutorial. */
    public volatile boolean bugFlag;
    /**
     * While true, bot messages get the DAO session and a special-read time. start sets it. stop
     * clears it 10 s later, and createBotMessage clears it after one message when no tutorial
     * runs.
     */
    volatile boolean tutorMessageFlag;
    /**
     * Guards start against running twice; returnToScreen and a permission-pending stop clear it so
     * the next start runs again.
     */
    private volatile boolean tutorStarted;
    /**
     * Set once a bot message for the current screen has been posted; showCurrentScreen clears it.
     * When it is set, stop saves the following screen, and opening a permission popup cancels
     * timers.
     */
    volatile boolean messageSent;
    private boolean messageBeforeTimer;
    /**
     * timeoutHandler carries timeoutRunnable, advanceRunnable and checkResponseRunnable; uiHandler
     * carries the shake and bounce loops.
     */
    private Handler timeoutHandler = new  Handler();
    public              Handler uiHandler = new  Handler();
    private volatile boolean predictionOpen;

    /**
     * Runs when a screen's wait for a reply ends. It first removes any other pending copy of
     * itself and the polling, stops the shake, then advances. On PERSONAL_PROFILE_2 it sets
     * PERSONAL_PROFILE_3 and still calls next(), so EDITOR_1 is shown and the praise screen is
     * skipped. EDITOR_3 likewise goes on to LAST_MESSAGE_1.
     */
    private                       Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            String tag = TutorHandler.TAG;
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.removeCallbacks(checkResponseRunnable);
            if (currentScreen == Screen.ANIMATED_3D_2 || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4) {
                uiHandler.removeCallbacks(shakeRunnable);
            }

            // With the prediction view open on PREDICTION_2, the screen becomes PREDICTION_3
            // without being shown, and no new timer is armed.
            if (currentScreen == Screen.PREDICTION_2 && predictionOpen) {
                tag = TutorHandler.TAG;
                new StringBuilder("mPredictionIsOpen = ").append(predictionOpen);
                predictionOpen = false;
                currentScreen = Screen.PREDICTION_3;
            } else {
                if (currentScreen == Screen.PERSONAL_PROFILE_2) {
                    currentScreen = Screen.PERSONAL_PROFILE_3;
                    EventBus.getDefault().post(new Event.UserBlockedEvent());
                }

                if (currentScreen == Screen.EDITOR_3) {
                    currentScreen = Screen.EDITOR_4;
                }

                // End of the tutorial: progress is stored as finished before stop runs.
                // currentScreen is nulled first, so stop skips saving, and tutorialCompleted is
                // set first, so the bounce survives stop.
                if (currentScreen == Screen.LAST_MESSAGE_4) {
                    TinyDbWrap.TinyDbHolder.getInstance().setTutorState("finish");
                    TinyDbWrap.TinyDbHolder.getInstance().setTutorResumeInfo("");

                    GoogleAnalyticsTracker.sendEvent("Tutorial", "Tutorial ended");

                    currentScreen = null;
                    tutorialCompleted = true;
                    stop();
                } else {
                    if (currentScreen != null) {
                        currentScreen = currentScreen != null ? currentScreen.next() : null;
                        showCurrentScreen();
                    }
                }
            }
        }
    };
    /**
     * Unconditional step to the next screen. It removes any pending timeout, so a wait armed
     * earlier cannot fire as well and skip a further screen.
     */
    private Runnable advanceRunnable = new Runnable() {
        @Override
        public void run() {
            String tag = TutorHandler.TAG;
            timeoutHandler.removeCallbacks(timeoutRunnable);
            currentScreen = currentScreen != null ? currentScreen.next() : null;
            showCurrentScreen();
        }
    };
    /**
     * Shakes animatedView vertically through keyframes 0, 0, -30, 0, 30, 0, 0 over 700 ms and
     * re-posts itself every 700 ms. It repeats until removed from uiHandler or until animatedView
     * is null.
     */
    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {

            if (animatedView != null) {
                ObjectAnimator shakeAnim = ObjectAnimator.ofFloat(animatedView, "translationY",
                        0, 0, -30, 0, 30, 0, 0);
                shakeAnim.setDuration(700);
                shakeAnim.start();
                uiHandler.postDelayed(this, 700L);
            }
        }
    };
    /**
     * Same 700 ms self-repost cycle as shakeRunnable, for bounceView; it ends and releases the view
     * once the view has left its window (its screen is destroyed).
     */
    private Runnable bounceRunnable = new Runnable() {
        @Override
        public void run() {
            if (bounceView != null && bounceView.getWindowToken() == null) {
                bounceView = null;
            }
            if (bounceView != null) {
                YoYo.AnimationComposer animation = YoYo.with(Techniques.Bounce);
                animation.duration(700L);
                animation.playOn(bounceView);

                uiHandler.postDelayed(this, 700);
            }
        }
    };

    /**
     * Only LIVE_TYPING_2 and 3 react. Pausing removes the response timeout; unpausing re-arms it
     * through resumeTimeout, which does nothing while the bot is typing.
     */
    public final void setLiveTypingPaused(boolean liveTypingPaused) {
        this.liveTypingPaused = liveTypingPaused;
        if (currentScreen == null || (currentScreen != Screen.LIVE_TYPING_2 && currentScreen != Screen.LIVE_TYPING_3)) {
            return;
        }
        if (this.liveTypingPaused) {
            pauseTimeout();
        } else {
            resumeTimeout();
        }
    }

    /**
     * Stores the data the typing run sends in StickerSentEvent after an interrupted bot message;
     * the interrupt path clears all four afterwards.
     */
    public final void setCommentSticker(Sticker sticker, long stickerId, String comment, ChatAudio audioSticker) {
        commentText = comment;
        tutorSticker = sticker;
        commentTime = stickerId;
        tutorAudio = audioSticker;
    }

    /**
     * Built on first use of either getInstance. Its field initialisers create the Handlers and
     * read the answer arrays from the app's resources.
     */
    private static final class SingletonHolder {
        private static final TutorHandler INSTANCE = new TutorHandler();
    }

    /**
     * Replaces the shared downloader on every call. enqueueSticker and enqueueSticker2 use it, so
     * the sticker prefetches on ANIMATED_3D_3 and PREDICTION_1 need this overload to have run
     * once.
     */
    public static TutorHandler getInstance(DownloadClient downloader) {
        TutorHandler instance = SingletonHolder.INSTANCE;
        instance.downloader = downloader;
        return instance;
    }

    public static TutorHandler getInstance() {
        return SingletonHolder.INSTANCE;
    } 

    /**
     * Besides clearing the four flags, it removes pending timeout and polling callbacks. Screens
     * therefore call it before posting new ones; called after a post, it would cancel that post.
     */
    public final void resetResponseFlags() {
        userSentAudioSticker = false;
        userSentTextSticker = false;
        userSentText = false;
        userSentSticker = false;

        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.removeCallbacks(checkResponseRunnable);
    }

    /**
     * Types textMsg into the chat title through ChatNameEvent, one character per step. The first
     * step comes after 1000 ms, then 126 ms per step, or 252 ms after a space. Example "Hi there":
     * "H" at 1000, "Hi" at 1126, "Hi " at 1252, "Hi t" at 1504, then 126 ms steps to "Hi there" at
     * 2008. The ninth step, at 2134, clears the title with an empty name and creates the message.
     */
    private void sendBotMessage(String textMsg) {
        botSending = true;

        typingRunnable = new Runnable() {
            // Free-chat answer indices that get a follow-up sticker: 7 and 24 get the honey
            // sticker, 22 watch broken, 18 crazy cry and 16 sleep.
            int typedCount = 0;
            final int typingDelay = 126;
            boolean pendingFlag = false;
            final int honeyIndexA = 7;
            final int honeyIndexB = 24;
            final int watchBrokenIndex = 22;
            final int crazyCryIndex = 18;
            final int sleepIndex = 16;

            @Override
            public void run() {
                // Stop branch: ends this run without re-posting. On the profile screens the full
                // text is posted. On USER_CAME_BACK_1 it is posted and the follow-up question
                // comes 500 ms later. On USER_CAME_BACK_2, or when the user interrupted, the text
                // and the stored comment sticker are posted. In any other case the text is
                // dropped.
                if (liveTypingStopped && isTutorial) {
                    String tag = TutorHandler.TAG;
                    new StringBuilder("isLivetypingStopped = ")
                            .append(liveTypingStopped).append(" isTutorial = ")
                            .append(isTutorial);
                    liveTypingStopped = false;
                    EventBus.getDefault().post(new Event.ChatNameEvent("", CysavikApp.getInstance().tutorChat));
                    botSending = false;
                    awaitingUserResponse = false;

                        if(currentScreen == Screen.PERSONAL_PROFILE_2 || currentScreen == Screen.PERSONAL_PROFILE_3){
                            createBotMessage(textMsg);
                            return;
                        }
                        if(currentScreen == Screen.USER_CAME_BACK_1) {
                            createBotMessage(textMsg);
                            CysavikApp.getInstance().mainHandler.postDelayed(this::sendComeBackQuestion, 500);
                            return;
                        }
                        if(currentScreen == Screen.USER_CAME_BACK_2) {
                            createBotMessage(textMsg);
                            EventBus.getDefault().post(new Event.StickerSentEvent(commentText, tutorSticker, commentTime, tutorAudio));
                            return;

                        } else if (userResponded) {
                            createBotMessage(textMsg);
                            EventBus.getDefault().post(new Event.StickerSentEvent(commentText, tutorSticker, commentTime, tutorAudio));

                            userResponded = false;
                            commentText = null;
                            tutorSticker = null;
                            commentTime = 0;
                            tutorAudio = null;
                            return;
                        }
                        return;
                }

                typedCount++;

                // 2: no chat, 1: whole text typed, 0: next char, -1: next char after a space
                int resultFlag = 0;
                Chat chat = CysavikApp.getInstance().tutorChat;
                // With no tutor chat the run ends with flag 2: botSending is cleared and no
                // message is created.
                if (chat == null) {
                    resultFlag = 2;
                } else if (typedCount > textMsg.length()) {
                    EventBus.getDefault().post(new Event.ChatNameEvent("", chat));
                    createBotMessage(textMsg);
                    resultFlag = 1;
                } else {
                    if (typedCount*1 > textMsg.length()) {
                        EventBus.getDefault().post(new Event.ChatNameEvent("", chat));
                        createBotMessage(textMsg);
                        resultFlag = 1;
                    } else {
                        String name = textMsg.substring(0, typedCount*1);
                        EventBus.getDefault().post(new Event.ChatNameEvent(name, chat));
                        // Only the character just typed is tested; a space there doubles the delay
                        // before the next step.
                        if (("" + name.charAt(typedCount - 1)).equals(" ")) {
                            resultFlag = -1;
                        }
                    }
                }

                // Every step stops the shake once animatedView is selected; the rest of this block
                // acts only on the completing step (flag 1).
                if(isTutorial) {
                    if (animatedView != null && animatedView.isSelected()) {
                        uiHandler.removeCallbacks(shakeRunnable);
                    }
                    // Finishing the come-back question stores "continue_state" as the return
                    // state, and stop checks for that value before overwriting it with a screen
                    // name.
                    if(currentScreen == Screen.USER_CAME_BACK_2){
                        if(resultFlag == 1){
                            TinyDbWrap.TinyDbHolder.getInstance().setTutorReturnState("continue_state");
                        }
                    } else if(resultFlag == 1){
                        // A permission popup is open: the indicator is cleared and all timers are
                        // cancelled. Screens that wait for a reply are flagged, so closing the
                        // popup re-arms their timeout.
                        if (permissionPopupOpened) {
                            Screen screen = currentScreen;
                            botSending = false;
                            EventBus.getDefault().post(new Event.ChatNameEvent("", CysavikApp.getInstance().tutorChat));
                                if (screen == Screen.PERSONAL_PROFILE_2 || screen == Screen.LIVE_TYPING_2
                                            || screen == Screen.LIVE_TYPING_3 || screen == Screen.AUDIO_AND_COMMENT_STICKERS_4
                                            || screen == Screen.AUDIO_AND_COMMENT_STICKERS_5 || screen == Screen.ANIMATED_3D_3
                                            || screen == Screen.ANIMATED_3D_4 || screen == Screen.PREDICTION_2
                                            || screen == Screen.PREDICTION_3 || screen == Screen.EDITOR_2
                                            || screen == Screen.EDITOR_3) {
                                    needRunHandlers = true;
                                }
                            cancelTimers();
                            return;
                        } else if (awaitingUserResponse) {
                            if (currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4) {
                                userSentAudioSticker = false;
                                userSentTextSticker = false;
                                userSentText = false;
                                userSentSticker = false;
                            }
                            awaitingUserResponse = false;
                            String tag = TutorHandler.TAG;
                            messageBeforeTimer = true;
                            botMessageTime = System.currentTimeMillis();
                            if ((liveTypingPaused && currentScreen == Screen.LIVE_TYPING_2) || (autoAdvance && currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4)) {
                            } else if(currentScreen == Screen.PERSONAL_PROFILE_2) {
                                timeoutHandler.postDelayed(timeoutRunnable, 8000);
                            } else {
                                timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                            }
                        } else {
                            String tag = TutorHandler.TAG;
                            // No reply needed: the next screen follows replyDelay (2000 ms) later.
                            timeoutHandler.postDelayed(advanceRunnable, replyDelay);
                        }
                    }
                }
                // Flag 0 or -1 schedules the next character; flag 1 or 2 ends the run.
                if (resultFlag == 0) {
                    typingHandler.postDelayed(this, typingDelay);
                } else if (resultFlag == -1) {
                    typingHandler.postDelayed(this, typingDelay * 2);
                }  else {
                    botSending = false;
                    // Free chat: after the full text, some answer indices add a sticker. For
                    // example, lastAnswerIndex 22 adds sticker_watch_broken and 7 adds
                    // sticker_honey. The choice uses the index even when an explanation replaced
                    // the text.
                    if(!isTutorial){
                        if (resultFlag == 1) {
                            if (lastAnswerIndex != honeyIndexA && lastAnswerIndex != honeyIndexB) {
                                if (resultFlag == 1 && lastAnswerIndex == watchBrokenIndex) {
                                    sendStickerMessage("sticker_watch_broken", false, null);
                                } else if (resultFlag == 1 && lastAnswerIndex == crazyCryIndex) {
                                    sendStickerMessage("sticker_crazy_cry", false, null);
                                } else if (resultFlag == 1 && lastAnswerIndex == sleepIndex) {
                                    sendStickerMessage("sticker_sleep", false, null);
                                }
                            } else {
                                sendStickerMessage("sticker_honey", false, null);
                            }
                        }
                    }
                }
            }

            // Come-back follow-up: posts the second come-back text at once, without typing,
            // together with the stored comment-sticker event.
            private void sendComeBackQuestion() {
                createBotMessage(tutorScreensData.get("user_came_back").get(1).getText());
                EventBus.getDefault().post(new Event.StickerSentEvent(commentText, tutorSticker, commentTime, tutorAudio));
            }
        };

        // The run is posted on typingHandler, so cancelTimers and stop cancel it along with the
        // other typing steps.
        typingHandler.postDelayed(typingRunnable, 1000);
    }

    /**
     * Free-chat reply to a user message. Texts starting with "@" are ignored, and so is everything
     * while the bot is typing. A sticker gets a sticker back after replyDelay; a text gets a typed
     * answer chosen by hour of day.
     */
    public final void onUserMessage(Message msg) {
        if (!TextUtils.isEmpty(msg.getText()) && msg.getText().startsWith("@")){
            return;
        }

        if (!botSending) {
            if (msg.isSticker()) {
                lastAnswerIndex++;
                // Posts one reply sticker. With no tutor chat, or when init fails, nothing is
                // posted and the run is not repeated.
                typingHandler.postDelayed(new Runnable() {
                    int attempts = 0;


                    @Override
                    public void run() {
                        attempts++;
                        Chat chat = CysavikApp.getInstance().tutorChat;
                        if(chat == null) return;

                        long messageId = ChatMessages.nextLocalId();
                        Message message = new Message();
                        message.setPredictionDisabled(false);


                        // Example: lastAnswerIndex 5 gives 5 % 3 = 2, "sticker_flying_kiss".
                        if (!message.initTutorMessageWithSticker(CysavikApp.getInstance().getBaseContext(), messageId, chat, false, false, STICKER_IDS[lastAnswerIndex % STICKER_IDS.length], null)) {
                            return;
                        }

                        notifyMessagePosted(message);
                    }
                }, replyDelay);
            } else {
                Random random = new Random();
                int index = 0;
                // Hours 12–13 use the noon pool, 0–5 the night pool and 6–7 the morning pool;
                // other hours pick uniformly from answers. Example: at 13:30 the pick is one of 3,
                // 24, 25 or 29 other than the last answer.
                if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 14){
                    index = pickAnswerIndex(noonAnswerIds);
                }
                else if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 0 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6){
                    index = pickAnswerIndex(nightAnswerIds);
                }
                else if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 6 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 8){
                    index = pickAnswerIndex(morningAnswerIds);
                } else {
                    index = random.nextInt(answers.length);
                    List<Integer> toBeExcludedIds = new ArrayList<>(Arrays.asList(welcomeAnswerIds));
                    toBeExcludedIds.addAll(new ArrayList<>(Arrays.asList(noonAnswerIds)));
                    toBeExcludedIds.addAll(new ArrayList<>(Arrays.asList(nightAnswerIds)));
                    toBeExcludedIds.addAll(new ArrayList<>(Arrays.asList(morningAnswerIds)));

                    // Redraws while the pick equals the last answer or falls in any pool. The
                    // pools exclude 19 ids, so answers must hold at least one further index
                    // besides the last one.
                    while (index == lastAnswerIndex || toBeExcludedIds.contains(index)) {
                        index = random.nextInt(answers.length);
                    }
                }

                String msgText = answers[index];

                // answerCount is tested before it is incremented, so the 5th text reply shows
                // explanations[1 % length] and the 10th shows explanations[2 % length]. With 3
                // explanations, the 15th reply shows explanations[0].
                if (answerCount > 0 && answerCount % 5 == 0) {
                    msgText = explanations[(answerCount/5) % explanations.length];
                }

                lastAnswerIndex = index;
                answerCount += 1;

                // Persists the chosen index under a fixed key before typing starts.
                TinyDbWrap.TinyDbHolder.getInstance().putInt("d708wgmzkjw46fgjnjkd", index);
               sendBotMessage(msgText);
            }
        }
    }

    /**
     * Without screen data, it loads the saved TutorData list, installs it and calls itself once; a
     * null result or an IOException leaves everything unchanged. With data, a free-chat typing run
     * is cancelled first so the tutorial can start. Resuming on PREDICTION_2 or 3 only re-arms the
     * timeout and polling. Any other screen resets timing and flags and is shown again.
     */
    public final void start() {
        if (tutorScreensData == null) {
            try {
                List<TutorData> data = (List<TutorData>) ObjectStorage.loadObject(CysavikApp.getInstance().getBaseContext(), "jiorejgx;kopkweopfkpoewfkpofk");
                if (data != null) {
                    setTutorData(data);
                    for (TutorData tutorData : data) {
                        tutorData.getAction();
                    }
                    start();
                }
            } catch (IOException e1) {
                e1.getMessage();
            }
        } else {
            if(botSending && !isTutorial){
                cancelTimers();
                tutorStarted = false;
            }
            if (!tutorStarted) {
                tutorStarted = true;
                if(currentScreen == Screen.PREDICTION_2 || currentScreen == Screen.PREDICTION_3){
                    liveTypingStopped = false;
                    messageBeforeTimer = true;
                    timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                    timeoutHandler.post(checkResponseRunnable);
                }else {
                    responseTimeout = 5000L;
                    replyDelay = 2000;
                    isTutorial = true;
                    tutorMessageFlag = true;
                    predictionOpen = false;
                    predictionStickerSent = false;
                    liveTypingStopped = false;
                    liveTypingPaused = false;
                    tutorialCompleted = false;
                    userResponded = false;
                    // Chat mute is posted for every screen except the come-back ones. With
                    // currentScreen null, the flags are still reset but nothing is shown.
                    if(currentScreen != Screen.USER_CAME_BACK_1 && currentScreen != Screen.USER_CAME_BACK_2) {
                        EventBus.getDefault().post(new Event.ChatMutedEvent());
                    }
                    showCurrentScreen();
                }

            }
        }
    }

    /**
     * With a permission request pending, it only lets start run again on some screens and keeps
     * the tutorial state. Otherwise it saves where to resume and tears everything down.
     */
    public final void stop() {
        if (permissionRequested) {
            permissionRequested = false;
            if (currentScreen == Screen.EDITOR_4 && !editorHandled) {
                editorHandled = true;
                tutorStarted = false;
            } else {
                if (currentScreen == Screen.PERSONAL_PROFILE_3 || currentScreen == Screen.PREDICTION_3
                        || currentScreen == Screen.PREDICTION_2) {
                    editorHandled = false;
                    tutorStarted = false;
                }
            }
            return;
        } else {

            // Save rules: come-back screens store their name as return state unless
            // "continue_state" is already stored, and LAST_MESSAGE_4 stores finish. A screen whose
            // message was already posted stores the next screen, and so do the listed closing
            // screens. Example: stopping on LIVE_TYPING_3 stores "ANIMATED_3D_1"; stopping on
            // EDITOR_3 before its text is posted stores "EDITOR_3".
            if (currentScreen != null) {
                if(currentScreen == Screen.USER_CAME_BACK_1 || currentScreen == Screen.USER_CAME_BACK_2) {
                    if(!TinyDbWrap.TinyDbHolder.getInstance().getString("ap[wl[lrewpohemgsdF:>jyt[ojpt", "").equals("continue_state")) {
                        TinyDbWrap.TinyDbHolder.getInstance().setTutorReturnState(currentScreen.toString());
                    }
                } else {


                if (currentScreen == Screen.LAST_MESSAGE_4) {
                    TinyDbWrap.TinyDbHolder.getInstance().setTutorState("finish");
                    TinyDbWrap.TinyDbHolder.getInstance().setTutorResumeInfo("");

                    GoogleAnalyticsTracker.sendEvent("Tutorial", "Tutorial ended");
                } else {
                    new StringBuilder("messageSended = ").append(messageSent).append(" isMessageBeforeTimer = ").append(messageBeforeTimer);
                    if (messageSent) {
                        TinyDbWrap.TinyDbHolder.getInstance().setTutorState(currentScreen.next().toString());
                        messageSent = false;
                    } else {
                        new StringBuilder("currentScreen = ").append(currentScreen.toString());
                        if (currentScreen == Screen.PERSONAL_PROFILE_3 || currentScreen == Screen.LIVE_TYPING_3
                                || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_5 || currentScreen == Screen.ANIMATED_3D_4
                                || currentScreen == Screen.PREDICTION_3 || currentScreen == Screen.LAST_MESSAGE_3) {
                            TinyDbWrap.TinyDbHolder.getInstance().setTutorState(currentScreen.next().toString());
                        } else {
                            TinyDbWrap.TinyDbHolder.getInstance().setTutorState(currentScreen.toString());
                        }
                    }
                }
                // Resets a stored counter for every screen except the come-back ones.
                TinyDbWrap.TinyDbHolder.getInstance().setTutorCounter(0);

                }
            }
        }

        // Teardown runs on every stop without a pending permission request, also when
        // currentScreen is already null. tutorMessageFlag stays true for 10 s more, posted on
        // mainHandler, which cancelTimers does not clear.
        EventBus.getDefault().post(new Event.ChatClearedEvent());
        cancelTimers();
        new StringBuilder("stopTutorial isLivetypingStoped = ").append(liveTypingStopped);
        isTutorial = false;
        CysavikApp.getInstance().mainHandler.postDelayed(this::clearTutorMessageFlag, 10000);
        awaitingUserResponse = false;
        tutorStarted = false;
        liveTypingPaused = false;
        autoAdvance = false;
        currentScreen = null;
        animatedView = null;
        // After completion, bounceView is kept so the bounce loop can keep running.
        if (!tutorialCompleted) {
            bounceView = null;
        }
        rootView = null;
        if (stickerDisposable != null && !stickerDisposable.isDisposed()) {
            stickerDisposable.dispose();
        }
    }

    private void clearTutorMessageFlag(){
        tutorMessageFlag = false;
    }

    /**
     * Acts for currentScreen: posts its bot content and arms whatever ends the screen. Screens
     * with a fixed delay use advanceRunnable. Waiting screens arm checkResponseRunnable polling
     * plus timeoutRunnable, or set awaitingUserResponse so sendBotMessage arms the timeout when
     * typing finishes. The rest advance replyDelay after their typing. Text screens skip typing
     * while botSending is set.
     */
    public final void showCurrentScreen() {
        if (currentScreen == null || tutorScreensData == null) return;
        specialStickerSent = false;
        messageSent = false;
        messageBeforeTimer = false;
        new StringBuilder("currentScreen = ").append(currentScreen);

        // Entering any screen other than returnScreen or a come-back screen clears the stored
        // return state.
        if(currentScreen != returnScreen && currentScreen != Screen.USER_CAME_BACK_1 && currentScreen != Screen.USER_CAME_BACK_2) {
            TinyDbWrap.TinyDbHolder.getInstance().setTutorReturnState("");
        }

        switch (currentScreen) {
            case WELCOME_0: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("welcome").get(0).getText());
                }
                break;
            }
            // The sticker is posted by id after 1 s, and the next screen follows after 4 s.
            case WELCOME_1: {
                GoogleAnalyticsTracker.sendEvent("Tutorial welcome", "Tutorial welcome started");
                sendStickerMessage(null, true, Long.valueOf(tutorScreensData.get("welcome").get(1).getSticker_id()));
                timeoutHandler.postDelayed(advanceRunnable, 4000);
                break;
            }
            case WELCOME_2: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("welcome").get(2).getText());
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial welcome", "Welcome message sent");
                break;
            }

            case LIVE_TYPING_1: {
                GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "Tutorial live-typing started");
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("live_typing").get(0).getText());
                }
                break;
            }
            // Waits for a typed reply. checkResponseRunnable polls every 200 ms, and the timeout
            // is armed when the prompt finishes typing.
            case LIVE_TYPING_2: {
                responseHandled = false;
                awaitingUserResponse = true;
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("live_typing").get(1).getText());
                    EventBus.getDefault().post(new Event.MessageReadEvent());
                    resetResponseFlags();
                    timeoutHandler.post(checkResponseRunnable);
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "Live-typing message sent");
                break;
            }
            // The comment sticker posts after 1 s, but the reply window starts now: botMessageTime
            // is set here, and polling and the timeout start at once.
            case LIVE_TYPING_3: {
                pendingText = tutorScreensData.get("live_typing").get(2).getText();
                sendCommentSticker(true, Long.valueOf(tutorScreensData.get("live_typing").get(2).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "Bot sent special sticker");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                break;
            }

            case ANIMATED_3D_1: {
                responseHandled = false;
                EventBus.getDefault().post(new Event.MessageSentEvent());
                GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "Tutorial stickers started");
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("3d_animated_language").get(0).getText());
                }
                break;
            }
            case ANIMATED_3D_2: {
                sendStickerMessage(null, true, Long.valueOf(tutorScreensData.get("3d_animated_language").get(1).getSticker_id()));
                timeoutHandler.postDelayed(advanceRunnable, replyDelay);
                break;
            }
            // Requests metadata for the sticker ANIMATED_3D_4 will send (entry 3) and queues its
            // download. The shake starts unless animatedView is already selected.
            case ANIMATED_3D_3: {
                long specialStickerId = tutorScreensData.get("3d_animated_language").get(3).getSticker_id();
                stickerDisposable = ApiService.subscribeOnIo(ApiService.getInstance().getStickerAsync(specialStickerId), this::enqueueSticker2, TutorHandler::handleError2);
                awaitingUserResponse = true;
                if (animatedView != null && !animatedView.isSelected()) {
                    uiHandler.post(shakeRunnable);
                }
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("3d_animated_language").get(2).getText());
                    resetResponseFlags();
                    timeoutHandler.post(checkResponseRunnable);
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "Bot sent message");

                break;
            }

            case ANIMATED_3D_4: {
                pendingText = tutorScreensData.get("3d_animated_language").get(3).getText();
                sendCommentSticker(true, Long.valueOf(tutorScreensData.get("3d_animated_language").get(3).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "Bot sent special sticker");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                break;
            }

            case AUDIO_AND_COMMENT_STICKERS_1: {
                responseHandled = false;
                uiHandler.removeCallbacks(shakeRunnable);
                GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "Tutorial special stickers started");
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("audio_and_comment_stickers").get(0).getText());
                }
                break;
            }

            // The audio file is looked up in public storage by a stored name plus ".mp3"; if it is
            // missing while online, its audio id is recorded as pending. The message posts after 1
            // s, with the local path only when the file exists. The next screen follows after
            // replyDelay.
            case AUDIO_AND_COMMENT_STICKERS_2: {
                final Long sticker_id = (long)tutorScreensData.get("audio_and_comment_stickers").get(1).getSticker_id();
                final ChatAudio chatAudio = tutorScreensData.get("audio_and_comment_stickers").get(1).getChatAudio();


                    new StringBuilder("tutorMessage = ").append(tutorMessageFlag);

                TinyDbWrap.TinyDbHolder.getInstance();
                final String path = Environment.getExternalStoragePublicDirectory("Cysavik/media/Cysavik audio/" + TinyDbWrap.TinyDbHolder.getInstance().getString("ieorjgomndfovnodbnumxzckmjkiungiuehvnosdjv", "fart sound")).toString();
                final boolean exists = new File(path + ".mp3").exists();
                if(!exists && AppUtils.isNetworkAvailableNow()){
                    TinyDbWrap.TinyDbHolder.getInstance().setPendingAudioId(chatAudio.getId().toString());
                }
                typingHandler.postDelayed(new Runnable() {
                    int attempts = 0;

                    @Override
                    public void run() {
                        attempts++;
                        Chat chat = CysavikApp.getInstance().tutorChat;
                        if(chat == null) return;

                        long messageId = ChatMessages.nextLocalId();
                        Message message = new Message();
                        message.setPredictionDisabled(true);

                        if (exists) {
                            if (!message.initTutorMessageWithAudioSticker(chatAudio, CysavikApp.getInstance().getBaseContext(), messageId, chat, false, false, null, sticker_id, path + ".mp3")) {
                                return;
                            }
                        } else {
                            if (!message.initTutorMessageWithAudioSticker(chatAudio, CysavikApp.getInstance().getBaseContext(), messageId, chat, false, false, null, sticker_id, null)) {
                                return;
                            }
                        }

                        if(tutorMessageFlag) {
                            message.__setDaoSession(CacheDatabase2.getCallbacks());
                            message.setSpecialRead(System.currentTimeMillis());
                        }
                        notifyMessagePosted(message);
                        messageSent = true;
                    }
                }, 1000);

                timeoutHandler.postDelayed(advanceRunnable, replyDelay);
                break;
            }

            // Comment sticker, then a fixed 5 s advance to AUDIO_AND_COMMENT_STICKERS_4.
            case AUDIO_AND_COMMENT_STICKERS_3: {
                pendingText = tutorScreensData.get("audio_and_comment_stickers").get(2).getText();
                sendCommentSticker(true, Long.valueOf(tutorScreensData.get("audio_and_comment_stickers").get(2).getSticker_id()));
                timeoutHandler.postDelayed(advanceRunnable, 5000);
                break;
            }
            // responseTimeout rises to 7000 ms here and stays there through
            // AUDIO_AND_COMMENT_STICKERS_5 until PREDICTION_2 sets 8000.
            case AUDIO_AND_COMMENT_STICKERS_4: {
                if (delayChanged) {
                    new StringBuilder("changeDelay = ").append(delayChanged);
                    delayChanged = false;
                    currentScreen = Screen.AUDIO_AND_COMMENT_STICKERS_3;
                    timeoutHandler.postDelayed(advanceRunnable, 1000);
                } else {
                    new StringBuilder("changeDelay = ").append(delayChanged);
                    responseTimeout = 7000L;

                    awaitingUserResponse = true;
                    if (animatedView != null && !animatedView.isSelected()) {
                        uiHandler.post(shakeRunnable);
                    }
                    if (!botSending) {
                        resetResponseFlags();
                        sendBotMessage(tutorScreensData.get("audio_and_comment_stickers").get(3).getText());
                        timeoutHandler.post(checkResponseRunnable);
                    }
                    GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "Bot sent message");
                }
                break;
            }
            // Entry 5 is the special sticker. Entry 4 is the nudge sent for a plain sticker and
            // entry 6 the praise; checkResponseRunnable sends both.
            case AUDIO_AND_COMMENT_STICKERS_5: {
                pendingText = tutorScreensData.get("audio_and_comment_stickers").get(5).getText();
                sendCommentSticker(true, Long.valueOf(tutorScreensData.get("audio_and_comment_stickers").get(5).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "Bot sent special stickers");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                break;
            }

            // Prefetches the sticker PREDICTION_2 posts (entry 1) while the intro types.
            case PREDICTION_1: {
                responseHandled = false;
                uiHandler.removeCallbacks(shakeRunnable);
                long specialStickerId = tutorScreensData.get("prediction").get(1).getSticker_id();
                stickerDisposable = ApiService.subscribeOnIo(ApiService.getInstance()
                                .getStickerAsync(specialStickerId), this::enqueueSticker, TutorHandler::handleError);

                GoogleAnalyticsTracker.sendEvent("Tutorial prediction", "Tutorial prediction started");
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("prediction").get(0).getText());
                }
                break;
            }
            case PREDICTION_2: {
                responseTimeout = 8000L;
                pendingText = tutorScreensData.get("prediction").get(1).getText();
                sendCommentSticker(false, Long.valueOf(tutorScreensData.get("prediction").get(1).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial prediction", "Bot sent message");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                break;
            }
            // The timeout here is a fixed 7000 ms, while responseTimeout, and with it the polling
            // window, drops to 5000.
            case PREDICTION_3: {
                responseTimeout = 5000L;
                pendingText = tutorScreensData.get("prediction").get(2).getText();
                sendCommentSticker(false, Long.valueOf(tutorScreensData.get("prediction").get(2).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial prediction", "Bot pleads");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 7000L);
                break;
            }

            case PERSONAL_PROFILE_1: {
                editorHandled = false;
                responseHandled = false;
                GoogleAnalyticsTracker.sendEvent("Tutorial profile", "Tutorial profile started");
                new StringBuilder("mTutorScreensData.get(\"personal_profile\").get(0).getText() = ").append(tutorScreensData.get("personal_profile").get(0).getText());
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("personal_profile").get(0).getText());
                }
                break;
            }
            // awaitingUserResponse and the prompt are both skipped while the bot is typing. After
            // typing, the wait is 8000 ms, and its timeout jumps to EDITOR_1.
            case PERSONAL_PROFILE_2: {
                if (!botSending) {
                    awaitingUserResponse = true;
                    sendBotMessage(tutorScreensData.get("personal_profile").get(1).getText());
                }
                EventBus.getDefault().post(new Event.ProfileTutorialEvent());
                new StringBuilder("mTutorScreensData.get(\"personal_profile\").get(1).getText() = ").append(tutorScreensData.get("personal_profile").get(1).getText());
                GoogleAnalyticsTracker.sendEvent("Tutorial profile", "Bot sent message");
                break;
            }
            case PERSONAL_PROFILE_3: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("personal_profile").get(2).getText());
                }
                new StringBuilder("mTutorScreensData.get(\"personal_profile\").get(2).getText() = ").append(tutorScreensData.get("personal_profile").get(2).getText());
                GoogleAnalyticsTracker.sendEvent("Tutorial profile", "Bot praised");
                break;
            }

            case EDITOR_1: {
                responseHandled = false;
                GoogleAnalyticsTracker.sendEvent("Tutorial editor", "Tutorial editor started");
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("editor").get(0).getText());
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial editor", "Bot sent message");
                break;
            }
            // The video message is posted at once, not after a delay, with the local ".mp4" path
            // only when that file exists. If the file is missing while online, the video name is
            // recorded as pending. The 4 s timeout then shows EDITOR_3.
            case EDITOR_2: {

                final ChatVideo chatVideo = tutorScreensData.get("editor").get(1).getChatVideo();
                    new StringBuilder("tutorMessage = ").append(tutorMessageFlag);

                TinyDbWrap.TinyDbHolder.getInstance();
                String path = Environment.getExternalStoragePublicDirectory("Cysavik/media/Cysavik videos/" + TinyDbWrap.TinyDbHolder.getInstance().getString("jewifwoefjbtuhgouposv,sdpovkpmit","") + ".mp4").toString();
                final boolean exists = new File(path).exists();
                if(!exists && AppUtils.isNetworkAvailableNow()){
                    TinyDbWrap.TinyDbHolder.getInstance().setPendingVideoName(chatVideo.getName());
                }
                Chat chat = CysavikApp.getInstance().tutorChat;
                if (chat != null) {

                    long messageId = ChatMessages.nextLocalId();
                    Message message = new Message();
                    if (exists) {
                        message.initTutorMessageWithVideo(chatVideo, messageId, chat, false, false, path);
                    } else {
                        message.initTutorMessageWithVideo(chatVideo, messageId, chat, false, false, null);
                    }
                    if (tutorMessageFlag) {
                        message.__setDaoSession(CacheDatabase2.getCallbacks());
                        message.setSpecialRead(System.currentTimeMillis());
                    }
                    notifyMessagePosted(message);
                    messageSent = true;
                }

                GoogleAnalyticsTracker.sendEvent("Tutorial editor", "Bot sent video-overlay");
                botMessageTime = System.currentTimeMillis();
                resetResponseFlags();
                messageBeforeTimer = true;
                timeoutHandler.post(checkResponseRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 4000L);
                break;
            }
            // Waits for the user. If the wait times out, EDITOR_4 is skipped and LAST_MESSAGE_1 is
            // shown.
            case EDITOR_3: {
                awaitingUserResponse = true;
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("editor").get(2).getText());
                }

                GoogleAnalyticsTracker.sendEvent("Tutorial editor", "Bot pleads");
                break;
            }
            case EDITOR_4: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("editor").get(3).getText());
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial editor", "Bot praised");
                break;
            }

            case LAST_MESSAGE_1: {
                editorHandled = false;
                responseHandled = false;
                GoogleAnalyticsTracker.sendEvent("Tutorial last message started", "Tutorial last message started");
                pendingText = tutorScreensData.get("last_message").get(0).getText();
                sendCommentSticker(true, Long.valueOf(tutorScreensData.get("last_message").get(0).getSticker_id()));
                GoogleAnalyticsTracker.sendEvent("Tutorial last message started", "Bot sent special stickers");
                timeoutHandler.postDelayed(advanceRunnable, 3000);
                break;
            }
            case LAST_MESSAGE_2: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("last_message").get(1).getText());
                }
                break;
            }
            case  LAST_MESSAGE_3: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("last_message").get(2).getText());
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial last message started", "Bot sent text message");
                break;
            }

            // Starts the bounce loop; the 3 s timeout stores the finished state and stops the
            // tutorial.
            case LAST_MESSAGE_4: {
                messageBeforeTimer = true;
                uiHandler.post(bounceRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, 3000L);

                break;
            }

            case USER_CAME_BACK_1 : {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("user_came_back").get(0).getText());
                }
                break;
            }

            case USER_CAME_BACK_2: {
                if (!botSending) {
                    sendBotMessage(tutorScreensData.get("user_came_back").get(1).getText());
                }
                break;
            }
        }
    }

    /**
     * Success callback of the ANIMATED_3D_3 metadata request: wraps the sticker in a download task
     * and hands it to downloader, which is null unless getInstance(DownloadClient) has run. The
     * error callbacks only show a network error.
     */
    private void enqueueSticker2(Sticker sticker) throws Exception {
        StickerDownloadTask task = createStickerTask(sticker);
        downloader.addTask(task);

        new StringBuilder("specialSticker = ").append(sticker);
    }

    private static void handleError2(Throwable thr) throws Exception {
        MessageHelper.showNetworkError();
    }

    /**
     * Same as enqueueSticker2, for the PREDICTION_1 request.
     */
    private void enqueueSticker(Sticker sticker) throws Exception {
        StickerDownloadTask task = createStickerTask(sticker);
        downloader.addTask(task);

        new StringBuilder("specialSticker = ").append(sticker);
    }

    private static void handleError(Throwable thr) throws Exception {
        MessageHelper.showNetworkError();
    }

    /**
     * With no answer, or off the come-back screens, it records the reply's type and time. It
     * returns true only if the reply interrupts bot typing, is the kind the screen expects, and
     * the section is not yet handled. Example: "text" while LIVE_TYPING_2 is still typing returns
     * true. messageType must be non-null on this path. On come-back screens the answer is compared
     * to the yes and no strings.
     */
    public final boolean onUserResponse(long responseTime, String messageType, String answer) {
        // && binds tighter than ||, so this branch covers any null answer and any answer given off
        // the come-back screens.
        if (answer == null || currentScreen != Screen.USER_CAME_BACK_1 && currentScreen != Screen.USER_CAME_BACK_2) {
            userSentSticker = messageType.equals("sticker");
            userSentAudioSticker = messageType.equals("audio_sticker");
            userSentTextSticker = messageType.equals("text_sticker");
            userSentText = messageType.equals("text");
            userResponseTime = responseTime;
            boolean userTypedInLive = userSentText && (currentScreen == Screen.LIVE_TYPING_2 || currentScreen == Screen.LIVE_TYPING_3);
            boolean userSentInStickers = userSentSticker && (currentScreen == Screen.ANIMATED_3D_3 || currentScreen == Screen.ANIMATED_3D_4);
            boolean userSentInCommentSticker = (userSentTextSticker || userSentAudioSticker) && (currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4 || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_5);

            if(botSending && !responseHandled && (userTypedInLive || userSentInStickers || userSentInCommentSticker)) {
                userResponded = true;
            } else {
                userResponded = false;
            }

            new StringBuilder("userResponseTime = ").append(responseTime).append(" userResponseTime - botSendMessageTime = ").append(responseTime - botMessageTime);

        } else if (answer != null) {

            // "Yes" returns to returnScreen after 1 s; "No" ends the tutorial after 500 ms. Either
            // one stops current typing and marks userResponded, so the stop branch still posts the
            // text.
            if(answer.equalsIgnoreCase(animatedView.getContext().getResources().getString(R.string.yes))){
                GoogleAnalyticsTracker.sendEvent("Tutorial", "Answer", "Yes");
                if(botSending){
                    liveTypingStopped = true;
                    userResponded = true;
                }
                TinyDbWrap.TinyDbHolder.getInstance().setTutorReturnState("");
                timeoutHandler.postDelayed(this::returnToScreen, 1000);
            }
            if(answer.equalsIgnoreCase(animatedView.getContext().getResources().getString(R.string.avatar_upload_question_button_no))){
                if(botSending){
                    liveTypingStopped = true;
                    userResponded = true;
                }
                GoogleAnalyticsTracker.sendEvent("Tutorial", "Answer", "No");
                timeoutHandler.postDelayed(this::endTutorial, 500);
            }
        }
        return userResponded;
    }

    /**
     * Restarts at returnScreen. With returnScreen null, start resets the flags and shows nothing.
     */
    private void returnToScreen() {
        cancelTimers();
        currentScreen = returnScreen;
        tutorStarted = false;
        start();
    }

    /**
     * cancelTimers has just cleared botSending, so the farewell always starts typing. isTutorial
     * is false before its first step, so that run finishes under the free-chat rules. Stored
     * progress is marked finished.
     */
    private void endTutorial() {
        cancelTimers();
        if (!botSending) {
            sendBotMessage(tutorScreensData.get("user_came_back").get(2).getText());
        }
        TinyDbWrap.TinyDbHolder.getInstance().setTutorState("finish");
        TinyDbWrap.TinyDbHolder.getInstance().setTutorResumeInfo("");
        GoogleAnalyticsTracker.sendEvent("Tutorial", "Tutorial ended");
        isTutorial = false;
        currentScreen = null;
        tutorStarted = false;
        autoAdvance = false;
        messageSent = false;
        messageBeforeTimer = false;

    }

    /**
     * Clears every typingHandler and timeoutHandler callback and stops the shake; the bounce is
     * kept after completion. Posts made on mainHandler, such as the delayed praise, are not
     * removed. If the bot is typing on PERSONAL_PROFILE_2, it marks userResponded first.
     */
    public final void cancelTimers() {
        if (botSending && currentScreen == Screen.PERSONAL_PROFILE_2) {
            userResponded = true;
        }
        liveTypingStopped = true;
        botSending = false;
        typingHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacks(shakeRunnable);
        EventBus.getDefault().post(new Event.MessageSentEvent());
        if (!tutorialCompleted) {
            uiHandler.removeCallbacks(bounceRunnable);
        }
        EventBus.getDefault().post(new Event.UserBlockedEvent());
    }

    /**
     * Arms the response timeout only when no typing run is active.
     */
    public final void resumeTimeout() {
        if (!botSending) {
            messageBeforeTimer = true;
            timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
        }
    }

    public final void pauseTimeout() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Opening the popup on a tutorial screen (not a come-back screen or LAST_MESSAGE_4) while not
     * typing cancels timers if the screen's message was posted, and flags waiting screens. While
     * typing, the typing run handles the popup when it finishes. Closing while not typing re-arms
     * polling and a 7 s timeout for flagged screens; otherwise it schedules the next screen after
     * replyDelay.
     */
    public final void setPermissionPopupOpened(boolean popupOpened) {
        permissionPopupOpened = popupOpened;
        if (popupOpened) {

            if (currentScreen != null && currentScreen != Screen.USER_CAME_BACK_1 && currentScreen != Screen.USER_CAME_BACK_2) {
                if(currentScreen == Screen.LAST_MESSAGE_4) return;

            if (!botSending) {

                new StringBuilder("setPermissionPopupIsOpened() messageSended = ").append(messageSent).append(" isMessageBeforeTimer = ").append(messageBeforeTimer);
                    if (messageSent) {
                        cancelTimers();
                        messageSent = false;
                    }

                    if (currentScreen == Screen.PERSONAL_PROFILE_2
                            || currentScreen == Screen.LIVE_TYPING_2 || currentScreen == Screen.LIVE_TYPING_3 || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4
                            || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_5 || currentScreen == Screen.ANIMATED_3D_3 || currentScreen == Screen.ANIMATED_3D_4
                            || currentScreen == Screen.PREDICTION_2 || currentScreen == Screen.PREDICTION_3 || currentScreen == Screen.EDITOR_2 || currentScreen == Screen.EDITOR_3) {

                        needRunHandlers = true;
                        new StringBuilder("setPermissionPopupIsOpened() needRunHandlers = ").append(needRunHandlers);
                    }
                    }
                }
        } else if (!botSending) {
                new StringBuilder("setPermissionPopupIsOpened() currentScreen = ").append(currentScreen).append("needRunHandlers = ").append(needRunHandlers);
                liveTypingStopped = false;
                if (needRunHandlers) {
                    responseTimeout = 7000L;
                    timeoutHandler.post(checkResponseRunnable);
                    timeoutHandler.postDelayed(timeoutRunnable, responseTimeout);
                    needRunHandlers = false;
                    return;
                } else {
                    timeoutHandler.postDelayed(advanceRunnable, replyDelay);
                }
            }
        }

    /**
     * Posts one sticker message after 1 s on typingHandler. text and the id go to
     * initTutorMessageWithSticker, and when sets setPredictionDisabled. Free chat passes a sticker
     * name and no id; tutorial screens pass an id and no name. There is no retry when the chat is
     * missing or init fails.
     */
    private void sendStickerMessage(String text, boolean when, Long specialStickerId) {
        new StringBuilder("tutorMessage = ").append(tutorMessageFlag);
        Runnable task = new Runnable() {
            int attempts = 0;
            @Override
            public void run() {
                attempts++;
                Chat chat = CysavikApp.getInstance().tutorChat;
                if(chat == null) return;

                long messageId = ChatMessages.nextLocalId();
                Message message = new Message();
                message.setPredictionDisabled(when);
                if (!message.initTutorMessageWithSticker(CysavikApp.getInstance().getBaseContext(), messageId, chat, false, false, text, specialStickerId)) {
                    return;
                }

                if(tutorMessageFlag) {
                    message.__setDaoSession(CacheDatabase2.getCallbacks());
                    message.setSpecialRead(System.currentTimeMillis());
                }

                notifyMessagePosted(message);
                messageSent = true;
                }
        };
        typingHandler.postDelayed(task, 1000);
    }

    /**
     * Same delayed post for a comment sticker, whose text is pendingText as read when the runnable
     * runs.
     */
    private void sendCommentSticker(boolean when, Long specialStickerId)  {
        new StringBuilder("tutorMessage = ").append(tutorMessageFlag);

        Runnable task = new Runnable() {
            int attempts = 0;
            @Override
            public void run() {
                attempts++;
                Chat chat = CysavikApp.getInstance().tutorChat;
                if(chat == null) return;

                long messageId = ChatMessages.nextLocalId();
                Message message = new Message();
                message.setPredictionDisabled(when);
                if (!message.initTutorMessageWithCommentSticker(pendingText, CysavikApp.getInstance().getBaseContext(), messageId, chat, false, false, null, specialStickerId)) {
                    return;
                }

                if(tutorMessageFlag) {
                    message.__setDaoSession(CacheDatabase2.getCallbacks());
                    message.setSpecialRead(System.currentTimeMillis());
                }

                notifyMessagePosted(message);
                messageSent = true;
                new StringBuilder("sendCommentStickerWithAnswer messageSended = ").append(messageSent);
            }
        };
        typingHandler.postDelayed(task, 1000);
    }

    /**
     * Starts at a random slot and redraws only while the pick repeats the last answer. A single-id array
     * returns its id even if it repeats. Example: {3, 24, 25, 29} with last 3 redraws until it
     * gets 24, 25 or 29.
     */
    private int pickAnswerIndex(Integer [] responseIds){
        Random random = new Random();
        int value = random.nextInt(responseIds.length);
        while (responseIds[value] == lastAnswerIndex && responseIds.length > 1){
            value = random.nextInt(responseIds.length);
        }
        return responseIds[value];
    }

    /**
     * Rebuilds the screen map. Each entry has replaceUserName applied before it is stored, and a
     * repeated action key keeps the last entry.
     */
    public final void setTutorData(List<TutorData> tutorData) {
        tutorScreensData = new HashMap<>();
        for (TutorData data : tutorData) {
            data.replaceUserName();
            tutorScreensData.put(data.getAction(), data.getTutorMessages());
        }

        new StringBuilder("mTutorScreensData = ").append(tutorScreensData);
    }

    /**
     * Hands the message to a new ChatNotificationHelper to be queued; every bot message created in
     * this class passes through here.
     */
    private void notifyMessagePosted(@NonNull Message msg) {
        ChatNotificationHelper helper = new ChatNotificationHelper();
        helper.queueMessageNotification(msg);
        new StringBuilder("isTutor() = ").append(msg.isTutor()).append(" onMsgPost msg.getTimestamp() = ").append(msg.getTimestamp());
        new StringBuilder("messageSended = ").append(messageSent);
    }

    /**
     * Creates a text message in the tutor chat and returns it, or null when there is no tutor
     * chat. After stop, tutorMessageFlag is cleared here, so only the first free-chat message
     * after a tutorial still gets the special-read time.
     */
    public final Message createBotMessage(String textMsg) {
        new StringBuilder("tutorMessage = ").append(tutorMessageFlag);
        Chat chat = CysavikApp.getInstance().tutorChat;
        if(chat == null) return null;

        long messageId = ChatMessages.nextLocalId();
        Message message = new Message();
        
        message.initTutorMessage(textMsg, messageId, chat, "text", false, false);

        if(tutorMessageFlag) {
            message.__setDaoSession(CacheDatabase2.getCallbacks());
            message.setSpecialRead(System.currentTimeMillis());
        }
        if(!isTutorial){
            tutorMessageFlag = false;

        }

        notifyMessagePosted(message);

        new StringBuilder("tutor msg.getTimestamp() = ").append(message.getTimestamp());
        messageSent = true;
        return message;
    }

    private DownloadClient downloader;

    /**
     * Each download gets its own ProgressObserver.
     */
    private static StickerDownloadTask createStickerTask(Sticker sticker) {
        return new StickerDownloadTask(sticker, new ProgressObserver<>());
    }

    /**
     * Polls the reply flags every 200 ms until a handled case returns, or until
     * resetResponseFlags, cancelTimers or timeoutRunnable removes it. A matching reply stops the
     * timeout and moves to the section's praise screen. The praise is then typed, or, if the bot
     * is still typing, typing is stopped and the praise follows 1 s later on mainHandler.
     */
    private Runnable checkResponseRunnable = new Runnable() {
        @Override
        public void run() {
            if (animatedView != null && animatedView.isSelected()) {
                uiHandler.removeCallbacks(shakeRunnable);
            }

            // Live typing: a text reply leads to LIVE_TYPING_3 and the praise; a sticker is only
            // logged, and polling goes on.
            if (currentScreen == Screen.LIVE_TYPING_2 || currentScreen == Screen.LIVE_TYPING_3) {
                if (userSentText) {
                    responseHandled = true;
                    if (botSending) {
                        liveTypingStopped = true;
                    }
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    EventBus.getDefault().post(new Event.MessageSentEvent());

                    GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "User sent message", "Text sent");
                    currentScreen = Screen.LIVE_TYPING_3;
                    resetResponseFlags();
                    if (botSending) {
                        CysavikApp.getInstance().mainHandler.postDelayed(this::praiseLiveTyping, 1000);
                    } else {
                        sendBotMessage(tutorScreensData.get("live_typing").get(3).getText());
                    }
                    GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "Bot praised");
                    String tag = TutorHandler.TAG;
                    return;
                }
                if (userSentSticker) {
                    GoogleAnalyticsTracker.sendEvent("Tutorial live-typing", "User sent message", "Sticker sent");
                }
                // Clearing userResponseTime makes the difference below negative, so the welcome
                // window check cannot fire on these screens.
                userResponseTime = 0;
            }

            // Prediction: the flag set elsewhere leads to PREDICTION_3 and praise entry 3; no
            // praise is typed while the bot is typing.
            if (currentScreen == Screen.PREDICTION_2 || currentScreen == Screen.PREDICTION_3) {
                if (predictionStickerSent) {
                    responseHandled = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    GoogleAnalyticsTracker.sendEvent("Tutorial prediction", "User sent prediction sticker");
                    predictionStickerSent = false;
                    currentScreen = Screen.PREDICTION_3;

                    resetResponseFlags();
                    if (!botSending) {
                        sendBotMessage(tutorScreensData.get("prediction").get(3).getText());
                    }
                    GoogleAnalyticsTracker.sendEvent("Tutorial prediction", "Bot praised");
                    return;
                }
                userResponseTime = 0;
            }

            // A plain sticker while not typing sends the nudge (entry 4) and sets
            // awaitingUserResponse, so its end arms the timeout. Polling continues, since this
            // branch does not return.
            if (currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_4 || currentScreen == Screen.AUDIO_AND_COMMENT_STICKERS_5) {
                if (!botSending && userSentSticker) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "User sent sticker");
                    awaitingUserResponse = true;
                    resetResponseFlags();
                    sendBotMessage(tutorScreensData.get("audio_and_comment_stickers").get(4).getText());
                    userResponseTime = 0;
                }
                // An audio or text sticker moves to AUDIO_AND_COMMENT_STICKERS_5 and leads to
                // praise entry 6.
                if (userSentAudioSticker || userSentTextSticker) {
                    responseHandled = true;
                    if (botSending) {
                        userResponded = true;
                        liveTypingStopped = true;
                    }
                    specialStickerSent = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "User sent special sticker");
                    currentScreen = Screen.AUDIO_AND_COMMENT_STICKERS_5;

                    resetResponseFlags();
                    if (botSending) {
                        CysavikApp.getInstance().mainHandler.postDelayed(this::praiseSpecialSticker, 1000);
                    } else {
                        sendBotMessage(tutorScreensData.get("audio_and_comment_stickers").get(6).getText());
                    }
                    GoogleAnalyticsTracker.sendEvent("Tutorial special stickers", "Bot praised");
                    return;
                }
                userResponseTime = 0;
            }

            // A sticker on ANIMATED_3D_3 or 4 stops the shake, moves to ANIMATED_3D_4 and types
            // praise entry 4; a text reply is only logged.
            if (currentScreen == Screen.ANIMATED_3D_3 || currentScreen == Screen.ANIMATED_3D_4) {
                String tag = TutorHandler.TAG;
                new StringBuilder("userResponseIsSticker = ").append(userSentSticker);
                if (userSentSticker) {
                    responseHandled = true;
                    if (botSending) {
                        userResponded = true;
                        liveTypingStopped = true;
                    }
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "User sent message", "Sticker sent");
                    uiHandler.removeCallbacks(shakeRunnable);
                    currentScreen = Screen.ANIMATED_3D_4;
                    resetResponseFlags();
                    if (botSending) {
                        CysavikApp.getInstance().mainHandler.postDelayed(this::praiseSticker, 1000);
                    } else {
                        sendBotMessage(tutorScreensData.get("3d_animated_language").get(4).getText());
                    }
                    GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "Bot praised");
                    tag = TutorHandler.TAG;
                    return;
                }
                if (userSentText) {
                    GoogleAnalyticsTracker.sendEvent("Tutorial stickers", "User sent message", "Text sent");
                }
                userResponseTime = 0;
            }
            String tag = TutorHandler.TAG;
            new StringBuilder("checkUserResponseRunnable userResponseTime = ").append(userResponseTime).append("  botSendMessageTime = ").append(botMessageTime);
            // Advances from WELCOME_2 only for a reply strictly after the prompt and less than
            // responseTimeout later. Example: prompt at 10000, reply at 13000 and a 5000 timeout
            // give a difference of 3000, inside the window.
            if (userResponseTime - botMessageTime > 0 && userResponseTime - botMessageTime < responseTimeout) {
                tag = TutorHandler.TAG;
                new StringBuilder("currentScreen = ").append(currentScreen);
                if (currentScreen == Screen.WELCOME_2) {

                    if (userSentText) {
                        GoogleAnalyticsTracker.sendEvent("Tutorial welcome", "User sent message", "Text sent");
                    } else if (userSentSticker) {
                        GoogleAnalyticsTracker.sendEvent("Tutorial welcome", "User sent message", "Sticker sent");
                    }
                    resetResponseFlags();
                    currentScreen = currentScreen != null ? currentScreen.next() : null;
                    showCurrentScreen();
                    return;
                }
            }

            // No case returned, so the check runs again in 200 ms.
            timeoutHandler.postDelayed(this, 200);
        }

        // The praise helpers run on mainHandler, which cancelTimers does not clear, and start a
        // new typing run 1 s after the interrupted run was told to stop.
        private void praiseLiveTyping() {
            TutorHandler.this.sendBotMessage(tutorScreensData.get("live_typing").get(3).getText());
        }

        private void praiseSpecialSticker() {
            TutorHandler.this.sendBotMessage(tutorScreensData.get("audio_and_comment_stickers").get(6).getText());
        }

        private void praiseSticker() {
            TutorHandler.this.sendBotMessage(tutorScreensData.get("3d_animated_language").get(4).getText());
        }
    };
}
